/*
 * Main-screen activity that hosts the menu fragments, binds to BluetoothLeService, passes its GATT
 * broadcasts to the current fragment, and shows a finished TestReport as swipeable result pages.
 * Incoming data goes from the service's broadcasts through mGattUpdateReceiver to the current
 * fragment's callbacks. Outgoing data goes from sendMessage to the service's WriteValue, with
 * delayed retries. onResume binds the service, registers the receiver and reconnects to the last
 * stored address, and onPause disconnects and undoes both. isKeepBleConnection can skip that
 * teardown and rebuild for one pause/resume cycle. isDeviceConnected becomes true only once
 * services are discovered, and it gates sending.
 */
package edu.lanvoria.batterytester

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import edu.lanvoria.batterytester.component.CustomViewPager
import edu.lanvoria.batterytester.data.TestReport
import edu.lanvoria.batterytester.fragment.AppSettingFragment
import edu.lanvoria.batterytester.fragment.ConnectFragment
import edu.lanvoria.batterytester.fragment.FragmentBase
import edu.lanvoria.batterytester.fragment.MainMenuFragment
import edu.lanvoria.batterytester.fragment.ResultBatteryStatusFragment
import edu.lanvoria.batterytester.fragment.ResultChargingSystemFragment
import edu.lanvoria.batterytester.fragment.ResultCrankingSystemFragment
import edu.lanvoria.batterytester.fragment.ResultFragmentBase
import edu.lanvoria.batterytester.fragment.ResultVoltageTestFragment
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import system.BluetoothLeService
import system.ProtocolMessage
import system.Util

/**
 * Implements the menu fragment's listener, so the menu's button taps arrive in onButtonTapped.
 */
class MainMenuActivity : NaviActivity(), MainMenuFragment.OnFragmentInteractionListener {
	companion object {
		private val LOG_TAG = MainMenuActivity::class.java.simpleName

		/**
		 * Request codes for startActivityForResult; only KEY_ASK_FOR_PERMISSION_LOCATION is
		 * matched in onRequestPermissionsResult.
		 */
		private const val REQUEST_ENABLE_BT = 1
		private const val REQUEST_ENABLE_LOCATION = 2
		private const val KEY_ASK_FOR_PERMISSION_LOCATION = 101

		val FRAGMENT_ROOT_CONTAINER = R.id.mainMenuRootContainer
		/**
		 * Page count for the in-vehicle pro test, and the largest value getNumOfPage returns.
		 */
		private const val NUM_PAGES = 4

		private fun makeGattUpdateIntentFilter(): IntentFilter {
			val intentFilter = IntentFilter()
			intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED)
			intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED)
			intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTION_FAIL)
			intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)
			intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE)
			intentFilter.addAction(BluetoothDevice.ACTION_UUID)
			return intentFilter
		}
	}

	override val logTag: String
		get() = LOG_TAG
	private var bleService: BluetoothLeService? = null
	private var deviceName: String? = null
	private var deviceAddr: String? = null
	/**
	 * Set true only by the services-discovered broadcast. It is cleared by the disconnect
	 * broadcast, disconnect, closeConnection and removeBluetoothService, and sendMessage does
	 * nothing while it is false.
	 */
	var isDeviceConnected = false
		private set
	/**
	 * Checked by both onPause and onResume, then reset to false at the end of onResume, so one
	 * assignment covers a single pause/resume cycle.
	 */
	var isKeepBleConnection = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main_menu)

		// Keep in display while using
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

		// Empty strings make onResume's reconnect check skip the first launch, before any device
		// has been chosen.
		deviceName = ""
		deviceAddr = ""

		// Check that the container activity
		// has a "rootContainer" view under it!
		val rootContainer = findViewById(FRAGMENT_ROOT_CONTAINER) as ViewGroup
		if (rootContainer != null) {
			vpResult = findViewById(R.id.mainMenuViewPager) as CustomViewPager
			// The pager stays hidden until useViewPager has a report to show.
			vpResult!!.visibility = View.GONE

			// Check that we're not restoring anything
			if (savedInstanceState != null) {
				// On restore the fragment manager brings back the saved fragments, so adding
				// MainMenuFragment here would stack a second copy.
				return
			}

			addFragment(FRAGMENT_ROOT_CONTAINER, MainMenuFragment.newInstance())
		}
	}

	private fun setupBluetoothService() {
		val gattServiceIntent = Intent(this, BluetoothLeService::class.java)
		// Binding is asynchronous, so bleService is still null right after this call until
		// onServiceConnected runs; connectToDevice ignores calls made before then.
		Util.d(LOG_TAG, "Try to bindService=" + bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE))
		// Registered together with the bind; removeBluetoothService undoes both, so the two calls
		// must stay paired or unregistering fails.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
	}

	private fun removeBluetoothService() {
		isDeviceConnected = false
		unregisterReceiver(mGattUpdateReceiver)
		unbindService(mServiceConnection)
	}

	private val mGattUpdateReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			val action = intent.action

			// Broadcasts that arrive while no fragment is current are dropped.
			val frag = fragment ?: return

			if (BluetoothLeService.ACTION_GATT_CONNECTED == action) {
				frag.gattConnected()
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED == action) {
				isDeviceConnected = false
				frag.gattDisconnected()
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED == action) {
				// Blocks the thread that delivers this broadcast for 150 ms before the connection
				// is marked usable and the fragment is told.
				try { Thread.sleep(150) } catch (e: InterruptedException) { e.printStackTrace() }
				isDeviceConnected = true
				// onCreate sets both to empty strings; connectToDevice may store a null name, which
				// is passed on as an empty one.
				frag.gattServiceIsReady(deviceName ?: "", deviceAddr!!)
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE == action) {
				val data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA)
				Util.d(LOG_TAG, "received %d bytes", data.size)
				frag.dataIsAvailable(data)
			} else if (BluetoothLeService.ACTION_GATT_CONNECTION_FAIL == action) {
				Util.d(LOG_TAG, "Connection fail")
				// Passes the current connection flag, so the fragment can tell a failure during
				// setup from one after services were ready.
				frag.gattConnectionFail(deviceName, deviceAddr, isDeviceConnected)
			}
		}
	}

	private val mServiceConnection = object : ServiceConnection {
		override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
			// A reference that already exists is kept when the service connects again.
			if(bleService == null){
				bleService = (service as BluetoothLeService.LocalBinder).service
			}
			// If initialization fails, the fragment is not told the service connected.
			if (!bleService!!.initialize()) {
				Util.d(LOG_TAG, "Unable to initialize Bluetooth")
				return
			}
			Util.d(LOG_TAG, "mBluetoothLeService is okay")
			val frag = fragment
			if(frag != null)
				frag.bleServiceConnected()
		}

		override fun onServiceDisconnected(componentName: ComponentName) {
			bleService = null

			val frag = fragment
			if(frag != null)
				frag.bleServiceDisconnected()
		}
	}

	/**
	 * An icon of 0 means no icon; the negative button has no listener, so it only dismisses the
	 * dialog.
	 */
	fun showAlert(title: Int, msg: String, cancelTitle: Int, icon: Int) {
		val builder = AlertDialog.Builder(this)
		if(icon != 0)
			builder.setIcon(icon)
		builder.setTitle(title)
				.setMessage(msg)
				.setNegativeButton(cancelTitle, null)
				.show()
	}

	/**
	 * Resolves the message resource and delegates to the String overload.
	 */
	fun showAlert(title: Int, msgId: Int, cancelTitle: Int, icon: Int) {
		val msg = getString(msgId)
		showAlert(title, msg, cancelTitle, icon)
	}

	fun showAlertWithOption(title: Int, msg: String
	                        , positiveTitle: Int, positiveClickListener: DialogInterface.OnClickListener
	                        , negativeTitle: Int, negativeClickListener: DialogInterface.OnClickListener
	                        , icon: Int) {
		val builder = AlertDialog.Builder(this)
		if(icon != 0)
			builder.setIcon(icon)
		builder.setTitle(title)
				.setMessage(msg)
		builder.setPositiveButton(positiveTitle, positiveClickListener)
		builder.setNegativeButton(negativeTitle, negativeClickListener)
		builder.show()
	}

	fun showAlertWithOption(title: Int, msgId: Int
	                        , positiveTitle: Int, positiveClickListener: DialogInterface.OnClickListener
	                        , negativeTitle: Int, negativeClickListener: DialogInterface.OnClickListener
	                        , icon: Int)
	{
		val msg = getString(msgId)
		showAlertWithOption(title, msg
				, positiveTitle, positiveClickListener
				, negativeTitle, negativeClickListener
				, icon)
	}


	/**
	 * Id 1 opens settings; every other id, including unknown ones, starts the connect flow.
	 */
	override fun onButtonTapped(btnId: Int) {
		Log.d(LOG_TAG, "btnOnClick: " + btnId)
		when(btnId){
			1 -> gotoAppSetting()
			else -> gotoConnect()
		}
	}

	fun gotoAppSetting() {
		pushFragment(FRAGMENT_ROOT_CONTAINER, AppSettingFragment.newInstance(), true)
	}

	/**
	 * Each unmet requirement starts a request and returns, and ConnectFragment is pushed only when
	 * all checks pass. For example, with permissions granted, GPS off and API 23 or later, the
	 * location settings screen opens and no fragment is pushed.
	 */
	fun gotoConnect() {
		val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
		// 確認設備是否支援藍芽
		if (mBluetoothAdapter == null) {
			//Device does not support Bluetooth
			showAlert(R.string.warning, R.string.deviceNotSupprotBluetooth, R.string.ok, android.R.drawable.ic_dialog_alert)
			return
		} else {
			val coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
			val fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
			if (coarseLocation != PackageManager.PERMISSION_GRANTED || fineLocation != PackageManager.PERMISSION_GRANTED) {
				val perms = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
				ActivityCompat.requestPermissions(this, perms, KEY_ASK_FOR_PERMISSION_LOCATION)
				return
			}
			// The GPS provider is only checked on API 23 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
				if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
					startActivityForResult(intent, REQUEST_ENABLE_LOCATION)
					return
				}
			}
			if (!mBluetoothAdapter.isEnabled) {
				val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
				return
			}
		}
		pushFragment(FRAGMENT_ROOT_CONTAINER, ConnectFragment.newInstance(), true)
	}

	override fun onRequestPermissionsResult(
			requestCode: Int, permissions: Array<String>,
			grantResults: IntArray) {
		when (requestCode) {
			// When Util.isArrayFitValue accepts the results against PERMISSION_GRANTED,
			// gotoConnect runs again and continues from the GPS and Bluetooth checks; otherwise
			// nothing happens.
			KEY_ASK_FOR_PERMISSION_LOCATION -> if (Util.isArrayFitValue(grantResults, PackageManager.PERMISSION_GRANTED)) {
				gotoConnect()
			}
			else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}

	override fun onResume() {
		super.onResume()

		if (!isKeepBleConnection) {
			setupBluetoothService()

			// Copied to a local so the null and empty checks apply to the value that is passed on.
			val addr = deviceAddr
			if (addr != null && addr.isNotEmpty()) {
				connectToDevice(deviceName, addr)
			}
		}
		isKeepBleConnection = false
	}

	override fun onPause() {
		super.onPause()

		// Mirrors onResume: unless the keep flag is set, the link is dropped and the service
		// unbound while the activity is not in front.
		if (!isKeepBleConnection) {
			disconnect()
			removeBluetoothService()
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Try to disconnect
		if (isDeviceConnected) {
			closeConnection()
		}
		if(bleService != null){
			bleService?.close()
			bleService = null
		}
	}

	override fun onNaviHomePressed(v: View) {
		// The result pager is closed first, then the base class handles home.
		if (isUseViewPager) {
			noUseViewPager()
		}
		super.onNaviHomePressed(v)
		Util.hideSoftKeyboard(this)
	}

	override fun onNaviBackPressed(v: View) {
		// While results are shown, back only closes the pager; the fragment stack is left alone.
		if (isUseViewPager) {
			noUseViewPager()
		}
		else
			super.onNaviBackPressed(v)
		Util.hideSoftKeyboard(this)
	}

	override fun onBackPressed() {
		if (isUseViewPager) {
			noUseViewPager()
		}
		else
			super.onBackPressed()
		Util.hideSoftKeyboard(this)
	}

	private var vpResult: CustomViewPager? = null
	private var pagerAdapter: ResultSlidePagerAdapter? = null
	private var report: TestReport? = null
	private var isUseViewPager = false

	/**
	 * Stores the report, builds a fresh adapter and listener, hides the root container's fragment
	 * and shows the pager over it. The listener is added before the adapter is set, and the
	 * explicit onPageSelected(0) call is what gives the first page its callback.
	 */
	fun useViewPager(report: TestReport) {
		this.report = report

		val fm = supportFragmentManager
		pagerAdapter = ResultSlidePagerAdapter(fm, report)
		val pcListener = object :  ViewPager.OnPageChangeListener {
			override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

			}

			override fun onPageSelected(position: Int) {
				val fragment = pagerAdapter!!.getResultFragment(position)
				val pager = vpResult
				if(fragment != null && pager != null) {
					fragment.onFragmentSelected(this@MainMenuActivity, pager)
				}
			}

			override fun onPageScrollStateChanged(state: Int) {

			}
		}
		vpResult!!.addOnPageChangeListener(pcListener)
		vpResult!!.adapter = pagerAdapter
		pcListener.onPageSelected(0) // Trigger to refresh UI
		hideFragment(true)

		vpResult!!.visibility = View.VISIBLE
		vpResult!!.setSwipeEnable(true)
		isUseViewPager = true
	}

	/**
	 * Undoes useViewPager: the root fragment is shown again, the adapter, report and listeners are
	 * dropped, and swiping is turned off.
	 */
	fun noUseViewPager() {
		showFragment(true)
		vpResult!!.adapter = null
		pagerAdapter = null
		report = null
		vpResult!!.clearOnPageChangeListeners()
		vpResult!!.setSwipeEnable(false)
		vpResult!!.visibility = View.GONE
		isUseViewPager = false
	}

	/**
	 * Does nothing when the pager view was never found.
	 */
	fun setViewPagerSwipeEnable(isEnable: Boolean) {
		if (vpResult == null)
			return
		vpResult!!.setSwipeEnable(isEnable)
	}

	/**
	 * Creates result fragments lazily and caches them in fragSet by position, so each page index
	 * gets one instance for the adapter's lifetime.
	 */
	private inner class ResultSlidePagerAdapter(fm: FragmentManager, private val testReport: TestReport) : FragmentStatePagerAdapter(fm) {

		val BATTERY_STATUS: Int = 0
		val VOLTAGE_TEST = 1
		val CRANKING_SYSTEM = 2
		val CHARGING_SYSTEM = 3

		private val numOfPage: Int
		private val fragSet: Array<FragmentBase?>

		/**
		 * TEST_MODE_PRO_IN_VEHICLE gives 4 pages, TEST_MODE_PRO_NOT_IN_VEHICLE and TEST_MODE_FAST
		 * give 2 (battery status and voltage test), and any other mode gives only battery status.
		 */
		private fun getNumOfPage(report: TestReport): Int {
			val mode = report.testMode
			if (mode == TestReport.TEST_MODE_PRO_IN_VEHICLE)
				return NUM_PAGES
			return if (mode == TestReport.TEST_MODE_PRO_NOT_IN_VEHICLE || mode == TestReport.TEST_MODE_FAST) 2 else 1
		}

		init {
			numOfPage = getNumOfPage(testReport)
			fragSet = arrayOfNulls<FragmentBase?>(numOfPage)
			for (i in 0 until numOfPage)
				fragSet[i] = null
		}

		/**
		 * Goes through getItem, so it also creates and caches the page; it returns null for
		 * positions past the count or pages that are not result fragments.
		 */
		fun getResultFragment(position: Int): ResultFragmentBase? = getItem(position) as? ResultFragmentBase

		override fun getItem(position: Int): Fragment? {
			if (position >= numOfPage)
				return null
			if(fragSet[position] == null){
				fragSet[position] = makeFragment(position)
			}
			return fragSet[position]
		}

		/**
		 * Reads the activity's report field rather than testReport, so once noUseViewPager clears
		 * that field, new pages become plain FragmentBase instances.
		 */
		private fun makeFragment(position: Int): FragmentBase {
			if(report == null){
				return FragmentBase()
			}
			return when(position){
				BATTERY_STATUS ->  ResultBatteryStatusFragment.newInstance(report!!)
				VOLTAGE_TEST ->  ResultVoltageTestFragment.newInstance(report!!)
				CRANKING_SYSTEM ->  ResultCrankingSystemFragment.newInstance(report!!)
				CHARGING_SYSTEM ->  ResultChargingSystemFragment.newInstance(report!!)
				else -> FragmentBase()
			}
		}

		override fun getCount(): Int {
			return numOfPage
		}
	}

	fun connectToDevice(name: String?, addr: String) {
		// The name and address are stored only when the service is bound, so a call made earlier
		// is lost and onResume cannot retry it.
		if (bleService == null)
			return
		deviceName = name
		deviceAddr = addr
		var msg = String.format("Trying to connect: %s", name)
		Util.d(LOG_TAG, msg)
		bleService?.connect(addr)
	}

	fun disconnect() {
		// Both this and closeConnection do nothing unless services were discovered, and both clear
		// the flag afterwards.
		if (isDeviceConnected) {
			bleService?.disconnect()
			isDeviceConnected = false
		}
	}

	fun closeConnection() {
		if (isDeviceConnected) {
			bleService?.close()
			isDeviceConnected = false
		}
	}

	/**
	 * To send data to the BLE Device
	 */
	fun sendMessage(message: ProtocolMessage) {
		// Messages sent while not connected are dropped without retry.
		if (!isDeviceConnected) { return }
		val data = message.rawData
		// Builds the hex dump for logging; bytes 0x01 and 0xAB give "01 AB ".
		val sb = StringBuilder(3 * 10)
		for (b in data) {
			val temp = String.format("%02X ", b)
			sb.append(temp)
		}
		var dataString = sb.toString()
		var result = bleService?.WriteValue(data)
		Util.d(LOG_TAG, "Sending data: " + result + ", %d byte(s): %s", data.size, dataString)
		// A failed first write falls through to the background retries; sendMessage returns before
		// any retry runs.
		if (result!!)
			return

		val retryTimes = 3
		// Retry the write in the background, waiting between attempts
		GlobalScope.launch{
			var i: Int = 0
			while (!result!! and (i < retryTimes)) {
				delay(300)
				i++
				result = bleService?.WriteValue(data)
				Util.d(LOG_TAG, "Sending data(retry: " + i + "): " + result + ", %d byte(s): %s", data.size, dataString)
			}
		}
	}
}
