package tester

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import edu.lanvoria.batterytester.data.BatteryFactory
import edu.lanvoria.batterytester.data.TestReport
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import system.BluetoothLeService
import system.ProtocolMessage.Command

/**
 * A stand-in for the battery tester device, for Robolectric only: it is never shipped in the app.
 * The shadows in Shadows.kt put it behind the ordinary android.bluetooth calls. Switched on, it
 * answers LE scans as one device, accepts a GATT link, offers the tester's service and answers
 * every message of the protocol (GUIDE "Protocol") from its own state: settings, stored records,
 * a battery and the test flow. Its answers are notifications posted on the main looper.
 */
object TesterStandIn {
    const val NAME = "Battery Tester"
    const val ADDRESS = "00:15:83:42:17:01"
    const val FIRMWARE = 123 // 1.23, its own: ChangeSetting1 does not change it
    /** Surface charge found: the time the user loads and rests the battery before it goes on. */
    const val SURFACE_CHARGE_WAIT_MS = 4 * 60_000L

    /** Switched off it is not found and a link to it fails. */
    var isOn = false
    /** For tests only: the next test first finds a surface charge (prompt 1). */
    var hasSurfaceCharge = false
    /** For tests only: it takes messages in (logged) but neither keeps nor answers them. */
    var isSilent = false
    /** Its battery: open circuit voltage (the volt meter reads it) and health in percent. */
    var batteryVolts = 12.62f
    var batteryHealth = 88

    /** Every message the app sent, oldest first. */
    val received = mutableListOf<ByteArray>()
    fun receivedOf(cmd: Command) = received.filter { it[0] == cmd.value }

    // settings: language, temperature unit, time system, store name and address, clock
    var language = 0
    var tempUnit = 1
    var timeSystem = 1
    val storeName = ByteArray(84)
    val storeAddr = ByteArray(84)
    /** ChangeSetting4 bytes 1..10: time zone, day, month, year, hour, minute, second, week day. */
    val clock = ByteArray(10)

    private val records = sortedMapOf<Int, Record>()
    private var latest: Record? = null
    private var params: ByteArray? = null
    private val steps = mutableListOf<Int>()
    private var waitingFor = 0

    private var gatt: BluetoothGatt? = null
    private var characteristic: BluetoothGattCharacteristic? = null

    /** Back to its power-on state, switched on or off. */
    fun reset(on: Boolean = true) {
        isOn = on
        hasSurfaceCharge = false
        isSilent = false
        batteryVolts = 12.62f
        batteryHealth = 88
        received.clear()
        language = 0
        tempUnit = 1
        timeSystem = 1
        text("Lanvoria Battery Service Centre").copyInto(storeName.also { it.fill(0) })
        text("18 Harbour Road, Port Lanvoria").copyInto(storeAddr.also { it.fill(0) })
        Msg(Command.SettingInfo4).put(1200, 2).put(date(2024, 3, 15, 8, 30, 0)).put(5).bytes.copyInto(clock, 0, 1, 11)
        records.clear()
        records[0] = Record("ANN", date(2024, 3, 11, 9, 15, 0), params(TestReport.TEST_MODE_FAST, 0, 0, 600, 6000), 12.48f, 91)
        records[1] = Record("BOB", date(2024, 3, 13, 14, 40, 30), params(TestReport.TEST_MODE_PRO_NOT_IN_VEHICLE, 1, 1, 540, 5200), 12.71f, 84)
        records[2] = Record("", date(2024, 3, 14, 16, 5, 10), params(TestReport.TEST_MODE_PRO_IN_VEHICLE, 2, 0, 680, 7000), 12.55f, 76)
        latest = records[2]
        params = null
        steps.clear()
        waitingFor = 0
        gatt = null
        characteristic = null
    }

    /** Whether the app holds a GATT link to it. */
    val isLinked: Boolean get() = gatt?.let { isLink(Shadow.extract(it)) } ?: false

    /** For tests only: the link drops as if the tester went out of reach. */
    fun dropLink() {
        val g = gatt ?: return
        main().post { Shadow.extract<ShadowBluetoothGatt>(g).notifyDisconnection(ADDRESS) }
    }

    //=== Bluetooth side (called by the shadows) ===

    fun advertise(callback: BluetoothAdapter.LeScanCallback) {
        if (!isOn) return
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(ADDRESS)
        Shadow.extract<ShadowBluetoothDevice>(device).setName(NAME)
        val record = byteArrayOf(2, 1, 6, (NAME.length + 1).toByte(), 9) + text(NAME)
        main().post {
            if (isOn && Shadow.extract<ShadowBluetoothAdapter>(adapter).leScanCallbacks.contains(callback))
                // The signal strength is a fixed -58 on every scan, whereas a real device's RSSI
                // changes from one advertisement to the next.
                callback.onLeScan(device, -58, record)
        }
    }

    fun connect(link: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(link)
        if (isOn && link.device.address == ADDRESS) {
            val c = BluetoothGattCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            or BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE)
            c.addDescriptor(BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            val service = BluetoothGattService(BluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(c)
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(c)
            gatt = link
            characteristic = c
            // The link comes up on the next main looper turn with no radio delay, and only if no
            // later connect has replaced it.
            main().post { if (gatt === link && isOn) shadow.notifyConnection(ADDRESS) }
        } else {
            main().post {
                shadow.gattCallback?.onConnectionStateChange(link, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
            }
        }
    }

    fun isLink(shadow: ShadowBluetoothGatt): Boolean {
        val g = gatt ?: return false
        return Shadow.extract<ShadowBluetoothGatt>(g) === shadow && shadow.isConnected && !shadow.isClosed
    }

    //=== protocol side ===

    fun receive(msg: ByteArray) {
        received.add(msg)
        if (!isOn || isSilent) return
        when (Command.getCommand(msg[0])) {
            Command.ReqSetting -> sendSettings()
            Command.ChangeSetting1 -> { language = u(msg[1]); tempUnit = u(msg[2]); timeSystem = u(msg[5]) }
            Command.ChangeSetting2 -> putPiece(storeName, msg)
            Command.ChangeSetting3 -> putPiece(storeAddr, msg)
            Command.ChangeSetting4 -> msg.copyInto(clock, 0, 1, 11)
            Command.ReqRecordList -> for (id in u(msg[1]) until minOf(u(msg[1]) + u(msg[2]), 100)) sendListEntry(id)
            Command.ReqResult -> (if (u(msg[1]) == 99) latest else records[u(msg[1])])?.packages()?.forEach(::send)
            Command.InputParameterTransmit -> {
                params = msg.copyOfRange(1, 9)
                send(msg.copyOf().also { it[0] = Command.InputParameterFeedback.value })
            }
            Command.TestStart -> startTest()
            Command.InVehicleTestNotice1 -> if (waitingFor != 0 && u(msg[1]) == waitingFor) nextStep()
            Command.VoltmeterReadingRequest -> send(Msg(Command.VoltmeterReadingInfo).put(volts100(), 2).bytes)
            else -> {}
        }
    }

    private fun volts100() = ((batteryVolts + if (hasSurfaceCharge) 0.45f else 0f) * 100).roundToInt()

    private fun sendSettings() {
        send(Msg(Command.SettingInfo1).put(language).put(tempUnit).put(FIRMWARE, 2).put(timeSystem).bytes)
        for (p in 1..5) send(piece(Command.SettingInfo2, storeName, p))
        for (p in 1..5) send(piece(Command.SettingInfo3, storeAddr, p))
        send(Msg(Command.SettingInfo4).put(clock).bytes)
    }

    // 84 bytes in 5 pieces: 18 bytes each, 12 in piece 5
    private fun piece(cmd: Command, field: ByteArray, p: Int) =
            Msg(cmd).put(p).put(field.copyOfRange((p - 1) * 18, minOf(p * 18, 84))).bytes

    private fun putPiece(field: ByteArray, msg: ByteArray) {
        val p = u(msg[1])
        if (p in 1..5) msg.copyInto(field, (p - 1) * 18, 2, 2 + minOf(18, 84 - (p - 1) * 18))
    }

    private fun sendListEntry(id: Int) {
        val r = records[id]
        send(Msg(Command.RecordListContent1).put(id).put(r?.name ?: ByteArray(5)).put(r?.date ?: ByteArray(7)).bytes)
        send(Msg(Command.RecordListContent2).put(r?.params ?: ByteArray(8)).bytes)
    }

    private fun startTest() {
        val p = params ?: return
        steps.clear()
        if (hasSurfaceCharge) steps.add(1)
        if (u(p[0]) == TestReport.TEST_MODE_PRO_IN_VEHICLE) steps.addAll(listOf(3, 5, 4))
        nextStep()
    }

    // The next prompt, each but the surface charge answered by the app with the same code; then the result
    private fun nextStep() {
        waitingFor = 0
        val code = steps.removeFirstOrNull()
        if (code == null) {
            val p = params ?: return
            val r = Record("", clock.copyOfRange(2, 9), p, batteryVolts, batteryHealth)
            records[minOf((records.keys.maxOrNull() ?: -1) + 1, 98)] = r
            latest = r
            params = null
            r.packages().forEach(::send)
            return
        }
        send(Msg(Command.InVehicleTestNotice2).put(code).bytes)
        if (code == 1) {
            main().postDelayed({ hasSurfaceCharge = false; nextStep() }, SURFACE_CHARGE_WAIT_MS)
        } else {
            waitingFor = code
        }
    }

    private fun send(bytes: ByteArray) {
        val link = gatt ?: return
        main().post {
            val c = characteristic
            val shadow = Shadow.extract<ShadowBluetoothGatt>(link)
            if (isOn && c != null && isLink(shadow)) {
                c.value = bytes
                shadow.gattCallback.onCharacteristicChanged(link, c, bytes)
            }
        }
    }

    private fun main() = Handler(Looper.getMainLooper())
    private fun u(b: Byte) = b.toInt() and 0xFF
    private fun text(s: String) = s.toByteArray(Charsets.UTF_8)
    private fun date(y: Int, mo: Int, d: Int, h: Int, mi: Int, s: Int) =
            Msg(Command.Unknown).put(d).put(mo).put(y, 2).put(h).put(mi).put(s).bytes.copyOfRange(1, 8)
    private fun params(mode: Int, rating: Int, type: Int, cca: Int, ah100: Int) =
            Msg(Command.Unknown).put(mode).put(rating).put(type).put(cca, 2).put(ah100, 2).put(1).bytes.copyOfRange(1, 9)

    /** A 20-byte message filled from byte 1 on, numbers big-endian. */
    private class Msg(cmd: Command) {
        val bytes = ByteArray(20).also { it[0] = cmd.value }
        private var at = 1
        fun put(value: Int, n: Int = 1) = apply { for (i in n - 1 downTo 0) bytes[at++] = (value shr (8 * i)).toByte() }
        fun put(b: ByteArray) = apply { b.copyInto(bytes, at); at += b.size }
    }

    /**
     * A stored test: name (5 bytes), date (day, month, year, hour, minute, second as in
     * RecordListContent1), the parameters as InputParameterTransmit sent them, and the battery it
     * found. Its result packages are computed from these with simple formulas.
     */
    private class Record(name: String, val date: ByteArray, val params: ByteArray, val volts: Float, val health: Int) {
        val name = text(name).copyOf(5)

        fun packages(): List<ByteArray> {
            val v3Ref = 3.30f
            val vA = BatteryFactory.calculateVconsA(v3Ref)
            val vB = BatteryFactory.calculateVconsB(v3Ref)
            val iC = BatteryFactory.calculateIcons(v3Ref)
            fun a(v: Float) = (v / vA).roundToInt()
            fun b(v: Float) = (v / vB).roundToInt()
            fun x100(f: Float) = (f * 100).roundToInt()

            val inVehicle = u(params[0]) == TestReport.TEST_MODE_PRO_IN_VEHICLE
            val cca = ((u(params[3]) shl 8) + u(params[4])) * health / 100
            val ro = 3000f / maxOf(cca, 1) // mOhm
            val loadA = 150f
            val loadCounts = loadA / iC
            val iRef = 3000f // current channel at rest, in counts
            val vMin = volts - loadA * ro / 1000
            val soc = ((volts - 11.9f) / 0.8f * 100).roundToInt().coerceIn(0, 100)
            val crankMin = volts - 2.2f
            val idle = 14.2f
            val ripple = 0.04f
            fun wave(p: Int): Int = when {
                p <= 35 -> a(if (p in 11..25) vMin else volts)
                p <= 70 -> (iRef - if (p - 35 in 11..25) loadCounts else 0f).roundToInt()
                !inVehicle -> 0
                p <= 180 -> b(when (val k = p - 70) {
                    in 1..20 -> volts
                    in 21..24 -> crankMin
                    in 25..40 -> crankMin + (idle - crankMin) * (k - 24) / 16
                    else -> idle
                })
                else -> b(idle + ripple * sin((p - 181) * PI / 4).toFloat())
            }

            var next = 1 // waveform points go out in order, up to 9 a package, each part in its own packages
            return (0x01..0x1F).map { no ->
                val m = Msg(Command.ResultTransmit).put(no)
                when (no) {
                    0x01 -> m.put(params).put(x100(v3Ref), 2)
                    0x02 -> m.put(soc).put(health).put(77).put(a(volts), 2).put(cca, 2).put(x100(ro), 2).put(x100(iRef), 3)
                    0x03 -> m.put(health).put(a(volts - vMin), 2).put(a(vMin), 2).put(25).put(loadCounts.roundToInt(), 2).put(x100(ro), 4)
                    0x04 -> m.put(x100(ro * 0.35f), 4).put(x100(ro * 0.2f), 4).put(85, 4).put(1450, 4)
                    0x0D -> if (!inVehicle) m else m.put(if (crankMin >= 9.6f) 92 else 35).put(b(volts), 2).put(120, 2)
                            .put(b(volts - crankMin), 2).put(b(crankMin), 2)
                    0x1B -> if (!inVehicle) m else m.put(95).put(b(ripple), 2).put(b(idle), 2).put(b(13.8f), 2)
                    else -> m.apply {
                        val end = listOf(35, 70, 180, 215).first { it >= next }
                        repeat(minOf(9, end - next + 1)) { put(wave(next++), 2) }
                    }
                }.bytes
            }
        }
    }
}
