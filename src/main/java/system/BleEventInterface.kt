/*
 * Callbacks a BLE layer delivers to its listener: connection changes, service readiness and
 * binding, and incoming packets.
 */
package system

interface BleEventInterface {
    fun gattDisconnected()
    fun gattConnected()
    fun gattConnectionFail(deviceName: String?, deviceAddr: String?, isDeviceConnected: Boolean)
    fun gattServiceIsReady(deviceName: String, deviceAddr: String)
    fun bleServiceConnected()
    fun bleServiceDisconnected()
    fun dataIsAvailable(data: ByteArray)
}
