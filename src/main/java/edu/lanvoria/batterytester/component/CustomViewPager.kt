/*
 * A ViewPager whose touch paging can be switched off: while isSwipeEnabled is false, it neither
 * intercepts nor handles touches and returns false, so it consumes none of them.
 */
package edu.lanvoria.batterytester.component

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class CustomViewPager : ViewPager {

    /**
     * Outside subclasses, this changes only through setSwipeEnable.
     */
    var isSwipeEnabled: Boolean = true
        protected set

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setSwipeEnable(swipeEnable: Boolean) {
        isSwipeEnabled = swipeEnable
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (!isSwipeEnabled) false else super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (!isSwipeEnabled) false else super.onTouchEvent(ev)
    }
}
