// Stand-in for the maker's utility library: calls a public method by name.
package com.bytedance.common.utility.reflect

class Reflect private constructor(private val target: Any) {

    fun call(name: String, types: Array<Class<*>>, args: Array<Any>): Any? =
        target.javaClass.getMethod(name, *types).invoke(target, *args)

    companion object {
        fun on(target: Any) = Reflect(target)
    }
}
