/*
 * Dates and numbers as the laundry records show them: Persian (Jalali) dates in the device's time
 * zone, thousands separators and short decimals.
 */
package ir.evtalia.mobile

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject

internal object LaundryOperationDates {
    /** "1405/03/21 14:05" for a local date-time. */
    fun formatDateTime(local: LocalDateTime): String {
        val (year, month, day) = jalali(local.year, local.monthValue, local.dayOfMonth)
        return "%04d/%02d/%02d %02d:%02d".format(year, month, day, local.hour, local.minute)
    }

    /** The Jalali year, month and day of a Gregorian date. */
    fun jalali(gy: Int, gm: Int, gd: Int): Triple<Int, Int, Int> {
        val before = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        val gy2 = if (gm > 2) gy + 1 else gy
        var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + before[gm - 1]
        var jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            jy += (days - 1) / 365
            days = (days - 1) % 365
        }
        val jm = if (days < 186) 1 + days / 31 else 7 + (days - 186) / 30
        val jd = 1 + if (days < 186) days % 31 else (days - 186) % 30
        return Triple(jy, jm, jd)
    }
}

/** An epoch time in milliseconds as a local date-time of the device's zone. */
internal fun formatLocal(epochMs: Long): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZoneId.systemDefault())

/** A receipt's time as a Persian date, or "نامشخص" when the server sent none (0). */
internal fun persianReceiptDate(epochMs: Long): String = if (epochMs <= 0) "نامشخص" else LaundryOperationDates.formatDateTime(formatLocal(epochMs))

/** The number under key, or null when it is missing, JSON null or not a number. */
internal fun JSONObject.longOrNullValue(key: String): Long? = if (isNull(key)) null else (opt(key) as? Number)?.toLong() ?: optString(key).toLongOrNull()

internal object EvtaliaNumberFormatter {
    /** 1250000.0 → "1,250,000". */
    fun formatThousands(value: Double): String = "%,d".format(Math.round(value))

    /** At most [decimals] decimals, without trailing zeros: 2.50 → "2.5", 3.0 → "3". */
    fun formatDecimals(value: Double, decimals: Int): String =
        BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
