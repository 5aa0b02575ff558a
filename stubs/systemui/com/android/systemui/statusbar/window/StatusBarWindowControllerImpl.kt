// Stand-in for SystemUI's status bar window controller: the field and two methods SystemUiHook hooks.
// apply() sets the window's height from mBarHeight, as the real one lays out the status bar window.
package com.android.systemui.statusbar.window

class StatusBarWindowControllerImpl(@JvmField var mBarHeight: Int) {
    var windowHeight = -1

    fun apply() {
        windowHeight = mBarHeight
    }

    fun getStatusBarHeight(): Int = mBarHeight
}
