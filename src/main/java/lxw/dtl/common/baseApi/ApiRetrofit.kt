/*
 * Builds and caches Retrofit clients per service interface class, configured from a
 * BaseApiConstants that setHostConstants must supply before any getApi call. Each client gets
 * timeouts and extra interceptors from that configuration, a String converter tried before Gson,
 * and RxJava2 call adapters. A built-in interceptor lets a request carry a hostUrl header whose
 * value getHost maps to another scheme, host and port.
 */
package lxw.dtl.common.baseApi

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import lxw.dtl.common.utils.HLog
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class ApiRetrofit {
    private val mRetrofit: Retrofit
    private var mService: Any? = null

    /**
     * @param interceptors 自定义拦截器
     */
    private constructor(host: String, interceptors: List<Interceptor>?) {
        // Timeouts are in seconds, falling back to 30 if no configuration is set. The host
        // interceptor is added before the custom ones, so those see the rewritten URL.
        val okHttpClient = OkHttpClient()
                .newBuilder()
                .addInterceptor(hostInterceptor())
                .readTimeout(  sApiConstants?.getReadTimeOut() ?: DEFAULT_TIME, TimeUnit.SECONDS) //设置读取超时时间
                .connectTimeout(sApiConstants?.getConnectTimeOut()?:DEFAULT_TIME, TimeUnit.SECONDS) //设置请求超时时间
                .writeTimeout(sApiConstants?.getWriteTimeOut()?:DEFAULT_TIME, TimeUnit.SECONDS)//设置写入超时时间
                .also { builder ->
                    interceptors?.forEach{interceptor ->
                        builder.addInterceptor(interceptor)
                    }
                }
                .build()
        val gson:Gson = GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .serializeNulls() // 设置序列化null
                .create()
        // Converter order matters: the String factory is asked first and declines non-String
        // types, which then fall to Gson.
        mRetrofit = Retrofit.Builder()
                .baseUrl(host)
                .client(okHttpClient)
                .addConverterFactory(StringConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    /**
     * Only the first hostUrl header value is used. If getHost returns null or empty, or its result
     * does not parse as an HttpUrl, the original request, header included, proceeds unchanged.
     */
    private fun hostInterceptor()= Interceptor { chain ->
        val request = chain.request()
        val oldHttpUrl = request.url()
        val headerValues = request.headers("hostUrl")
        if (headerValues != null && headerValues.size > 0) {
            val builder = request.newBuilder()
            //如果有这个header，先将配置的header删除，因此header仅用作app和okhttp之间使用
            builder.removeHeader("hostUrl")
            //取得header的值
            val headerValue:String = headerValues[0]
            //从getHost取得host地址，用新的host替换掉旧的host
            val newHost = sApiConstants?.getHost(headerValue)
            if(newHost.isNullOrEmpty()){
                chain.proceed(request)
            }else{
                // 新的HttpUrl，需要重建address
                val newHttpUrl = HttpUrl.parse(newHost)
                if (newHttpUrl==null){
                    chain.proceed(request)
                }else{
                    // Only scheme, host and port are swapped, while path and query stay. For
                    // example, an old http URL on port 80 with path /user/1 and a new host parsed
                    // as https on port 8443 yields https on 8443 with path /user/1.
                    val newFullUrl = oldHttpUrl.newBuilder()
                            .scheme(newHttpUrl.scheme())   //更换网络协议
                            .host(newHttpUrl.host())    //更换主机名
                            .port(newHttpUrl.port())    //更换端口
                            .build()
                    chain.proceed(builder.url(newFullUrl).build())
                }
            }
        } else {
            chain.proceed(request)
        }
    }
    /**
     * Creates the service on the first call and returns that stored instance on later calls.
     */
    fun <T> getService(clazz: Class<T>):T{
        if (mService==null){
            mService = mRetrofit.create(clazz)
        }
        return mService as T
    }

    fun getService():Any?{
        return mService
    }
    companion object{
        const val hostUrl = "hostUrl:"

        const val DEFAULT_TIME = 30L
        private const val DEFAULT_HOST = "http://default.com/"
        private var sApiConstants: BaseApiConstants? = null

        /**
         * 按接口类缓存的实例
         */
        private val sRetrofitManager = HashMap<Class<*>, ApiRetrofit>()


        /**
         * Clearing the cache makes the next getApi build fresh clients that pick up changed
         * constants.
         */
        fun resetApi(){
            sRetrofitManager.clear()
        }

        /**
         * 设置数据
         *  @param baseApiConstants 不同项目必须实现 BaseApiConstants
         */
        fun setHostConstants(baseApiConstants: BaseApiConstants){
            sApiConstants = baseApiConstants
        }

        /**
         * Throws if no constants were set. Any other error while building is logged and null is
         * returned. An empty default host falls back to DEFAULT_HOST.
         */
        fun getApi(clz: Class<*>): ApiRetrofit? {
            if (null == sApiConstants) {
                throw NullPointerException("Please call method " + "setHostConstants")
            }

            var host: String?
            var retrofitManager: ApiRetrofit? = null
            try {
                host = sApiConstants?.getDefaultHost()
                if (host.isNullOrEmpty()) {
                    host = DEFAULT_HOST
                }
                // The also both stores the cached client in retrofitManager and tests it, so a hit
                // is returned without rebuilding.
                if (sRetrofitManager.get(clz).also { retrofitManager = it } == null) {
                    if(host.isNullOrEmpty()){
                        HLog.v("Api","host is null")
                    }else{
                        retrofitManager = ApiRetrofit(host ,sApiConstants?.getInterceptors())
                        sRetrofitManager[clz] = retrofitManager!!
                    }
                }
            } catch (th: Throwable) {
                HLog.e("Api", "host is null " + th.message)
            }
            return retrofitManager
        }
    }
}
