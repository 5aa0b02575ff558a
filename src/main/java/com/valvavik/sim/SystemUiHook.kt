package com.valvavik.sim

import android.content.ComponentName
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface.PackageLoadedParam
import java.io.File
import java.util.HashSet
import java.util.WeakHashMap

// Hooks gesture-handler touch-processing methods in SystemUI and swallows events
// while iOS 14 sim mode is active, hides the status/navigation bars and blocks
// the system-server edge swipes. All hooks are gated by the active state.
class SystemUiHook : XposedModule() {

    /**
     * Tag shared by every log line from this module.
     */
    companion object {
        const val TAG = "iOS14Sim"
    }

    /**
     * Runs once per loaded package. The system server ("android") gets only the edge-swipe hooks,
     * SystemUI gets the touch and bar hooks, and every other package is ignored.
     */
    override fun onPackageLoaded(param: PackageLoadedParam) {
        if (param.packageName == "android") {
            hookSystemServer(param.defaultClassLoader)
            return
        }
        if (param.packageName != "com.android.systemui") return
        log(Log.INFO, TAG, "loading into SystemUI (api=$apiVersion)")
        val cl = param.defaultClassLoader

        // ColorOS/Oplus gesture handler: swallow touches at the source as well.
        var isColorOs = false
        // initialize=false only looks the class up without running its static init. A throw means
        // the handler is absent, so it stays out of the target list.
        try {
            Class.forName("com.oplus.systemui.navigationbar.gestural.OplusEdgeBackGestureHandler", false, cl)
            isColorOs = true
        } catch (_: Throwable) {}

        // Each pair maps a class name to method names hooked by name. An empty list still hooks
        // every method taking a MotionEvent- or InputEvent-typed parameter (see the check below).
        // Classes that fail to load are logged and skipped.
        var targets: MutableList<Pair<String, List<String>>> = mutableListOf(
            "com.android.systemui.navigationbar.gestural.EdgeBackGestureHandler" to
                listOf("onMotionEvent", "onInputEvent"),
            "com.android.systemui.navigationbar.NavigationBarView" to
                listOf("onTouchEvent"),
            "com.android.systemui.navigationbar.views.NavigationBarView" to
                listOf("onTouchEvent", "dispatchTouchEvent", "onInterceptTouchEvent"),
            "com.android.systemui.navigationbar.gestural.HomeHandleView" to
                listOf("onTouchEvent"),
            "com.android.systemui.navigationbar.gestural.GestureHintView" to
                listOf("onTouchEvent"),
        "com.android.systemui.navigationbar.gestural.NavigationBarEdgePanel" to
            listOf("onMotionEvent"),
        "com.android.systemui.navigationbar.gestural.DisplayBackGestureHandlerImpl" to
            emptyList(),
        "com.android.systemui.navigationbar.NavigationBarGestureUpEx" to
            listOf("onInputEvent", "onMotionEvent"),
        "com.android.systemui.navigationbar.NavigationBarGestureEx" to
            listOf("onInputEvent", "onMotionEvent"),
        "com.android.systemui.navigationbar.NavigationBarGestureGearEx" to
            listOf("onInputEvent", "onMotionEvent"),
        "com.oplus.systemui.navigationbar.eximpl.NavigationBarGestureUpExlmpl" to
            listOf("onMotionEvent", "onInputEvent", "onTouchEvent"),
            "com.oplus.systemui.navigationbar.eximpl.NavigationBarGestureExImpl" to
                listOf("onMotionEvent", "onInputEvent"),
            "com.oplus.systemui.navigationbar.eximpl.NavigationBarGestureGearExImpl" to
                listOf("onMotionEvent", "onInputEvent"),
            "com.oplus.systemui.navigationbar.gesture.otherbusiness.GestureHomeHandleEventController" to
                emptyList(),
        )
        // Put at the front so it is hooked first. The order only changes hook and log order.
        if (isColorOs) {
            targets.add(0, "com.oplus.systemui.navigationbar.gestural.OplusEdgeBackGestureHandler" to
                listOf("onMotionEvent", "onInputEvent"))
        }


        for ((cn, names) in targets) {
            try {
                var n = 0
                val c = Class.forName(cn, false, cl)
                for (m in c.declaredMethods) {
                    log(Log.INFO, TAG, "  sig ${m.name} -> ${m.returnType.simpleName}")
                    val simple = names.contains(m.name)
                    // Substring match on the parameter's class name, so any type whose name
                    // contains these words qualifies.
                    val genericMotion = m.parameterTypes.any {
                        it.name.contains("MotionEvent") || it.name.contains("InputEvent")
                    }
                    if (simple || genericMotion) {
                        try {
                            // While active the original never runs: boolean methods return false,
                            // meaning the event is not consumed, other primitives return 0 and all
                            // other return types get null.
                            hook(m).intercept { chain ->
                                if (!simActive()) chain.proceed()
                                else when (m.returnType) {
                                    Boolean::class.javaPrimitiveType -> false
                                    Int::class.javaPrimitiveType -> 0
                                    Long::class.javaPrimitiveType -> 0L
                                    Float::class.javaPrimitiveType -> 0f
                                    Double::class.javaPrimitiveType -> 0.0
                                    else -> null
                                }
                            }
                            n++
                            log(Log.INFO, TAG, "hooked $cn#${m.name}")
                        } catch (t: Throwable) {
                            // A failure here skips only this method. The rest of the class is
                            // still tried.
                            log(Log.WARN, TAG, "fail $cn#${m.name}: $t")
                        }
                    }
                }
                log(Log.INFO, TAG, "class $cn -> $n")
            } catch (t: Throwable) { log(Log.WARN, TAG, "miss $cn: ${t.message}") }
        }
        hookBarClasses(cl)
        hookStatusBarController(cl)
        log(Log.INFO, TAG, "done")
    }

    // Active detection. Order:
    //   1. ActivityTaskManager top task's activity == our package.
    //   2. ActivityManager running tasks' top activity == our package.
    //   3. If our process is alive in /proc, call("active") on our state provider.
    @Volatile private var cachedActive = false
    @Volatile private var lastCheck = 0L
    @Volatile private var lastActiveLogged = false

    /**
     * Detection result is reused for 200 ms of uptime. For example, calls at 1000 and 1150 share
     * one detection and a call at 1200 reruns it, so a burst of touch events costs one lookup.
     */
    private fun simActive(): Boolean {
        val now = SystemClock.uptimeMillis()
        if (now - lastCheck < 200L) return cachedActive
        lastCheck = now
        cachedActive = detectActive()
        // Logs only on transitions, not on every refresh.
        if (cachedActive != lastActiveLogged) {
            lastActiveLogged = cachedActive
            log(Log.INFO, TAG, "active=" + cachedActive)
        }
        return cachedActive
    }

    /**
     * The first source that yields a package name decides, and the result is true only if that
     * package is "com.valvavik.sim". A missing task or null top activity falls through to the next
     * source.
     */
    private fun detectActive(): Boolean {
        try {
            val atmCls = Class.forName("android.app.ActivityTaskManager")
            val svc = atmCls.getMethod("getService").invoke(null) ?: return false
            val m = svc.javaClass.getMethod("getTasks",
                Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
            // Asks for at most one task, the top one.
            val tasks = m.invoke(svc, 1, false, false) as? List<*>
            val t = tasks?.firstOrNull()
            if (t != null) {
                val top = t.javaClass.getMethod("getTopActivity").invoke(t)
                val pkg = (top as? ComponentName)?.packageName
                if (pkg != null) return pkg == "com.valvavik.sim"
            }
        } catch (_: Throwable) {}
        try {
            val app = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null) as? android.content.Context
            if (app != null) {
                val am = app.getSystemService(android.content.Context.ACTIVITY_SERVICE)
                    as? android.app.ActivityManager
                val top = am?.getRunningTasks(1)?.firstOrNull()?.topActivity
                val pkg = top?.packageName
                if (pkg != null) return pkg == "com.valvavik.sim"
            }
        } catch (_: Throwable) {}
        // Fallback: process alive (procfs) + provider query.
        try {
            // The provider is queried only while a process with that exact name exists, so the
            // check does not start the app.
            if (!appProcessAlive(SystemClock.uptimeMillis())) return false
            val app = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null) as? android.content.Context
            val out = if (app != null)
                app.contentResolver?.call(Uri.parse("content://com.valvavik.sim.state"), "active", null, null)
            else null
            // A null bundle, a missing key or any exception all read as inactive.
            return out?.getInt("active", 0) == 1
        } catch (_: Throwable) {
            return false
        }
    }

    @Volatile private var procAlive = false
    @Volatile private var lastProcCheck = 0L

    private fun appProcessAlive(now: Long): Boolean {
        // The /proc scan lists every process, so its result is cached for 2000 ms.
        if (now - lastProcCheck < 2000L) return procAlive
        lastProcCheck = now
        var alive = false
        val procDirs = File("/proc").listFiles()
        if (procDirs != null) {
            for (p in procDirs) {
                // Only numeric entries are process directories.
                if (p.name.toIntOrNull() == null) continue
                // cmdline is NUL-padded, and trimming leaves the bare process name. A process that
                // exits mid-scan reads as null and is skipped.
                val cmd = try { File(p, "cmdline").readText().trim('\u0000') } catch (_: Throwable) { null }
                if (cmd == "com.valvavik.sim") { alive = true; break }
            }
        }
        procAlive = alive
        return alive
    }

    // ---- Status bar ----

    // Bar views captured by the hooks, weakly keyed.
    private val barViews = WeakHashMap<View, Boolean>() // hidden-state owner, weakly held
    /**
     * A key is present only while that window is collapsed. It holds the height to put back.
     */
    private val barHeights = WeakHashMap<View, Int>()   // window lp.height before collapse (weak)

    /**
     * Limits the hide log to once per collapse of each root.
     */
    private val loggedRoots = HashSet<View>()

    private fun hideWindow(v: View) {
        try {
            val root = v.rootView
            val lp = root.layoutParams as? android.view.WindowManager.LayoutParams ?: return
            // Already collapsed. Returning here keeps the saved height from being overwritten with
            // 0.
            if (lp.height == 0) return
            barHeights[root] = lp.height
            lp.height = 0
            val wm = root.context.getSystemService(android.content.Context.WINDOW_SERVICE)
                as? android.view.WindowManager
            wm?.updateViewLayout(root, lp)
            if (loggedRoots.add(root)) {
                log(Log.INFO, TAG, "hide window ${root.javaClass.simpleName} h=${lp.height}")
            }
        } catch (t: Throwable) {
            log(Log.WARN, TAG, "hide window fail: ${t.message}")
        }
    }

    private fun restoreWindow(v: View) {
        try {
            val root = v.rootView
            // No saved height means hideWindow never collapsed this root, so there is nothing to
            // restore.
            val old = barHeights.remove(root) ?: return
            val lp = root.layoutParams as? android.view.WindowManager.LayoutParams ?: return
            lp.height = old
            val wm = root.context.getSystemService(android.content.Context.WINDOW_SERVICE)
                as? android.view.WindowManager
            wm?.updateViewLayout(root, lp)
            // Lets the next collapse of this root log again.
            loggedRoots.remove(root)
        } catch (_: Throwable) {}
    }

    /**
     * Hooks every declared method whose name contains SwipeFromTop or SwipeFromBottom and takes no
     * arguments. Returning null skips the callback while active.
     */
    private fun hookSystemServer(cl: ClassLoader) {
        // Block the no-arg SwipeFromTop/SwipeFromBottom callbacks declared in
        // SystemGesturesPointerEventListener while the sim is active.
        try {
            val c = Class.forName("com.android.server.wm.SystemGesturesPointerEventListener", false, cl)
            var n = 0
            for (m in c.declaredMethods) {
                if ((m.name.contains("SwipeFromTop") || m.name.contains("SwipeFromBottom"))
                    && m.parameterCount == 0) {
                    hook(m).intercept { chain ->
                        if (simActive()) {
                            log(Log.INFO, TAG, "blocked ${m.name}")
                            null
                        } else chain.proceed()
                    }
                    n++
                }
            }
            log(Log.INFO, TAG, "system gesture hooks=$n")
        } catch (t: Throwable) { log(Log.WARN, TAG, "system gesture miss: ${t.message}") }
    }

    private fun hookStatusBarController(cl: ClassLoader) {
        try {
            val c = Class.forName("com.android.systemui.statusbar.window.StatusBarWindowControllerImpl", false, cl)
            val heightField = c.getDeclaredField("mBarHeight").apply { isAccessible = true }
            var n = 0
            for (m in c.declaredMethods) {
                when {
                    m.name == "apply" -> {
                        // state-based: collapse when sim is active (reassert each call)
                        hook(m).intercept { chain ->
                            if (!simActive()) return@intercept chain.proceed()
                            val self = chain.thisObject
                            try { heightField.setInt(self, 0) } catch (_: Throwable) {}
                            val r = chain.proceed()
                            try { heightField.setInt(self, 0) } catch (_: Throwable) {}
                            r
                        }
                        n++
                    }
                    m.name == "getStatusBarHeight" && m.returnType == Int::class.javaPrimitiveType -> {
                        hook(m).intercept { chain ->
                            if (simActive()) 0 else chain.proceed()
                        }
                        n++
                    }
                }
            }
            log(Log.INFO, TAG, "statusbar controller hooks=$n")
        } catch (t: Throwable) { log(Log.WARN, TAG, "statusbar controller miss: ${t.message}") }
    }

    /**
     * false marks the bar as not yet hidden by the loop. Registering the same view again keeps its
     * mark, so a bar the loop hid is still shown again. The lock matches the one the loop holds
     * while iterating.
     */
    private fun registerBar(v: View) {
        synchronized(barViews) {
            barViews.putIfAbsent(v, false)
        }
        log(Log.INFO, TAG, "captured bar ${v.javaClass.simpleName}")
        // Only the first capture starts the loop.
        startHider()
    }

    // Main-thread loop, every 200 ms. While active: force each known bar GONE and
    // collapse its window. When inactive: make it visible again and restore the
    // window height. Gated by simActive().
    @Volatile private var hiderStarted = false

    private fun startHider() {
        if (hiderStarted) return
        hiderStarted = true
        // Visibility and window layout changes run on the main looper.
        val h = Handler(Looper.getMainLooper())
        val task = object : Runnable {
            override fun run() {
                val active = simActive()
                // Holding the lock while iterating keeps registerBar from changing the map
                // underneath the iterator.
                synchronized(barViews) {
                    val it = barViews.entries.iterator()
                    while (it.hasNext()) {
                        val e = it.next()
                        val v = e.key
                        try {
                            if (active) {
                                if (v.visibility != View.GONE) {

                                    v.visibility = View.GONE
                                    // Records that the loop hid this bar.
                                    e.setValue(true)
                                }
                                // Called every tick. Once the height is 0 it returns early, so the
                                // first saved height is kept.
                                hideWindow(v)
                            } else {

                                // Only a bar the loop hid is shown again.
                                if (e.value && v.visibility == View.GONE) {
                                    v.visibility = View.VISIBLE
                                }
                                e.setValue(false)
                                restoreWindow(v)
                            }
                        } catch (_: Throwable) {}
                    }
                }

                // Reposts itself every 200 ms. Once started, the loop never stops.
                h.postDelayed(this, 200L)
            }
        }
        h.postDelayed(task, 200L)
    }

    private fun hookBarClasses(cl: ClassLoader) {
        val classes = listOf(
            "com.android.systemui.statusbar.phone.PhoneStatusBarView",
            "com.android.systemui.navigationbar.views.NavigationBarView",
        )
        for (cn in classes) {
            try {
                val c = Class.forName(cn, false, cl)
                var n = 0
                for (m in c.declaredMethods) {
                    // Swallow all three touch entry points so neither the dispatchTouchEvent/
                    // onInterceptTouchEvent gate nor onTouchEvent fires while sim is active.
                    if ((m.name == "onTouchEvent" || m.name == "dispatchTouchEvent"
                            || m.name == "onInterceptTouchEvent")
                        && m.parameterTypes.any { it.name.contains("MotionEvent") }) {
                        hook(m).intercept { chain ->
                            if (!simActive()) chain.proceed()
                            else if (m.returnType == Boolean::class.javaPrimitiveType) false else null
                        }
                        n++
                    }
                    // capture the live instance without swallowing anything
                    if (m.name == "onAttachedToWindow" && m.parameterCount == 0) {
                        // Registers after the original runs, when the view is attached and
                        // rootView is its window root.
                        hook(m).intercept { chain ->
                            val r = chain.proceed()
                            val v = chain.thisObject as? View
                            if (v != null) registerBar(v)
                            r
                        }
                        n++
                    }
                }
                // A view captured in its constructor is not attached yet. hideWindow finds no
                // window params and returns, and later ticks retry.
                if (n == 0) {
                    // nothing hooked on this class; capture instances via its constructors
                    for (ctor in c.declaredConstructors) {
                        try { hook(ctor).intercept { chain ->
                            val r = chain.proceed()
                            val v = chain.thisObject as? View
                            if (v != null) registerBar(v)
                            r
                        }; n++ } catch (_: Throwable) {}
                    }
                }
                log(Log.INFO, TAG, "bar class $cn hooks=$n")
            } catch (t: Throwable) { log(Log.WARN, TAG, "bar miss $cn: ${t.message}") }
        }
    }
}
