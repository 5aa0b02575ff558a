// Stand-in for the libxposed API (io.github.libxposed.api): only what SystemUiHook reads.
package io.github.libxposed.api

interface XposedModuleInterface {
    interface PackageLoadedParam {
        val packageName: String
        val defaultClassLoader: ClassLoader
    }
}
