package edu.lanvoria.batterytester.data

import android.content.Context
import edu.lanvoria.batterytester.R
import jxl.write.WriteException
import system.ProtocolMessage
import system.Util
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date

/***
 * The TestReport stores the information of a Test Report received from the Battery Tester.
 *
 *
 * A TestReport is constructed from several parts of test result data, including
 * the parameters of the battery tester,
 * the test record data obtained after testing, such as Vb voltage data, voltages, and resistances.
 */

class TestReport : java.io.Serializable {
    /**
     * Testing mode (1:fast, 2: pro_not_in_vehicle, 3: pro_in-vehicle)
     */
    var testMode: Int = 0
        private set
    /**
     * Whether the tester is in vehicle.
     */
    var isInVehicle: Boolean = false
        private set
    /**
     * Standard rating, the re-mapped value.
     */
    var standardRating: Int = 0

    /**
     * Type of battery.
     */
    var typeValue: Int = 0
        private set
    /**
     * Reference CCA.
     */
    var ccaRef: Int = 0
        private set
    /**
     * Reference AH.
     */
    var ahRef: Float = 0f
        private set
    /**
     * Nominal voltage level; the nominal voltage is 6 V plus 6 V per level.
     */
    var nominalVoltage: Int = 0
        private set
    /**
     * V3 Reference (from package 01).
     */
    var v3Ref: Float = 0f
        private set
    /**
     * Battery SOC in percentage.
     */
    var soc: Int = 0
        private set
    /**
     * Battery SOH in percentage.
     */
    var soh: Int = 0
        private set
    /**
     * Temperature measured during testing in degree F.
     */
    var f: Int = 0
        private set
    /**
     * Open Circuit Voltage of the battery
     */
    var vo: Float = 0f
        private set
    /**
     * Calculated CCA.
     */
    var cca: Int = 0
        private set
    /**
     * Calculated Ro in mΩ.
     */
    var ro: Float = 0f
        private set
    /**
     * Remaining life of battery in percentage.
     */
    var remainingLife: Int = 0
        private set
    /**
     * Voltage drop during test in Volt.
     */
    var voltageDrop: Float = 0f
        private set
    /**
     * Min voltage during test in Volt.
     */
    var voltageMin: Float = 0f
        private set
    /**
     * Loading duration during test, in seconds.
     */
    var loadDuration: Float = 0f
        private set
    /**
     * Peak current during testing, in Ampere(A);
     */
    var loadingCurrent: Float = 0f
        private set
    /**
     * R0 value resulted from test.
     */
    var parameterR0: Float = 0f
        private set
    /**
     * R1 value resulted from test.
     */
    var parameterR1: Float = 0f
        private set
    /**
     * R2 value resulted from test.
     */
    var parameterR2: Float = 0f
        private set
    /**
     * T1 value resulted from test.
     */
    var parameterT1: Float = 0f
        private set
    /**
     * T2 value resulted from test.
     */
    var parameterT2: Float = 0f
        private set
    /**
     * Health during cranking test.
     */
    var crankingHealth: Int = 0
        private set
    /**
     * Battery voltage during cranking test.
     */
    var crankingVoltBatteryVoltage: Float = 0f
        private set
    /**
     * Cranking time.
     */
    var crankingTime: Float = 0f
        private set
    /**
     * Voltage drop during cranking test.
     */
    var crankingVoltVoltDrop: Float = 0f
        private set
    /**
     * Minimum voltage at cranking.
     */
    var crankingVoltMinVoltage: Float = 0f
        private set
    /**
     * Health of charging system.
     */
    var chargingSystemHealth: Int = 0
        private set
    /**
     * Ripple voltage of charging system.
     */
    var chargingRippleVoltage: Float = 0f
        private set
    /**
     * Measured charging voltage at idle (no load).
     */
    var chargingVoltIdle: Float = 0f
        private set
    /**
     * Measured charging voltage under load.
     */
    var chargingVoltUnderLoad: Float = 0f
        private set
    /**
     * Customer name who test the battery (in record list).
     */
    var name: String = ""
        private set
    /**
     * Record ID (in record list).
     */
    var reportId: Int = INVALID_ID
        private set
    /**
     * Day of the record.
     */
    var day: Int = 0
        private set
    /**
     * Month of the record.
     */
    var month: Int = 0
        private set
    /**
     * Year of the record.
     */
    var year: Int = 0
        private set
    /**
     * Hour of the record.
     */
    var hour: Int = 0
        private set
    /**
     * Minute of the record
     */
    var minute: Int = 0
        private set
    /**
     * Second of the record.
     */
    var second: Int = 0
        private set
    var recordDate: Date? = null
        private set
    /**
     * Capacitance C1.
     */
    var parameterC1: Float = 0f
        private set
    /**
     * Capacitance C2.
     */
    var parameterC2: Float = 0f
        private set
    /**
     * Open circuit voltage.
     */
    var openCircuitVoltDataSet: Array<Number>? = null
        private set
    /**
     * Loading current.
     */
    var loadingCurrentDataSet: Array<Number>? = null
        private set
    /**
     * Cranking system.
     */
    var crankingSystemDataSet: Array<Number>? = null
        private set
    /**
     * Ripple voltage.
     */
    var rippleVoltDataSet: Array<Number>? = null
        private set
    /**
     * Iref current reference.
     */
    private var iRef: Float = 0f
    /**
     * vcons_a
     */
    private var vconsA: Float = 0f
    /**
     * vcons_b
     */
    private var vconsB: Float = 0f
    /**
     * i_cons
     */
    private var icons: Float = 0f

    // This array saves the waveform data points received from the Battery Tester.
    private val waveformDataPointSet = IntArray(WAVEFORM_MAX_DATA_POINT_NUM)

    /**
     * Get the temperature measured during testing in the unit specified by user.
     *
     * @return temperature value.
     */
    val temperature: Float
        get() {
            val config = DeviceConfig.getInstance()!!
            val tUnit = config.temperatureDisplayUnit

            // An unrecognised unit falls back to Fahrenheit.
            return if (tUnit == DeviceConfig.TEMPERATURE_UNIT_DEG_C)
                Util.temperatureF2C(f.toFloat())
            else if (tUnit == DeviceConfig.TEMPERATURE_UNIT_DEG_F)
                f.toFloat()
            else
                f.toFloat()
        }

    /**
     * @return The original temperature, in Fahrenheit.
     */
    val temperatureF: Float
        get() = f.toFloat()

    /**
     * @return Iref current reference.
     */
    fun getiRef(): Float {
        return iRef
    }

    /**
     * Grep test result data from the data input.
     *
     * @param rawData Input data.
     * @return Whether the data is extracted successfully.
     */
    fun grepRawData(rawData: ByteArray?): Boolean {
        // Byte 0 must be the result-transmit command and byte 1 the package number; anything else
        // is rejected without touching the report.
        if (rawData == null || rawData[0] != ProtocolMessage.Command.ResultTransmit.value)
            return false

        // Package 0x01 has to arrive before 0x02, 0x03, 0x0D and 0x1B, because those scale their
        // raw counts with vconsA, vconsB and icons, which only package 0x01 sets. Until then these
        // stay 0.
        val packageNo = rawData[1].toInt()
        when (packageNo) {
            0x01 -> return extractPackage01(rawData)
            0x02 -> return extractPackage02(rawData)
            0x03 -> return extractPackage03(rawData)
            0x04 -> return extractPackage04(rawData)
            0x0D -> return extractPackage0D(rawData)
            0x1B -> return extractPackage1B(rawData)
            in 0x05..0x07 -> return extractWaveFormDataPoints(rawData, (packageNo - 0x05) * 9 + 1, 9)
            in 0x09..0x0B -> return extractWaveFormDataPoints(rawData, (packageNo - 0x09) * 9 + 36, 9)
            in 0x0E..0x19 -> return extractWaveFormDataPoints(rawData, (packageNo - 0x0E) * 9 + 71, 9)
            in 0x1C..0x1E -> return extractWaveFormDataPoints(rawData, (packageNo - 0x1C) * 9 + 181, 9)
            0x0C -> return extractWaveFormDataPoints(rawData, 63, 8)
            0x08 -> return extractWaveFormDataPoints(rawData, 28, 8)
            0x1F -> return extractWaveFormDataPoints(rawData, 208, 8)
            // This tail package carries only 2 points, 179 and 180.
            0x1A -> return extractWaveFormDataPoints(rawData, 179, 2)
            else -> return false
        }
    }

    /**
     * Make a Calendar instance from the year, months, days, hours, minutes, and seconds in the record list.
     *
     * @return The created date.
     */
    fun makeRecordDate(): Date {
        // The instance starts at the current time. Only the fields down to the second are
        // replaced, so the milliseconds come from the moment of the call.
        val cal = Calendar.getInstance()
        // Record months are 1-based while Calendar months are 0-based, so month 3 becomes index 2.
        cal.set(year, month - 1, day, hour, minute, second)
        val time = cal.time
        recordDate = time
        return time
    }

    /**
     * Extract record list data (in Battery Tester record list) from the data input.
     * This method is used when extracting the record list data from Battery Tester.
     *
     * @param rawData Test record list data.
     * @return Whether extracting is successful.
     */
    fun extractRecordListData(rawData: ByteArray): Boolean {
        val command = ProtocolMessage.Command.getCommand(rawData[0])
        when (command) {
            ProtocolMessage.Command.RecordListContent1 -> return extractRecordListData1(rawData)
            ProtocolMessage.Command.RecordListContent2 -> return extractRecordListData2(rawData)
            else -> return false
        }
    }

    /**
     * Layout: byte 1 is the id, bytes 2..6 the 5-byte name, 7 day, 8 month, 9..10 year, 11 hour,
     * 12 minute and 13 second.
     */
    private fun extractRecordListData1(rawData: ByteArray): Boolean {
        try {
            // load reportId
            reportId = Util.parseInt(rawData[1])

            // load name
            val nameBytes = Arrays.copyOfRange(rawData, 2, 7)
            // An all-zero name field means no name was stored, so it stays empty instead of being
            // decoded.
            this.name = if (Util.isFullZeroArray(nameBytes))
                ""
            else
                Util.removeAllNull(String(nameBytes, Charset.forName(DeviceConfig.STRING_DECODE_METHOD)))

            day = Util.parseInt(rawData[7])
            month = Util.parseInt(rawData[8])
            year = Util.parseInt(Arrays.copyOfRange(rawData, 9, 11))
            hour = Util.parseInt(rawData[11])
            minute = Util.parseInt(rawData[12])
            second = Util.parseInt(rawData[13])

            // recordDate is filled here. writeToExcelBook formats it, so it must be set before
            // saving.
            makeRecordDate()
            return true
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            return false

        }
    }

    private fun extractRecordListData2(rawData: ByteArray): Boolean {
        // The same fields as package 0x01, but shifted down one byte because this message has no
        // package-number byte.
        testMode = Util.parseInt(rawData[1])
        // isInVehicle is only ever set to true. Re-using a report for a different mode does not
        // clear it.
        if (testMode == TEST_MODE_PRO_IN_VEHICLE) {
            isInVehicle = true
        }

        standardRating = Util.parseInt(rawData[2])
        typeValue = Util.parseInt(rawData[3])
        ccaRef = Util.parseInt(byteArrayOf(rawData[4], rawData[5]))
        // The two bytes hold AH in hundredths, e.g. 4500 gives 45.00 AH.
        ahRef = Util.parseInt(byteArrayOf(rawData[6], rawData[7])) / 100f
        nominalVoltage = Util.parseInt(rawData[8])
        return true
    }

    private fun extractPackage01(rawData: ByteArray): Boolean {
        Util.d(LOG_TAG, "extracting package01...")
        testMode = Util.parseInt(rawData[2])
        if (testMode == TEST_MODE_PRO_IN_VEHICLE) {
            isInVehicle = true
        }
        standardRating = Util.parseInt(rawData[3])
        typeValue = Util.parseInt(rawData[4])
        ccaRef = Util.parseInt(byteArrayOf(rawData[5], rawData[6]))
        ahRef = Util.parseInt(byteArrayOf(rawData[7], rawData[8])) / 100f
        nominalVoltage = Util.parseInt(rawData[9])
        // In hundredths of a volt, e.g. 1260 gives 12.60 V. Every later Va, Vb and current value
        // is derived from this.
        v3Ref = Util.parseInt(byteArrayOf(rawData[10], rawData[11])) / 100f

        vconsA = BatteryFactory.calculateVconsA(v3Ref)
        vconsB = BatteryFactory.calculateVconsB(v3Ref)
        icons = BatteryFactory.calculateIcons(v3Ref)
        return true
    }

    private fun extractPackage02(rawData: ByteArray): Boolean {
        Util.d(LOG_TAG, "extracting package02...")
        soc = Util.parseInt(rawData[2])
        soh = Util.parseInt(rawData[3])
        f = Util.parseInt(rawData[4])

        // load vo, cca, and ro value
        vo = BatteryFactory.calculateVa(vconsA, Util.parseInt(byteArrayOf(rawData[5], rawData[6])).toFloat())
        cca = Util.parseInt(byteArrayOf(rawData[7], rawData[8]))
        ro = Util.parseInt(byteArrayOf(rawData[9], rawData[10])) / 100f

        // iRef
        iRef = Util.parseInt(byteArrayOf(rawData[11], rawData[12], rawData[13])) / 100f
        return true
    }

    private fun extractPackage03(rawData: ByteArray): Boolean {
        Util.d(LOG_TAG, "extracting package03...")
        remainingLife = Util.parseInt(rawData[2])
        voltageDrop = BatteryFactory.calculateVa(vconsA, Util.parseInt(byteArrayOf(rawData[3], rawData[4])).toFloat())
        voltageMin = BatteryFactory.calculateVa(vconsA, Util.parseInt(byteArrayOf(rawData[5], rawData[6])).toFloat())
        // In tenths of a second, e.g. 25 gives 2.5 s.
        loadDuration = Util.parseInt(rawData[7]) / 10f
        // Negative products are clamped to 0 A.
        loadingCurrent = Math.max(icons * Util.parseInt(byteArrayOf(rawData[8], rawData[9])), 0f)
        // Four bytes in hundredths, the same scale as R1, R2, T1 and T2 in package 0x04.
        parameterR0 = Util.parseInt(byteArrayOf(rawData[10], rawData[11], rawData[12], rawData[13])) / 100f
        return true
    }

    private fun extractPackage04(rawData: ByteArray): Boolean {
        Util.d(LOG_TAG, "extracting package04...")
        parameterR1 = Util.parseInt(byteArrayOf(rawData[2], rawData[3], rawData[4], rawData[5])) / 100f
        parameterR2 = Util.parseInt(byteArrayOf(rawData[6], rawData[7], rawData[8], rawData[9])) / 100f
        parameterT1 = Util.parseInt(byteArrayOf(rawData[10], rawData[11], rawData[12], rawData[13])) / 100f
        parameterT2 = Util.parseInt(byteArrayOf(rawData[14], rawData[15], rawData[16], rawData[17])) / 100f
        // C1 and C2 are derived from the time constants and resistances decoded just above, so
        // those assignments must come first.
        parameterC1 = BatteryFactory.calculateC1(parameterT1, parameterR1)
        parameterC2 = BatteryFactory.calculateC2(parameterT2, parameterR2)
        return true
    }

    private fun extractPackage0D(rawData: ByteArray): Boolean {
        Util.d(LOG_TAG, "extracting package0D...")
        crankingHealth = Util.parseInt(rawData[2])
        crankingVoltBatteryVoltage = BatteryFactory.calculateVb(vconsB, Util.parseInt(byteArrayOf(rawData[3], rawData[4])).toFloat())
        crankingTime = Util.parseInt(byteArrayOf(rawData[5], rawData[6])) / 100f
        crankingVoltVoltDrop = BatteryFactory.calculateVb(vconsB, Util.parseInt(byteArrayOf(rawData[7], rawData[8])).toFloat())
        crankingVoltMinVoltage = BatteryFactory.calculateVb(vconsB, Util.parseInt(byteArrayOf(rawData[9], rawData[10])).toFloat())
        return true
    }

    private fun extractPackage1B(rawData: ByteArray): Boolean {
        Util.d(LOG_TAG, "extracting package1B...")
        chargingSystemHealth = Util.parseInt(rawData[2])
        // Scaled by 1000 because the sheet labels this value in millivolts, e.g. 0.045 V becomes
        // 45 mV.
        chargingRippleVoltage = BatteryFactory.calculateVb(vconsB, Util.parseInt(byteArrayOf(rawData[3], rawData[4])).toFloat()) * 1000
        chargingVoltIdle = BatteryFactory.calculateVb(vconsB, Util.parseInt(byteArrayOf(rawData[5], rawData[6])).toFloat())
        chargingVoltUnderLoad = BatteryFactory.calculateVb(vconsB, Util.parseInt(byteArrayOf(rawData[7], rawData[8])).toFloat())
        return true
    }

    private fun extractWaveFormDataPoints(rawData: ByteArray, waveFormDataPointStartNum: Int, numOfData: Int): Boolean {
        Util.d(LOG_TAG, "extracting waveform data points from: %d, numToGrep: %d",
                waveFormDataPointStartNum, numOfData)
        // Point data starts after the command and package-number bytes, two bytes per point. Nine
        // points span bytes 2..19.
        var checkByteIndex = 2
        for (i in 0 until numOfData) {
            val valueBytes = byteArrayOf(rawData[checkByteIndex++], rawData[checkByteIndex++])
            // Point numbers are 1-based, so point N is stored at index N-1.
            waveformDataPointSet[waveFormDataPointStartNum + i - 1] = Util.parseInt(valueBytes)
        }
        return true
    }

    private fun setWaveformDataPoint(dataPointNum: Int, value: Int) {
        if (dataPointNum <= 0 || dataPointNum > WAVEFORM_MAX_DATA_POINT_NUM)
            return
        waveformDataPointSet[dataPointNum - 1] = value
    }

    private fun getWaveformDataPoint(dataPointNum: Int): Int {
        // Out-of-range point numbers read as -1. Points whose package never arrived read as 0.
        return if (dataPointNum <= 0 || dataPointNum > WAVEFORM_MAX_DATA_POINT_NUM)
            -1
        else
            waveformDataPointSet[dataPointNum - 1]
    }

    /**
     * Calculate the data sets for the entire waveform points.
     */
    fun calculation() {
        // Call only after all waveform packages are in. The four ranges together cover every point
        // from 1 to 215.
        openCircuitVoltDataSet = calculateVaDataSet(1, 35)
        loadingCurrentDataSet = calculateIDataSet(36, 70)
        crankingSystemDataSet = calculateVbDataSet(71, 180)
        rippleVoltDataSet = calculateVbDataSet(181, 215)
    }

    /**
     * Calculate Vo (open circuit voltage in the very beginning of the waveform).
     *
     * @param waveformStartPos The start position of the waveform
     * @param waveformEndPos   The end position of the waveform
     * @return The calculated values.
     */
    private fun calculateVaDataSet(waveformStartPos: Int, waveformEndPos: Int): Array<Number> {
        // One slot per point, inclusive of both ends, e.g. 1..35 gives 35 values.
        val array = Array<Number>(waveformEndPos - waveformStartPos + 1) { 0 }
        var dataPosIndex = 0

        for (i in waveformStartPos..waveformEndPos) {
            val dataPos = getWaveformDataPoint(i).toFloat()
            array[dataPosIndex++] = BatteryFactory.calculateVa(vconsA, dataPos)
        }
        return array
    }

    /**
     * Calculate the Vb voltages of the waveform range.
     *
     * @param waveformStartPos The start position of the waveform
     * @param waveformEndPos   The end position of the waveform
     * @return The calculated values.
     */
    private fun calculateVbDataSet(waveformStartPos: Int, waveformEndPos: Int): Array<Number> {
        val array = Array<Number>(waveformEndPos - waveformStartPos + 1) { 0 }
        var dataPosIndex = 0

        for (i in waveformStartPos..waveformEndPos) {
            val dataPos = getWaveformDataPoint(i).toFloat()
            array[dataPosIndex++] = BatteryFactory.calculateVb(vconsB, dataPos)
        }
        return array
    }

    /**
     * Calculate the current of the battery.
     *
     * @param waveformStartPos The start position of the waveform
     * @param waveformEndPos   The end position of the waveform
     * @return The calculated values.
     */
    private fun calculateIDataSet(waveformStartPos: Int, waveformEndPos: Int): Array<Number> {
        val array = Array<Number>(waveformEndPos - waveformStartPos + 1) { 0 }
        var dataPosIndex = 0

        for (i in waveformStartPos..waveformEndPos) {
            val dataPos = getWaveformDataPoint(i).toFloat()
            array[dataPosIndex++] = BatteryFactory.calculateI(icons, iRef, dataPos)
        }
        return array
    }

    /**
     * Determine whether two TestReport are equal.
     *
     * @param other Another test record.
     * @return Whether both reports have the same valid record ID.
     */
    override fun equals(other: Any?): Boolean {
        // Reports without a valid id are never equal, not even to themselves.
        if (other == null) {
            return false
        }

        val anotherReport = other as TestReport
        return (reportId != INVALID_ID
                && anotherReport.reportId != INVALID_ID
                && reportId == anotherReport.reportId)
    }

    private fun getReportTemplatePath(languageId: Int): String {
        // The English template has no locale suffix; other languages add the locale name.
        if (languageId == DeviceConfig.english) {
            return "data/template/email_template.xls"
        }

        val config = DeviceConfig.getInstance()!!
        val localeName = config.getLanguageLocale(languageId)
        return String.format("data/template/email_template_%s.xls", localeName)
    }

    /**
     * Save the TestReport to a file.
     *
     * @param filePath File path of Test Report.
     * @param context  Application context
     * @return Whether this method is successful.
     */
    fun saveToFile(filePath: String, context: Context, languageId: Int): Boolean {
        val templatePath = getReportTemplatePath(languageId)

        Util.d(LOG_TAG, "getting report template from the path: %s", templatePath)

        val assetManager = context.assets
        // Any failure while loading, writing or saving the workbook results in false rather than
        // an exception.
        try {
            assetManager.open(templatePath).use { templateStream ->
                val excelBook = ExcelFile()
                excelBook.load(templateStream)
                excelBook.startWrite(filePath)
                this.writeToExcelBook(excelBook, context)
                excelBook.save(true)
            }
        } catch (e: Exception) {
            Util.e(LOG_TAG, e, String.format("Exception in saveToFile: %s", e.message))
            return false
        }

        return true
    }

    fun getMeasuredCCAUnit(context: Context): String {
        var ccaUnit = context.getString(R.string.unitCCA)
        // Standard ratings 10..20 always use the plain CCA unit string, with no lookup in the
        // rating table.
        if (standardRating in 10..20)
            return ccaUnit
        val factory = BatteryFactory.getInstance()
        val rating = factory.getBatteryRating(standardRating)
        if (rating != null) {
            ccaUnit = rating.rating
        }
        return ccaUnit
    }

    /**
     * A template is used to save TestReport data, using JXL package.
     * The method writes all the information of this TestReport to the template.
     *
     * @param excelBook Template of Test Report information.
     * @param context   Application context.
     */
    @Throws(WriteException::class)
    private fun writeToExcelBook(excelBook: ExcelFile, context: Context) {
        val sheet = excelBook.getWritableSheet(0)
        val dateFormat = SimpleDateFormat("dd-MM-yyyy")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val factory = BatteryFactory.getInstance()
        val config = DeviceConfig.getInstance()!!

        var detailStr = context.getString(R.string.batteryTesterReport)
        detailStr = String.format("%s - %s %s", detailStr, this.name, dateFormat.format(recordDate))
        excelBook.addLabel(sheet, 0, 1, detailStr)

        var rating = context.getString(R.string.unknown)
        var type = context.getString(R.string.unknown)
        val batteryRating = factory.getBatteryRating(standardRating)
        if (batteryRating != null) {
            rating = batteryRating.rating
            val batteryType = batteryRating.getType(typeValue)
            if (batteryType != null) {
                type = batteryType.type
            }
        }

        // Rows 2..22 are filled for every mode. The optional rows are filled or removed below.
        excelBook.addLabel(sheet, ROW_DATE, 2, dateFormat.format(recordDate)) // date
        excelBook.addLabel(sheet, ROW_TIME, 2, timeFormat.format(recordDate)) // time
        excelBook.addLabel(sheet, ROW_TEST_MODE, 2, getTestModeText(context, testMode))
        excelBook.addLabel(sheet, ROW_STANDARD_RATING, 2, rating)            // standard rating
        excelBook.addLabel(sheet, ROW_TYPE, 2, type)              // type
        excelBook.addNumber(sheet, ROW_CCA_REF, 2, ccaRef)           // cca
        excelBook.addLabel(sheet, ROW_CCA_REF, 3, rating)            // cca standard
        excelBook.addNumber(sheet, ROW_AH_REF, 2, ahRef)            // AH
        excelBook.addLabel(sheet, ROW_AH_REF, 3, context.getString(R.string.unitAH))
        // The nominal level is shown as volts, e.g. level 1 gives 6 + 6 * 1 = 12 V.
        excelBook.addNumber(sheet, ROW_NOMINAL_VOLTAGE, 2, 6 + 6 * nominalVoltage) // Voltage
        excelBook.addLabel(sheet, ROW_NOMINAL_VOLTAGE, 3, context.getString(R.string.unitVoltage))
        excelBook.addNumber(sheet, ROW_SOC, 2, soc)             // soc
        excelBook.addLabel(sheet, ROW_SOC, 3, context.getString(R.string.unitPercent))
        excelBook.addNumber(sheet, ROW_SOH, 2, soh)             // soh
        excelBook.addLabel(sheet, ROW_SOH, 3, context.getString(R.string.unitPercent))
        excelBook.addNumber(sheet, ROW_TEMPERATURE, 2, this.temperature)            // temp
        excelBook.addLabel(sheet, ROW_TEMPERATURE, 3, context.getString(config.getTemperatureDisplayUnitResId()))
        excelBook.addNumber(sheet, ROW_VO, 2, vo)    // voltage
        excelBook.addLabel(sheet, ROW_VO, 3, context.getString(R.string.unitVoltage))
        excelBook.addNumber(sheet, ROW_CCA, 2, cca)   // cca
        excelBook.addLabel(sheet, ROW_CCA, 3, rating)
        excelBook.addNumber(sheet, ROW_RO, 2, ro)    // Ro
        excelBook.addLabel(sheet, ROW_RO, 3, context.getString(R.string.unitMOhm))

        excelBook.addNumber(sheet, ROW_REMAINING_LIFE, 2, remainingLife)     // remaining life
        excelBook.addLabel(sheet, ROW_REMAINING_LIFE, 3, context.getString(R.string.unitPercent))
        excelBook.addNumber(sheet, ROW_VOLTAGE_DROP, 2, voltageDrop)     // voltage drop
        excelBook.addLabel(sheet, ROW_VOLTAGE_DROP, 3, context.getString(R.string.unitVoltage))
        excelBook.addNumber(sheet, ROW_VOLTAGE_MIN, 2, voltageMin)      // min voltage
        excelBook.addLabel(sheet, ROW_VOLTAGE_MIN, 3, context.getString(R.string.unitVoltage))
        excelBook.addNumber(sheet, ROW_LOAD_DURATION, 2, loadDuration)      // loading duration
        excelBook.addLabel(sheet, ROW_LOAD_DURATION, 3, context.getString(R.string.unitS))
        excelBook.addNumber(sheet, ROW_LOADING_CURRENT, 2, loadingCurrent)             // peak current
        excelBook.addLabel(sheet, ROW_LOADING_CURRENT, 3, context.getString(R.string.unitCurrent))


        if (testMode == TEST_MODE_FAST) {
            // Rows are removed from the bottom up so the indices of rows not yet removed do not
            // shift. Fast mode drops every row from 24 to 50.
            for (i in 50 downTo 24) {
                sheet.removeRow(i)
            }
        } else {
            excelBook.addNumber(sheet, ROW_R0, 2, parameterR0)       // R0
            excelBook.addLabel(sheet, ROW_R0, 3, context.getString(R.string.unitMOhm))
            excelBook.addNumber(sheet, ROW_R1, 2, parameterR1)       // R1
            excelBook.addLabel(sheet, ROW_R1, 3, context.getString(R.string.unitMOhm))
            excelBook.addNumber(sheet, ROW_R2, 2, parameterR2)       // R2
            excelBook.addLabel(sheet, ROW_R2, 3, context.getString(R.string.unitMOhm))
            excelBook.addNumber(sheet, ROW_C1, 2, parameterC1)     // C1
            excelBook.addLabel(sheet, ROW_C1, 3, context.getString(R.string.unitCapacitance))
            excelBook.addNumber(sheet, ROW_C2, 2, parameterC2)     // C2
            excelBook.addLabel(sheet, ROW_C2, 3, context.getString(R.string.unitCapacitance))
            excelBook.addNumber(sheet, ROW_T1, 2, parameterT1)     // T1
            excelBook.addLabel(sheet, ROW_T1, 3, context.getString(R.string.unitMS))
            excelBook.addNumber(sheet, ROW_T2, 2, parameterT2)     // T2
            excelBook.addLabel(sheet, ROW_T2, 3, context.getString(R.string.unitS))

            if (testMode != TEST_MODE_PRO_IN_VEHICLE) {
                // Pro testing out of vehicle keeps the resistance block but drops the charging and
                // cranking rows from 33 to 50.
                for (i in 50 downTo 33)
                    sheet.removeRow(i)
            } else {
                excelBook.addNumber(sheet, ROW_CHARGING_SYSTEM_HEALTH, 2, chargingSystemHealth)      // charging system health
                excelBook.addLabel(sheet, ROW_CHARGING_SYSTEM_HEALTH, 3, context.getString(R.string.unitPercent))
                excelBook.addNumber(sheet, ROW_CHARGING_RIPPLE_VOLTAGE, 2, chargingRippleVoltage)    // charging ripple voltage
                excelBook.addLabel(sheet, ROW_CHARGING_RIPPLE_VOLTAGE, 3, context.getString(R.string.unitMVoltage))
                excelBook.addNumber(sheet, ROW_CHARGING_VOLT_IDLE, 2, chargingVoltIdle)    // charging voltage at idle
                excelBook.addLabel(sheet, ROW_CHARGING_VOLT_IDLE, 3, context.getString(R.string.unitVoltage))
                excelBook.addNumber(sheet, ROW_CHARGING_VOLT_UNDER_LOAD, 2, chargingVoltUnderLoad)    // charging voltage under load
                excelBook.addLabel(sheet, ROW_CHARGING_VOLT_UNDER_LOAD, 3, context.getString(R.string.unitVoltage))

                excelBook.addNumber(sheet, ROW_CRANKING_HEALTH, 2, crankingHealth)  // cranking system health
                excelBook.addLabel(sheet, ROW_CRANKING_HEALTH, 3, context.getString(R.string.unitPercent))
                excelBook.addNumber(sheet, ROW_CRANKING_TIME, 2, crankingTime)   // cranking time
                excelBook.addLabel(sheet, ROW_CRANKING_TIME, 3, context.getString(R.string.unitS))
                excelBook.addNumber(sheet, ROW_CRANKING_VOLT_BATTERY_VOLTAGE, 2, crankingVoltBatteryVoltage)        // battery voltage
                excelBook.addLabel(sheet, ROW_CRANKING_VOLT_BATTERY_VOLTAGE, 3, context.getString(R.string.unitVoltage))
                excelBook.addNumber(sheet, ROW_CRANKING_VOLT_VOLT_DROP, 2, crankingVoltVoltDrop) // cranking voltage drop
                excelBook.addLabel(sheet, ROW_CRANKING_VOLT_VOLT_DROP, 3, context.getString(R.string.unitVoltage))
                excelBook.addNumber(sheet, ROW_CRANKING_VOLT_MIN_VOLTAGE, 2, crankingVoltMinVoltage) // cranking voltage min
                excelBook.addLabel(sheet, ROW_CRANKING_VOLT_MIN_VOLTAGE, 3, context.getString(R.string.unitVoltage))
            }
        }
    }

    companion object {
        val LOG_TAG = TestReport::class.java.simpleName

        val INVALID_ID = -1
        val FIRST_PACKAGE: Byte = 0x01
        val LAST_PACKAGE: Byte = 0x1F
        val WAVEFORM_MAX_DATA_POINT_NUM = 215
        // Rows of the values in the first sheet of the e-mail template
        private const val ROW_DATE = 2
        private const val ROW_TIME = 3
        private const val ROW_TEST_MODE = 4
        private const val ROW_STANDARD_RATING = 5
        private const val ROW_TYPE = 6
        private const val ROW_CCA_REF = 7
        private const val ROW_AH_REF = 8
        private const val ROW_NOMINAL_VOLTAGE = 9
        private const val ROW_SOC = 10
        private const val ROW_SOH = 11
        private const val ROW_TEMPERATURE = 12
        private const val ROW_VO = 13
        private const val ROW_CCA = 14
        private const val ROW_RO = 15
        private const val ROW_REMAINING_LIFE = 18
        private const val ROW_VOLTAGE_DROP = 19
        private const val ROW_VOLTAGE_MIN = 20
        private const val ROW_LOAD_DURATION = 21
        private const val ROW_LOADING_CURRENT = 22
        private const val ROW_R0 = 25
        private const val ROW_R1 = 26
        private const val ROW_R2 = 27
        private const val ROW_C1 = 28
        private const val ROW_C2 = 29
        private const val ROW_T1 = 30
        private const val ROW_T2 = 31
        private const val ROW_CHARGING_SYSTEM_HEALTH = 34
        private const val ROW_CHARGING_RIPPLE_VOLTAGE = 35
        private const val ROW_CHARGING_VOLT_IDLE = 36
        private const val ROW_CHARGING_VOLT_UNDER_LOAD = 37
        private const val ROW_CRANKING_HEALTH = 40
        private const val ROW_CRANKING_TIME = 41
        private const val ROW_CRANKING_VOLT_BATTERY_VOLTAGE = 42
        private const val ROW_CRANKING_VOLT_VOLT_DROP = 43
        private const val ROW_CRANKING_VOLT_MIN_VOLTAGE = 44
        val TEST_MODE_INVALID = 0
        val TEST_MODE_FAST = 1
        val TEST_MODE_PRO = 2
        val TEST_NOT_IN_VEHICLE = 0
        val TEST_IN_VEHICLE = 1
        /**
         * Pro modes are 2 plus the in-vehicle flag, so 2 means not in vehicle and 3 means in
         * vehicle.
         */
        val TEST_MODE_PRO_NOT_IN_VEHICLE = TEST_MODE_PRO + TEST_NOT_IN_VEHICLE
        val TEST_MODE_PRO_IN_VEHICLE = TEST_MODE_PRO + TEST_IN_VEHICLE

        /**
         * Get the value used to identify test mode.
         *
         * @param testMode      Test mode indicated by the Battery Tester.
         * @param isInVehicle Whether it is in vehicle.
         * @return The test mode value which is used to identify test mode.
         */
        fun getTestModeValue(testMode: Int, isInVehicle: Boolean): Int {
            // Any mode other than fast is treated as pro, including invalid values.
            if (testMode == TEST_MODE_FAST) {
                return TEST_MODE_FAST
            } else {
                return if (isInVehicle)
                    TEST_MODE_PRO_IN_VEHICLE
                else
                    TEST_MODE_PRO_NOT_IN_VEHICLE
            }
        }

        /**
         * Get the test mode description text.
         *
         * @param context  Application context.
         * @param testMode Test mode value.
         * @return Test mode description text.
         */
        fun getTestModeText(context: Context, testMode: Int): String {
            if (testMode == TEST_MODE_PRO_IN_VEHICLE) {
                return context.getString(R.string.proTestingInVehicle)
            } else if (testMode == TEST_MODE_PRO_NOT_IN_VEHICLE) {
                return context.getString(R.string.proTestingOutOfVehicle)
            } else if (testMode == TEST_MODE_FAST) {
                return context.getString(R.string.fastTesting)
            } else {
                // Unknown modes give an empty label.
                return ""
            }
        }
    }
}
