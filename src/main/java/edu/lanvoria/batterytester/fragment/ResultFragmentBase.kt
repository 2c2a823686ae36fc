package edu.lanvoria.batterytester.fragment

import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.component.CustomXYPlot

/**
 * Result pages forward plot touches here so a drag on a plot scrolls the plot rather than the
 * pager.
 */
abstract class ResultFragmentBase : DeviceConnectedFragment(), CustomXYPlot.XYPlotOnTouchListener {

    /* Called when this fragment becomes selected in the view pager. */
    abstract fun onFragmentSelected(activity: MainMenuActivity, viewPager: ViewPager)

    /*
     * Disable ViewPager from swiping by touching on the Plot View
    */
    override fun onTouch(view: View?, event: MotionEvent) {
        // Only DOWN and UP are handled; a gesture ending in ACTION_CANCEL leaves swiping disabled
        // until the next UP.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lockViewPager()
            }
            MotionEvent.ACTION_UP -> {
                unlockViewPager()
            }
        }
    }

    private fun lockViewPager() {
        // Does nothing when the host activity is absent, so touches on a detached fragment are
        // ignored.
        mainMenuActivity?.setViewPagerSwipeEnable(false)
    }

    private fun unlockViewPager() {
        mainMenuActivity?.setViewPagerSwipeEnable(true)
    }

    companion object {
        private val LOG_TAG = ResultFragmentBase::class.java.simpleName
    }
}
