/*
 * Answers the int-keyed host lookup with one constant and a count of one, while subclasses supply
 * the string-keyed and default hosts.
 */
package lxw.dtl.common.baseApi

abstract class BaseApiConstants2 : BaseApiConstants() {

    fun getHost(hostType: Int): String? {
        return "忽略该值"
    }

    fun getHostCount():Int {
        return 1
    }

    /**
     * Redeclared abstract, so each concrete subclass must implement these whatever the parent
     * defines.
     */
    abstract override fun getHost(headInfo: String): String?
    abstract override fun getDefaultHost(): String?
}
