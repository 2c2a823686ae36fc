/*
 * Accepts an edit only when the resulting text parses as a number between min and max inclusive,
 * comparing in the numeric type of min.
 */
package edu.lanvoria.batterytester.component

import android.text.InputFilter
import android.text.Spanned

import java.text.NumberFormat
import java.text.ParseException

class InputFilterNumberWithMinMax(private val min: Number, private val max: Number) : InputFilter {

    companion object {
        private val LOG_TAG = InputFilterNumberWithMinMax::class.java.simpleName
    }

    /**
     * Taken from min's runtime class. With Int bounds 1 and 10, typing 0 after 10 gives 100, which
     * is refused.
     */
    private val targetClass: Class<out Number> = min.javaClass

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        try {
            // The field's text as the edit would leave it: source replaces dest's dstart..dend.
            val input = dest.replaceRange(dstart, dend, source.subSequence(start, end)).toString()
            // Parsing uses the default locale, reads from the start and ignores trailing text, so
            // "12a" reads as 12. Unparsable text, including an empty field, throws.
            val number = NumberFormat.getNumberInstance().parse(input)
            if (isInRange(number)) return null
        } catch (nfe: ParseException) {}
        // Returning "" drops the typed characters. For a deletion the source is already empty, so
        // the deletion still goes through.
        return ""
    }

    private fun isInRange(value: Number): Boolean {
        return when (targetClass) {
            Double::class.javaObjectType -> value.toDouble() >= min.toDouble() && value.toDouble() <= max.toDouble()
            Float::class.javaObjectType -> value.toFloat() >= min.toFloat() && value.toFloat() <= max.toFloat()
            else -> value.toInt() >= min.toInt() && value.toInt() <= max.toInt()
        }
    }
}
