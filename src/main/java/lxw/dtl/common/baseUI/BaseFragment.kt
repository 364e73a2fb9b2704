/*
 * Base fragment that inflates its layout once and manages a stack of child BaseFragments in the
 * R.id.fragment_id container. It also tracks a shown/paused state that it passes down to the most
 * recently added child. performShowFragment polls every 10 ms until the fragment is added and
 * attached, then fires onFragmentShow. show and addFragment hide the other children and pause
 * them. Runtime permissions go through a lazily created PermissionManagerCompat. When a permission
 * is always denied, the labels built in initTip become a settings prompt. Event-bus subscriptions
 * live in a per-fragment RxBusManager that is cleared on destroy.
 */
package lxw.dtl.common.baseUI

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import io.reactivex.functions.Consumer
import java.util.LinkedList
import lxw.dtl.common.R
import lxw.dtl.common.baseRx.RxBusManager
import lxw.dtl.common.permission.IPermissionCallBack
import lxw.dtl.common.permission.PermissionManagerCompat

/**
 * 注意嵌套fragment中的方法调用
 */
abstract class BaseFragment : Fragment(), BaseView, IPermissionCallBack {
    /**
     * Kept across view recreation; onCreateView inflates only when this is null.
     */
    protected var rootView: View? = null
    private val mUIHandler = Handler(Looper.getMainLooper())
    /**
     * Children are pushed to the front, so first is always the most recently added child, the one
     * that receives show and pause propagation.
     */
    private val fragments = LinkedList<BaseFragment>()
    protected var mPermissionManagerCompat: PermissionManagerCompat? = null
    /**
     * Permission name to a user-facing label, filled in onCreate and read by showSettings.
     */
    private val map = HashMap<String, String>()
    private val rxBusManager = RxBusManager.newInstance()

    private val runnable = Runnable {
        performShowFragment()
    }

    /**
     * Set once the fragment is found added and attached; makes later performShowFragment calls
     * return immediately.
     */
    private var mIsShown = false
    var mIsShowed = true
    /**
     * Set by the first onFragmentShow; afterwards performShowFragment no longer calls
     * onFragmentShow itself.
     */
    private var isCallOnResume = false

    abstract fun getLayoutUI(): Int

    abstract fun initView(context: Context?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTip()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutUI(), container, false)
        }
        // initView runs on every onCreateView, including when the cached rootView is reused, so it
        // must tolerate being called more than once.
        initView(rootView?.context)
        return rootView
    }

    /**
     * The manager is created on first use. onRequestPermissionsResult forwards results only after
     * this has been called at least once.
     */
    fun requestPermission(permissions: Array<String>, requestCode: Int) {
        if (mPermissionManagerCompat == null) {
            mPermissionManagerCompat = PermissionManagerCompat.newInstance(this)
        }

        mPermissionManagerCompat?.callback(this)
                ?.permissions(*permissions)
                ?.requestCode(requestCode)?.start()
    }

    /**
     * Returns -1 when the platform's status_bar_height dimension is not found.
     */
    protected fun getStatusBarHeight(): Int {
        var statusBarHeight = -1
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId)
        }
        return statusBarHeight
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        performShowFragment()
    }

    /**
     * 嵌套fragment调用
     * 全屏显示一个fragment 类似ViewPager
     * 将fragment添加到 R.id.fragment_id 容器中
     * 注意：如果需要监听当前显示fragment的ui状态，重写 onFragmentShow 方法，使用performHideFragment()方法配合
     */
    fun addFragment(fragment: BaseFragment?) {
        if (fragment == null) return
        // The fragment is pushed even if it is already in the stack or already added, so repeated
        // calls can list it more than once.
        fragments.push(fragment)
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        if (!fragment.isAdded) {
            ft.add(R.id.fragment_id, fragment)
        }

        try {
            // Commit failures are printed and swallowed, so the stack can list a fragment that
            // never reached the container.
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun performHideFragment() {
        // Pausing before the first show is ignored.
        if (!mIsShown) return
        onFragmentPause()
    }

    fun performShowFragment() {
        //先移除runnable
        mUIHandler.removeCallbacks(runnable)

        // Any pending retry was cancelled above, so once shown no further polling happens.
        if (mIsShown) return

        // Retries every 10 ms until isAdded is true, since a fragment that is not yet attached has
        // no activity or container.
        if (!isAdded && !mIsShown) {
            //延时重新判断显示
            mUIHandler.postDelayed(runnable, 10)
            return
        }

        if (activity == null && !mIsShown) {
            //延时重新判断显示
            mUIHandler.postDelayed(runnable, 10)
            return
        }

        mIsShown = true
        // Fires only if no earlier onFragmentShow has run and the fragment has not been paused;
        // for example, after performHideFragment sets mIsShowed false, this step is skipped.
        if (!isCallOnResume && mIsShowed) {
            onFragmentShow()
        }
    }

    open fun onFragmentShow() {
        // Does nothing before performShowFragment has marked the fragment shown, so an early call
        // from a parent is dropped.
        if (!mIsShown) return
        mIsShowed = true
        isCallOnResume = true
        //如果当前上方还有显示，继续将这个显示传递
        if (fragments.isEmpty()) return
        val topFragment = fragments.first
        topFragment?.onFragmentShow()
    }

    open fun onFragmentPause() {
        mIsShowed = false
        //如果当前上方还有显示，继续将这个暂停传递
        if (fragments.isEmpty()) return
        val topFragment = fragments.first
        topFragment?.onFragmentPause()
    }

    /**
     * 从已经加入到BaseFragment管理集合的fragment对象
     */
    fun show(fragment: BaseFragment?) {
        if (fragment == null) return
        if (fragments.isEmpty()) {
            addFragment(fragment)
            return
        }

        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        // Every other child is hidden in the transaction and has onFragmentPause called straight
        // away, before the commit.
        fragments.forEach {
            if (it != fragment) {
                ft.hide(it)
                it.onFragmentPause()
            }
        }

        // Shows a known child in place. An unknown child that is not yet added is committed along
        // with the hides, then added. An unknown child that is already added is neither shown nor
        // stacked: only the hides are committed.
        if (fragments.contains(fragment)) {
            ft.show(fragment)
            fragment.onFragmentShow()
        } else if (!fragment.isAdded) {
            commitAllowingStateLoss(ft)
            addFragment(fragment)
            return
        }
        commitAllowingStateLoss(ft)
    }

    private fun commitAllowingStateLoss(ft: FragmentTransaction) {
        try {
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * View finder from rootView root View
     * @param id
     * @param <T>
     * @return
     */
    fun <T : View> findViewById(id: Int): T? {
        // A wrong T fails at the caller. Returns null before the view is inflated.
        return rootView?.findViewById<T>(id)
    }

    /**
     * 物理返回键 Fragment 拦截
     * @return
     */
    open fun onKeyBack(): Boolean {
        return false
    }

    /**
     * Forwards the result only when requestPermission created the manager earlier; otherwise only
     * the Fragment default handling runs.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mPermissionManagerCompat?.onRequestPermissionsResult(arrayOf(*permissions), grantResults)
    }

    private fun initTip() {
        map[Manifest.permission.READ_PHONE_STATE] = "电话"
        map[Manifest.permission.WRITE_EXTERNAL_STORAGE] = "存储空间"
        map[Manifest.permission.READ_CONTACTS] = "读写通讯录"
        // Both contacts permissions share one label, so showSettings lists it once when both are
        // denied.
        map[Manifest.permission.WRITE_CONTACTS] = "读写通讯录"
        map[Manifest.permission.RECORD_AUDIO] = "录音"
        map[Manifest.permission.CAMERA] = "拍照或者录制视频"
    }

    override fun cancelToSetting() {
    }

    override fun success(activity: Activity, requestCode: Int) {
    }

    override fun fail(activity: Activity, requestCode: Int, vararg deniedPermissions: String) {
    }

    override fun alwaysDenied(activity: Activity, requestCode: Int, vararg deniedPermissions: String) {
        showSettings(*deniedPermissions)
    }

    /**
     * Builds one message from the labels of the denied permissions. Unlabelled permissions are
     * skipped, and a label already in the text is not added again. For example, CAMERA,
     * READ_CONTACTS and WRITE_CONTACTS give "拍照或者录制视频、读写通讯录"; the trailing "、" is cut. With no
     * labels, no dialog is shown. Nothing happens once the fragment has no activity.
     */
    private fun showSettings(vararg deniedPermissions: String) {
        activity?.also {
            val tips = StringBuffer()
            deniedPermissions.forEach {
                if (map.containsKey(it)) {
                    val tip = map[it]
                    if (!tips.contains(tip!!, true)) {
                        tips.append(map[it]).append("、")
                    }
                }
            }

            if (tips.isNotEmpty()) {
                tips.replace(tips.length - 1, tips.length, "")
                val message = StringBuffer("在权限中开启")
                message.append(tips)
                message.append("的权限，不开启权限会导致软件无法正常使用")
                mPermissionManagerCompat?.showRequestPermissionTipsDialog(it, message.toString())
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes every subscription registered through toObservable, so event consumers stop
        // firing after the fragment is destroyed.
        rxBusManager.clear()
    }

    /**
     * RxBus event registration
     * @param clazz  event type
     * @param c      event listener
     * @param <T>    event class
     */
    fun <T> toObservable(clazz: Class<T>, c: Consumer<T>) {
        rxBusManager.toObservable(clazz, c)
    }

    fun <T> toObservable(clazz: Class<T>, c: Consumer<T>, mainThread: Boolean) {
        rxBusManager.toObservable(clazz, c, mainThread)
    }
}
