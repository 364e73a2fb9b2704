package lxw.dtl.common.baseApi

abstract class BaseApiConstants2 : BaseApiConstants() {

    /**
     * Always returns a fixed placeholder; real hosts come from the String overload.
     */
    override fun getHost(hostType: Int): String? {
        return "忽略该值"
    }

    /**
     * Always reports exactly one host.
     */
    override fun getHostCount():Int {
        return 1
    }

    abstract fun getHost(headInfo: String): String?
    abstract fun getDefaultHost(): String?
}
