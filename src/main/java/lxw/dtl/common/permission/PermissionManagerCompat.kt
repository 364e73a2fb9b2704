/*
 * Wraps Android runtime permission requests for an Activity or Fragment behind a builder:
 * requestCode, permissions and callback are set by chained calls, then start checks which
 * permissions are still missing and asks the system only for those. The system's answer arrives in
 * the host's onRequestPermissionsResult, which must pass it on to this instance's
 * onRequestPermissionsResult so the callback hears success, fail or alwaysDenied. Below API 23
 * every request is reported as success without checking. showRequestPermissionTipsDialog offers a
 * way to the app's settings page, or reports cancelToSetting.
 */
package lxw.dtl.common.permission

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Android动态权限申请兼容
 *
 */
class PermissionManagerCompat {

    /**
     * Sent with both the permission request and the settings launch; stays 0 if requestCode is
     * never called.
     */
    private var requestCode = 0
    /**
     * Stays null until permissions is called, in which case start reports failure instead of
     * requesting.
     */
    private var permissions: Array<out String>? = null
    private var callback: IPermissionCallBack? = null

    /**
     * Used for every callback, rationale check and the settings launch, also when the instance was
     * built from a Fragment.
     */
    private var mActivity: Activity? = null
    private var mFragment: Fragment? = null

    private constructor(activity: Activity) {
        mActivity = activity
    }

    private constructor(fragment: Fragment) {
        mActivity = fragment.activity
        mFragment = fragment
    }

    /**
     * 询问用户应该显示一个权限请求
     *
     * @return 默认返回false
     */
    private fun shouldShowRationalePermissions(vararg permissions: String): Boolean {
        // shouldShowRequestPermissionRationale exists only from API 23, so older releases take the
        // false path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }
        for (permission in permissions) {
            // Returns true as soon as any one permission would show a rationale.
            if (mActivity?.shouldShowRequestPermissionRationale(permission) == true) {
                return true
            }
        }
        return false
    }

    /**
     * 是否有被拒绝并勾选“不在提示”
     */
    private fun hasAlwaysDeniedPermission(vararg deniedPermissions: String): Boolean {
        // After a denial, no rationale for any listed permission is read as "don't ask again". An
        // empty list also yields true, so failing with no names goes to alwaysDenied.
        return !shouldShowRationalePermissions(*deniedPermissions)
    }

    /**
     * 回调接口 - 权限操作成功
     */
    private fun succeed() {
        if (callback != null) {
            callback!!.success(mActivity!!, requestCode)
        }
    }

    /**
     * 回调接口 - 权限操作失败
     */
    private fun failed(vararg deniedList: String) {
        if (hasAlwaysDeniedPermission(*deniedList)) {
            if (callback != null) {
                callback!!.alwaysDenied(mActivity!!, requestCode, *deniedList)
            }
        } else {
            if (callback != null) {
                callback!!.fail(mActivity!!, requestCode, *deniedList)
            }
        }
    }

    /**
     * 设置权限请求代码
     *
     * @return 当前实例
     */
    fun requestCode(requestCode: Int): PermissionManagerCompat {
        this.requestCode = requestCode
        return this
    }

    /**
     * 设置权限请求内容
     *
     * @return 当前实例
     */
    fun permissions(vararg permissions: String): PermissionManagerCompat {
        // Copies the vararg into a new array, so later changes to the caller's array do not alter
        // the request.
        this.permissions = arrayOf(*permissions)
        return this
    }

    /**
     * 设置权限请求回调
     *
     * @return 当前实例
     */
    fun callback(callBack: IPermissionCallBack): PermissionManagerCompat {
        callback = callBack
        return this
    }

    /**
     * 权限请求操作开始
     */
    fun start() {
        // Below API 23 permissions are granted at install, so success is reported without checking
        // them.
        if (!isSatisfactionRequestPermission()) {
            succeed()
            return
        }
        if (permissions == null) {
            // Called with no names, which hasAlwaysDeniedPermission turns into alwaysDenied.
            failed()
        } else {
            request(*permissions!!)
        }
    }

    /**
     * 权限请求
     */
    private fun request(vararg permissions: String) {
        // Only permissions not yet granted are asked for: with CAMERA already granted,
        // permissions(CAMERA, RECORD_AUDIO) requests just RECORD_AUDIO, and if both are granted no
        // system dialog appears and success fires at once.
        val mDeniedPermissions = getDeniedPermissions(mActivity, *permissions)
        if (mDeniedPermissions.isNotEmpty()) {
            if (mFragment != null) {
                // Requesting through the Fragment delivers the result to the Fragment's
                // onRequestPermissionsResult rather than the Activity's.
                mFragment!!.requestPermissions(mDeniedPermissions, requestCode)
            } else {
                ActivityCompat.requestPermissions(mActivity!!, mDeniedPermissions, requestCode)
            }
        } else {
            succeed()
        }
    }

    /**
     * 跳到应用设置页面
     */
    fun showSetting() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Builds a package URI for this app so the settings screen opens on its details page.
        val uri = Uri.fromParts("package", mActivity?.packageName, null)
        intent.data = uri
        // The return from settings arrives in the Activity's onActivityResult under requestCode;
        // nothing here checks the permissions again.
        mActivity!!.startActivityForResult(intent, requestCode)
    }

    /**
     * 权限请求回调处理
     */
    fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray) {
        val deniedList = ArrayList<String>()
        // grantResults must be at least as long as permissions. An empty result, such as a
        // cancelled request, grants nothing and reaches failed with an empty list.
        for (i in permissions.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permissions[i])
            }
        }
        // The grantResults check keeps an empty answer from counting as success.
        if (deniedList.isEmpty() && grantResults.isNotEmpty()) {
            succeed()
        } else {
            failed(*deniedList.toTypedArray())
        }
    }

    /**
     * 请求权限失败tip对话框
     */
    fun showRequestPermissionTipsDialog(activity: Activity, msg: String) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("权限申请")
            .setMessage(msg)
            .setPositiveButton("去设置")
            { _, _ -> showSetting() }
            .setNegativeButton("取消")
            { _, _ ->
                if (callback != null) {
                    callback!!.cancelToSetting()
                }
            }
            .setOnCancelListener {
                if (callback != null) callback!!.cancelToSetting()
            }
            .create()
        // Touching outside does not dismiss; back still cancels and reaches the cancel listener.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // getButton returns the buttons only once the dialog is shown, so the colors are set after
        // show.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.resources.getColor(android.R.color.black))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.resources.getColor(android.R.color.black))
    }

    companion object {

        /**
         * 初始化方式Fragment
         */
        fun newInstance(fragment: Fragment?): PermissionManagerCompat {
            // The Fragment must be added and attached, because its Activity is captured in the
            // constructor and later unwrapped with !!.
            if (fragment == null || !fragment.isAdded || fragment.activity == null) {
                throw RuntimeException("fragment not be null")
            }
            return PermissionManagerCompat(fragment)
        }

        /**
         * 初始化方式Activity
         */
        fun newInstance(activity: Activity?): PermissionManagerCompat {
            if (activity == null) {
                throw RuntimeException("activity not be null")
            }
            return PermissionManagerCompat(activity)
        }

        /**
         * 校验是否满足权限申请条件
         */
        private fun isSatisfactionRequestPermission(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        }

        /**
         * 是否需要申请权限
         */
        fun isNeedRequestPermission(context: Context?, vararg permissions: String): Boolean {
            // A null context or a device below API 23 counts as needing nothing.
            if (context != null && isSatisfactionRequestPermission()) {
                val deniedPermissions = getDeniedPermissions(context, *permissions)
                return deniedPermissions.isNotEmpty()
            }
            return false
        }

        /**
         * 获取未被授权的权限列表
         */
        private fun getDeniedPermissions(context: Context?, vararg permissions: String): Array<String> {
            val deniedList = ArrayList<String>(1)
            for (permission in permissions) {
                // context must not be null here; the !! throws otherwise.
                if (ContextCompat.checkSelfPermission(context!!, permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(permission)
                }
            }
            return deniedList.toTypedArray()
        }
    }
}
