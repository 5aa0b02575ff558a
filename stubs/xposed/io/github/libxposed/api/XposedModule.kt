// Stand-in for the libxposed API (io.github.libxposed.api), which Maven Central does not serve. Written
// from SystemUiHook's calls alone. No framework hooks anything here: hook(...).intercept records each
// interceptor, and invoke() lets an example play the framework and call a hooked method through them.
package io.github.libxposed.api

import android.util.Log
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.Method

abstract class XposedModule : XposedModuleInterface {
    val apiVersion: Int get() = 101

    /** Interceptors per hooked method or constructor, in the order they were added. */
    val hooks = LinkedHashMap<Executable, MutableList<Hooker>>()

    open fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {}

    fun log(priority: Int, tag: String, msg: String) {
        Log.println(priority, tag, msg)
    }

    fun hook(origin: Executable): HookBuilder = HookBuilder(origin)

    inner class HookBuilder(private val origin: Executable) {
        fun intercept(hooker: Hooker) {
            hooks.getOrPut(origin) { mutableListOf() }.add(hooker)
        }
    }

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    /** One call of a hooked executable: proceed() runs the next interceptor, then the original. */
    inner class Chain(val executable: Executable, val thisObject: Any?, val args: Array<out Any?>, private val index: Int) {
        fun proceed(): Any? {
            val list = hooks[executable].orEmpty()
            if (index < list.size) return list[index].intercept(Chain(executable, thisObject, args, index + 1))
            executable.isAccessible = true
            return when (executable) {
                is Method -> executable.invoke(thisObject, *args)
                is Constructor<*> -> executable.newInstance(*args)
            }
        }
    }

    /** What the framework does when a hooked executable is called. */
    fun invoke(origin: Executable, thisObject: Any?, vararg args: Any?): Any? = Chain(origin, thisObject, args, 0).proceed()
}
