/*
 * View callbacks that each default to a no-op, so implementers override only what they need.
 */
package lxw.dtl.common.baseUI

interface BaseView {
    fun onError(error: String?){

    }

    fun onComplete(){

    }

    fun onStartNet(){

    }
}
