package app.utils

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object StringUtils {
    @JvmStatic
    fun isTextNotEmpty(text: String?) = !text.isNullOrEmpty()

    /** The date in toPattern, read with fromPattern (UTC); the text as it is when it does not parse. */
    @JvmStatic
    fun formatDate(date: String?, fromPattern: String, toPattern: String): CharSequence? = try {
        val parsed = SimpleDateFormat(fromPattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(date ?: "")
        // Only the parser is set to UTC, so the output uses the device's time zone.
        SimpleDateFormat(toPattern, Locale.US).format(parsed!!)
    } catch (e: Exception) {
        // Any failure, a null date included, hands back the input unchanged.
        date
    }
}
