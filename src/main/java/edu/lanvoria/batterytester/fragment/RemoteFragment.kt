/*
 * Drives the connection to a remote tester and shows its four menu buttons, which stay locked
 * until the tester's settings have been read. onCreateView either reports an existing connection
 * or locks input and asks MainMenuActivity to connect. A failed connection is retried after a
 * short delay, and after repeated failures the user is asked to enable remote mode on the tester.
 * Once GATT services are ready, a ReqSetting request is sent. The SettingInfo1 to SettingInfo4
 * replies fill a fresh DeviceConfig, which SettingInfo4 publishes before unlocking the buttons.
 * Leaving through home, or through a back press that the base class handles, disconnects the
 * device.
 */
package edu.lanvoria.batterytester.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.NaviActivity
import edu.lanvoria.batterytester.R
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.data.DeviceConfig
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import system.ProtocolMessage
import system.Util
import system.Util.d
import system.Util.e
import system.Util.i

class RemoteFragment : DeviceConnectedFragment() {

    private var flTest: FrameLayout? = null
    private var flVoltMeter: FrameLayout? = null
    private var flViewResults: FrameLayout? = null
    private var flTesterSetting: FrameLayout? = null

    private var tvHeader: TextView? = null

    private var deviceName: String? = null
    private var deviceAddr: String? = null

    /**
     * Starts as the shared instance, is replaced by an empty one in getDeviceConfig, is filled by
     * the SettingInfo replies, and is shared again in grepSettingInfo4.
     */
    private var deviceConfig: DeviceConfig? = null
    /**
     * Counts reconnect attempts scheduled by gattConnectionFail and is reset to 0 each time the
     * view is created.
     */
    private var retryTime: Int = 0
    /**
     * While true, taps are ignored; it is set before connecting and cleared only by
     * setLockInput(false) in grepSettingInfo4.
     */
    private var isLockInput: Boolean = false

    /**
     * Taps are acted on only while the activity reports a connection and input is unlocked. Each
     * button's tag must be a String holding one of the index constants, since it goes through a
     * cast and parseInt.
     */
    private val btnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {

            if ((naviActivity as MainMenuActivity).isDeviceConnected && !isLockInput) {
                val index = Integer.parseInt(view.tag as String)
                if (index == TEST) {
                    btnTestDidTap()
                } else if (index == VOLT_METER) {
                    btnVoltMeterDidTap()
                } else if (index == VIEW_RESULTS) {
                    btnViewResultsDidTap()
                } else if (index == TESTER_SETTING) {
                    btnTesterSettingDidTap()
                }
            }
        }

    }

    /**
     * Dims or restores the four buttons as well as setting the flag, so it needs onCreateView to
     * have run first, or the !! accesses throw.
     */
    private fun setLockInput(isLock: Boolean) {
        isLockInput = isLock
        val alpha = if (isLock) DISABLE_ALPHA else ENABLE_ALPHA
        flTest!!.alpha = alpha
        flTesterSetting!!.alpha = alpha
        flViewResults!!.alpha = alpha
        flVoltMeter!!.alpha = alpha
    }

    /**
     * Reads the values stored by newInstance; without arguments both stay null, and the connect
     * call in onCreateView would throw on deviceAddr!!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            deviceName = arguments!!.getString(DEVICE_NAME)
            deviceAddr = arguments!!.getString(DEVICE_ADDR)
        }
    }

    private fun btnTestDidTap() {
        val fragment = TestFragment.newInstance()
        if (naviActivity != null) naviActivity!!.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, true)
    }

    private fun btnVoltMeterDidTap() {
        val fragment = VoltMeterFragment.newInstance()
        if (naviActivity != null) naviActivity!!.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, true)
    }

    private fun btnViewResultsDidTap() {
        val fragment = ViewResultMenuFragment.newInstance()
        // Unlike the two methods above, this does not check naviActivity for null before pushing.
        naviActivity!!.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, true)
    }

    private fun btnTesterSettingDidTap() {
        val fragment = TesterSettingFragment.newInstance()
        naviActivity!!.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, true)
    }

    /**
     * A null or empty status clears the header rather than showing text.
     */
    private fun showStatus(status: String?) {
        if (status == null || status.isEmpty()) {
            tvHeader!!.text = ""
        } else {
            tvHeader!!.text = status
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.fragment_remote, container, false)

        flTest = rootView.findViewById<View>(R.id.buttonRemoteTest) as FrameLayout
        flVoltMeter = rootView.findViewById<View>(R.id.buttonRemoteVoltMeter) as FrameLayout
        flViewResults = rootView.findViewById<View>(R.id.buttonRemoteViewResults) as FrameLayout
        flTesterSetting = rootView.findViewById<View>(R.id.buttonRemoteTesterSetting) as FrameLayout

        tvHeader = rootView.findViewById<View>(R.id.textViewRemoteHeader) as TextView

        flTest!!.setOnClickListener(btnClickListener)
        flVoltMeter!!.setOnClickListener(btnClickListener)
        flViewResults!!.setOnClickListener(btnClickListener)
        flTesterSetting!!.setOnClickListener(btnClickListener)

        setupNaviBar(R.string.remote, R.drawable.connect_small)

        //show "Connecting to device name (addr)"
        val deviceString = String.format("%s (%s)", deviceName, deviceAddr)
        showStatus("Connecting to " + deviceString)

        retryTime = 0

        //check device is connected
        deviceConfig = DeviceConfig.getInstance()
        // When already connected, only the header changes: input stays unlocked and no settings
        // request is sent from here.
        if ((naviActivity as MainMenuActivity).isDeviceConnected) {
            val strFormat = getString(R.string.deviceIsConnected)
            val msg = String.format(strFormat, deviceString)
            showStatus(msg)
        } else {
            // Locks the buttons first so that nothing can be opened until the settings exchange
            // finishes.
            setLockInput(true)
            //connect to device
            (naviActivity as MainMenuActivity).connectToDevice(deviceName, deviceAddr!!)
        }

        return rootView
    }

    /**
     * The dialog has no buttons, and only outside touches are kept from dismissing it.
     */
    private fun askToSetRemoteOnTester() {
        val msg = getString(R.string.asksetremoteontester)
        AlertDialog.Builder(activity).setMessage(msg).show().setCanceledOnTouchOutside(false)
    }

    /**
     * Called once the link's services are usable, which is the first point at which the settings
     * request can be sent.
     */
    override fun gattServiceIsReady(deviceName: String, deviceAddr: String) {
        //show "Get device config"
        val deviceString = String.format("%s (%s)", deviceName, deviceAddr)

        val strFormat = getString(R.string.getDeviceConfig)
        val msg = String.format(strFormat, deviceString)
        showStatus(msg)

        getDeviceConfig()
    }

    /**
     * A new attempt is scheduled only while the activity reports no connection and retryTime is
     * below 3. For example, the first three such failures each lead to a reconnect 300 ms later
     * (retryTime becomes 1, 2, then 3), and the fourth shows the dialog. Any failure reported
     * while connected goes straight to the dialog.
     */
    override fun gattConnectionFail(deviceName: String?, deviceAddr: String?, isDeviceConnected: Boolean) {
        Log.d(LOG_TAG, "Gatt connection fail, isDeviceConnected: " + isDeviceConnected)

        if (!isDeviceConnected && retryTime < 3) {
            // Runs on the main thread so that the reconnect call and any UI work happen there; the
            // counter rises only after the delay.
            GlobalScope.launch(Dispatchers.Main) {
                delay(300)
                retryTime++
                i(LOG_TAG, "Connect retry: " + retryTime + ", going to connect to the device: " + deviceName + " (" + deviceAddr + ")")
                (naviActivity as MainMenuActivity).connectToDevice(deviceName, deviceAddr!!)
            }

        } else {
            //ask the user to set remote on the tester
            askToSetRemoteOnTester()
        }

    }

    /**
     * Starting from an empty config means the name and address pieces accumulate from nothing. The
     * SettingInfo replies then arrive through dataIsAvailable.
     */
    private fun getDeviceConfig() {
        deviceConfig = DeviceConfig() //create empty device config

        val message = ProtocolMessage.buildMessage(ProtocolMessage.Command.ReqSetting)
        sendMessage(message)
    }

    override fun dataIsAvailable(data: ByteArray) {
        super.dataIsAvailable(data)

        // The first byte selects the reply type, and commands other than SettingInfo1 to
        // SettingInfo4 are ignored. Logging is always enabled here, because isShowInfo is never
        // changed.
        val cmd = ProtocolMessage.Command.getCommand(data[0])
        var isShowInfo = true
        when (cmd) {
            ProtocolMessage.Command.SettingInfo1 -> grepSettingInfo1(data, isShowInfo)
            ProtocolMessage.Command.SettingInfo2 -> grepSettingInfo2(data, isShowInfo)
            ProtocolMessage.Command.SettingInfo3 -> grepSettingInfo3(data, isShowInfo)
            ProtocolMessage.Command.SettingInfo4 -> grepSettingInfo4(data, isShowInfo)
            else -> {}
        }
    }

    /**
     * Byte 1 holds the language, byte 2 the temperature unit, and bytes 3 and 4 the firmware
     * version in hundredths; for example, a parsed 123 becomes 1.23. The time system is always set
     * to 24 hours and is not read from the packet.
     */
    private fun grepSettingInfo1(data: ByteArray, isShowInfo: Boolean) {
        val appConfig = AppConfig.getInstance()!!

        val deviceLanguageId = Util.parseInt(data[1])
        val deviceTemperatureDisplayUnitId = Util.parseInt(data[2])
        val deviceFWVersion = Util.parseInt(byteArrayOf(data[3], data[4])) / 100.0f
        val timeSystemId = DeviceConfig.TIME_SYSTEM_24

        deviceConfig!!.temperatureDisplayUnit = deviceTemperatureDisplayUnitId
        deviceConfig!!.fwVersion = deviceFWVersion
        deviceConfig!!.timeSystem = timeSystemId

        //languageId
        val languageId: Int
        // If the device language differs from the app's, the device is told to switch to the app
        // language, keeping the other values just read. The config records the app language in
        // either case.
        if (deviceLanguageId != appConfig.languageId) {
            languageId = appConfig.languageId
            val message = ProtocolMessage.buildChangeSetting1Message(languageId, deviceConfig!!.temperatureDisplayUnit,
                    deviceConfig!!.fwVersion, deviceConfig!!.timeSystem)
            sendMessage(message)
        }
        deviceConfig!!.languageId = appConfig.languageId

        if (isShowInfo) {
            d(LOG_TAG, "Device language id: %d (%d)", deviceLanguageId, appConfig.languageId)
            d(LOG_TAG, "Device temperature display unit id: %d", deviceTemperatureDisplayUnitId)
            d(LOG_TAG, "Device firmware version: %.2f", deviceFWVersion)
            d(LOG_TAG, "Device time system id: %d", timeSystemId)
        }
    }

    private fun grepSettingInfo2(data: ByteArray, isShowInfo: Boolean) {
        // A piece with id 5 carries 12 bytes and any other id carries 18. For example, id 2 copies
        // data[2] through data[19]. Arrays.copyOfRange pads with zeros if the packet is shorter.
        val dataSize = if (Util.parseInt(data[1]) == 5) 12 else 18
        val pkgId = Util.parseInt(data[1])
        val namePiece = Arrays.copyOfRange(data, 2, 2 + dataSize)
        var name: String

        try {
            // Piece 1 starts the name and each later piece adds to it; an all-zero piece adds nothing
            val before = if (pkgId == 1) "" else deviceConfig!!.name
            name = if (Util.isFullZeroArray(namePiece)) {
                before
            } else {
                before + Util.removeAllNull(String(namePiece, Charset.forName(DeviceConfig.STRING_DECODE_METHOD)))
            }
            // Kept in the fragment's config, which SettingInfo4 makes the shared instance.
            deviceConfig!!.name = name

            if (isShowInfo) {
                d(LOG_TAG, "Package id,  %d, name piece: %s", pkgId, name)
                d(LOG_TAG, "len: %d", name.length)
            }
        } catch (ex: UnsupportedEncodingException) {
            e(LOG_TAG, ex, "Error in parsing namePiece")
        }

    }

    private fun grepSettingInfo3(data: ByteArray, isShowInfo: Boolean) {
        // Uses the same piece layout and sizes as grepSettingInfo2.
        val dataSize = if (Util.parseInt(data[1]) == 5) 12 else 18
        val pkgId = Util.parseInt(data[1])
        val addrPiece = Arrays.copyOfRange(data, 2, 2 + dataSize)
        var addr: String?

        try {
            // Piece 1 starts the address and each later piece adds to it, as for the name
            val before = if (pkgId == 1) "" else deviceConfig!!.addr
            addr = if (Util.isFullZeroArray(addrPiece)) {
                before
            } else {
                before + Util.removeAllNull(String(addrPiece, Charset.forName(DeviceConfig.STRING_DECODE_METHOD)))
            }
            // Kept in the fragment's config, like the name.
            deviceConfig!!.addr = addr

            if (isShowInfo)
                d(LOG_TAG, "Package id,  %d, addr piece: %s", pkgId, addr)
        } catch (ex: UnsupportedEncodingException) {
            e(LOG_TAG, ex, "Error in parsing addrPiece")
        }

    }

    /**
     * Byte layout is as follows: bytes 1 and 2 hold the time zone, bytes 3 and 4 the day and
     * month, bytes 5 and 6 the year, bytes 7 to 9 the hour, minute and second, and byte 10 the
     * weekday. This reply completes the exchange without checking that the earlier replies
     * arrived.
     */
    private fun grepSettingInfo4(data: ByteArray, isShowInfo: Boolean) {
        val appConfig = AppConfig.getInstance()!!

        val timeZone = Util.parseInt(byteArrayOf(data[1], data[2]))
        val day = Util.parseInt(data[3])
        val month = Util.parseInt(data[4])
        val year = Util.parseInt(byteArrayOf(data[5], data[6]))
        val hour = Util.parseInt(data[7])
        val minute = Util.parseInt(data[8])
        val second = Util.parseInt(data[9])
        val weekDay = Util.parseInt(data[10])

        deviceConfig!!.clockTimeZone = timeZone
        deviceConfig!!.clockDay = day
        deviceConfig!!.clockMonth = month
        deviceConfig!!.clockYear = year
        deviceConfig!!.clockHour = hour
        deviceConfig!!.clockMinute = minute
        deviceConfig!!.clockSecond = second
        deviceConfig!!.clockWeekDay = weekDay

        // With clock sync on, the device clock is rewritten with the phone's time zone and clock.
        if (appConfig.isSyncClockDate) {
            // These calls replace the clock fields stored just above, so the message carries the
            // phone's values while the log below still shows the device's.
            deviceConfig!!.getCurrentTimezone()
            deviceConfig!!.getCurrentClockDate()

            val message = ProtocolMessage.buildChangeSetting4Message(deviceConfig!!.clockTimeZone, deviceConfig!!.clockDay,
                    deviceConfig!!.clockMonth, deviceConfig!!.clockYear, deviceConfig!!.clockHour, deviceConfig!!.clockMinute,
                    deviceConfig!!.clockSecond, deviceConfig!!.clockWeekDay)
            sendMessage(message)
        }

        if (isShowInfo) {
            d(LOG_TAG, "Time zone: %d", timeZone)
            d(LOG_TAG, "Date: %d-%d-%d %d:%d:%d", year, month, day, hour, minute, second)
            d(LOG_TAG, "WeekDay: %d", weekDay)
        }

        // After this, DeviceConfig.getInstance returns the newly read settings, and the buttons
        // become usable.
        DeviceConfig.setInstance(deviceConfig)
        val deviceString = String.format("%s (%s)", deviceName, deviceAddr)
        val strFormat = getString(R.string.deviceIsConnected)
        val msg = String.format(strFormat, deviceString)

        showStatus(msg)

        setLockInput(false)
    }

    /**
     * Drops the link before the base class handles navigation home.
     */
    public override fun onNaviHomePressed(v: View) {
        (naviActivity as MainMenuActivity).disconnect()
        super.onNaviHomePressed(v)
    }

    /**
     * Disconnects only when the base class reports that it handled the back press.
     */
    override fun onBackPressed(): Boolean {
        val result = super.onBackPressed()
        if (result) {
            (naviActivity as MainMenuActivity).disconnect()
        }
        return result
    }

    companion object {
        private val LOG_TAG = RemoteFragment::class.java.simpleName

        /**
         * These values must match the String tags of the four buttons in fragment_remote.
         */
        private val TEST = 0
        private val VOLT_METER = 1
        private val VIEW_RESULTS = 2
        private val TESTER_SETTING = 3

        private val DEVICE_NAME = "deviceName"
        private val DEVICE_ADDR = "deviceAddr"

        /**
         * deviceAddr must be non-null, because onCreateView passes it with !! when it has to
         * connect.
         */
        fun newInstance(deviceName: String?, deviceAddr: String): RemoteFragment {
            val fragment = RemoteFragment()
            val args = Bundle()
            args.putString(DEVICE_NAME, deviceName)
            args.putString(DEVICE_ADDR, deviceAddr)
            fragment.arguments = args

            return fragment
        }
    }
}
