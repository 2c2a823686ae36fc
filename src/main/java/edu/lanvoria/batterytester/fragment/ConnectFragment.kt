/*
 * Scans for nearby Bluetooth LE devices, lists them, and opens a remote screen for the one the
 * user taps. onCreateView checks for BLE support, gets the adapter, and creates the list adapter
 * and scan callback before it starts the first scan. The callback moves each result to the UI
 * thread, where BleDeviceListAdapter drops duplicates and refreshes the list. scanBleDevice is the
 * only place that starts or stops scanning. It keeps isScanning, the pending timed stop and the
 * scan button's visibility in step, and the scan button, onPause, a list tap and the timer all go
 * through it.
 */
package edu.lanvoria.batterytester.fragment

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R

class ConnectFragment : FragmentBase() {
    private lateinit var btnScan : Button
    private lateinit var lvDevice : ListView
    private var bleAdapter : BluetoothAdapter? = null
    /**
     * Only scanBleDevice sets this flag; the button, list taps, onPause and the timed stop read it
     * to avoid starting twice or stopping an idle scan.
     */
    private var isScanning: Boolean = false
    private var deviceListAdapter: BleDeviceListAdapter? = null
    private var bleDeviceOnClickListener : AdapterView.OnItemClickListener? = null
    private var bleScanCallback: BluetoothAdapter.LeScanCallback? = null
    /**
     * Created without an explicit looper, so the timed stop runs on the looper of the thread that
     * constructs the fragment.
     */
    private val scanStopHandler = Handler()

    /**
     * Stored in each cell's tag, so a recycled row gets its text view back without another
     * findViewById.
     */
    internal class ViewHolder {
        var deviceInfo: TextView? = null
    }

    /**
     * Declared inner so getView can use the fragment's getString and resources.
     */
    internal inner class BleDeviceListAdapter(activity: Activity): BaseAdapter() {
        /**
         * Devices are kept in the order they were first seen; the initial capacity of 10 does not
         * limit the list.
         */
        private val deviceSet : ArrayList<BluetoothDevice> = ArrayList(10)
        private val inflater: LayoutInflater = activity.layoutInflater

        /**
         * BluetoothDevice equality compares hardware addresses, so repeated advertisements from
         * one device add only one row.
         */
        fun addDevice(device: BluetoothDevice) { if(!deviceSet.contains(device)) deviceSet.add(device) }
        fun getDevice(position: Int) : BluetoothDevice { return deviceSet.get(position) }
        fun clear() { deviceSet.clear() }

        override fun getCount(): Int { return deviceSet.size }
        override fun getItem(i: Int): Any { return deviceSet.get(i) }
        /**
         * The id is just the position, so it names a different device after clear() and a new
         * scan.
         */
        override fun getItemId(i: Int): Long { return i.toLong() }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view : View
            val viewHolder : ViewHolder

            if(convertView == null) {
                view = inflater.inflate(R.layout.layout_simple_list_cell, null)
                viewHolder = ViewHolder()
                viewHolder.deviceInfo = view.findViewById(R.id.textViewSimpleListCellTitle) as TextView
                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = view.tag as ViewHolder
            }

            val device = deviceSet.get(position)
            // The platform can return null for a device with no advertised name, so null and empty
            // names both fall back to unknownDevice.
            var deviceName = device.name
            if(deviceName == null || deviceName.isEmpty()){
                deviceName = getString(R.string.unknownDevice)
            }
            // A nameless device shows as the unknownDevice text with its address directly after it
            // in parentheses.
            deviceName += "(" + device.address + ")"
            viewHolder.deviceInfo!!.text = deviceName
            viewHolder.deviceInfo!!.setTextColor(resources.getColor(R.color.whiteColor))

            // Rows alternate: position 0 gets the even colour, 1 the odd colour, 2 the even colour
            // again, and so on.
            val bgColorId = if(position % 2 != 0) R.color.listOddRowBgColor else R.color.listEvenRowBgColor
            val bgColor = resources.getColor(bgColorId)
            view.setBackgroundColor(bgColor)

            return view
        }
    }

    companion object {
        private val LOG_TAG = ConnectFragment::class.java.name

        private val REQUEST_ENABLE_BT = 1
        /**
         * Milliseconds, so each scan stops after 10 seconds unless it is stopped sooner.
         */
        private val SCAN_PERIOD:Long = 10000

        fun newInstance(): ConnectFragment {
            return ConnectFragment()
        }
    }

    //=== override functions ===
    override fun onPause() {
        super.onPause()

        // Stops the radio scan when the screen goes to the background, which also clears the
        // pending timed stop.
        if(isScanning){
            scanBleDevice(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_connect, container, false)
        lvDevice = view.findViewById(R.id.listViewConnectDevice) as ListView
        btnScan = view.findViewById(R.id.buttonConnectScan) as Button

        // Captured once so the click listener and scan callback can use the activity after
        // onCreateView returns.
        val navi = naviActivity
        setupNaviBar(R.string.connect, R.drawable.connect_small)

        btnScan.setOnClickListener { button: View ->
            if(isScanning) return@setOnClickListener
            scanBleDevice(true)
        }


        bleDeviceOnClickListener = AdapterView.OnItemClickListener { av: AdapterView<*>?, sv: View?, pos: Int, id: Long ->
            val device = deviceListAdapter!!.getDevice(pos)
            if(device == null) return@OnItemClickListener
            // Stops the scan before navigating, so it does not keep running behind the remote
            // screen.
            if(isScanning) scanBleDevice(false)

            // store info of the selected device to local variables
            val deviceName = device.name
            val deviceAddress = device.address

            // GoTo the remote control/monitor page
            val fragment = RemoteFragment.newInstance(deviceName, deviceAddress)
            navi!!.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, true)
        }
        lvDevice.onItemClickListener = bleDeviceOnClickListener

        //check if this activity contains Ble component
        val packageManager = navi!!.packageManager
        // Without the BLE feature, bleAdapter stays null, so scanBleDevice returns at once and the
        // list stays empty.
        if(!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            Toast.makeText(navi, R.string.bleNotSupported, Toast.LENGTH_LONG).show()
        } else {
            //Initialize Bluetooth adapter
            val bluetoothManager = navi.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // Can be null on hardware with no Bluetooth adapter, which the check below handles.
            bleAdapter = bluetoothManager.adapter

            // Checks if Bluetooth is supported on the device.
            if (bleAdapter == null) {
                Toast.makeText(navi, R.string.bleNotSupported, Toast.LENGTH_SHORT).show()
            } else {
                //setup list adapter for found devices
                deviceListAdapter = BleDeviceListAdapter(navi)

                //set up list view adapte
                lvDevice.adapter = deviceListAdapter
                bleScanCallback = object : BluetoothAdapter.LeScanCallback {
                    override public fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
                        // call back function, run in UI thread
                        navi.runOnUiThread {
                            // The runnable runs later on the UI thread, so it checks the adapter
                            // again at that point.
                            if (deviceListAdapter != null) {
                                deviceListAdapter!!.addDevice(device!!)
                                // Every advertisement triggers a full list refresh, including
                                // repeats that addDevice ignored.
                                deviceListAdapter!!.notifyDataSetChanged()
                            }
                        }
                    }
                }

                //start to scan bluetooth device
                scanBleDevice(true)
            }
        }

        return view
    }


    private fun scanBleDevice(isEnable:Boolean) {
        // Without BLE there is no adapter to scan with; onCreateView has told the user.
        if (bleAdapter == null) return
        // bleScanCallback and deviceListAdapter are set in the same branch as bleAdapter, so a
        // non-null adapter means both exist here.
        if(isEnable) {
            if (isScanning) return

            // set scan period
            scanStopHandler.postDelayed(Runnable {
                if(isScanning) scanBleDevice(false)
            }, SCAN_PERIOD)

            isScanning = true
            // Each new scan starts with an empty list, so only devices seen in this scan are
            // shown.
            deviceListAdapter!!.clear()
            bleAdapter!!.startLeScan(bleScanCallback)
            // The scan button stays hidden for as long as a scan runs and is shown again when it
            // stops, by a tap away or at the end of SCAN_PERIOD.
            btnScan.visibility = View.GONE
        } else {
            // A stop from an earlier scan must not end the next one early.
            scanStopHandler.removeCallbacksAndMessages(null)
            isScanning = false
            // Stopping needs the same callback instance that was passed to startLeScan.
            bleAdapter!!.stopLeScan(bleScanCallback)
            btnScan.visibility = View.VISIBLE
        }
    }
}
