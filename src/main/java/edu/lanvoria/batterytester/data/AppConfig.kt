/*
 * Holds app-wide settings in one shared instance. The sync-clock flag and the language id are
 * mirrored in a private preferences file, and the folder paths are rebuilt from external storage
 * on each read. bootstrap creates the app folder and its two subfolders, then loads both settings,
 * so it should run before those are relied on. Each setter updates its field and then commits the
 * value, so a later bootstrap restores it.
 */
package edu.lanvoria.batterytester.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import system.Util
import java.io.File
import java.util.Locale

class AppConfig protected constructor() {

    // set once a test has been performed
    var isPerformedTest: Boolean = false

    /**
     * Defaults to true and stays true after bootstrap if the key was never stored.
     */
    var isSyncClockDate: Boolean = true
        private set

    var languageId: Int = DeviceConfig.english
        private set

    // File Path Utils
    val externalStorageDir: String
        get() {
            // Read on every access, so each path below is rebuilt each time, e.g. /sdcard gives
            // /sdcard/BatteryTester/fw for firmwareDir.
            val dir = Environment.getExternalStorageDirectory()
            return dir.absolutePath
        }

    val appPublicDir: String
        get() = externalStorageDir + File.separator + PREFS_NAME

    val firmwareDir: String
        get() = appPublicDir + File.separator + FW_DIR_NAME

    val resultRecordDir: String
        get() = appPublicDir + File.separator + RESULT_RECORD_NAME

    /// Initialize file folder & system configurations.
    fun bootstrap(context: Context) {
        // Parent first: mkdir creates only the last path element, so the two subfolders can be
        // made only once appPublicDir exists.
        arrayOf(appPublicDir, firmwareDir, resultRecordDir)
                .forEach { createDirIfNeed(it) }

        // app preference initialialization.
        val prefs = getSharedPreferences(context)
        isSyncClockDate = prefs.getBoolean(KEY_SYNC_CLOCK_DATE, isSyncClockDate)
        languageId = prefs.getInt(KEY_LANGUAGE_ID, DeviceConfig.english)
        // Writes the just-loaded value back, so a first run stores the English default; the log
        // then shows the same id on both sides.
        setLanguageId(context, languageId)
    }

    /// Create a directory atPath if it does not already exists; return `true`
    /// if the directory has been created or already exists and `false` if a
    /// failure occurred.
    protected fun createDirIfNeed(dirPath: String): Boolean {
        val dirFile = File(dirPath)
        // Also true when a regular file occupies the path; mkdir then fails and false is returned.
        if (!dirFile.isDirectory) {
            val result = dirFile.mkdir()
            if (!result)
                Util.w(LOG_TAG, "unable to create directory at: %s", dirPath)
            return result
        }
        return true
    }

    fun setSyncClockDate(context: Context, syncClockDate: Boolean) {
        // store
        this.isSyncClockDate = syncClockDate
        val editor = getSharedPreferences(context).edit()
        editor.putBoolean(KEY_SYNC_CLOCK_DATE, isSyncClockDate)
        // commit writes synchronously before returning.
        editor.commit()
    }

    /// Update application_languageId and store it.
    fun setLanguageId(context: Context, languageId: Int) {
        Util.d(LOG_TAG, "changing language id from %d -> %d", this.languageId, languageId)
        // store
        this.languageId = languageId
        val editor = getSharedPreferences(context).edit()
        editor.putInt(KEY_LANGUAGE_ID, languageId)
        editor.commit()
    }

    /// Create a Locale instance which matches with languageId.
    fun makeLocale(languageId: Int): Locale {
        // !! throws NullPointerException if DeviceConfig has no instance, even for ids that would
        // map to a fixed Locale below.
        val config = DeviceConfig.getInstance()!!

        if (languageId == DeviceConfig.arabic
                || languageId == DeviceConfig.czech
                || languageId == DeviceConfig.danish
                || languageId == DeviceConfig.dutch
                || languageId == DeviceConfig.finnish
                || languageId == DeviceConfig.greek
                || languageId == DeviceConfig.norwegian
                || languageId == DeviceConfig.polish
                || languageId == DeviceConfig.portuguese
                || languageId == DeviceConfig.russian
                || languageId == DeviceConfig.spanish
                || languageId == DeviceConfig.swedish
                || languageId == DeviceConfig.turkish) {
            // These ids build a Locale from the language string DeviceConfig returns for them.
            return Locale(config.getLanguageLocale(languageId))
        }
        // Any id not listed above, including unknown ones, falls back to Locale.US.
        return when (languageId) {
            DeviceConfig.chinese -> Locale.CHINA
            DeviceConfig.french -> Locale.FRENCH
            DeviceConfig.german -> Locale.GERMAN
            DeviceConfig.italian -> Locale.ITALIAN
            DeviceConfig.japanese -> Locale.JAPANESE
            else -> Locale.US
        }
    }

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /// return application cache directory path. ending without pathSeparator
    fun getCachePath(context: Context): String {
        return context.cacheDir.absolutePath
    }

    fun getFirmwareFilePath(context: Context, filename: String): String {
        // Only joins the name onto firmwareDir; the file is not checked for existence.
        return firmwareDir + File.separator + filename
    }

    companion object {
        private val LOG_TAG = AppConfig::class.java
                .simpleName

        private var instance: AppConfig? = null

        private val PREFS_NAME = "BatteryTester"
        private val RESULT_RECORD_NAME = "result_record"
        private val FW_DIR_NAME = "fw"

        // system default configuration key
        private val KEY_SYNC_CLOCK_DATE = "KEY_SYNC_CLOCK_DATE"
        private val KEY_LANGUAGE_ID = "KEY_LANGUAGE_ID"

        /**
         * Lazily creates the one shared instance on the first call and returns that same instance
         * afterwards.
         */
        fun getInstance(): AppConfig? {
            if (instance == null)
                instance = AppConfig()
            return instance
        }
    }
}
