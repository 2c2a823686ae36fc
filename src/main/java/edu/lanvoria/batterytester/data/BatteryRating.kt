package edu.lanvoria.batterytester.data

import java.util.Arrays

/// Contain type set & store selected type.
class BatteryRating
(
        /// rating name.
        val rating: String
) {

    /// value byte of this rating
    var valueByte: Int = 0
        private set

    /// battery type set: key: typeName, value: batteryType
    private val batteryTypeSet = HashMap<String, BatteryType>(8)

    /// auto cca value. `-1` means disabled
    var autoCCA = AUTO_CCA_DISABLED
        private set

    // Setter/Getter
    val typeSet: Array<String>
        get() {
            val keyArray = batteryTypeSet.keys.toTypedArray<String>()
            // Names with equal scores keep their order; unknown names score 0 and sort first.
            Arrays.sort(keyArray, object : Comparator<String> {
                override fun compare(o1: String, o2: String): Int {
                    return getSortTypeScore(o1).compareTo(getSortTypeScore(o2))
                }
            })
            return keyArray
        }

    fun addBatteryType(type: String, valueByte: Int) {
        // Creates a new BatteryType each call, replacing any type stored under the same name.
        batteryTypeSet[type] = BatteryType(type, valueByte)
    }

    fun hasType(type: String): Boolean {
        return batteryTypeSet.containsKey(type)
    }

    fun getType(type: String): BatteryType? {
        return if (!hasType(type)) {
            null
        } else batteryTypeSet[type]
    }

    fun getType(typeId: Int): BatteryType? {
        // Linear scan; if several types share a valueByte, whichever the hash map yields first is
        // returned.
        for ((_, type) in batteryTypeSet) {
            if (type.valueByte == typeId)
                return type
        }
        return null
    }

    // Sets both values together; autoCCA may be AUTO_CCA_DISABLED (-1).
    fun setData(autoCCA: Int, valueByte: Int) {
        this.autoCCA = autoCCA
        this.valueByte = valueByte
    }

    // Fixed display order for the known type names; the strings must match the stored names
    // exactly.
    fun getSortTypeScore(s: String): Int {
        when (s) {
            "SLI" -> return 1
            "SLA/VRLA" -> return 2
            "GEL" -> return 3
            "AGM Plate" -> return 4
            "AGM Spiral" -> return 5
            "Deep Cycle" -> return 6
            "Enhanced Flooded Battery" -> return 7
            "AGM Start-Stop" -> return 8
            else -> return 0
        }
    }

    companion object {
        /// disabled auto cca.
        val AUTO_CCA_DISABLED = -1
    }

}
