// Stand-in for SystemUI's status bar view: a plain View with the two methods SystemUiHook hooks.
package com.android.systemui.statusbar.phone

import android.content.Context
import android.view.MotionEvent
import android.view.View

class PhoneStatusBarView(context: Context) : View(context) {
    var touches = 0

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        touches++
        return true
    }
}
