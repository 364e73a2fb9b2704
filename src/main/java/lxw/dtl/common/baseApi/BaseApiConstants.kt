/*
 * Configuration that ApiRetrofit reads when building clients: the default base host, a lookup from
 * a hostUrl header value to another host, and extra interceptors and timeouts. Subclasses must
 * supply both host methods, while the defaults are 30 seconds and no interceptors.
 */
package lxw.dtl.common.baseApi

import okhttp3.Interceptor

/**
 * @description 配置自定义配置，项目中必须
 */
abstract class BaseApiConstants {


    /**
     * 取默认的host地址
     */
    abstract fun getDefaultHost(): String?

    /**
     * 在接口中加header标记，上层可以根据不同的header取出host地址，可以根据地址选择不同的host地址，这样一个接口就可以接入多个地址，
     * 这样做可以在http不同接口中动态改变host
     */
    abstract fun getHost(headInfo: String): String?

    /**
     * 设置的拦截器
     */
    open fun getInterceptors(): List<Interceptor>? {
        return null
    }

    open fun getReadTimeOut(): Long {
        return DEFAULT_TIME
    }

    open fun getConnectTimeOut(): Long {
        return DEFAULT_TIME
    }

    open fun getWriteTimeOut(): Long {
        return DEFAULT_TIME
    }

    companion object {
        const val DEFAULT_TIME = 30L
    }
}
