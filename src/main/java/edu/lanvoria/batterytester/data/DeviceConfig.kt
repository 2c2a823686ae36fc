/*
 * Holds one set of device settings (display language, temperature unit, 12/24-hour time system,
 * name, address, firmware version) and a clock snapshot that the getCurrent* methods fill from the
 * phone's calendar and default time zone. Callers share one lazily created instance through
 * getInstance. Language ids index two parallel arrays, one of display names and one of locale
 * codes. The temperature range reads its unit from that shared instance rather than from the
 * object it is called on.
 */
package edu.lanvoria.batterytester.data

import android.content.Context
import edu.lanvoria.batterytester.R
import system.Util
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

class DeviceConfig () {
    var languageId = english
        set (value) {
            // Ids outside 0 until LANGUAGE_END are silently ignored, so the field always stays a
            // valid index into LANGUAGES and LANGUAGES_LOCALE.
            if ((value >= 0) && (value < LANGUAGE_END)) {
                Util.d(LOG_TAG, "set device language id from %d -> %d", field, value)
                field = value
            }
        }

    /**
     * Uses the TEMPERATURE_UNIT_* ids, so the default 0 means Fahrenheit; the setter does not
     * check the value.
     */
    var temperatureDisplayUnit = 0
    /**
     * Uses the TIME_SYSTEM_* ids; the default 0 is the 12-hour system.
     */
    var timeSystem = 0

    var name: String = ""
    var addr: String = ""
    var fwVersion = 0f

    /**
     * Encoded offset written by getCurrentTimezone.
     */
    var clockTimeZone = 0
    /**
     * Month is stored 1-based (1..12).
     */
    var clockDay = 0
    var clockMonth = 0
    var clockYear = 0

    var clockHour = 0
    var clockMinute = 0
    var clockSecond = 0
    /**
     * 1 = Monday through 7 = Sunday, as mapped in getCurrentClockDate.
     */
    var clockWeekDay = 0

    val temperatureMinMax: IntArray
        get() {
            var min = 0
            var max = 100
            // Reads the unit from the shared instance, so on any other DeviceConfig the range
            // follows the shared object's unit. The Fahrenheit bounds are the converted 0 °C and
            // 100 °C, truncated by toInt.
            if (Companion.getInstance()!!.temperatureDisplayUnit == TEMPERATURE_UNIT_DEG_F) {
                min = Util.temperatureC2F(0f).toInt()
                max = Util.temperatureC2F(100f).toInt()
            }

            val result = intArrayOf(min, max)
            return result
        }

    // return the string resource of the current temperature unit
    fun getTemperatureDisplayUnitResId() : Int {
        // Any value other than DEG_C, including unchecked out-of-range ids, gets the Fahrenheit
        // string.
        return if (temperatureDisplayUnit == TEMPERATURE_UNIT_DEG_C) R.string.unitDegC else R.string.unitDegF
    }

    // return date format, 0: am/pm, 1: 24hours
    fun getTimeSystemFormat(): String {
        // Any value other than TIME_SYSTEM_12 selects the 24-hour pattern.
        return if (timeSystem == TIME_SYSTEM_12) TIME_SYSTEM_12_FORMAT else TIME_SYSTEM_24_FORMAT
    }

    // return current language data to show in language dialog
    fun getCurrentLanguageText(): String {
        return getLanguageText(languageId)
    }

    fun getLanguageSet(): Array<String> {
        return LANGUAGES
    }

    /**
     * Fahrenheit comes first and Celsius second, so a position in this array equals the matching
     * TEMPERATURE_UNIT_* id.
     */
    fun getTemperatureDisplayUnitSet(context: Context) : Array<String> {
        val temperatureDisplayUnitSet = arrayOf(
            context.getString(R.string.unitDegF),
            context.getString(R.string.unitDegC))

        return temperatureDisplayUnitSet
    }

    // return a language name by id, 0: English
    fun getLanguageText(languageId: Int): String {
        // An out-of-range id returns an empty string instead of throwing.
        return if (languageId < 0 || languageId >= LANGUAGE_END) {
            ""
        } else LANGUAGES[languageId]

    }

    // return a language locale string by id, 0: "en"
    fun getLanguageLocale(languageId: Int): String {
        return if (languageId < 0 || languageId >= LANGUAGE_END) {
            ""
        } else LANGUAGES_LOCALE[languageId]

    }

    fun getCurrentTimezone() {
        val tz = TimeZone.getDefault()
        val cal = GregorianCalendar.getInstance(tz)
        // The offset is taken at the current instant, so daylight saving time in effect now is
        // included.
        val offsetInMillis = tz.getOffset(cal.timeInMillis)

        // signed hours * 100 + minutes, shifted by 1200: +5:30 gives 1730, -3:30 gives 870
        clockTimeZone = offsetInMillis / 3600000 * 100 + offsetInMillis / 60000 % 60 + 1200
    }

    fun getCurrentClockDate() {
        // Uses the default time zone and locale, so the fields hold local wall-clock time.
        val calendar = GregorianCalendar.getInstance()

        clockYear = calendar.get(Calendar.YEAR)
        // Calendar.MONTH counts January as 0, hence the +1.
        clockMonth = calendar.get(Calendar.MONTH) + 1
        clockDay = calendar.get(Calendar.DAY_OF_MONTH)

        clockHour = calendar.get(Calendar.HOUR_OF_DAY)
        clockMinute = calendar.get(Calendar.MINUTE)
        clockSecond = calendar.get(Calendar.SECOND)

        // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7. Subtracting 1 gives Sunday = 0, which is
        // moved to 7, so Tuesday (3) becomes 2 and Sunday (1) becomes 7.
        val nowDay = calendar.get(Calendar.DAY_OF_WEEK) - 1
        clockWeekDay = if (nowDay == 0) 7 else nowDay
    }

    companion object {
        private val LOG_TAG = DeviceConfig::class.java.simpleName

        val STRING_DECODE_METHOD = "UTF-8"

        val TEMPERATURE_UNIT_DEG_F = 0
        val TEMPERATURE_UNIT_DEG_C = 1

        val TIME_SYSTEM_12 = 0
        val TIME_SYSTEM_24 = 1

        val TIME_SYSTEM_12_FORMAT = "hh:mm aa" // 12 hours
        val TIME_SYSTEM_24_FORMAT = "HH:mm" // 24 hours

        val DATE_FORMAT = "yyyy-MM-dd"

        val english = 0
        val arabic = 1
        val chinese = 2
        val czech = 3
        val danish = 4
        val dutch = 5
        val finnish = 6
        val french = 7
        val german = 8
        val greek = 9
        val italian = 10
        val japanese = 11
        val norwegian = 12
        val polish = 13
        val portuguese = 14
        val russian = 15
        val spanish = 16
        val swedish = 17
        val turkish = 18

        /**
         * Count of language ids; it must equal the length of both arrays below, and the setter and
         * lookups use it as their upper bound.
         */
        val LANGUAGE_END = 19

        /**
         * Indexed by the language ids above and kept in the same order as LANGUAGES_LOCALE. Adding
         * a language needs a new id, an entry in both arrays and a larger LANGUAGE_END.
         */
        private val LANGUAGES = arrayOf("English", "العربية", "中文", "Čeština" // Czech
                , "Danske", "Nederlands", "suomi", "Français", "Deutsch", "Ελληνικά" // Greek
                , "Italiano", "日本語"
                , "Norsk", "Polski", "Português", "Русский" // Russian
                , "Español", "Svenska" // swedish
                , "Türkçe"
        )
        private val LANGUAGES_LOCALE = arrayOf("en", "ar", "zh_CN" // China, countryLanguage: Chinese
                , "cs" // Czech
                , "da", "nl", "fi", "fr", "de", "el"// country language: Greek
                , "it", "ja", "no", "pl", "pt", "ru"// Country language: Russian
                , "es" // country language: Spanish
                , "sv" // country language: Swedish
                , "tr")// country language: Turkish

        private var instance: DeviceConfig? = null

        fun setInstance(instance: DeviceConfig?) {
            Companion.instance = instance
        }

        /**
         * Creates a default instance on first use. After setInstance(null), the next call creates
         * a fresh one with default settings.
         */
        fun getInstance(): DeviceConfig? {
            if (null == instance)
                setInstance(DeviceConfig())

            return instance
        }
    }
}
