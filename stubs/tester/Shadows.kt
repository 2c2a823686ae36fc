package tester

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

/*
 * Robolectric shadows that put TesterStandIn behind the ordinary android.bluetooth calls (listed
 * in src/test/resources/robolectric.properties). Everything else stays Robolectric's own.
 */

/** An LE scan also finds the stand-in while it is switched on. */
@Implements(BluetoothAdapter::class)
class ShadowTesterAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun startLeScan(serviceUuids: Array<UUID>?, callback: BluetoothAdapter.LeScanCallback?): Boolean {
        val started = super.startLeScan(serviceUuids, callback)
        if (started && callback != null)
            TesterStandIn.advertise(callback)
        return started
    }
}

/** A GATT link to any address is answered by the stand-in: accepted when it is it, else failed. */
@Implements(BluetoothDevice::class)
class ShadowTesterDevice : ShadowBluetoothDevice() {
    @Implementation
    override fun connectGatt(context: Context?, autoConnect: Boolean, callback: BluetoothGattCallback?): BluetoothGatt? {
        val gatt = super.connectGatt(context, autoConnect, callback)
        if (gatt != null)
            TesterStandIn.connect(gatt)
        return gatt
    }
}

/** Writes on the stand-in's link reach it; discovery, notification and disconnect are Robolectric's. */
@Implements(BluetoothGatt::class)
class ShadowTesterGatt : ShadowBluetoothGatt() {
    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val data = characteristic.value ?: return false
        if (!TesterStandIn.isLink(this) || !super.writeCharacteristic(characteristic))
            return false
        TesterStandIn.receive(data.copyOf())
        return true
    }
}
