/*
 * Renders a laundry invoice as one bitmap 576 pixels wide. render first collects blocks, each a
 * pixel height paired with a drawing lambda, in top-to-bottom order: shop name, header rows with
 * an optional logo, extra header lines, column headings, item rows, totals and footer. Only after
 * every block is collected does it sum the heights, allocate the bitmap and replay the lambdas,
 * moving the canvas down by each block's height. All text goes through makeLayout, which converts
 * digits and wraps the text at a fixed width. money and quantity format the numeric cell strings.
 */
package ir.evtalia.mobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.util.Base64
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

internal object LaundryInvoiceRaster {
    fun render(doc: LaundryPrintDocument, opt: LaundryPrintLayout): Bitmap {
        // Each entry holds a block height in pixels and a lambda that draws with the canvas origin
        // at that block's top-left corner.
        val blocks = ArrayList<Pair<Int, (Canvas) -> Unit>>()
        val base = opt.font
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.BLACK
            strokeWidth = 2f
        }
        fun drawText(
            s: String,
            size: Float = base.toFloat(),
            bold: Boolean = false,
            center: Boolean = false,
        ) {
            // Blank text adds no block, so it takes no vertical space.
            if (s.isBlank()) return
            // The wrap width of 544 is the 576-pixel page minus a 16-pixel margin on each side.
            val l = makeLayout(
                opt,
                s,
                544,
                size,
                bold,
                if (center) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL,
            )
            blocks += l.height + 2 to {
                it.save(); it.translate(16f, 0f); l.draw(it); it.restore()
            }
        }
        fun drawRule() {
            // This adds a 6-pixel block with the line at its middle (y 3), spanning the printable
            // width from x 16 to 560.
            blocks += 6 to { it.drawLine(16f, 3f, 560f, 3f, ink) }
        }
        fun drawRow(values: List<String>, bold: Boolean = false) {
            // Both width sets sum to 544: 132+126+56+166+64 and 146+56+278+64. Cells go left to
            // right in list order, so the total is leftmost and the row number rightmost.
            val widths = if (opt.unitPrice) listOf(132, 126, 56, 166, 64)
            else listOf(146, 56, 278, 64)
            // Each cell wraps 6 pixels narrower than its column and is drawn 3 pixels in, leaving
            // a small gap between columns.
            val ls = values.zip(widths)
                .map { (v, w) -> makeLayout(opt, v, w - 6, base - 2f, bold, Layout.Alignment.ALIGN_CENTER) }
            val h = (ls.maxOf { it.height }) + 2
            blocks += h to { c ->
                var x = 16f
                ls.forEachIndexed { i, l ->
                    c.save(); c.translate(x + 3f, 1f); l.draw(c); c.restore()
                    x += widths[i]
                }
            }
        }
        fun drawPair(a: String, b: String) {
            // If one side is blank, the other prints as a single full-width line. If both are
            // blank, nothing is added.
            if (a.isBlank()) return drawText(b)
            if (b.isBlank()) return drawText(a)
            // a goes in the right half (x 294) and b in the left half (x 16). Each half is 266
            // wide, so the right one ends at 560.
            val r = makeLayout(opt, a, 266, base.toFloat(), true, Layout.Alignment.ALIGN_CENTER)
            val l = makeLayout(opt, b, 266, base.toFloat(), true, Layout.Alignment.ALIGN_CENTER)
            blocks += maxOf(r.height, l.height) + 2 to {
                it.save(); it.translate(294f, 0f); r.draw(it); it.restore()
                it.save(); it.translate(16f, 0f); l.draw(it); it.restore()
            }
        }
        // Header lines are picked by their prefix. A missing one becomes an empty string, which
        // the filter below drops.
        val number = doc.header.firstOrNull { it.startsWith("فاکتور:") }.orEmpty()
        val date = doc.header.firstOrNull { it.startsWith("صدور:") }.orEmpty()
        val delivery = doc.header.firstOrNull { it.startsWith("تحویل:") }.orEmpty()
        val subscription = doc.header.firstOrNull { it.startsWith("اشتراک:") }.orEmpty()
        val showLogo = opt.logo != "NONE"
        // When a logo is shown, header text is limited to 400 pixels so it stays clear of the logo
        // box at x 426 to 558.
        val headWidth = if (showLogo) 400 else 544
        drawText(doc.shop, base + 6f, true, true)
        // The label column scales with the font size but stays within bounds: base 24 gives 180,
        // base 16 gives 120 and is raised to 145, and base 30 gives 225 and is cut to 200.
        val labelWidth = (base * 7.5f).toInt().coerceIn(145, 200)
        // Each kept row drops everything up to the first colon from its value. The value is laid
        // out left-to-right from the left margin, and the label right-to-left against the right
        // edge of the header area.
        val headerRows = listOf(
            "شماره فاکتور:" to number,
            "تاریخ صدور:" to date,
            "تاریخ تحویل:" to delivery,
            "اشتراک:" to subscription,
        ).filter { it.second.isNotBlank() }.map { (label, value) ->
            makeLayout(
                opt,
                value.substringAfter(":").trim(),
                headWidth - labelWidth - 8,
                base.toFloat(),
                bold = true,
                align = Layout.Alignment.ALIGN_NORMAL,
                direction = TextDirectionHeuristics.LTR,
            ) to makeLayout(
                opt,
                label,
                labelWidth,
                base.toFloat(),
                bold = true,
                align = Layout.Alignment.ALIGN_NORMAL,
                direction = TextDirectionHeuristics.RTL,
            )
        }
        val logoTop = 4
        val logoBottom = 128
        // With a logo, the header is at least 132 high, so the logo box (y 4 to 128) fits even
        // when there are few rows.
        val headerHeight = maxOf(headerRows.sumOf { maxOf(it.first.height, it.second.height) + 2 }, if (showLogo) 132 else 0)
        blocks += headerHeight to { c ->
            var y = 0f
            headerRows.forEach { (value, label) ->
                c.save(); c.translate(16f, y); value.draw(c); c.restore()
                c.save(); c.translate((headWidth + 16 - labelWidth).toFloat(), y); label.draw(c); c.restore()
                y += maxOf(value.height, label.height) + 2
            }
            if (showLogo) {
                val target = Rect(426, logoTop, 558, logoBottom)
                // A blank or undecodable logo string gives null, because runCatching swallows
                // decode errors. The drawn fallback icon is then used instead.
                val img = if (opt.logo.isBlank()) null else runCatching {
                    val data = Base64.decode(opt.logo, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(data, 0, data.size)
                }.getOrNull()
                if (img != null) {
                    // The image is scaled to fit inside the box and centred. For example, a
                    // 264x124 image gives a ratio of min(0.5, 1) = 0.5, so it becomes 132x62
                    // placed at x 426, y 35.
                    val ratio = minOf(target.width().toFloat() / img.width, target.height().toFloat() / img.height)
                    val w = (img.width * ratio).toInt().coerceAtLeast(1)
                    val h = (img.height * ratio).toInt().coerceAtLeast(1)
                    val x = target.centerX() - w / 2
                    val yy = target.centerY() - h / 2
                    c.drawBitmap(img, null, Rect(x, yy, x + w, yy + h), ink); img.recycle()
                } else {
                    c.save(); c.translate(426f, logoTop.toFloat())
                    val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 5f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
                    c.drawRoundRect(6f, 6f, 126f, 118f, 22f, 22f, pen)
                    c.drawPath(Path().apply { moveTo(66f, 49f); lineTo(24f, 78f); quadTo(20f, 85f, 30f, 85f); lineTo(102f, 85f); quadTo(112f, 85f, 108f, 78f); lineTo(66f, 49f); lineTo(66f, 43f); cubicTo(66f, 36f, 79f, 37f, 79f, 27f); cubicTo(79f, 13f, 54f, 13f, 54f, 29f) }, pen)
                    c.drawLine(35f, 96f, 97f, 96f, pen)
                    c.restore()
                }
            }
        }
        val count = doc.header.firstOrNull { it.startsWith("تعداد کل اقلام:") }.orEmpty()
        val phone = doc.header.firstOrNull { it.startsWith("تماس:") }.orEmpty()
        drawPair(count, phone)
        // Any non-blank header line not already used above is printed on its own line, in its
        // original order.
        doc.header.filter { it.isNotBlank() && it !in listOf(number, date, delivery, subscription, count, phone) }.forEach { drawText(it) }
        drawText(if (opt.toman) "مبالغ به تومان" else "مبالغ به ریال", base - 2f, true, true)
        drawRule()
        val headers = if (opt.unitPrice) listOf("جمع کل", "فی واحد", "تعداد", "نام خدمات", "ردیف")
        else listOf("جمع کل", "تعداد", "نام خدمات", "ردیف")
        drawRow(headers, true)
        drawRule()
        // Each item adds its row, then its detail lines in a smaller font, then a rule. Row
        // numbers start at 1.
        doc.lines.forEachIndexed { i, l ->
            val total = money(l.total, opt.toman)
            val price = money(l.price, opt.toman)
            drawRow(if (opt.unitPrice) listOf(total, price, quantity(l.quantity), l.name, "${i + 1}") else listOf(total, quantity(l.quantity), l.name, "${i + 1}"))
            l.details.forEach { detail -> drawText(detail, base - 2f) }
            drawRule()
        }
        // Totals print two per block: the first of each pair in the right half, the second in the
        // left. With an odd count, the last one stands alone on the right.
        doc.totals.chunked(2).forEach { pair ->
            val fields = pair.map { (label, value) ->
                makeLayout(opt, money(value, opt.toman), 136, base - 2f, true, Layout.Alignment.ALIGN_NORMAL, TextDirectionHeuristics.LTR) to makeLayout(opt, "$label:", 124, base - 2f, true, Layout.Alignment.ALIGN_NORMAL, TextDirectionHeuristics.RTL)
            }
            blocks += fields.maxOf { maxOf(it.first.height, it.second.height) } + 2 to { c ->
                fields.forEachIndexed { i, (v, l) ->
                    val x = if (i == 0) 294f else 16f
                    c.save(); c.translate(x, 0f); v.draw(c); c.restore()
                    // The label sits 142 pixels right of its value, just past the value's
                    // 136-pixel width.
                    c.save(); c.translate(x + 142f, 0f); l.draw(c); c.restore()
                }
            }
        }
        drawRule()
        if (opt.footer) drawText(doc.footer, base.toFloat(), center = true)
        drawText("نرم‌افزار خشکشویی اندرویدی نمونه", base - 3f, center = true)
        drawText("www.vendor.example", base - 3f, true, true)
        // The extra 12 pixels cover the 8-pixel top offset applied below and leave 4 pixels at the
        // bottom.
        val height = blocks.sumOf { it.first } + 12
        // require throws IllegalArgumentException when the total height exceeds 16000 pixels.
        require(height in 1..16000) { "فاکتور بیش از ظرفیت این نسخه است" }
        val bmp = Bitmap.createBitmap(576, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(android.graphics.Color.WHITE)
        c.translate(0f, 8f)
        // save/restore undoes any transform a block makes, so only the translate by its height
        // carries on to the next block.
        blocks.forEach { (h, draw) -> c.save(); draw(c); c.restore(); c.translate(0f, h.toFloat()) }
        return bmp
    }

    private fun makeLayout(
        opt: LaundryPrintLayout,
        s: String,
        w: Int,
        size: Float,
        bold: Boolean,
        align: Layout.Alignment,
        direction: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR,
    ): StaticLayout {
        val display = digits(s, opt.persianDigits)
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.BLACK
            textSize = size
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
        // w is the wrap width. Turning off include-pad keeps each layout's height to its font line
        // metrics, which the block heights rely on.
        return StaticLayout.Builder.obtain(display, 0, display.length, p, w)
            .setTextDirection(direction)
            .setAlignment(align)
            .setIncludePad(false)
            .build()
    }

    fun money(raw: String, toman: Boolean): String {
        // Non-numeric input prints as a dash. In toman mode the value is divided by ten: "12345"
        // becomes 1234.5, printed as "1٬234.5", with up to three decimals.
        val n = raw.toBigDecimalOrNull() ?: return "—"
        val v = if (toman) n.movePointLeft(1) else n
        val symbols = DecimalFormatSymbols(Locale.US).apply { groupingSeparator = '٬' }
        return DecimalFormat("#,##0.###", symbols).format(v)
    }

    /**
     * Trailing zeros are dropped: "2.500" gives "2.5" and "3.0" gives "3". toPlainString keeps
     * "100" from printing as 1E+2, and non-numeric input is returned unchanged.
     */
    fun quantity(raw: String): String = raw.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: raw

    // Maps ASCII, Persian and Arabic-Indic digits to either Persian or ASCII digits.
    fun digits(raw: String, persian: Boolean): String = raw.map { ch ->
        val n = when (ch) {
            in '0'..'9' -> ch - '0'
            in '۰'..'۹' -> ch - '۰'
            in '٠'..'٩' -> ch - '٠'
            else -> -1
        }
        // Characters that are not digits pass through unchanged. For example, "۱2" with persian
        // false becomes "12".
        if (n < 0) ch else (if (persian) '۰' + n else '0' + n)
    }.joinToString("")
}
