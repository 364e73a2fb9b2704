package lxw.dtl.common.baseUI

import android.os.Bundle
import lxw.dtl.common.utils.TUtils

/**
 * Wires model, view and presenter before the base activity's onCreate runs, so the presenter is
 * ready for anything BaseActivity does there. The model and presenter come from TUtils.getT at
 * indices 0 and 2, the positions of M and P in the type parameters. The view is this activity
 * itself.
 */
abstract class BaseMVPActivity<M : BaseModel<*>, V : BaseView, P : BasePresenter<M, V>> : BaseActivity(), BaseView {
    protected var mPresenter: P? = null
    protected var mModel: M? = null
    protected var mView: V? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        mModel = TUtils.getT(this, 0) as M?
        mView = this as V
        mPresenter = TUtils.getT(this, 2) as P?
        mPresenter?.setMV(mModel, mView)
        mPresenter?.setContext(applicationContext)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is released after the base activity's own onDestroy.
        mPresenter?.onDestroy()
    }
}
