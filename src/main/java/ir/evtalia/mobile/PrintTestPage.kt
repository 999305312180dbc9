/*
 * Renders a fixed sample invoice to a bitmap and prints it on the given device at its speed,
 * returning whatever PrintEngine.print returns.
 */
package ir.evtalia.mobile

import ir.evtalia.mobile.printing.PrintEngine

internal fun printTestPage(d: LaundryDevicePrint): String {
    val doc = LaundryPrintDocument(
        "EXAMPLE CO",
        listOf("فیش آزمایشی"),
        listOf(
            LaundryPrintLine(
                "شلوار - خشکشویی",
                "3",
                "1000000",
                "3000000",
                listOf("رنگ: مشکی")
            )
        ),
        listOf("جمع فاکتور" to "3000000"),
        "تست چاپگر"
    )
    val image = LaundryInvoiceRaster.render(doc, LaundryPrintLayout())
    try {
        return PrintEngine.print(d.printer(), PrintEngine.raster(image, d.speed), d.speed)
    } finally {
        // Frees the rendered bitmap whether printing succeeds or throws.
        image.recycle()
    }
}
