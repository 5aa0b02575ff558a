package com.valvavik.sim

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * Plays the Xposed framework's part (LSPosed and the processes it hooks are hosts these machines lack):
 * creates the modules named by META-INF/xposed/java_init.list and loads them into each package of
 * scope.list, with a class loader that holds the stand-ins of stubs/systemui.
 */
class XposedFramework(private val classLoader: ClassLoader = StandInClassLoader(XposedFramework::class.java.classLoader!!)) {
    val modules = listFile("java_init.list").map { Class.forName(it).getDeclaredConstructor().newInstance() as XposedModule }

    init {
        for (pkg in listFile("scope.list")) for (module in modules) {
            module.onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
                override val packageName = pkg
                override val defaultClassLoader = classLoader
            })
        }
    }

    /** An object of the hooked process: a class of [classLoader]. */
    fun create(className: String, vararg args: Any?): Any = classLoader.loadClass(className).constructors.first().newInstance(*args)

    /** Calls [name] on [target] as the hooked process would, through the interceptors recorded for it. */
    fun call(target: Any, name: String, vararg args: Any?): Any? {
        val method = target.javaClass.declaredMethods.first { it.name == name }
        val module = modules.firstOrNull { method in it.hooks } ?: return method.invoke(target, *args)
        return module.invoke(method, target, *args)
    }

    companion object {
        fun listFile(name: String) = XposedFramework::class.java.classLoader!!.getResource("META-INF/xposed/$name")!!
            .readText().lines().map { it.trim() }.filter { it.isNotEmpty() }

        /** Puts [pkg]'s activity on top, as ActivityManager's running tasks tell it, then lets 250 ms pass. */
        fun setTopPackage(context: Context, pkg: String) {
            val task = ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(pkg, "$pkg.MainActivity") }
            shadowOf(context.getSystemService(ActivityManager::class.java)).setTasks(listOf(task))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
    }
}

/**
 * The hooked processes' class loader: the stand-ins of stubs/systemui (compiled into target/test-classes) are
 * defined here, ahead of android-all, which has a system-server class of the same name.
 */
class StandInClassLoader(parent: ClassLoader) : ClassLoader(parent) {
    override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
        val file = File("target/test-classes/" + name.replace('.', '/') + ".class")
        if (!name.startsWith("com.android.") || !file.isFile) super.loadClass(name, resolve)
        else findLoadedClass(name) ?: file.readBytes().let { defineClass(name, it, 0, it.size) }
    }
}

/** The module at work: mvn -B -q test -Dtest=XposedExample */
@RunWith(RobolectricTestRunner::class)
class XposedExample {
    @Test fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val framework = XposedFramework()
        val bar = framework.create("com.android.systemui.statusbar.phone.PhoneStatusBarView", app) as View
        app.getSystemService(WindowManager::class.java)!!.addView(bar, WindowManager.LayoutParams().apply { height = 80 })
        framework.call(bar, "onAttachedToWindow")
        val edge = framework.create("com.android.systemui.navigationbar.gestural.EdgeBackGestureHandler")
        val swipes = framework.create("com.android.server.wm.SystemGesturesPointerEventListener")
        for (top in listOf("com.valvavik.sim", "com.android.launcher3")) {
            XposedFramework.setTopPackage(app, top)
            val ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 10f, 0)
            println("==== top task: $top")
            println("EdgeBackGestureHandler.onMotionEvent -> ${framework.call(edge, "onMotionEvent", ev)} (original ran ${framework.call(edge, "getEvents")}x)")
            println("PhoneStatusBarView.onTouchEvent -> ${framework.call(bar, "onTouchEvent", ev)} (original ran ${framework.call(bar, "getTouches")}x)")
            framework.call(swipes, "onSwipeFromTop")
            framework.call(swipes, "onSwipeFromBottom")
            println("SystemGesturesPointerEventListener swipes that reached the system: ${framework.call(swipes, "getSwipes")}")
            val controller = framework.create("com.android.systemui.statusbar.window.StatusBarWindowControllerImpl", 80)
            framework.call(controller, "apply")
            println("StatusBarWindowControllerImpl.apply -> window height ${framework.call(controller, "getWindowHeight")}")
            println("StatusBarWindowControllerImpl.getStatusBarHeight -> ${framework.call(controller, "getStatusBarHeight")}")
            println("status bar visibility=${bar.visibility} (GONE=8) window height=${bar.rootView.layoutParams.height}")
        }
    }
}
