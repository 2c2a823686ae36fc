/*
 * Shows a live voltage from the connected device on a segmented circular gauge and a text label.
 * While the fragment is resumed, a background Timer sends a voltmeter reading request every 300
 * ms. Replies arrive through dataIsAvailable, where they are matched by their command byte,
 * decoded from hundredths of a volt, clamped to the gauge range and displayed. Starting the timer
 * always stops any tracked timer first, so pause, resume and service-connect events never leave
 * two polling loops running.
 */
package edu.lanvoria.batterytester.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import edu.lanvoria.batterytester.R
import edu.lanvoria.batterytester.component.CircularSegmentProgressBar
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import kotlin.math.min
import system.ProtocolMessage
import system.Util

class VoltMeterFragment : DeviceConnectedFragment() {

    /**
     * Both views are set in onCreateView and later dereferenced with !!, so setupVoltmeter and
     * updateVoltReading assume the view has been created.
     */
    private var cspVolt: CircularSegmentProgressBar? = null
    private var tvVolt: TextView? = null

    /**
     * The task and timer are set and cleared together, and stopKernelTimer treats a non-null
     * kernelTimer as proof that both exist.
     */
    private var kernelTimerTask: TimerTask? = null
    private var kernelTimer: Timer? = null

    companion object {

        private val LOG_TAG = VoltMeterFragment::class.java.simpleName
        private const val KERNEL_NAME = "VoltMeterKernel"
        private const val KERNEL_INTERVAL = 300L

        /**
         * These bounds are both the clamp range for readings and the gauge's integer min and max
         * (0 and 30).
         */
        private const val MIN_VOLT = 0.0f
        private const val MAX_VOLT = 30.0f

        fun newInstance(): VoltMeterFragment {
            return VoltMeterFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_volt_meter, container, false)
        cspVolt = view.findViewById<View>(R.id.circularSegmentProgressBarVoltMeterVoltage) as CircularSegmentProgressBar
        tvVolt = view.findViewById<View>(R.id.textViewVoltMeterVoltage) as TextView
        // This must follow the findViewById calls because setupVoltmeter dereferences cspVolt.
        setupVoltmeter()
        setupNaviBar(R.string.voltMeter, R.drawable.voltmeter_small)
        return view
    }

    private fun setupVoltmeter() {
        cspVolt!!.minValue = MIN_VOLT.toInt()
        cspVolt!!.maxValue = MAX_VOLT.toInt()
    }

    private fun sendVoltReadingRequest() {
        val msg = ProtocolMessage.buildMessage(ProtocolMessage.Command.VoltmeterReadingRequest)
        msg.setByte(1, 26.toByte())
        sendMessage(msg)
    }

    override fun onResume() {
        super.onResume()
        startKernelTimer()
    }

    override fun onPause() {
        super.onPause()
        stopKernelTimer()
    }

    /**
     * The null check keeps a connection event that arrives while already polling from restarting
     * the schedule.
     */
    override fun bleServiceConnected() {
        if (kernelTimer == null) {
            startKernelTimer()
        }
    }

    private fun startKernelTimer() {
        stopKernelTimer()
        kernelTimerTask = object : TimerTask() {
            override fun run() {
                sendVoltReadingRequest()
            }
        }
        kernelTimer = Timer(KERNEL_NAME)
        // A delay of 0 sends the first request at once, then one every 300 ms with fixed-delay
        // timing, on the timer's own thread.
        kernelTimer!!.schedule(kernelTimerTask, 0, KERNEL_INTERVAL)
    }

    private fun stopKernelTimer() {
        if (kernelTimer != null) {
            // Cancelling drops future runs, but a run already in progress can still finish and
            // send one more request.
            kernelTimerTask!!.cancel()
            kernelTimer!!.cancel()
            kernelTimerTask = null
            kernelTimer = null
        }
    }

    /**
     * For example, -1.5 becomes 0.0, 42.0 becomes 30.0, and 12.34 passes unchanged.
     */
    private fun cropVoltReading(volt: Float): Float {
        return min(max(volt, MIN_VOLT), MAX_VOLT)
    }

    private fun updateVoltReading(volt: Float) {
        val real = cropVoltReading(volt)
        // The gauge takes an Int, so 12.34 shows as 12 segments while the text reads "12.34" (in
        // the default locale's decimal format).
        cspVolt!!.setProgress(real.toInt(), true)
        tvVolt!!.text = String.format("%.2f", real)
    }

    override fun dataIsAvailable(data: ByteArray) {
        super.dataIsAvailable(data)
        // Byte 0 holds the command code; an empty array throws here. Commands other than the
        // reading reply are left to the superclass handling above.
        when (ProtocolMessage.Command.getCommand(data[0])) {
            ProtocolMessage.Command.VoltmeterReadingInfo -> didReceiveVoltmeterReading(data)
            else -> {
            }
        }
    }

    private fun didReceiveVoltmeterReading(data: ByteArray) {
        // Reading is carried in bytes 1..2, in hundredths of a volt
        val valArr = Arrays.copyOfRange(data, 1, 3)
        // The raw value 1234 gives 12.34 V. If the packet is shorter than 3 bytes, copyOfRange
        // pads with zeros.
        updateVoltReading(Util.parseInt(valArr).toFloat() / 100f)

    }
}
