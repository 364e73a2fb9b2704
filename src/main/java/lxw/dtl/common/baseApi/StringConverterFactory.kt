/*
 * Lets Retrofit exchange plain String bodies: responses declared as String are read whole as text,
 * and String parameters become text/plain request bodies. For any other type both methods return
 * null, so Retrofit moves on to the next factory, here Gson.
 */
package lxw.dtl.common.baseApi

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class StringConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(type: Type?, annotations: Array<Annotation>?, retrofit: Retrofit?): Converter<ResponseBody, *>? {
        if (String::class.java == type) {
            // ResponseBody.string reads the entire body into memory and closes it.
            return Converter<ResponseBody, String> { value -> value.string() }
        }
        return null
    }

    override fun requestBodyConverter(type: Type?, parameterAnnotations: Array<Annotation>?, methodAnnotations: Array<Annotation>?
                                      , retrofit: Retrofit?): Converter<*, RequestBody>? {
        if (String::class.java == type) {
            return Converter<String, RequestBody> { value -> RequestBody.create(MEDIA_TYPE, value) }
        }
        return null
    }

    companion object {
       private val MEDIA_TYPE: MediaType? = MediaType.parse("text/plain")
    }
}
