/*
 * Persists LaundryDevicePrint settings in a private SharedPreferences file per workspace code.
 * load rebuilds the data class using the same defaults as its constructor, and save writes every
 * field back in one synchronous commit.
 */
package ir.evtalia.mobile

import android.content.Context
import android.content.SharedPreferences

import ir.evtalia.mobile.printing.PrintSpeed

/** Per-workspace printer settings, stored in a preferences file keyed by the workspace code. */
object LaundryPrintDeviceStore {
    /**
     * Each code gets its own file, so code "12" reads laundry_print_device_12.
     */
    private fun prefs(c: Context, code: String): SharedPreferences =
        c.getSharedPreferences("laundry_print_device_$code", Context.MODE_PRIVATE)

    /**
     * Speed is read back from the flat keys rows, delay and cut, which save writes from
     * speed.rows, delayMs and cutDelayMs.
     */
    fun load(c: Context, code: String): LaundryDevicePrint = prefs(c, code).run {
        LaundryDevicePrint(
            enabled = getBoolean("enabled", false),
            ip = getString("ip", "192.168.1.100") ?: "",
            port = getInt("port", 9100),
            copies = getInt("copies", 1),
            speed = PrintSpeed(
                getInt("rows", 64),
                getInt("delay", 35),
                getInt("cut", 80),
            ),
            previewAfterSave = getBoolean("previewAfterSave", false),
            name = getString("name", "BGTECH") ?: "",
            directAfterSave = getBoolean("directAfterSave", false),
        )
    }

    fun save(c: Context, code: String, d: LaundryDevicePrint) {
        // commit blocks until the write is done and returns false on failure, which error() turns
        // into an IllegalStateException for the caller.
        if(!prefs(c, code).edit()
                .putBoolean("enabled", d.enabled)
                .putString("ip", d.ip).putInt("port", d.port).putInt("copies", d.copies)
                .putInt("rows", d.speed.rows).putInt("delay", d.speed.delayMs)
                .putInt("cut", d.speed.cutDelayMs)
                .putBoolean("previewAfterSave", d.previewAfterSave)
                .putString("name", d.name)
                .putBoolean("directAfterSave", d.directAfterSave)
                .commit()) error("ذخیره تنظیمات انجام نشد")
    }
}
