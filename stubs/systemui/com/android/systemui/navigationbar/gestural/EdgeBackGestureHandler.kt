// Stand-in for SystemUI's EdgeBackGestureHandler (SystemUI is a host these machines lack): only the method
// SystemUiHook hooks, counting the calls that reach it.
package com.android.systemui.navigationbar.gestural

import android.view.MotionEvent

class EdgeBackGestureHandler {
    var events = 0

    fun onMotionEvent(ev: MotionEvent) {
        events++
    }
}
