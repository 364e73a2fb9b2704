/*
 * Thin wrappers that pass a tag and message to android.util.Log.
 */
package lxw.dtl.common.utils

import android.util.Log

object HLog {
    fun v(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
