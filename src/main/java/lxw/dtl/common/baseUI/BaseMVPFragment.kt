/*
 * Sets up the model, the fragment itself as the view, and the presenter in onCreate, before the
 * base fragment's own onCreate runs. When the view is destroyed, it tells the presenter to drop
 * its pending subscriptions.
 */
package lxw.dtl.common.baseUI

import android.os.Bundle
import lxw.dtl.common.utils.TUtils

abstract class BaseMVPFragment<M: BaseModel<*>, V: BaseView, P: BasePresenter<M, V>> : BaseFragment(), BaseView {
    protected var mPresenter: P? = null
    protected var mModel: M? = null
    protected var mView: V? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Type arguments 0 and 2 are the model and the presenter
        mModel = TUtils.getT(this, 0) as M?
        mView = this as V
        mPresenter = TUtils.getT(this, 2) as P?
        mPresenter?.setMV(mModel, mView)
        mPresenter?.setContext(activity?.applicationContext)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Called after the base teardown so that requests still in flight stop delivering to the
        // view that has just been destroyed.
        mPresenter?.onDestroy()
    }


}
