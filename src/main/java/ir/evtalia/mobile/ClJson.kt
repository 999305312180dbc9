/*
 * The JSON and number helpers that the cloud-laundry screens call: a field as text, an array's
 * objects, digits in any script as ASCII, decimals, money and URL encoding.
 */
package ir.evtalia.mobile

import java.math.BigDecimal
import java.net.URLEncoder
import java.text.DecimalFormat
import org.json.JSONArray
import org.json.JSONObject

/** The field as text; "" when the object or the value is missing or JSON null. */
internal fun str(r: JSONObject?, key: String): String = if (r == null || r.isNull(key)) "" else r.optString(key)

@JvmName("strOf")
internal fun JSONObject?.str(key: String): String = str(this, key)

/** The objects of an array, skipping other values; none for a missing array. */
internal fun clObjects(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

@JvmName("clObjectsOf")
internal fun JSONArray?.clObjects(): List<JSONObject> = clObjects(this)

/** Persian and Arabic-Indic digits become ASCII digits; "۱۲٣" gives "123". */
internal fun clDigits(text: String): String = buildString {
    text.forEach { c ->
        append(when (c) { in '۰'..'۹' -> '0' + (c - '۰'); in '٠'..'٩' -> '0' + (c - '٠'); else -> c })
    }
}

@JvmName("clDigitsOf")
internal fun String.clDigits(): String = clDigits(this)

/** A decimal from text in any digits, with grouping commas removed; 0 when it is not a number. */
internal fun clDec(text: String): BigDecimal = clDigits(text).replace(",", "").trim().toBigDecimalOrNull() ?: BigDecimal.ZERO

/** A number with grouping and no trailing zeros: "1250000.00" gives "1,250,000". */
internal fun clFormatNumber(text: String): String = DecimalFormat("#,##0.##").format(clDec(text))

internal fun clMoney(text: String): String = clFormatNumber(text)

internal fun String.clEncode(): String = URLEncoder.encode(this, "UTF-8")

/** The next display order after the highest one in the catalog, as text. */
internal fun clNextOrder(catalog: List<JSONObject>): String = ((catalog.maxOfOrNull { it.optInt("displayOrder") } ?: 0) + 1).toString()
