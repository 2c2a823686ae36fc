/*
 * Collects a battery's rating, type, nominal voltage, model and CCA in a form and sends them to
 * the tester as one InputParameterTransmit message. It then follows the tester's replies until a
 * whole result has arrived. The selections are held in fields, and showParameters writes them into
 * the views every time onCreateView runs. Incoming data is cut into 20-byte blocks and dispatched
 * on its command byte: parameter feedback starts the test behind a progress dialog, notices open
 * prompts or the surface-charge wait, and result packages are gathered into a TestReport.
 * isLockInput is set when the parameters go out and cleared only by the last result package, which
 * also closes every dialog and hands the report to the activity.
 */
package edu.lanvoria.batterytester.fragment

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.integration.android.IntentIntegrator
import edu.lanvoria.batterytester.CameraCaptureActivity
import edu.lanvoria.batterytester.MainMenuActivity
import edu.lanvoria.batterytester.R
import edu.lanvoria.batterytester.component.InputFilterNumberWithMinMax
import edu.lanvoria.batterytester.data.AppConfig
import edu.lanvoria.batterytester.data.BatteryFactory
import edu.lanvoria.batterytester.data.BatteryModel
import edu.lanvoria.batterytester.data.BatteryRating
import edu.lanvoria.batterytester.data.TestReport
import system.ProtocolMessage
import system.ProtocolMessage.Command
import system.Util

/**
 * Takes the battery parameters, starts a test on the tester and answers its prompts until the
 * result arrives, which is then shown in the result pages.
 */
class TestParameterFragment : DeviceConnectedFragment() {

    private lateinit var llRating: LinearLayout
    private lateinit var llType: LinearLayout
    private lateinit var llVoltage: LinearLayout
    private lateinit var llModel: LinearLayout
    private lateinit var tvRating: TextView
    private lateinit var tvType: TextView
    private lateinit var tvVoltage: TextView
    private lateinit var tvModel: TextView
    private lateinit var ivScan: ImageView
    private lateinit var etCCA: EditText
    private lateinit var btnStart: Button

    /**
     * Replaced in onCreate by the value newInstance put in the arguments.
     */
    private var testMode = TEST_MODE_FAST
    private var isInVehicle = false

    // The choices live here, not in the views: a pushed option list replaces this view.
    private var rating: BatteryRating? = null
    private var typeLabel: String? = null
    /**
     * An index into the nominal-voltage option set. It is shown as that option's text and sent
     * unchanged in byte 8 of the parameter message.
     */
    private var voltageLevel = VOLTAGE_LEVEL_12V
    private var modelNum: String? = null
    /**
     * The CCA text kept while the view is gone. setCCAText writes it back when the view is
     * rebuilt.
     */
    private var ccaText = ""
    /**
     * Amp-hours of the chosen model, or 0 when there is no model or the model has none. It is sent
     * multiplied by 100.
     */
    private var ah = 0

    /**
     * Set by startDidTap and cleared when the last result package arrives. Every row, scan and
     * start tap checks it first, so the form cannot change while a test runs.
     */
    private var isLockInput = false
    /**
     * Filled package by package. It stays null until a FIRST_PACKAGE arrives.
     */
    private var report: TestReport? = null
    private var testingDialog: ProgressDialog? = null
    private var surfaceChargeDialog: AlertDialog? = null
    /**
     * Holds the delayed runnable that reveals the surface-charge button. closeSurfaceCharge drops
     * that runnable.
     */
    private var surfaceChargeHandler: Handler? = null

    /** The prompt on screen, cleared by its OK listener. */
    var alertDialog: AlertDialog? = null
    /** Asks again when no next prompt comes in time; a new prompt cancels it. */
    var timeoutHandler: Handler? = null

    /**
     * Runs once per fragment instance, so the first rating is preselected only once. Selections
     * made later survive the view being rebuilt.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            testMode = args.getInt(KEY_TEST_MODE, TEST_MODE_FAST)
            isInVehicle = args.getBoolean(KEY_IN_VEHICLE, false)
        }

        val ratings = BatteryFactory.getInstance().getBatteryRatingOptionSet()
        if (ratings.isNotEmpty()) {
            // This also sets the first type of that rating and its automatic CCA, if it has one.
            ratingDidSelect(ratings[0])
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_test_parameter, container, false)

        llRating = view.findViewById(R.id.linearLayoutTestParameterStandardRating)
        llType = view.findViewById(R.id.linearLayoutTestParameterBatteryType)
        llVoltage = view.findViewById(R.id.linearLayoutTestParameterNominalVoltage)
        llModel = view.findViewById(R.id.linearLayoutTestParameterBatteryModel)
        tvRating = view.findViewById(R.id.textViewTestParameterStandardRating)
        tvType = view.findViewById(R.id.textViewTestParameterBatteryType)
        tvVoltage = view.findViewById(R.id.textViewTestParameterNominalVoltage)
        tvModel = view.findViewById(R.id.textViewTestParameterBatteryModel)
        ivScan = view.findViewById(R.id.imageViewTestParameterBatteryModelScan)
        etCCA = view.findViewById(R.id.editTextTestParameterCCA)
        btnStart = view.findViewById(R.id.buttonTestParameterStart)

        val rows = arrayOf(llRating, llType, llVoltage, llModel)
        val tapListener = View.OnClickListener { v ->
            if (isLockInput) {
                return@OnClickListener
            }
            when (v.tag as Int) {
                RATING -> ratingRowDidTap()
                TYPE -> typeRowDidTap()
                VOLTAGE -> voltageRowDidTap()
                MODEL -> modelRowDidTap()
            }
        }
        // The tag is the row's index, matching RATING..MODEL.
        for (i in rows.indices) {
            rows[i].tag = i
            rows[i].setOnClickListener(tapListener)
        }
        ivScan.setOnClickListener { if (!isLockInput) scanDidTap() }
        btnStart.setOnClickListener { if (!isLockInput) startDidTap() }

        // Typed CCA is held between CCA_MIN and CCA_MAX. setCCAText takes this filter off while it
        // writes text itself.
        etCCA.filters = arrayOf(InputFilterNumberWithMinMax(CCA_MIN, CCA_MAX))

        setupNaviBar(R.string.test, R.drawable.test_small)
        // Runs after every view is bound. It reads only the fields, so a choice made in a pushed
        // option list shows when this view is rebuilt.
        showParameters()

        return view
    }

    override fun onDestroyView() {
        // Keeps whatever was typed so that the next showParameters restores it.
        ccaText = etCCA.text.toString()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Drops the pending re-ask and the surface-charge timer so that neither fires after the
        // fragment is gone.
        cancelTimeout()
        closeSurfaceCharge()
        super.onDestroy()
    }

    //===== parameters ==========================================

    private fun isAutoCCA(): Boolean {
        // With no rating, CCA is typed by hand.
        val r = rating ?: return false
        return r.autoCCA != BatteryRating.AUTO_CCA_DISABLED
    }

    private fun showParameters() {
        tvRating.text = rating?.rating ?: ""
        tvType.text = typeLabel ?: ""
        // voltageLevel must be a valid index into the option set, or this line throws.
        tvVoltage.text = getBatteryNominalVoltageOptions()[voltageLevel] + getString(R.string.unitVoltage)
        tvModel.text = modelNum ?: ""

        val hasModels = getModelOptions().isNotEmpty()
        // The model row and the scan icon are dimmed when the rating has no models. modelRowDidTap
        // and scanDidTap check the same list and do nothing in that case.
        llModel.alpha = if (hasModels) ENABLE_ALPHA else DISABLE_ALPHA
        ivScan.alpha = llModel.alpha

        setCCAText(ccaText)
        // When the rating has an automatic CCA, the field is locked and shows the value that
        // ratingDidSelect put in ccaText.
        etCCA.isEnabled = !isAutoCCA()
    }

    /**
     * The filter checks old text plus new text, so it is lifted while the text is replaced. The
     * field keeps no view state (saveEnabled false): a popped option list would bring old text back.
     */
    private fun setCCAText(text: String) {
        ccaText = text
        val filters = etCCA.filters
        etCCA.filters = arrayOf<InputFilter>()
        etCCA.setText(text)
        // The same filter array is put back, so typing is limited again.
        etCCA.filters = filters
    }

    private fun getBatteryNominalVoltageOptions(): Array<String> =
        BatteryFactory.getInstance().getBatteryNominalVoltageOptionSet().map { it ?: "" }.toTypedArray()

    private fun getModelOptions(): Array<String> {
        val r = rating ?: return emptyArray()
        // Ratings without a model table would otherwise get every model of every table.
        if (BatteryFactory.getInstance().getBatteryModelSet(r.rating) == null) {
            return emptyArray()
        }
        return BatteryFactory.getInstance().getBatteryModelOptionSet(r.rating)
    }

    /**
     * An unknown label changes nothing. The current type is kept if the new rating also has it;
     * otherwise the first type is used, or null if there are none. Model and Ah are cleared
     * because a model is looked up within a rating. CCA becomes the rating's automatic value, or
     * empty when that is disabled.
     */
    private fun ratingDidSelect(label: String) {
        val r = BatteryFactory.getInstance().getBatteryRating(label) ?: return
        rating = r
        val types = r.typeSet
        if (typeLabel == null || !r.hasType(typeLabel!!)) {
            typeLabel = if (types.isNotEmpty()) types[0] else null
        }
        modelNum = null
        ah = 0
        ccaText = if (r.autoCCA != BatteryRating.AUTO_CCA_DISABLED) r.autoCCA.toString() else ""
    }

    /**
     * Returns false and changes nothing when there is no rating or the model is not in the
     * rating's table. The model's CCA replaces ccaText only when it is enabled, so otherwise the
     * typed text stays.
     */
    private fun modelDidSelect(model: String): Boolean {
        val r = rating ?: return false
        val batteryModel = BatteryFactory.getInstance().getBatteryModel(r.rating, model) ?: return false
        modelNum = model
        if (batteryModel.cca != BatteryModel.AUTO_CCA_DISABLED) {
            ccaText = batteryModel.cca.toString()
        }
        ah = if (batteryModel.ah != BatteryModel.AUTO_AH_DISABLED) batteryModel.ah else 0
        return true
    }

    //===== tap listener ========================================

    private fun pushOptions(titleResId: Int, headerResId: Int, options: Array<String>, selected: String?,
                            onSelect: (Int, String) -> Unit) {
        // The current choice is marked by its index, which is -1 when selected is null or not in
        // the list.
        val fragment = OptionFragment.newInstance(titleResId, R.drawable.test_small, headerResId,
            options, options.indexOf(selected))
        fragment.setOptionSelectListener(object : OptionFragment.OnOptionSelectListener {
            override fun optionDidSelect(fragment: OptionFragment, position: Int, choice: String) {
                Util.d(LOG_TAG, "option did select: %s", choice)
                onSelect(position, choice)
            }
        })
        // If naviActivity is null, nothing is pushed and the tap has no effect.
        naviActivity?.pushFragment(MainMenuActivity.FRAGMENT_ROOT_CONTAINER, fragment, true)
    }

    private fun ratingRowDidTap() {
        pushOptions(R.string.standardRating, R.string.plzSelectStandardRating,
            BatteryFactory.getInstance().getBatteryRatingOptionSet(), rating?.rating) { _, choice ->
            ratingDidSelect(choice)
        }
    }

    private fun typeRowDidTap() {
        // Types belong to a rating, so there is nothing to list without one.
        val r = rating ?: return
        pushOptions(R.string.batteryType, R.string.plzSelectBatteryType, r.typeSet, typeLabel) { _, choice ->
            typeLabel = choice
        }
    }

    private fun voltageRowDidTap() {
        val options = getBatteryNominalVoltageOptions()
        pushOptions(R.string.nominalVoltage, R.string.plzSelectNominalVoltage, options,
            options[voltageLevel]) { position, _ ->
            voltageLevel = position
        }
    }

    private fun modelRowDidTap() {
        val options = getModelOptions()
        if (options.isEmpty()) {
            return
        }
        // Saves the typed CCA as the value still shown if the chosen model has no CCA of its own.
        ccaText = etCCA.text.toString()
        pushOptions(R.string.batteryModel, R.string.plzSelectBatteryModel, options, modelNum) { _, choice ->
            modelDidSelect(choice)
        }
    }

    private fun scanDidTap() {
        if (getModelOptions().isEmpty()) {
            return
        }
        // The capture screen pauses this activity; the BLE link must survive that.
        mainMenuActivity?.isKeepBleConnection = true
        // The scanned text comes back through onActivityResult.
        IntentIntegrator.forSupportFragment(this)
            .setCaptureActivity(CameraCaptureActivity::class.java)
            .initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null result means the request did not come from this scanner, so it is passed on to
        // super. Null contents, as on a cancelled scan, are ignored.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        val contents = result.contents ?: return
        Util.d(LOG_TAG, "scanned: %s", contents)
        // Must come before showParameters, which overwrites the field from ccaText. That keeps the
        // typed value when the model has no CCA.
        ccaText = etCCA.text.toString()
        if (modelDidSelect(contents.trim())) {
            showParameters()
        } else {
            Toast.makeText(activity, R.string.batteryModelNotFound, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Any missing piece shows the same CCA toast: no rating, a type that is not part of the
     * rating, or a CCA that parses to 0 or less.
     */
    private fun startDidTap() {
        val r = rating
        val type = if (typeLabel != null) r?.getType(typeLabel!!) else null
        val cca = Util.parseInt(etCCA.text.toString().trim(), 0)
        if (r == null || type == null || cca <= 0) {
            Toast.makeText(activity, R.string.plzInputCCA, Toast.LENGTH_SHORT).show()
            return
        }
        ccaText = etCCA.text.toString()

        // Layout: byte 1 holds the test mode and vehicle flag, byte 2 the rating, byte 3 the type,
        // bytes 4–5 the CCA, bytes 6–7 the Ah times 100 (for example, 60 Ah becomes 6000) and byte
        // 8 the voltage index.
        val msg = ProtocolMessage.buildMessage(Command.InputParameterTransmit)
        msg.setByte(1, Util.parseByte(TestReport.getTestModeValue(testMode, isInVehicle)))
        msg.setByte(2, Util.parseByte(r.valueByte))
        msg.setByte(3, Util.parseByte(type.valueByte))
        msg.setBytes(4, Util.parseTwoBytes(cca))
        msg.setBytes(6, Util.parseTwoBytes(ah * 100))
        msg.setByte(8, Util.parseByte(voltageLevel))
        Util.d(LOG_TAG, "start: mode %d, rating %d, type %d, cca %d, ah %d, voltage level %d",
            testMode, r.valueByte, type.valueByte, cca, ah, voltageLevel)

        // The lock is set before sending, so a quick reply finds the form already locked.
        isLockInput = true
        sendMessage(msg)
    }

    //===== prompts =============================================

    private fun showPrompt(builder: AlertDialog.Builder, msgResId: Int, listener: DialogInterface.OnClickListener) {
        // Only one prompt is on screen at a time. It cannot be cancelled, so only its OK listener
        // moves the test on.
        alertDialog?.dismiss()
        alertDialog = builder.setTitle(R.string.notice)
            .setMessage(msgResId)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, listener)
            .show()
    }

    fun showUserTurnOffAllLoads(builder: AlertDialog.Builder) {
        showPrompt(builder, R.string.turnOffAllLoads, TurnOffAllLoadsClickListener(this))
    }

    fun showUserTurnOnAllLoads(builder: AlertDialog.Builder) {
        showPrompt(builder, R.string.turnOnAllLoads, TurnOnAllLoadsClickListener(this))
    }

    fun showUserRunTheEngine(builder: AlertDialog.Builder) {
        showPrompt(builder, R.string.runTheEngine, RunTheEngineClickListener(this))
    }

    /** The button stays hidden for the wait, then the runnable shows it with the next step. */
    private fun showSurfaceCharge() {
        // Clearing first means a repeated notice leaves one dialog and one pending runnable.
        closeSurfaceCharge()
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.notice)
            .setMessage(R.string.surfaceChargeTurnOnHeadlights)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, SurfacechargeRest1minClickListener)
            .show()
        // The dialog's buttons exist only after show().
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button.visibility = View.GONE
        surfaceChargeDialog = dialog

        // Handler() uses the calling thread's looper. The runnable shows the button after
        // SURFACE_CHARGE_WAIT (three minutes).
        surfaceChargeHandler = Handler()
        surfaceChargeHandler!!.postDelayed(
            SurfacechargeAsk3minRunnable(button, dialog, getString(R.string.surfaceChargeTurnOffHeadlights)),
            SURFACE_CHARGE_WAIT)
    }

    private fun cancelTimeout() {
        // A null token removes every pending callback and message of this handler.
        timeoutHandler?.removeCallbacksAndMessages(null)
    }

    private fun closeSurfaceCharge() {
        surfaceChargeHandler?.removeCallbacksAndMessages(null)
        surfaceChargeDialog?.dismiss()
        surfaceChargeDialog = null
    }

    /**
     * Run on the last result package, so no prompt, timer or progress dialog outlives the test.
     */
    private fun closeDialogs() {
        cancelTimeout()
        closeSurfaceCharge()
        alertDialog?.dismiss()
        alertDialog = null
        testingDialog?.dismiss()
        testingDialog = null
    }

    //===== callback ============================================

    override fun dataIsAvailable(data: ByteArray) {
        super.dataIsAvailable(data)
        // One notification can carry several messages. Each 20-byte block is dispatched on its
        // first byte, and commands not listed are ignored here.
        for (block in Util.divideByteArray(data, BLOCK_SIZE)) {
            when (Command.getCommand(block[0])) {
                Command.InputParameterFeedback -> deviceDidFeedbackParameters()
                Command.InVehicleTestNotice2 -> deviceDidNotice(Util.parseInt(block[1]))
                Command.ResultTransmit -> deviceDidTransmitResult(block)
                else -> {}
            }
        }
    }

    /**
     * The tester has confirmed the parameters, so the test itself is started. The progress dialog
     * is created once and reused, so repeated feedback does not stack dialogs.
     */
    private fun deviceDidFeedbackParameters() {
        sendMessage(ProtocolMessage.buildMessage(Command.TestStart))

        if (testingDialog == null) {
            testingDialog = ProgressDialog(activity)
        }
        testingDialog!!.isIndeterminate = true
        testingDialog!!.setCancelable(false)
        testingDialog!!.setTitle(R.string.notice)
        testingDialog!!.setMessage(TestReport.getTestModeText(requireContext(),
            TestReport.getTestModeValue(testMode, isInVehicle)))
        testingDialog!!.show()
    }

    private fun deviceDidNotice(code: Int) {
        Util.d(LOG_TAG, "notice: %d", code)
        if (code != NOTICE_SURFACE_CHARGE) {
            // The tester goes on by itself after the surface charge; its dialog is done.
            closeSurfaceCharge()
        }
        // Any code other than 1, 3, 4 or 5 only closes the surface-charge dialog.
        when (code) {
            NOTICE_SURFACE_CHARGE -> showSurfaceCharge()
            NOTICE_TURN_OFF_ALL_LOADS -> {
                cancelTimeout()
                showUserTurnOffAllLoads(AlertDialog.Builder(activity))
            }
            NOTICE_TURN_ON_ALL_LOADS -> {
                cancelTimeout()
                showUserTurnOnAllLoads(AlertDialog.Builder(activity))
            }
            NOTICE_RUN_THE_ENGINE -> {
                cancelTimeout()
                showUserRunTheEngine(AlertDialog.Builder(activity))
            }
        }
    }

    /**
     * Byte 1 is the package number. Packages that arrive before a FIRST_PACKAGE are dropped
     * because report is null. The LAST_PACKAGE triggers the calculation, records that a test was
     * performed, closes all dialogs, unlocks the form and hands the report on.
     */
    private fun deviceDidTransmitResult(data: ByteArray) {
        // The result follows the last prompt, so no prompt is asked again.
        cancelTimeout()
        val packageNo = data[1]
        if (packageNo == TestReport.FIRST_PACKAGE) {
            report = TestReport()
        }

        val report = report ?: return
        report.grepRawData(data)

        if (packageNo == TestReport.LAST_PACKAGE) {
            report.calculation()
            AppConfig.getInstance()!!.isPerformedTest = true
            closeDialogs()
            // Cleared so that the next test starts a new report. The local val still holds this
            // one for the hand-over below.
            this.report = null
            isLockInput = false
            (naviActivity as MainMenuActivity).useViewPager(report)
        }
    }

    companion object {
        private val LOG_TAG = TestParameterFragment::class.java.simpleName

        val TEST_MODE_FAST = TestReport.TEST_MODE_FAST
        val TEST_MODE_PRO = TestReport.TEST_MODE_PRO

        /** How long a confirmed prompt waits for the next one before it is asked again. */
        const val TIMEOUT_PERIOD = 30000L
        /** How long the surface-charge dialog keeps its button hidden. */
        const val SURFACE_CHARGE_WAIT = 180000L

        private const val KEY_TEST_MODE = "KeyTestMode"
        private const val KEY_IN_VEHICLE = "KeyInVehicle"

        private const val RATING = 0
        private const val TYPE = 1
        private const val VOLTAGE = 2
        private const val MODEL = 3

        /**
         * The default index into the nominal-voltage options.
         */
        private const val VOLTAGE_LEVEL_12V = 1
        private const val CCA_MIN = 0
        private const val CCA_MAX = 3000
        /**
         * The length of one protocol message in incoming data.
         */
        private const val BLOCK_SIZE = 20

        private const val NOTICE_SURFACE_CHARGE = 1
        const val NOTICE_TURN_OFF_ALL_LOADS = 3
        const val NOTICE_TURN_ON_ALL_LOADS = 4
        const val NOTICE_RUN_THE_ENGINE = 5

        /**
         * The arguments are read back in onCreate. Fragment arguments are restored when the
         * fragment is recreated.
         */
        fun newInstance(testMode: Int, isInVehicle: Boolean): TestParameterFragment {
            val fragment = TestParameterFragment()
            val args = Bundle()
            args.putInt(KEY_TEST_MODE, testMode)
            args.putBoolean(KEY_IN_VEHICLE, isInVehicle)
            fragment.arguments = args
            return fragment
        }
    }
}
