/*
 * Receives permission outcomes from PermissionManagerCompat: granted, denied, denied with no
 * further prompting, or the settings dialog dismissed.
 */
package lxw.dtl.common.permission

import android.app.Activity

/**
 * 权限请求接口回调
 *
 */
interface IPermissionCallBack {

    fun success(activity: Activity, requestCode: Int)
    fun fail(activity: Activity, requestCode: Int, vararg deniedPermissions: String)
    fun alwaysDenied(activity: Activity, requestCode: Int, vararg deniedPermissions: String)
    fun cancelToSetting()

}
