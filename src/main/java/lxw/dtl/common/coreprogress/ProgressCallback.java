/*
 * Package-private listener that receives bytes read, total content length and a progress value.
 */
package lxw.dtl.common.coreprogress;

interface ProgressCallback {
	void onProgressChanged(long bytesRead, long contentLength, float progress);
}
