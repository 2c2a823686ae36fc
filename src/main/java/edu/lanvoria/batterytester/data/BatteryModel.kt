package edu.lanvoria.batterytester.data

/// Battery model holding model_number CCA AH
class BatteryModel
(
        /// model number
        val modelNum: String,
        /// cca
        val cca: Int,
        /// ah
        val ah: Int
) {

    // Holds the sentinel used when a model has no automatic CCA or Ah value.
    companion object {
        private val LOG_TAG = BatteryModel::class.java.simpleName

        /// disabled auto cca.
        val AUTO_CCA_DISABLED = -1
        /// disabled auto ah.
        val AUTO_AH_DISABLED = -1
    }
}
