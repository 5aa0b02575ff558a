/*
 * Checks the SystemUI hook module through the XposedFramework harness, which creates instances of
 * the named SystemUI and window manager classes and calls their methods with the module's hooks
 * applied. With com.valvavik.sim as the top package, back-gesture events, status bar touches and
 * edge swipes are held, and the bar is hidden with zero height. With another app on top,
 * everything passes through. The fields build one status bar view in a window of height 80, and
 * counters such as getEvents report how many original calls ran.
 */
package com.valvavik.sim

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// J11 through the example's framework: the module is loaded from META-INF/xposed into "android" and SystemUI.
@RunWith(RobolectricTestRunner::class)
class SystemUiHookTest {
    private val app = RuntimeEnvironment.getApplication()
    private val framework = XposedFramework()
    private val ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
    private val edge = framework.create("com.android.systemui.navigationbar.gestural.EdgeBackGestureHandler")
    private val swipes = framework.create("com.android.server.wm.SystemGesturesPointerEventListener")
    /**
     * The controller starts with a status bar height of 80.
     */
    private val controller = framework.create("com.android.systemui.statusbar.window.StatusBarWindowControllerImpl", 80)
    /**
     * Attaching the bar to a window lets its root view's layout params carry the height that the
     * hook sets to 0 and later restores.
     */
    private val bar = (framework.create("com.android.systemui.statusbar.phone.PhoneStatusBarView", app) as View).also {
        app.getSystemService(WindowManager::class.java)!!.addView(it, WindowManager.LayoutParams().apply { height = 80 })
        framework.call(it, "onAttachedToWindow")
    }

    private fun swipe() { framework.call(swipes, "onSwipeFromTop"); framework.call(swipes, "onSwipeFromBottom") }

    @Test fun holdsBackGesturesAndBarsWhileAppIsOnTop() {
        // The module's scope covers exactly the android package and SystemUI.
        assertEquals(listOf("android", "com.android.systemui"), XposedFramework.listFile("scope.list"))
        XposedFramework.setTopPackage(app, "com.valvavik.sim")
        // While the app is on top, a void original is skipped and yields null.
        assertNull(framework.call(edge, "onMotionEvent", ev))
        assertEquals(0, framework.call(edge, "pointerCount", ev))   // int methods get 0, not null
        assertEquals(false, framework.call(bar, "onTouchEvent", ev))
        swipe()
        // All three counters are zero, so no original ran while the app was on top.
        assertEquals(listOf(0, 0, 0), listOf(framework.call(edge, "getEvents"), framework.call(bar, "getTouches"), framework.call(swipes, "getSwipes")))
        assertEquals(View.GONE, bar.visibility)
        // Hiding the bar also shrinks its window's layout height to 0.
        assertEquals(0, bar.rootView.layoutParams.height)
        assertEquals(0, framework.call(controller, "getStatusBarHeight"))
        framework.call(controller, "apply")
        assertEquals(0, framework.call(controller, "getWindowHeight"))
        // another app comes to the front: the bar comes back with its old height
        XposedFramework.setTopPackage(app, "com.android.launcher3")
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(80, bar.rootView.layoutParams.height)
        assertEquals(true, framework.call(bar, "onTouchEvent", ev))
    }

    @Test fun everyOriginalRunsWhileAnotherAppIsOnTop() {
        XposedFramework.setTopPackage(app, "com.android.launcher3")
        framework.call(edge, "onMotionEvent", ev)
        assertEquals(true, framework.call(bar, "onTouchEvent", ev))
        swipe()
        // The swipe counter reads 2 because both the top swipe and the bottom swipe ran.
        assertEquals(listOf(1, 1, 2), listOf(framework.call(edge, "getEvents"), framework.call(bar, "getTouches"), framework.call(swipes, "getSwipes")))
        assertEquals(80, framework.call(controller, "getStatusBarHeight"))
        framework.call(controller, "apply")
        assertEquals(80, framework.call(controller, "getWindowHeight"))
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(80, bar.rootView.layoutParams.height)
        // A bar that SystemUI hides itself stays hidden, because the module restores only what it
        // hid.
        bar.visibility = View.GONE   // SystemUI hides its own bar: the module leaves it so
        XposedFramework.setTopPackage(app, "com.android.launcher3")
        assertEquals(View.GONE, bar.visibility)
    }

    @Test fun noTopTaskAndNoAppProcessMeansInactive() {
        XposedFramework.setTopPackage(app, "com.valvavik.sim")
        assertFalse(framework.call(bar, "onTouchEvent", ev) as Boolean)
        // With no tasks there is no top package. After the main looper idles for 250 ms, touches
        // must pass through again.
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).setTasks(emptyList())
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
        assertTrue(framework.call(bar, "onTouchEvent", ev) as Boolean)
    }
}
