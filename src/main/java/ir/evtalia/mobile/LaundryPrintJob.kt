/*
 * Sends a receipt bitmap to the configured printer on Dispatchers.IO, converting it once with
 * PrintEngine.raster and then printing that packet once per copy, while a shared Mutex lets only
 * one job run at a time.
 */
package ir.evtalia.mobile

import android.graphics.Bitmap

import ir.evtalia.mobile.printing.PrintEngine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Prevents concurrent jobs: a second request while one is running fails
 *  instead of waiting for the lock. */
object LaundryPrintJob {
    private val lock = Mutex()
    /** Rasterises the bitmap once and sends it as many times as configured.
     *  A failed copy stops the job and reports which copy failed. */
    suspend fun send(d: LaundryDevicePrint, bmp: Bitmap): String {
        check(d.enabled) { "چاپ فعال نیست" }
        // tryLock sits outside the try, so a rejected call never unlocks the lock held by the
        // running job.
        check(lock.tryLock()) { "عملیات چاپ دیگری در حال انجام است" }
        try {
            return withContext(Dispatchers.IO) {
                val packet = PrintEngine.raster(bmp, d.speed)
                repeat(d.copies) { i ->
                    try {
                        PrintEngine.print(d.printer(), packet, d.speed)
                    } catch(e: Exception) {
                        // With copies = 3 and the second send failing, i is 1, so the message
                        // names copy 2 of 3, and copy 3 is never sent.
                        throw IllegalStateException(
                            "نسخه ${i + 1} از ${d.copies}: ${e.message}؛ پیش از تکرار فیش را بررسی کنید",
                            e,
                        )
                    }
                }
                "داده ${d.copies} نسخه ارسال شد؛ خروجی چاپگر را بررسی کنید"
            }
        } finally {
            lock.unlock()
        }
    }
}
