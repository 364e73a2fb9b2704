/*
 * Tests BaseFragment's child stack using StackFragment, whose layout test_stack has fragment_id as
 * its root. Children added with addFragment go into that container; show makes one child visible
 * and hides the rest, and hiding or showing the parent is passed on to the top child.
 */
package lxw.dtl.common.baseUI

import android.content.Context
import android.widget.FrameLayout
import lxw.dtl.common.R
import lxw.dtl.common.hostFragment
import lxw.dtl.common.idleMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

open class StackFragment : BaseFragment() {
    /**
     * Counts initView calls, to show that reattaching runs initView again.
     */
    var initViews = 0

    override fun getLayoutUI() = R.layout.test_stack

    override fun initView(context: Context?) {
        initViews++
    }
}

@RunWith(RobolectricTestRunner::class)
class FragmentStackTest {
    private val parent = StackFragment()
    private val first = StackFragment()
    private val second = StackFragment()

    @Test
    fun childrenGoIntoTheContainerAndShowHidesAndPausesTheOthers() {
        val activity = hostFragment(parent)
        val root = parent.view
        val container = parent.findViewById<FrameLayout>(R.id.fragment_id)
        // The container found by id is the root view itself.
        assertSame(root, container)
        assertFalse(parent.onKeyBack())
        activity.supportFragmentManager.beginTransaction().detach(parent).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(parent).commitNow()
        // Detach and attach keep the same root view but call initView a second time, so initViews
        // reaches 2.
        assertSame(root, parent.view)
        assertEquals(2, parent.initViews)

        parent.addFragment(first)
        parent.addFragment(second)
        idleMain()
        assertSame(container, first.view!!.parent)
        assertSame(container, second.view!!.parent)

        parent.show(first)
        idleMain()
        assertTrue(second.isHidden && !second.mIsShowed)
        assertTrue(!first.isHidden && first.mIsShowed)
        parent.show(second)
        idleMain()
        assertTrue(first.isHidden && !first.mIsShowed)
        assertTrue(!second.isHidden && second.mIsShowed)
    }

    @Test
    fun pauseAndShowArePassedOnToTheTopChildOnly() {
        hostFragment(parent)
        parent.addFragment(first)
        parent.addFragment(second)
        idleMain()

        // Hiding the parent clears mIsShowed on it and on second, the child on top, but leaves
        // first as it was.
        parent.performHideFragment()
        assertFalse(parent.mIsShowed)
        assertFalse(second.mIsShowed)
        assertTrue(first.mIsShowed)

        parent.onFragmentShow()
        assertTrue(parent.mIsShowed)
        assertTrue(second.mIsShowed)
    }
}
