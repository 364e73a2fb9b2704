/*
 * Abstract FragmentActivity subclass that adds no members of its own.
 */
package lxw.dtl.common.baseUI

import androidx.fragment.app.FragmentActivity

abstract class BaseActivity : FragmentActivity()
