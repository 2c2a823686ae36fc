/*
 * Shows a two-button menu that, while a device is connected, opens the test parameter screen in
 * one of two setups. Both frame layouts share one click listener, which reads the tapped view's
 * tag to choose a handler. Each handler builds a TestParameterFragment in pro mode and pushes it
 * onto the root container, and the two handlers differ only in the boolean they pass.
 */
package edu.lanvoria.batterytester.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.FrameLayout

import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R

class TestVehicleFragment : DeviceConnectedFragment() {

    private var flInVehicle: FrameLayout? = null
    private var flNotInVehicle: FrameLayout? = null

    /**
     * Taps are ignored while the activity reports no connected device. The tag must be a numeric
     * string: "0" goes to the in-vehicle handler, "1" goes to the other, and any other number does
     * nothing. A missing or non-numeric tag makes the cast or the parse throw.
     */
    private val btnClickListener = OnClickListener { v ->
        val mainMenuActivity = naviActivity as MainMenuActivity
        if (!mainMenuActivity.isDeviceConnected) {
            return@OnClickListener
        }

        val whereToGo = Integer.parseInt(v.tag as String)
        if (whereToGo == IN_VEHICLE) {
            btnInVehicleDidTap()
        } else if (whereToGo == NOT_IN_VEHICLE) {
            btnNotInVehicleDidTap()
        }
    }

    fun btnInVehicleDidTap() {
        // Passing true marks the in-vehicle case. btnNotInVehicleDidTap passes false and is
        // otherwise identical.
        val fragment = TestParameterFragment.newInstance(TestParameterFragment.TEST_MODE_PRO, true)
        naviActivity?.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, true)
    }

    fun btnNotInVehicleDidTap() {
        val fragment = TestParameterFragment.newInstance(TestParameterFragment.TEST_MODE_PRO, false)
        naviActivity?.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class result is discarded, and this fragment returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_test_vehicle, container, false)

        flInVehicle = view.findViewById<View>(R.id.frameLayoutTestInVehicleButton) as FrameLayout
        flNotInVehicle = view.findViewById<View>(R.id.frameLayoutTestNotInVehicleButton) as FrameLayout

        flInVehicle!!.setOnClickListener(btnClickListener)
        flNotInVehicle!!.setOnClickListener(btnClickListener)

        setupNaviBar(R.string.test, R.drawable.test_small)
        return view
    }

    companion object {

        private val LOG_TAG = TestVehicleFragment::class.java.simpleName

        /**
         * These values must equal the tag numbers that btnClickListener parses for the two
         * buttons.
         */
        private val IN_VEHICLE = 0
        private val NOT_IN_VEHICLE = 1

        fun newInstance(): TestVehicleFragment {
            return TestVehicleFragment()
        }
    }
}
