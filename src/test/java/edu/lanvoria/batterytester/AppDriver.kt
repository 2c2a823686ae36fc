package edu.lanvoria.batterytester

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.os.Looper
import android.view.View
import android.widget.ListView
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.data.DeviceConfig
import edu.lanvoria.batterytester.fragment.FragmentBase
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tester.TesterStandIn

/**
 * Drives the app as a user would, for the tests: starts it from the splash with the tester
 * stand-in switched on, Bluetooth, location and permissions on, and goes on to the main menu or
 * to Remote, connected to the stand-in.
 */
object AppDriver {
    /**
     * Set by startToMainMenu. Reading activity before that throws.
     */
    lateinit var controller: ActivityController<MainMenuActivity>
    val activity: MainMenuActivity get() = controller.get()
    val currentFragment: FragmentBase? get() = activity.fragment
    /** The GATT links the app opened to the stand-in's address, oldest first. */
    val testerGatts: List<BluetoothGatt>
        get() = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TesterStandIn.ADDRESS)).bluetoothGatts

    /** Runs what is due on the main looper, then what comes due within ms. */
    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idle()
        // Advances the looper clock, so delayed posts such as retries and timeouts run without
        // real waiting.
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** The phone as the app wants it, a freshly started app and the stand-in at power-on. */
    fun preparePhone(testerOn: Boolean = true) {
        AppStart.preparePhone(testerOn)
        val app = RuntimeEnvironment.getApplication()
        // The app's singletons outlive a test here, unlike a new process: back to their start
        DeviceConfig.setInstance(null)
        AppConfig.getInstance()!!.isPerformedTest = false
        AppConfig.getInstance()!!.setSyncClockDate(app, true)
    }

    /** Splash, then the main menu it opens. */
    fun startToMainMenu(testerOn: Boolean = true): MainMenuActivity {
        preparePhone(testerOn)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Ten seconds of looper time, so the splash's delayed work has run and started the main
        // menu.
        idle(10_000)
        // The main menu is built from the intent the splash started, so it gets the same extras.
        controller = Robolectric.buildActivity(MainMenuActivity::class.java, shadowOf(splash.get()).nextStartedActivity).setup()
        idle()
        return activity
    }

    /** From the main menu: Connect, which scans. */
    fun openConnect() = tapTag(currentFragment!!.view!!, "0")

    /** From the main menu: Connect, a tap on the stand-in in the list, Remote connected and read. */
    fun openRemote() {
        openConnect()
        tapListItem(activity.findViewById(R.id.listViewConnectDevice), 0)
    }

    fun connectToRemote(): MainMenuActivity {
        startToMainMenu()
        openRemote()
        return activity
    }

    fun tapTag(root: View, tag: String) {
        root.findViewWithTag<View>(tag)!!.performClick()
        idle()
    }

    fun tapListItem(list: ListView, position: Int) {
        // The row view comes from the adapter, as the list would build it.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        idle()
    }
}
