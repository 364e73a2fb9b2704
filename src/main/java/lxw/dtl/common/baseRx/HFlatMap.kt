/*
 * Declares a one-method contract that maps a possibly null T to an R.
 */
package lxw.dtl.common.baseRx

interface HFlatMap<T, R> {
    fun apply(result: T?): R
}
