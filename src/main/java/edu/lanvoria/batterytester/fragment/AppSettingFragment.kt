/*
 * Builds the app settings screen: it inflates the layout, shows the app version from Util and sets
 * up the navigation bar. It also binds a switch to the clock/date sync flag held by the AppConfig
 * singleton. The switch is read once when the view is created and written back on every toggle,
 * with the host activity passed along.
 */
package edu.lanvoria.batterytester.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import edu.lanvoria.batterytester.R
import edu.lanvoria.batterytester.data.AppConfig
import system.Util

class AppSettingFragment : FragmentBase() {
    private lateinit var tvVersion: TextView
    private lateinit var flSoftwareUpdate: FrameLayout
    private lateinit var switchClockDateSync: Switch

    companion object {
        fun newInstance(): AppSettingFragment {
            return AppSettingFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_app_setting, container, false)

        tvVersion = view.findViewById(R.id.textViewAppSettingAppVersion) as TextView
        flSoftwareUpdate = view.findViewById(R.id.frameLayoutAppSettingSoftwareUpdate) as FrameLayout
        switchClockDateSync = view.findViewById(R.id.switchAppSettingClockDateSync) as Switch
        // The stored value is applied before the listener is attached, so setting the initial
        // state does not write the same value back to AppConfig.
        switchClockDateSync.isChecked = AppConfig.getInstance()!!.isSyncClockDate
        switchClockDateSync.setOnCheckedChangeListener { _, isChecked ->
            AppConfig.getInstance()!!.setSyncClockDate(activity!!, isChecked)
        }
        flSoftwareUpdate.setOnClickListener {}

        updateAppVersion(tvVersion)
        setupNaviBar(R.string.appSetting, R.drawable.setting_1_small)

        return view
    }

    //=== utility functions ===

    private fun updateAppVersion(tv : TextView) {
        // This reads the version through naviActivity, so it needs the fragment to be attached
        // when onCreateView runs.
        tv.text = Util.getAppVersion(naviActivity!!)
    }
}
