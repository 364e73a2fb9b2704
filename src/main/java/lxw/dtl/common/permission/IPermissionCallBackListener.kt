/*
 * Declares a parameterless listener reporting whether a permission request succeeded.
 */
package lxw.dtl.common.permission

/**
 * 权限监听
 *
 */
interface IPermissionCallBackListener {
    fun success()
    fun fail()
}
