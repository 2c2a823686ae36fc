/*
 * Reads an Excel workbook with the jxl library and writes an edited copy. The expected order is
 * load, then startWrite to copy the loaded workbook to a target file, then addNumber/addLabel on
 * sheets from getWritableSheet, then save. Most methods log failures and return false or do
 * nothing, instead of throwing. The cell helpers are the exception and pass on WriteException.
 */
package edu.lanvoria.batterytester.data

import system.Util
import jxl.Sheet
import jxl.Workbook
import jxl.WorkbookSettings
import jxl.write.Label
import jxl.write.WritableSheet
import jxl.write.WritableWorkbook
import jxl.write.WriteException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Locale

class ExcelFile {
    /**
     * Read-only workbook from the last successful load; startWrite uses it as the template.
     */
    protected var workbook: Workbook? = null

    protected var writableWorkbook: WritableWorkbook? = null

    fun load(filePath: String): Boolean {
        try {
            // Only a missing file is caught here; any parse failure is reported as false by
            // load(stream). The workbook is read whole, so the file is closed right after.
            return FileInputStream(filePath).use { fileStream -> load(fileStream) }
        } catch (e: FileNotFoundException) {
            Util.e(LOG_TAG, e, String.format("Exception in load(filePath): %s", e.message))
            return false
        }
    }

    fun load(stream: InputStream): Boolean {
        try {
            val workbookSettings = WorkbookSettings()
            workbookSettings.setLocale((Locale.getDefault()))
            // Byte strings in the file are decoded as CP1250.
            workbookSettings.setEncoding("CP1250")

            // Assigned only on success, so a failed load keeps any previously loaded workbook.
            workbook = Workbook.getWorkbook(stream, workbookSettings)

            return true
        } catch (e: Exception) {
            Util.e(LOG_TAG, e, String.format("Exception in load(is): %s", e.message))
            return false
        }

    }

    fun startWrite(targetFilePath: String) {
        try {
            // On IOException, writableWorkbook keeps its old value, possibly null. A later
            // getWritableSheet then fails on its !!.
            writableWorkbook = Workbook.createWorkbook(File(targetFilePath), workbook)
        } catch (e: IOException) {
            Util.e(LOG_TAG, e, String.format("Exception in startWrite(targetFilePath): %s", e.message))
        }

    }

    /**
     * Does nothing if startWrite never succeeded. Because close sits in finally, the handle is
     * closed even when write throws. The field is not cleared after closing.
     */
    fun save(isCloseHandle: Boolean) {
        if (null != writableWorkbook) {
            try {
                writableWorkbook!!.write()
            } catch (e: Exception) {
                Util.e(LOG_TAG, e, String.format("Exception in save: %s", e.message))
            } finally {
                if (isCloseHandle)
                    close()
            }

        }
    }

    private fun close() {
        if (null != writableWorkbook) {
            try {
                writableWorkbook!!.close()

            } catch (e: Exception) {
                Util.e(LOG_TAG, e, String.format("Exception in close: %s", e.message))
            }

        }
    }

    @Throws(WriteException::class)
    fun addNumber(sheet: WritableSheet, row: Int, column: Int, integer: Int?) {
        // jxl takes the column before the row, so the arguments are swapped here: row 2, column 0
        // is cell A3. A null integer throws NullPointerException.
        val num = jxl.write.Number(column, row, integer!!.toDouble())
        sheet.addCell(num)
    }

    @Throws(WriteException::class)
    fun addNumber(sheet: WritableSheet, row: Int, column: Int, num: Float) {
        val number = jxl.write.Number(column, row, num.toDouble())
        sheet.addCell(number)
    }

    @Throws(WriteException::class)
    fun addLabel(sheet: WritableSheet, row: Int, column: Int, s: String) {
        val label = Label(column, row, s)
        sheet.addCell(label)
    }

    fun getSheet(i: Int): Sheet? {
        // Returns null when nothing has been loaded, rather than throwing.
        return if (null == workbook) null else workbook!!.getSheet(i)
    }

    fun getWritableSheet(i: Int): WritableSheet {
        // Requires a successful startWrite beforehand; otherwise the !! throws
        // NullPointerException.
        return writableWorkbook!!.getSheet(i)
    }

    companion object {
        private val LOG_TAG = ExcelFile::class.java.simpleName
    }
}
