/*
 * Stores print layout settings per code in a private preferences file: unsent edits as a pending
 * JSON object, plus a logo kept only on the device. merge lays these over the server settings for
 * LaundryPrintLayout.from, and save replaces both.
 */
package ir.evtalia.mobile

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

object LaundryPrintLayoutStore {
    /**
     * Only these keys are stored as pending or laid over the server values, so currencyUnit and
     * the logo never are.
     */
    val keys = listOf(
        "printUnitPrice", "printNotes", "printColors", "printGroup", "printFont",
        "printAddress", "printPhone", "printFooter", "printDelivery", "printDigits",
    )

    private fun prefs(c: Context, code: String): SharedPreferences =
        c.getSharedPreferences("laundry_print_layout_$code", Context.MODE_PRIVATE)

    fun hasPending(c: Context, code: String): Boolean {
        val o = JSONObject(prefs(c, code).getString("pending", "{}") ?: "")
        return o.length() > 0
    }

    // Locally pending values override the server's; the logo is always local.
    fun merge(c: Context, code: String, server: JSONObject): JSONObject {
        val local = JSONObject(prefs(c, code).getString("pending", "{}") ?: "")
        val merged = JSONObject(server.toString())
        keys.forEach { key ->
            if (local.has(key)) merged.put(key, local.get(key))
        }
        merged.put("localPrintLogo", prefs(c, code).getString("logo", "") ?: "")
        return merged
    }

    // A confirmed save clears the pending values.
    fun save(c: Context, code: String, o: JSONObject, confirmed: Boolean) {
        val pending = JSONObject()
        // Writing "{}" when confirmed is what makes hasPending return false afterwards.
        if (!confirmed) keys.forEach { key -> if (o.has(key)) pending.put(key, o.get(key)) }
        val saved = prefs(c, code).edit()
            .putString("pending", pending.toString()).putString("logo", o.optString("localPrintLogo")).commit()
        // commit writes synchronously and returns false on failure, and check then throws
        // IllegalStateException with this message.
        check(saved) { "ذخیره محلی ناموفق بود" }
    }
}
