/*
 * Carries one download state change: status holds one of the companion codes, from start through
 * delete, together with progress numbers and the package and APK path it concerns.
 */
package lxw.dtl.common.event

class DownloadEvent {

    /**
     * Defaults to 0, which equals DOWNLOAD_START.
     */
    var status = 0
    var position = 0
    var duration = 0
    var pkgName: String = ""
    var apkPath: String = ""

    companion object {
        /**
         * 下载开始
         */
        const val DOWNLOAD_START: Int = 0

        /**
         * 更新下载进度
         */
        const val DOWNLOAD_UPDATE_PROGRESS: Int = 1

        /**
         * 下载暂停
         */
        const val DOWNLOAD_PAUSE: Int = 2

        /**
         * 下载完成
         */
        const val DOWNLOAD_COMPLETE: Int = 3

        /**
         * 安装下载文件
         */
        const val DOWNLOAD_INSTALL: Int = 4

        /**
         * 删除下载文件
         */
        const val DOWNLOAD_DELETE: Int = 5

    }
}
