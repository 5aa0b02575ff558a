// Stand-in for the system server's SystemGesturesPointerEventListener (the system server is a host these
// machines lack): the two edge-swipe callbacks SystemUiHook blocks, counting the calls that reach them.
package com.android.server.wm

class SystemGesturesPointerEventListener {
    var swipes = 0

    fun onSwipeFromTop() {
        swipes++
    }

    fun onSwipeFromBottom() {
        swipes++
    }
}
