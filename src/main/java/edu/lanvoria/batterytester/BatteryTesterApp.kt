/*
 * Runs once per process, before any activity starts: it builds the battery data first, then
 * bootstraps the app configuration from this context, then creates the device configuration
 * singleton. Each call depends on the one before it.
 */
package edu.lanvoria.batterytester

import android.app.Application
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.data.BatteryFactory
import edu.lanvoria.batterytester.data.DeviceConfig

class BatteryTesterApp : Application() {
    override fun onCreate() {
        super.onCreate()

        BatteryFactory.getInstance()!!.buildData(this)
        AppConfig.getInstance()!!.bootstrap(this)
        DeviceConfig.getInstance()
    }
}
