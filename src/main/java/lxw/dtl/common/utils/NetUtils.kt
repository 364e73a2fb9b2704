package lxw.dtl.common.utils

import android.content.Context
import android.net.ConnectivityManager

object NetUtils {
    /**
     * Whether the active network is connected; false for a null context.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean {
        // A null context, or a service that is not a ConnectivityManager, gives null here, so the
        // check returns false.
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
