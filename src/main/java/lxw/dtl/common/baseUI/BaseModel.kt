/*
 * Looks up the API service for the model from its own generic type argument as soon as an instance
 * is built, and keeps it in api.
 */
package lxw.dtl.common.baseUI

import java.lang.reflect.ParameterizedType
import lxw.dtl.common.baseApi.ApiRetrofit

abstract class BaseModel<T>{
    var api: T? = null

    init {
        initApi()
    }

    fun initApi() {
        // Needs a subclass that directly extends BaseModel with a class argument, e.g. class
        // XModel : BaseModel<XApi>(); otherwise one of these casts throws.
        val type = javaClass.genericSuperclass as ParameterizedType
        val clz = type.actualTypeArguments[0] as Class<*>
        initApi(clz)
    }

    protected fun initApi(apiClz: Class<*>) {
        var service = ApiRetrofit.getApi(apiClz)?.getService()
        if (service != null) {
            api = service as T
            return
        }
        // Reached only when the plain lookup returned null; it asks again, this time passing the
        // type argument to getService.
        val type = javaClass.genericSuperclass
        (type as? ParameterizedType)?.apply {
            val t = actualTypeArguments[0]
            if (t is Class<*>) {
                service = ApiRetrofit.getApi(apiClz)?.getService(t)
                api = service as T?
            }
        }
    }
}
