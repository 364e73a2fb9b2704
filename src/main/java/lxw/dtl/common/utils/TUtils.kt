package lxw.dtl.common.utils

import java.lang.reflect.ParameterizedType

object TUtils {
    /**
     * A new instance of the index-th type argument of obj's generic superclass, or null when none
     * can be made.
     */
    fun getT(obj: Any, index: Int): Any? {
        return try {
            // Throws, and so returns null, for a non-generic superclass, a bad index, a non-class
            // argument or no no-arg constructor.
            val type = obj.javaClass.genericSuperclass as ParameterizedType
            (type.actualTypeArguments[index] as Class<*>).getDeclaredConstructor().newInstance()
        } catch (e: Exception) {
            null
        }
    }
}
