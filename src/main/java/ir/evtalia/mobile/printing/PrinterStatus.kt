/*
 * Turns four printer status bytes into a readiness flag and a summary of set mask bits followed by
 * the raw values.
 */
package ir.evtalia.mobile.printing

data class PrinterStatus(val bytes: List<Int>) {
    /**
     * True only when every masked bit is clear; needs at least four bytes or indexing throws.
     */
    val ready: Boolean
        get() = bytes[0] and 0x08 == 0 &&
            bytes[1] and 0x64 == 0 &&
            bytes[2] and 0x68 == 0 &&
            bytes[3] and 0x60 == 0

    fun describe(): String {
        val parts = mutableListOf<String>()
        if (bytes[1] and 0x24 != 0 || bytes[3] and 0x60 != 0) {
            parts += "کاغذ یا درب چاپگر را بررسی کنید"
        }
        if (bytes[2] and 0x08 != 0) {
            parts += "خطای کاتر"
        }
        if (bytes[2] and 0x60 != 0) {
            parts += "خطای سخت‌افزار یا هد"
        }
        if (bytes[0] and 0x08 != 0) {
            parts += "آفلاین"
        }
        // Catches failures no specific check names, e.g. byte 1 with 0x40 set.
        if (!ready && parts.isEmpty()) {
            parts += "چاپگر آماده نیست"
        }

        val prefix = if (ready) "آماده چاپ" else parts.joinToString("؛ ")
        return "$prefix ${bytes.joinToString(prefix = "[", postfix = "]", separator = ", ")}"
    }
}
