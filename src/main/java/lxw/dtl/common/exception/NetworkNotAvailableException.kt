/*
 * Marks work that cannot go on without a network; it extends Throwable directly, so a catch of
 * Exception does not catch it.
 */
package lxw.dtl.common.exception

class NetworkNotAvailableException : Throwable {
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
    constructor() : super()
    constructor(message: String?, cause: Throwable?, enableSuppression: Boolean, writableStackTrace: Boolean) : super(
        message,
        cause,
        enableSuppression,
        writableStackTrace
    )
}
