/*
 * Loads battery ratings and battery model look-up tables from CSV files in the app's assets into
 * in-memory maps, and answers lookups and sorted option lists from them. buildData must run before
 * any getter, because every map stays null until its loader runs. Each loader opens one CSV file
 * and passes every row to an extract method, which checks the row and stores a BatteryRating or
 * BatteryModel keyed by label. Model maps are reached through getBatteryModelSet, which maps
 * several standard names onto one shared map. The companion object holds separate scaling and
 * arithmetic helpers for measured samples.
 */
package edu.lanvoria.batterytester.data

import android.content.Context
import android.content.res.AssetManager
import com.opencsv.CSVReader
import java.io.InputStreamReader
import java.util.Arrays
import java.util.HashMap
import system.Util

/**
 * One shared instance holds every loaded table; the private constructor leaves getInstance as the
 * only way to get it.
 */
class BatteryFactory private constructor() {
    companion object {
        val LOG_TAG: String = BatteryFactory::class.java.simpleName

        private var instance: BatteryFactory? = null

        /**
         * Creates the instance on the first call and returns that same object on every later call;
         * the instance starts with all maps null.
         */
        fun getInstance(): BatteryFactory {
            if (instance == null) {
                instance = BatteryFactory()
            }
            return instance!!
        }

        /**
         * Scales a reference voltage by 5.7 and divides by 4096, e.g. v3Ref 3.3 gives 18.81 / 4096
         * ≈ 0.004592; calculateVa multiplies a raw sample by this factor.
         */
        fun calculateVconsA(v3Ref: Float): Float {
            return 5.7f * v3Ref / 4096f
        }

        /**
         * Same form as calculateVconsA with 11.0 as the multiplier, e.g. v3Ref 3.3 gives 36.3 /
         * 4096 ≈ 0.008862, used by calculateVb.
         */
        fun calculateVconsB(v3Ref: Float): Float {
            return 11.0f * v3Ref / 4096f
        }

        /**
         * Divides in three steps, e.g. v3Ref 3.3: 3.3 / 4096 ≈ 0.00080566, / 0.00025 ≈ 3.2227, /
         * 50 ≈ 0.064453.
         */
        fun calculateIcons(v3Ref: Float): Float {
            return (v3Ref / 4096f / 0.00025f) / 50.0f
        }

        fun calculateVa(vconsA: Float, vSample: Float): Float {
            return vconsA * vSample
        }

        fun calculateVb(vconsB: Float, vSample: Float): Float {
            return vconsB * vSample
        }

        /**
         * Float division, so r1 of 0 yields Infinity or NaN rather than throwing.
         */
        fun calculateC1(t1: Float, r1: Float): Float {
            return t1 / r1
        }

        /**
         * Same as calculateC1 but scaled by 1000, e.g. t2 2 and r2 4 give 500.
         */
        fun calculateC2(t2: Float, r2: Float): Float {
            return 1000.0f * t2 / r2
        }

        /**
         * Multiplies the factor by the difference of the two readings and clamps negatives to 0,
         * e.g. icons 0.0645 with in 100 and io 120 gives 0 rather than -1.29.
         */
        fun calculateI(icons: Float, `in`: Float, io: Float): Float {
            return Math.max(icons * (`in` - io), 0f)
        }
    }

    /**
     * Each map is null until its loader assigns a fresh HashMap, so the !! accesses below throw if
     * buildData has not run.
     */
    private var batteryRatingSet: MutableMap<String, BatteryRating>? = null
    private var batteryModelGBSet: MutableMap<String, BatteryModel>? = null
    private var batteryModelJISSet: MutableMap<String, BatteryModel>? = null
    private var batteryModelMFSet: MutableMap<String, BatteryModel>? = null
    private var batteryModelCMFSet: MutableMap<String, BatteryModel>? = null
    private var batteryModelMarineSet: MutableMap<String, BatteryModel>? = null
    private var batteryModelDIN_ETN_EN_Set: MutableMap<String, BatteryModel>? = null


    fun getBatteryRatingOptionSet(): Array<String> {
        val optionSet = batteryRatingSet!!.keys.toTypedArray()
        // Labels are ordered by getSortScore. Any label with no listed score gets 0 and lands
        // ahead of all listed ones. Labels with equal scores keep their map order.
        Arrays.sort(optionSet, object : Comparator<String> {
            override fun compare(o1: String, o2: String): Int {
                return getSortScore(o1).compareTo(getSortScore(o2))
            }
        })
        return optionSet
    }

    /**
     * Always returns the two labels "6" and "12", in that order.
     */
    fun getBatteryNominalVoltageOptionSet(): Array<String?> {
        val strings: Array<String?> = arrayOfNulls(2)
        strings[0] = String.format("%d", 6)
        strings[1] = String.format("%d", 12)
        return strings
    }

    /**
     * Loads ratings first, then all model tables; calling it again replaces every map with a
     * freshly loaded one.
     */
    fun buildData(context: Context) {
        Util.d(LOG_TAG, "building battery data...")

        val assetManager = context.assets
        loadBatteryRating(assetManager)
        loadBatteryModel(assetManager)

        Util.d(LOG_TAG, "battery data built")
    }

    fun loadBatteryRating(assetManager: AssetManager) {
        Util.d(LOG_TAG, "loading battery rating...")

        // A new map replaces the old one, so a reload drops earlier entries rather than merging
        // into them.
        batteryRatingSet = HashMap(50)
        var recordNum = 0;
        try {
            val inputStream = assetManager.open("data/raw/BatteryTypeAndRating.csv")
            val inputStreamReader = InputStreamReader(inputStream)
            val csvReader = CSVReader(inputStreamReader)
            var nextLineStringSet: Array<String>?
            var lineNum = 0
            // readNext returns null at end of file, which ends the loop; each accepted row adds
            // one to recordNum.
            while (csvReader.readNext().also { nextLineStringSet = it } != null) {
                lineNum++
                if (extractBatteryRatingDataLine(lineNum, nextLineStringSet)) {
                    recordNum++
                }
            }
            csvReader.close()
            inputStreamReader.close()
            inputStream.close()
        } catch (ex: Exception) {
            Util.e(LOG_TAG, ex, ex.localizedMessage)
        }

        Util.d(LOG_TAG, "battery rating loaded, %d records added", recordNum)
    }

    /**
     * Returns true when the row was stored, and false for a null or empty row or one whose first
     * cell is empty or starts with "#".
     */
    protected fun extractBatteryRatingDataLine(lineNum: Int, lineStringSet: Array<String>?): Boolean {
        if (lineStringSet == null || lineStringSet.isEmpty() || lineStringSet[0].startsWith("#")) {
            return false
        }

        // An empty first cell passes the "#" check above, so this second test is what skips
        // blank-keyed rows.
        if (lineStringSet[0].isNullOrEmpty()) {
            return false
        }

        // Column layout: 0 rating label, 1 type label, 2 nominal voltage, 3 CCA for that type, 4
        // CCA label; every stored row needs at least five cells.
        val batteryRatingLabel = lineStringSet[0]
        val batteryTypeLabel = lineStringSet[1]
        val batteryCCA = lineStringSet[3]
        val batteryNominalVoltage = lineStringSet[2]
        val batteryCCALabel = lineStringSet[4]

        // Several rows may share one rating label: they all update one BatteryRating, each adding
        // its own battery type.
        var batteryRating: BatteryRating?
        if (hasBatteryRating(batteryRatingLabel)) {
            batteryRating = getBatteryRating(batteryRatingLabel)
        } else {
            batteryRating = BatteryRating(batteryRatingLabel)
        }

        // setData runs for every row, so the CCA label and nominal voltage of the last row with a
        // given label are the ones kept.
        batteryRating!!.setData(Util.parseInt(batteryCCALabel, BatteryRating.AUTO_CCA_DISABLED), Util.parseInt(batteryNominalVoltage, 0))
        batteryRating.addBatteryType(batteryTypeLabel, Util.parseInt(batteryCCA, 0))

        addBatteryRating(batteryRatingLabel, batteryRating)

        return true
    }

    /**
     * The MF and CMF maps get no file of their own: the JIS loader fills them alongside the JIS
     * map.
     */
    private fun loadBatteryModel(assetManager: AssetManager) {
        Util.d(LOG_TAG, "loading battery model...")

        batteryModelGBSet = HashMap(50)
        batteryModelJISSet = HashMap(50)
        batteryModelMFSet = HashMap(50)
        batteryModelCMFSet = HashMap(50)
        batteryModelMarineSet = HashMap(50)
        batteryModelDIN_ETN_EN_Set = HashMap(50)

        var recordNum = 0;

        // The returned counts are of rows accepted, which includes rows whose model number was
        // already present and so changed nothing.
        recordNum += loadBatteryModelGB(assetManager)
        recordNum += loadBatteryModelJIS(assetManager)
        recordNum += loadBatteryModelMarine(assetManager)
        recordNum += loadBatteryModelDIN_ETN_EN(assetManager)

        Util.d(LOG_TAG, "battery model loaded, %d records added", recordNum)
    }

    private fun loadBatteryModelGB(assetManager: AssetManager): Int {
        var recordNum = 0;
        try {
            val inputStream = assetManager.open("data/raw/BatteryLookUpTable_GB.csv")
            val inputStreamReader = InputStreamReader(inputStream)
            val csvReader = CSVReader(inputStreamReader)
            var nextLineStringSet: Array<String>?
            var lineNum = 0
            while (csvReader.readNext().also { nextLineStringSet = it } != null) {
                lineNum++
                if (extractBatteryModelGBDataLine(lineNum, nextLineStringSet)) {
                    recordNum++
                }
            }
            csvReader.close()
            inputStreamReader.close()
            inputStream.close()
        } catch (ex: Exception) {
            Util.e(LOG_TAG, ex, ex.localizedMessage)
        }

        return recordNum
    }

    /**
     * Columns: 0 model number, 1 CCA, 2 Ah; the first row for a number wins, because a later row
     * re-stores the existing model unchanged.
     */
    private fun extractBatteryModelGBDataLine(lineNum: Int, lineStringSet: Array<String>?): Boolean {
        if (lineStringSet == null || lineStringSet.isEmpty() || lineStringSet[0].startsWith("#")) {
            return false
        }

        if (lineStringSet[0].isNullOrEmpty()) {
            return false
        }

        val batteryModelType: String = "GB"

        val batteryModelNum = lineStringSet[0]
        val batteryModelCCA = lineStringSet[1]
        val batteryModelAh = lineStringSet[2]

        var batteryModel: BatteryModel?
        if (hasBatteryModel(batteryModelType, batteryModelNum)) {
            batteryModel = getBatteryModel(batteryModelType, batteryModelNum)
        } else {
            batteryModel = BatteryModel(
                batteryModelNum,
                Util.parseInt(batteryModelCCA, BatteryModel.AUTO_CCA_DISABLED),
                Util.parseInt(batteryModelAh, BatteryModel.AUTO_AH_DISABLED)
            )
        }

        addBatteryModel(batteryModelType, batteryModelNum, batteryModel)

        return true
    }

    private fun loadBatteryModelJIS(assetManager: AssetManager): Int {
        var recordNum = 0;
        try {
            val inputStream = assetManager.open("data/raw/BatteryLookUpTable_JIS.csv")
            val inputStreamReader = InputStreamReader(inputStream)
            val csvReader = CSVReader(inputStreamReader)
            var nextLineStringSet: Array<String>?
            var lineNum = 0
            while (csvReader.readNext().also { nextLineStringSet = it } != null) {
                lineNum++
                if (extractBatteryModelJISDataLine(lineNum, nextLineStringSet)) {
                    recordNum++
                }
            }
            csvReader.close()
            inputStreamReader.close()
            inputStream.close()
        } catch (ex: Exception) {
            Util.e(LOG_TAG, ex, ex.localizedMessage)
        }

        return recordNum
    }

    /**
     * Columns: 0 MF model number, 1 JIS model number, 2 JIS CCA, 3 MF CCA, 4 CMF CCA, 5 Ah, shared
     * by all three entries.
     */
    private fun extractBatteryModelJISDataLine(lineNum: Int, lineStringSet: Array<String>?): Boolean {
        if (lineStringSet == null || lineStringSet.isEmpty() || lineStringSet[0].startsWith("#")) {
            return false
        }

        if (lineStringSet[0].isNullOrEmpty()) {
            return false
        }

        // A model number that is already present keeps the JIS, MF and CMF entries it has, each
        // with its own CCA.
        val batteryModelTypeMF: String = "MF"
        val batteryModelTypeCMF: String = "CMF"
        val batteryModelTypeJIS: String = "JIS"

        val batteryModelNumMF = lineStringSet[0]
        val batteryModelNumJIS = lineStringSet[1]
        val batteryModelCCAMF = lineStringSet[3]
        val batteryModelCCACMF = lineStringSet[4]
        val batteryModelCCAJIS = lineStringSet[2]
        val batteryModelAh = lineStringSet[5]

        // each model number of the row is registered under JIS, MF and CMF
        val listBatteryModelNum: MutableList<String> = ArrayList()
        listBatteryModelNum.add(batteryModelNumMF)
        listBatteryModelNum.add(batteryModelNumJIS)

        // Both numbers of a row get the same three CCA values, e.g. a row "A, B, 430, 440, 450,
        // 45" stores A and B each as JIS 430, MF 440 and CMF 450, all with Ah 45.
        var i = 0
        while (i < listBatteryModelNum.size) {
            val batteryModelNum = listBatteryModelNum[i]
            if (!batteryModelNum.isNullOrEmpty()) {
                // Only the JIS map is checked, and it gates all three adds together.
                if (!hasBatteryModel(batteryModelTypeJIS, batteryModelNum)) {
                    // add JIS type rating
                    addBatteryModel(batteryModelTypeJIS, batteryModelNum, BatteryModel(
                        batteryModelNum,
                        Util.parseInt(batteryModelCCAJIS, BatteryModel.AUTO_CCA_DISABLED),
                        Util.parseInt(batteryModelAh, BatteryModel.AUTO_AH_DISABLED)
                    ))

                    // add MF type rating
                    addBatteryModel(batteryModelTypeMF, batteryModelNum, BatteryModel(
                        batteryModelNum,
                        Util.parseInt(batteryModelCCAMF, BatteryModel.AUTO_CCA_DISABLED),
                        Util.parseInt(batteryModelAh, BatteryModel.AUTO_AH_DISABLED)
                    ))

                    // add CMF type rating
                    addBatteryModel(batteryModelTypeCMF, batteryModelNum, BatteryModel(
                        batteryModelNum,
                        Util.parseInt(batteryModelCCACMF, BatteryModel.AUTO_CCA_DISABLED),
                        Util.parseInt(batteryModelAh, BatteryModel.AUTO_AH_DISABLED)
                    ))
                }
            }
            i++
        }

        // The row counts as a record even when both model numbers are empty or already present.
        return true
    }

    private fun loadBatteryModelMarine(assetManager: AssetManager): Int {
        var recordNum = 0;
        try {
            val inputStream = assetManager.open("data/raw/BatteryLookUpTable_Marine.csv")
            val inputStreamReader = InputStreamReader(inputStream)
            val csvReader = CSVReader(inputStreamReader)
            var nextLineStringSet: Array<String>?
            var lineNum = 0
            while (csvReader.readNext().also { nextLineStringSet = it } != null) {
                lineNum++
                if (extractBatteryModelMarineDataLine(lineNum, nextLineStringSet)) {
                    recordNum++
                }
            }
            csvReader.close()
            inputStreamReader.close()
            inputStream.close()
        } catch (ex: Exception) {
            Util.e(LOG_TAG, ex, ex.localizedMessage)
        }

        return recordNum
    }

    /**
     * Columns: 2 model number, 3 CCA, 5 Ah; cell 0 is only used for the skip checks, so it must be
     * non-empty even though it is not stored.
     */
    private fun extractBatteryModelMarineDataLine(lineNum: Int, lineStringSet: Array<String>?): Boolean {
        if (lineStringSet == null || lineStringSet.isEmpty() || lineStringSet[0].startsWith("#")) {
            return false
        }

        if (lineStringSet[0].isNullOrEmpty()) {
            return false
        }

        val batteryModelType = "Marine"

        val batteryModelNum = lineStringSet[2]
        val batteryModelCCA = lineStringSet[3]
        val batteryModelAh = lineStringSet[5]

        // A row with an empty model number cell returns false, so it is not counted.
        if (!batteryModelNum.isNullOrEmpty()) {
            var batteryModel: BatteryModel?
            if (hasBatteryModel(batteryModelType, batteryModelNum)) {
                batteryModel = getBatteryModel(batteryModelType, batteryModelNum)
            } else {
                batteryModel = BatteryModel(
                    batteryModelNum,
                    Util.parseInt(batteryModelCCA, BatteryModel.AUTO_CCA_DISABLED),
                    Util.parseInt(batteryModelAh, BatteryModel.AUTO_AH_DISABLED)
                )
            }

            addBatteryModel(batteryModelType, batteryModelNum, batteryModel)

            return true
        }
        return false
    }

    private fun loadBatteryModelDIN_ETN_EN(assetManager: AssetManager): Int {
        var recordNum = 0;
        try {
            val inputStream = assetManager.open("data/raw/BatteryLookUpTable_DIN_ETN_EN.csv")
            val inputStreamReader = InputStreamReader(inputStream)
            val csvReader = CSVReader(inputStreamReader)
            var nextLineStringSet: Array<String>?
            var lineNum = 0
            while (csvReader.readNext().also { nextLineStringSet = it } != null) {
                lineNum++
                if (extractBatteryModelDIN_ETN_EN_DataLine(lineNum, nextLineStringSet)) {
                    recordNum++
                }
            }
            csvReader.close()
            inputStreamReader.close()
            inputStream.close()
        } catch (ex: Exception) {
            Util.e(LOG_TAG, ex, ex.localizedMessage)
        }

        return recordNum
    }

    /**
     * Columns: 0 DIN and EN model number, 1 ETN model number, 2 Ah, 3 CCA for DIN and ETN, 5 CCA
     * for EN.
     */
    private fun extractBatteryModelDIN_ETN_EN_DataLine(lineNum: Int, lineStringSet: Array<String>?): Boolean {
        if (lineStringSet == null || lineStringSet.isEmpty() || lineStringSet[0].startsWith("#")) {
            return false
        }

        if (lineStringSet[0].isNullOrEmpty()) {
            return false
        }

        val batteryModelTypeDIN: String = "DIN"
        val batteryModelTypeEN: String = "EN"
        val batteryModelTypeETN: String = "ETN"

        val batteryModelNumDIN = lineStringSet[0]
        val batteryModelNumETN = lineStringSet[1]
        val batteryModelNumEN = lineStringSet[0]
        val batteryModelCCADIN = lineStringSet[3]
        val batteryModelCCAEN = lineStringSet[5]
        val batteryModelAh = lineStringSet[2]

        // type, model number and CCA column per standard, all sharing one Ah column
        val listBatteryModelType: MutableList<String> = ArrayList()
        listBatteryModelType.add(batteryModelTypeDIN)
        listBatteryModelType.add(batteryModelTypeEN)
        listBatteryModelType.add(batteryModelTypeETN)
        val listBatteryModelNum: MutableList<String> = ArrayList()
        listBatteryModelNum.add(batteryModelNumDIN)
        listBatteryModelNum.add(batteryModelNumEN)
        listBatteryModelNum.add(batteryModelNumETN)
        val listBatteryModelCCA: MutableList<String> = ArrayList()
        listBatteryModelCCA.add(batteryModelCCADIN)
        listBatteryModelCCA.add(batteryModelCCAEN)
        listBatteryModelCCA.add(batteryModelCCADIN)

        // DIN, EN and ETN all resolve to one shared map, so each number keeps the first model
        // stored for it; the EN pass uses the same number as the DIN pass and so finds the entry
        // just stored.
        var i = 0
        while (i < listBatteryModelType.size) {
            val batteryModelType = listBatteryModelType[i]
            val batteryModelNum = listBatteryModelNum[i]
            val batteryModelCCA = listBatteryModelCCA[i]
            if (!batteryModelNum.isNullOrEmpty()) {
                val batteryModel: BatteryModel?
                if (hasBatteryModel(batteryModelType, batteryModelNum)) {
                    batteryModel = getBatteryModel(batteryModelType, batteryModelNum)
                } else {
                    batteryModel = BatteryModel(
                        batteryModelNum,
                        Util.parseInt(batteryModelCCA, BatteryModel.AUTO_CCA_DISABLED),
                        Util.parseInt(batteryModelAh, BatteryModel.AUTO_AH_DISABLED)
                    )
                }

                addBatteryModel(batteryModelType, batteryModelNum, batteryModel)
            }
            i++
        }

        // Counts the row even if no model number in it was non-empty.
        return true
    }

    /**
     * Replaces any rating already stored under the same label.
     */
    fun addBatteryRating(rating: String, batteryRating: BatteryRating) {
        batteryRatingSet!!.put(rating, batteryRating)
    }

    fun hasBatteryRating(rating: String): Boolean {
        return batteryRatingSet!!.containsKey(rating)
    }

    fun getBatteryRating(rating: String): BatteryRating? {
        if (hasBatteryRating(rating) == false) {
            return null
        }

        return batteryRatingSet!![rating]
    }

    /**
     * Linear scan in HashMap order; if two ratings share a valueByte, which one is returned
     * depends on that order, and null means no match.
     */
    fun getBatteryRating(ratingId: Int): BatteryRating? {
        for (batteryRating in batteryRatingSet!!.entries) {
            if (batteryRating.value.valueByte == ratingId) {
                return batteryRating.value
            }
        }
        return null
    }

    /**
     * Maps a standard name to its model map: "Marine", "MCA" and "MCA(Marine)" share one map,
     * "DIN", "EN", "EN2" and "ETN" share another, and unknown names give null.
     */
    fun getBatteryModelSet(rating: String): MutableMap<String, BatteryModel>? {
        when (rating) {
            "Marine" -> return batteryModelMarineSet
            "GB" -> return batteryModelGBSet
            "JIS" -> return batteryModelJISSet
            "MCA" -> return batteryModelMarineSet
            "MF" -> return batteryModelMFSet
            "CMF" -> return batteryModelCMFSet
            "MCA(Marine)" -> return batteryModelMarineSet
            "DIN" -> return batteryModelDIN_ETN_EN_Set
            "EN" -> return batteryModelDIN_ETN_EN_Set
            "EN2" -> return batteryModelDIN_ETN_EN_Set
            "ETN" -> return batteryModelDIN_ETN_EN_Set
        }
        return null
    }

    /**
     * An unknown rating name is ignored without error, while a known name with a null model throws
     * through !!.
     */
    fun addBatteryModel(rating: String, modelNum: String, batteryModel: BatteryModel?) {
        val ref = getBatteryModelSet(rating)
        if (ref != null) {
            ref.put(modelNum, batteryModel!!)
        }
    }

    /**
     * Gives false for an unknown rating name, and also before loadBatteryModel has run, since the
     * map is still null then.
     */
    fun hasBatteryModel(rating: String, model: String): Boolean {
        val ref = getBatteryModelSet(rating)
        return ref?.containsKey(model) ?: false
    }

    fun getBatteryModel(rating: String, model: String): BatteryModel? {
        if (hasBatteryModel(rating, model) == false) {
            return null
        }

        return getBatteryModelSet(rating)?.get(model)
    }

    /**
     * A null or empty rating lists the model numbers of every standard, while an unknown name
     * yields an empty array.
     */
    fun getBatteryModelOptionSet(rating: String?): Array<String> {
        if (rating.isNullOrEmpty()) {
            // model numbers of every standard
            val optionSet: MutableSet<String> = HashSet(batteryModelGBSet!!.keys)
            optionSet.addAll(batteryModelJISSet!!.keys)
            optionSet.addAll(batteryModelMFSet!!.keys)
            optionSet.addAll(batteryModelCMFSet!!.keys)
            optionSet.addAll(batteryModelMarineSet!!.keys)
            optionSet.addAll(batteryModelDIN_ETN_EN_Set!!.keys)

            // Model numbers seldom match a getSortScore label, so most score 0 and keep the
            // HashSet's order after the stable sort.
            val optionSetArray = optionSet.toTypedArray()
            Arrays.sort(optionSetArray, object : Comparator<String> {
                override fun compare(o1: String, o2: String): Int {
                    return getSortScore(o1).compareTo(getSortScore(o2))
                }
            })
            return optionSetArray
        }

        // Before loadBatteryModel runs, a known name also lands here with a null map and returns
        // the empty array below, while the null-rating branch above throws.
        val set = getBatteryModelSet(rating)
        if (set != null) {
            val optionSet = set.keys.toTypedArray()
            Arrays.sort(optionSet, object : Comparator<String> {
                override fun compare(o1: String, o2: String): Int {
                    return getSortScore(o1).compareTo(getSortScore(o2))
                }
            })
            return optionSet
        }
        return emptyArray()
    }

    /**
     * Gives the fixed rank of a known label from 1 to 21, e.g. "EN" 3 sorts before "GB" 7; any
     * other string, "EN2" included, scores 0.
     */
    fun getSortScore(s: String): Int {
        when (s) {
            "SAE" -> return 1
            "CCA" -> return 2
            "EN" -> return 3
            "JIS" -> return 4
            "DIN" -> return 5
            "IEC" -> return 6
            "GB" -> return 7
            "ETN" -> return 8
            "MCA(Marine)" -> return 9
            "CA" -> return 10
            "1000-1299cc Engine" -> return 11
            "1300-1599cc Engine" -> return 12
            "1600-1999cc Engine" -> return 13
            "2000-2999cc Engine" -> return 14
            "3000-3500cc Engine" -> return 15
            "4 Cylinder Gas" -> return 16
            "6 Cylinder Gas" -> return 17
            "8 Cylinder Gas" -> return 18
            "4 Cylinder Diesel" -> return 19
            "6 Cylinder Diesel" -> return 20
            "8 Cylinder Diesel" -> return 21

            else -> {}
        }
        return 0
    }
}
