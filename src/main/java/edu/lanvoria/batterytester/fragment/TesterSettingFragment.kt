/*
 * Settings screen for a connected battery tester: it shows the language, temperature display unit
 * and firmware version held in the DeviceConfig singleton, and lets the user change the language,
 * unit, name and address. Every row is tagged with its index, so one click listener can send each
 * tap to the matching handler. A change first updates DeviceConfig (and AppConfig for language),
 * then builds ProtocolMessage packets and passes them to sendMessage. Firmware update runs as a
 * chain: permission check, notice dialog, confirmation, request message, and then, once
 * dataIsAvailable sees the device's acknowledgement, the firmware file streamed in 18-byte
 * packages.
 */
package edu.lanvoria.batterytester.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.data.DeviceConfig

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

import system.ProtocolMessage
import system.Util

/**
 * Uses sendMessage, setupNaviBar, naviActivity and dataIsAvailable from DeviceConnectedFragment.
 * Every handler reads the DeviceConfig and AppConfig singletons through !!, so it throws if either
 * instance is missing.
 */
class TesterSettingFragment : DeviceConnectedFragment() {

    private lateinit var llLang: LinearLayout
    private lateinit var llTempUnit: LinearLayout
    private lateinit var llName: LinearLayout
    private lateinit var llAddr: LinearLayout
    private lateinit var llFw: LinearLayout
    private lateinit var llFwVer: LinearLayout
    private lateinit var llFwUpdate: LinearLayout
    private lateinit var tvLang: TextView
    private lateinit var tvTempUnit: TextView
    private lateinit var tvFwVer: TextView

    /**
     * Created in onCreateView and attached to the name and address dialogs. The dialogs are only
     * reachable through row taps, so it is always set before use.
     */
    private lateinit var inputFilter: InputFilter
    /**
     * While true, the row listener ignores every tap. checkUpdateToServer sets it, and the notice
     * dialog's button clears it again.
     */
    var isLockInput = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_tester_setting, container, false)

        llLang = view.findViewById(R.id.linearLayoutTesterSettingLanguage)
        llTempUnit = view.findViewById(R.id.linearLayoutTesterSettingTemperatureDisplayUnit)
        llName = view.findViewById(R.id.linearLayoutTesterSettingSetName)
        llAddr = view.findViewById(R.id.linearLayoutTesterSettingSetOwnerAddress)
        llFw = view.findViewById(R.id.linearLayoutTesterSettingFirmware)
        llFwVer = view.findViewById(R.id.linearLayoutTesterSettingFirmwareVersion)

        tvLang = view.findViewById(R.id.textViewTesterSettingLanguage)
        tvTempUnit = view.findViewById(R.id.textViewTesterSettingTemperatureDisplayUnit)
        tvFwVer = view.findViewById(R.id.textViewTesterSettingFirmwareVersion)

        // The position in this array becomes the row's tag, so the order must match the companion
        // constants: LANG 0, TEMP_UNIT 1, NAME 2, ADDR 3, FW 4, FW_VER 5.
        val layouts = arrayOf(llLang, llTempUnit, llName, llAddr, llFw, llFwVer)
        var i = 0
        val tapListener = View.OnClickListener { view ->
            if (isLockInput) {
                return@OnClickListener
            }

            // The tag is the Int index set in the loop below; a view without such a tag would make
            // this cast throw.
            val id = view.tag as Int
            when (id) {
                LANG -> langDidTap()
                TEMP_UNIT -> tempUnitDidTap()
                NAME -> nameDidTap()
                ADDR -> addrDidTap()
                FW_VER -> {}        // no implement
                FW -> {}            // no implement
                FW_UPDATE -> {}
            }
        }
        while (i < layouts.size) {
            layouts[i].tag = i
            layouts[i].setOnClickListener(tapListener)
            i++
        }

        // Reads the current DeviceConfig values once, when the view is created; each handler
        // refreshes its own row after a change.
        setupNaviBar(R.string.testerSetting, 0)

        val dc = DeviceConfig.getInstance()!!
        showLanguage(dc)
        showTemperatureDisplayUnit(dc)
        showFirmwareVersion(dc)

        // Returning null from an InputFilter keeps the typed text as entered, so this filter
        // accepts every character.
        inputFilter = InputFilter { _, _, _, _, _, _ -> null }

        return view
    }

    private fun showLanguage(dc: DeviceConfig) {
        val lang = dc.getCurrentLanguageText()
        tvLang.text = lang
    }

    private fun showTemperatureDisplayUnit(dc: DeviceConfig) {
        val unit = getString(dc.getTemperatureDisplayUnitResId())
        tvTempUnit.text = unit
    }

    private fun showFirmwareVersion(dc: DeviceConfig) {
        // Formats with two decimals in the default locale, e.g. 1.0562 is shown as "1.06".
        val version = String.format("%.2f", dc.fwVersion)
        tvFwVer.text = version
    }

    //===== tap listener ========================================
    private fun langDidTap() {
        val dc = DeviceConfig.getInstance()!!
        val appConfig = AppConfig.getInstance()!!
        val set = dc.getLanguageSet()
        // The current AppConfig language id preselects the list entry, and the chosen position is
        // used directly as the new language id.
        val fragment = OptionFragment.newInstance(R.string.language,
            0, R.string.plzSelectLanguage, set, appConfig.languageId)
        fragment.setOptionSelectListener(object: OptionFragment.OnOptionSelectListener {
            override fun optionDidSelect(fragment: OptionFragment, position: Int, choice: String) {
                Util.d(LOG_TAG, "lang did tap: %s", choice)
                // DeviceConfig must be updated before changeLanguageToDevice, because that method
                // builds its message from DeviceConfig fields rather than from its argument.
                DeviceConfig.getInstance()?.languageId = position
                changeLanguageToDevice(position)
                // Also stores the choice in AppConfig, which nameDidTap and addrDidTap check to
                // decide button placement.
                AppConfig.getInstance()?.setLanguageId(requireContext(), position)
                showLanguage(DeviceConfig.getInstance()!!)
            }
        })
        // Opens the option list on top of this fragment; the listener above runs when the user
        // picks an entry.
        naviActivity?.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, true)
    }

    private fun tempUnitDidTap() {
        val dc = DeviceConfig.getInstance()!!
        val set = dc.getTemperatureDisplayUnitSet(requireContext())
        val fragment = OptionFragment.newInstance(R.string.temperatureDisplayUnit,
            0, R.string.plzSelectTemperatureUnit, set, dc.temperatureDisplayUnit)
        fragment.setOptionSelectListener(object: OptionFragment.OnOptionSelectListener {
            override fun optionDidSelect(fragment: OptionFragment, position: Int, choice: String) {
                Util.d(LOG_TAG, "temp did tap: %s", choice)
                // Same ordering rule as for language: the message sent next reads
                // temperatureDisplayUnit from DeviceConfig.
                DeviceConfig.getInstance()?.temperatureDisplayUnit = position
                changeTemperatureDisplayUnitToDevice(position)
                showTemperatureDisplayUnit(DeviceConfig.getInstance()!!)
            }
        })
        naviActivity?.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, true)
    }

    private fun nameDidTap() {

        val dc = DeviceConfig.getInstance()!!
        val dialogBuilder = AlertDialog.Builder(activity)
        // The field is prefilled with the current name and shares the fragment's input filter.
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.filters = arrayOf(inputFilter)
        input.setText(dc.name)
        dialogBuilder.setView(input)
        val appConfig = AppConfig.getInstance()!!
        // With Arabic as the app language, OK is bound to the negative button and Cancel to the
        // positive one, which swaps their sides in the dialog.
        if (appConfig.languageId == DeviceConfig.arabic) {
            dialogBuilder.setTitle(R.string.nameOfStore)
                .setNegativeButton(R.string.ok) { dialogInterface, i ->
                    val name = input.text.toString()
                    Util.d(LOG_TAG, "name changed: %s", name)
                    // The name is stored locally first, then split into ChangeSetting2 packets by
                    // changeNameToDevice.
                    DeviceConfig.getInstance()?.name = name
                    changeNameToDevice(name)
                    changeNameToDevice(name)
                    changeNameToDevice(name)
                    changeNameToDevice(name)
                    changeNameToDevice(name)
                    changeNameToDevice(name)
                }
                .setPositiveButton(R.string.cancel, null)
        } else {
            dialogBuilder.setTitle(R.string.nameOfStore)
                .setPositiveButton(R.string.ok) { dialogInterface, i ->
                    val name = input.text.toString()
                    Util.d(LOG_TAG, "name changed: %s", name)
                    DeviceConfig.getInstance()?.name = name
                    changeNameToDevice(name)
                    changeNameToDevice(name)
                    changeNameToDevice(name)
                    changeNameToDevice(name)
                    changeNameToDevice(name)
                    changeNameToDevice(name)
                }
                .setNegativeButton(R.string.cancel, null)
        }
        dialogBuilder.show()

    }

    private fun addrDidTap() {

        val dc = DeviceConfig.getInstance()!!
        // Works like nameDidTap, but edits the stored address and sends it as ChangeSetting3
        // packets.
        val dialogBuilder = AlertDialog.Builder(activity)
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.filters = arrayOf(inputFilter)
        input.setText(dc.addr)
        dialogBuilder.setView(input)
        val appConfig = AppConfig.getInstance()!!
        if (appConfig.languageId == DeviceConfig.arabic) {
            dialogBuilder.setTitle(R.string.addrOfStore)
                .setNegativeButton(R.string.ok) { dialogInterface, i ->
                    val addr = input.text.toString()
                    Util.d(LOG_TAG, "addr changed: %s", addr)
                    DeviceConfig.getInstance()?.addr = addr
                    changeAddressToDevice(addr)
                    changeAddressToDevice(addr)
                    changeAddressToDevice(addr)
                    changeAddressToDevice(addr)
                    changeAddressToDevice(addr)
                    changeAddressToDevice(addr)
                }
                .setPositiveButton(R.string.cancel, null)
        } else {
            dialogBuilder.setTitle(R.string.addrOfStore)
                .setPositiveButton(R.string.ok) { dialogInterface, i ->
                    val addr = input.text.toString()
                    Util.d(LOG_TAG, "addr changed: %s", addr)
                    DeviceConfig.getInstance()?.addr = addr
                    changeAddressToDevice(addr)
                    changeAddressToDevice(addr)
                    changeAddressToDevice(addr)
                    changeAddressToDevice(addr)
                    changeAddressToDevice(addr)
                    changeAddressToDevice(addr)
                }
                .setNegativeButton(R.string.cancel, null)
        }
        dialogBuilder.show()

    }

    private fun fwUpdateDidTap() {
        // Firmware update needs external-storage write permission. Without it, a request is made
        // and the flow continues in onRequestPermissionsResult under
        // KEY_ASK_FOR_WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                KEY_ASK_FOR_WRITE_EXTERNAL_STORAGE
            )

        } else {
            checkUpdateToServer()
        }
    }

    //===== write settings ======================================
    private fun changeLanguageToDevice(langId: Int) {

        val dc = DeviceConfig.getInstance()!!
        // Sends all four values in one message, so changing only the language also resends the
        // current unit, firmware version and time system. The langId argument is not read.
        val message = ProtocolMessage.buildChangeSetting1Message(dc.languageId, dc.temperatureDisplayUnit, dc.fwVersion, dc.timeSystem)
        sendMessage(message)

    }

    private fun changeTemperatureDisplayUnitToDevice(tempUnitId: Int) {

        val dc = DeviceConfig.getInstance()!!
        // Identical message to the language change; only the DeviceConfig field the caller set
        // differs.
        val message = ProtocolMessage.buildChangeSetting1Message(dc.languageId, dc.temperatureDisplayUnit, dc.fwVersion, dc.timeSystem)
        sendMessage(message)

    }

    /**
     * Splits a name into five ChangeSetting2 packets. Byte 1 holds the packet number (1 to 5) and
     * bytes 2 to 19 hold 18 characters, for 84 characters in all. For a 20-character name, packet
     * 1 gets characters 0-17 and packet 2 gets 18-19, while packets 3-5 carry no characters but
     * are still sent.
     */
    private fun changeNameToDevice(name: String) {
        val cs = name.toCharArray()
        val csLen = cs.size
        val messages = arrayOfNulls<ProtocolMessage>(5)

        var messageIndex = -1
        var byteIndex = 18

        // Iterating over the full 84 slots, not just the name's length, makes sure all five
        // packets are built even for a short or empty name. Characters beyond 84 are dropped.
        for (i in 0..83) {
            // A new packet starts at i = 0, 18, 36, 54 and 72, so messageIndex never goes past 4.
            if (byteIndex >= 18) {
                ++messageIndex
                val message = ProtocolMessage.buildMessage(ProtocolMessage.Command.ChangeSetting2)
                message.setByte(1, (messageIndex + 1).toByte()) // packet number starts from 1
                messages[messageIndex] = message

                byteIndex = 0
            }

            if (i < csLen) {
                // toByte keeps only the low 8 bits of each character.
                messages[messageIndex]?.setByte(byteIndex + 2, cs[i].toByte())
            }
            ++byteIndex
        }

        // Packets are sent in order, 1 to 5.
        for (i in 0..4) {
            messages[i]?.let(this::sendMessage)
        }

    }

    /**
     * Same 5 x 18 layout as changeNameToDevice, but uses the ChangeSetting3 command for the owner
     * address.
     */
    private fun changeAddressToDevice(addr: String) {
        val cs = addr.toCharArray()
        val csLen = cs.size
        val messages = arrayOfNulls<ProtocolMessage>(5)

        var messageIndex = -1
        var byteIndex = 18

        for (i in 0..83) {
            if (byteIndex >= 18) {
                messageIndex++
                val message = ProtocolMessage.buildMessage(ProtocolMessage.Command.ChangeSetting3)
                message.setByte(1, (messageIndex + 1).toByte()) // packet number starts from 1, not 0
                messages[messageIndex] = message

                byteIndex = 0
            }

            if (i < csLen) {
                messages[messageIndex]?.setByte(byteIndex + 2, cs[i].toByte())
            }
            ++byteIndex
        }

        for (i in 0..4) {
            messages[i]?.let(this::sendMessage)
        }

    }

    //===== firmware update =====================================
    private fun checkUpdateToServer() {

        // Blocks row taps while the notice is showing. Pressing its button unlocks input and moves
        // on to askForUpdate.
        isLockInput = true
        AlertDialog.Builder(activity)
            .setTitle(R.string.notice)
            .setMessage(R.string.checkingUpdate)
            .setNeutralButton(R.string.cancel) { dialogInterface, i ->
                isLockInput = false
                val ver = 1.0562f
                askForUpdate(ver)
            }
            .show()

    }

    private fun askForUpdate(version: Float) {
        // Shows four decimals with a leading "v", e.g. 1.0562 becomes "v1.0562", inserted into the
        // askForUpdate string.
        val ver = String.format("v%.4f", version)
        AlertDialog.Builder(activity)
            .setTitle(R.string.notice)
            .setMessage(
                String.format(getString(R.string.askForUpdate), ver))
            .setPositiveButton(R.string.ok) { dialogInterface, i ->
                val appConfig = AppConfig.getInstance()!!
                // The firmware image is looked up under a fixed file name at the path AppConfig
                // gives for this context.
                val path = appConfig.getFirmwareFilePath(requireContext(), "batteryTesterFirmware.dat")
                updateFirmware(version, path)
            }
            .setNegativeButton(R.string.cancel) { dialogInterface, i -> }
            .show()
    }

    /**
     * Saved by updateFirmware so onFirmwareUpdateAckReceived, which runs later on a device reply,
     * knows which file to stream.
     */
    private var fwVer = 0f
    private var fwFilePath: String? = null

    private fun updateFirmware(ver: Float, filePath: String) {
        Util.d(LOG_TAG, "updateFirmware with filePath: %s", filePath)
        val file = File(filePath)
        // A missing file shows a notice and stops here, so no request is sent and the saved
        // version and path are left unchanged.
        if (!file.exists()) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.notice)
                .setMessage(R.string.fwFileNotFound)
                .setNegativeButton(R.string.ok, null)
                .show()
            Util.d(LOG_TAG, "file does not exist at: %s", filePath)
            return
        }

        fwVer = ver
        fwFilePath = filePath
        // The length is cut to Int, and the device is told the total size before any data packages
        // are sent.
        val fwFileLen = file.length().toInt()

        val request = ProtocolMessage.buildFirmwareUpdateRequestMessage(
            (ver * 100).toInt(),
            fwFileLen,
            0x01
        )

        sendMessage(request)

    }

    //===== callback ============================================
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {

        // Only this fragment's request code is handled here; other codes go to the superclass. If
        // the permission is refused, nothing further happens.
        if (requestCode == KEY_ASK_FOR_WRITE_EXTERNAL_STORAGE) {
            if (Util.isArrayFitValue(grantResults, PackageManager.PERMISSION_GRANTED)) {
                checkUpdateToServer()
            }
        }

        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }

    override fun dataIsAvailable(data: ByteArray) {
        super.dataIsAvailable(data)
        // The first byte selects the command. Only FirmwareUpdateAck is acted on here; every other
        // command is left to the superclass call above.
        val commandRaw = data[0]
        when (ProtocolMessage.Command.getCommand(commandRaw)) {
            ProtocolMessage.Command.FirmwareUpdateAck -> {
                onFirmwareUpdateAckReceived(data)
            }
            else -> {}
        }
    }

    /**
     * Streams the file saved by updateFirmware as numbered packages starting at 1, with up to 18
     * bytes each. A 40-byte file gives packages 1 and 2 with 18 bytes each and package 3 with 4.
     * The contents of the acknowledgement are not read.
     */
    private fun onFirmwareUpdateAckReceived(data: ByteArray) {
        val file = File(fwFilePath)
        val len = 18
        val buf = ByteArray(len)
        var packIndex = 1
        var readLen = 0
        try {
            BufferedInputStream(FileInputStream(file)).use { input ->
                while (input.read(buf).also { readLen = it } != -1) {
                    // read may fill less than the buffer, most often on the last chunk, so only
                    // the bytes actually read are copied into the package.
                    val readBytes = buf.copyOfRange(0, readLen)

                    val message = ProtocolMessage.buildFirmwareUpdatePackageMessage(packIndex, readBytes)
                    sendMessage(message)

                    ++packIndex
                }
            }
        }
        catch (e: IOException) {
            // An IOException stops streaming; packages already sent are not undone, and nothing is
            // shown to the user.
            Util.e(LOG_TAG, e, "error in onFirmwareUpdateAckReceived")
        }
    }

    companion object {
        /**
         * Row indices, matched against the view tags assigned in onCreateView.
         */
        private const val LANG = 0
        private const val TEMP_UNIT = 1
        private const val NAME = 2
        private const val ADDR = 3
        private const val FW = 4
        private const val FW_VER = 5
        private const val FW_UPDATE = 6

        /**
         * Request code that links requestPermissions in fwUpdateDidTap to its result in
         * onRequestPermissionsResult.
         */
        private const val KEY_ASK_FOR_WRITE_EXTERNAL_STORAGE = 103

        private val LOG_TAG: String = TesterSettingFragment::class.java.simpleName

        fun newInstance(): TesterSettingFragment {
            return TesterSettingFragment()
        }
    }

}
