/*
 * Tests PermissionManagerCompat and the permission handling built into BaseFragment under
 * Robolectric, with Calls and PermissionFragment recording which callbacks fire. The tests follow
 * a request from start, through the system request and onRequestPermissionsResult, to success,
 * fail or alwaysDenied, and then through the fragment's tip dialog that leads to settings.
 */
package lxw.dtl.common.permission

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import lxw.dtl.common.baseUI.StackFragment
import lxw.dtl.common.hostFragment
import lxw.dtl.common.idleMain
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class Calls : IPermissionCallBack {
    /**
     * Each callback appends one line with the request code and denied permissions, so a single
     * list shows both order and arguments.
     */
    val calls = mutableListOf<String>()

    override fun success(activity: Activity, requestCode: Int) {
        calls += "success $requestCode"
    }

    override fun fail(activity: Activity, requestCode: Int, vararg deniedPermissions: String) {
        calls += "fail $requestCode ${deniedPermissions.toList()}"
    }

    override fun alwaysDenied(activity: Activity, requestCode: Int, vararg deniedPermissions: String) {
        calls += "alwaysDenied $requestCode ${deniedPermissions.toList()}"
    }

    override fun cancelToSetting() {
        calls += "cancelToSetting"
    }
}

class PermissionFragment : StackFragment() {
    var cancels = 0

    /**
     * Counts cancelToSetting calls from the tip dialog's negative button or from cancelling it.
     */
    override fun cancelToSetting() {
        cancels++
    }
}

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    /**
     * Lazy so each test gets a started activity only when first used.
     */
    private val activity: FragmentActivity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }
    private val calls = Calls()

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun startAsksTheSystemForTheDeniedOnlyThenReportsSuccess() {
        grant(READ_CONTACTS)
        val manager = PermissionManagerCompat.newInstance(activity).permissions(CAMERA, READ_CONTACTS).requestCode(7).callback(calls)

        // With READ_CONTACTS already granted, start asks the system for CAMERA alone and calls
        // nothing back until a result arrives.
        manager.start()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), request.requestedPermissions)
        assertEquals(7, request.requestCode)
        assertTrue(calls.calls.isEmpty())

        // A granted result reports success; once CAMERA is granted, a second start reports success
        // at once and makes no new system request, as the unchanged lastRequestedPermission shows.
        manager.onRequestPermissionsResult(arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        grant(CAMERA)
        manager.start()
        assertEquals(listOf("success 7", "success 7"), calls.calls)
        assertSame(request, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun deniedOrCancelledResultFailsWhenARationaleWouldShowElseIsAlwaysDenied() {
        val manager = PermissionManagerCompat.newInstance(activity).permissions(CAMERA).requestCode(3).callback(calls)
        val packageManager = shadowOf(activity.packageManager)

        // Whether a rationale would be shown decides the outcome of a denial: true gives fail,
        // false gives alwaysDenied. An empty result, as after a cancelled request, also gives
        // alwaysDenied, with no permissions.
        packageManager.setShouldShowRequestPermissionRationale(CAMERA, true)
        manager.onRequestPermissionsResult(arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        packageManager.setShouldShowRequestPermissionRationale(CAMERA, false)
        manager.onRequestPermissionsResult(arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        manager.onRequestPermissionsResult(arrayOf(), intArrayOf())

        assertEquals(listOf("fail 3 [$CAMERA]", "alwaysDenied 3 [$CAMERA]", "alwaysDenied 3 []"), calls.calls)
    }

    @Test
    fun isNeedRequestPermissionAndRefusedHosts() {
        assertTrue(PermissionManagerCompat.isNeedRequestPermission(activity, CAMERA))
        grant(CAMERA)
        assertFalse(PermissionManagerCompat.isNeedRequestPermission(activity, CAMERA))
        // A null activity yields false rather than throwing.
        assertFalse(PermissionManagerCompat.isNeedRequestPermission(null, CAMERA))

        assertThrows(RuntimeException::class.java) { PermissionManagerCompat.newInstance(null as Activity?) }
        // newInstance refuses a null activity and a fragment that is not attached to any activity.
        assertThrows(RuntimeException::class.java) { PermissionManagerCompat.newInstance(StackFragment()) }
    }

    @Test
    fun fragmentAlwaysDeniedShowsTipNamingEachLabelOnceAndLeadsToSettings() {
        val fragment = PermissionFragment()
        val host = hostFragment(fragment)
        val permissions = arrayOf(READ_PHONE_STATE, READ_CONTACTS, WRITE_CONTACTS)

        // requestPermission asks for all three at once with the given code; the result is fed back
        // through the host activity, which the test relies on to route it to the fragment.
        fragment.requestPermission(permissions, 5)
        val request = shadowOf(host).lastRequestedPermission
        assertArrayEquals(permissions, request.requestedPermissions)
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PERMISSION_DENIED })
        idleMain()

        val message = shadowOf(latestDialog()).message.toString()
        // The tip has fixed text before and after the list of labels; each of the two expected
        // labels appears exactly once even though three permissions were denied.
        assertTrue(message.startsWith("在权限中开启") && message.endsWith("的权限，不开启权限会导致软件无法正常使用"))
        assertEquals(listOf(1, 1), listOf("电话", "读写通讯录").map { message.split(it).size - 1 })
        assertEquals("去设置", latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        // The positive button opens the app's details screen in system settings for this package,
        // and does not count as a cancel.
        val settings = shadowOf(host).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", "lxw.dtl.common", null), settings.data)
        assertEquals(0, fragment.cancels)

        // Both the negative button and cancelling the dialog count as cancelToSetting, giving two.
        fragment.alwaysDenied(host, 5, CAMERA)
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        fragment.alwaysDenied(host, 5, CAMERA)
        latestDialog().cancel()
        idleMain()
        assertEquals(2, fragment.cancels)
    }
}
