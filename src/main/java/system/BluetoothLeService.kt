package system

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import java.util.UUID

/**
 * Bound service that keeps the GATT link to the tester and reports its events as broadcasts
 * (ACTION_*), which MainMenuActivity receives. The tester offers one serial service with one
 * characteristic that the app writes to and that notifies the tester's answers.
 */
class BluetoothLeService : Service() {
    companion object {
        private val LOG_TAG = BluetoothLeService::class.java.simpleName

        const val ACTION_GATT_CONNECTED = "edu.lanvoria.batterytester.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "edu.lanvoria.batterytester.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_CONNECTION_FAIL = "edu.lanvoria.batterytester.ACTION_GATT_CONNECTION_FAIL"
        const val ACTION_GATT_SERVICES_DISCOVERED = "edu.lanvoria.batterytester.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "edu.lanvoria.batterytester.ACTION_DATA_AVAILABLE"
        const val EXTRA_DATA = "edu.lanvoria.batterytester.EXTRA_DATA"

        // The tester's service, its one characteristic and the standard notification switch
        val SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC_UUID: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Hands the bound client this service object itself, so it calls connect and WriteValue
     * directly.
     */
    inner class LocalBinder : Binder() {
        val service: BluetoothLeService
            get() = this@BluetoothLeService
    }

    private val binder = LocalBinder()
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var gatt: BluetoothGatt? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * Set only by a successful connect. It tells a lost link from a connection that never came up.
     */
    private var isLinkUp = false

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Util.d(LOG_TAG, "Connection state %d, status %d", newState, status)
            // Late news of a link already closed is not about the current one
            if (gatt !== this@BluetoothLeService.gatt) return
            // Discovery starts only after the link is reported up. Its result arrives in
            // onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                isLinkUp = true
                broadcast(ACTION_GATT_CONNECTED)
                Util.d(LOG_TAG, "Service discovery started: %b", gatt.discoverServices())
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // A link that never came up is a failed connection; one that was up is lost.
                val wasUp = isLinkUp
                // The link is closed before the broadcast, so receivers find no open link. Later
                // callbacks from this gatt fail the check above.
                close()
                broadcast(if (wasUp) ACTION_GATT_DISCONNECTED else ACTION_GATT_CONNECTION_FAIL)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // The chain is null if either the tester service or its characteristic is missing.
            val c = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHARACTERISTIC_UUID)
            if (status != BluetoothGatt.GATT_SUCCESS || c == null) {
                Util.w(LOG_TAG, "Tester service not found, status %d", status)
                return
            }
            characteristic = c
            // This only turns notifications on at the phone's side. Writing the descriptor below
            // turns them on at the tester.
            gatt.setCharacteristicNotification(c, true)
            val descriptor = c.getDescriptor(CLIENT_CONFIG_UUID)
            // Without the notification switch there is nothing more to set up, and the link is
            // ready at once.
            if (descriptor == null) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED)
                return
            }
            // Ready once the tester has notifications on (onDescriptorWrite)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Any write to the notification switch marks the link ready, whatever the status.
            if (descriptor.uuid == CLIENT_CONFIG_UUID)
                broadcast(ACTION_GATT_SERVICES_DISCOVERED)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val data = characteristic.value ?: return
            // The broadcast gets its own copy of the bytes, not the characteristic's array.
            broadcast(ACTION_DATA_AVAILABLE, data.copyOf())
        }
    }

    private fun broadcast(action: String, data: ByteArray? = null) {
        // Addressed to this app, so only its own receiver gets it
        val intent = Intent(action).setPackage(packageName)
        if (data != null)
            intent.putExtra(EXTRA_DATA, data)
        sendBroadcast(intent)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onUnbind(intent: Intent?): Boolean {
        // The link does not outlive the last client.
        close()
        return super.onUnbind(intent)
    }

    /**
     * False when the phone has no Bluetooth manager or adapter.
     */
    fun initialize(): Boolean {
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        bluetoothAdapter = manager?.adapter
        if (bluetoothAdapter == null)
            Util.w(LOG_TAG, "No Bluetooth adapter")
        return bluetoothAdapter != null
    }

    /**
     * Opens a new GATT link to the device at address; the result comes as a broadcast.
     */
    fun connect(address: String): Boolean {
        val adapter = bluetoothAdapter ?: return false
        // getRemoteDevice throws IllegalArgumentException for a malformed address. That case
        // returns false with any current link left as it was.
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            Util.w(LOG_TAG, "Invalid address: %s", address)
            return false
        }
        // Any earlier link is closed before the new one opens. Its late callbacks are then ignored
        // by the gatt check.
        close()
        // autoConnect false: a direct connection attempt to the device.
        gatt = device.connectGatt(this, false, gattCallback)
        return gatt != null
    }

    fun disconnect() {
        // The gatt stays open here. Its DISCONNECTED callback then closes it and broadcasts.
        gatt?.disconnect()
    }

    fun close() {
        // This can run again with nothing open. It also clears the link flag, so the next failure
        // counts as a failed connection.
        gatt?.close()
        gatt = null
        characteristic = null
        isLinkUp = false
    }

    /**
     * False when there is no link or the write is refused.
     */
    fun WriteValue(data: ByteArray): Boolean {
        val g = gatt ?: return false
        val c = characteristic ?: return false
        // The characteristic holds the data until the write is queued. Only characteristics found
        // by discovery are written.
        c.value = data
        return g.writeCharacteristic(c)
    }
}
