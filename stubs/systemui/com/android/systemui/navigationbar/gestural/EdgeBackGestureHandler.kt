// Stand-in for SystemUI's EdgeBackGestureHandler (SystemUI is a host these machines lack): the touch methods
// SystemUiHook hooks (one of them returns an int), counting the calls that reach it.
package com.android.systemui.navigationbar.gestural

import android.view.MotionEvent

class EdgeBackGestureHandler {
    var events = 0

    fun onMotionEvent(ev: MotionEvent) {
        events++
    }

    fun pointerCount(ev: MotionEvent): Int {
        events++
        return ev.pointerCount
    }
}
