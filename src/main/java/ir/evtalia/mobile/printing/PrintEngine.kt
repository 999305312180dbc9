package ir.evtalia.mobile.printing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal object PrintEngine {
    private val watchdog = Executors.newSingleThreadScheduledExecutor()
    private val queues = ConcurrentHashMap<String, ExecutorService>()

    fun enqueue(p: Printer, action: () -> String, result: (String) -> Unit) =
        queues.computeIfAbsent(p.key) { Executors.newSingleThreadExecutor() }
            .execute {
                val message =
                    try {
                        action()
                    } catch (e: Exception) {
                        e.message ?: e.javaClass.simpleName
                    }
                result(message)
            }

    private fun connect(p: Printer): Socket {
        val s = Socket()
        try {
            s.connect(InetSocketAddress(p.ip, p.port), 3000)
            s.soTimeout = 3000
            s.tcpNoDelay = true
            return s
        } catch (e: Exception) {
            s.close()
            throw e
        }
    }

    fun status(p: Printer): PrinterStatus = connect(p).use(::readStatus)

    private fun readStatus(s: Socket): PrinterStatus {
        val input = s.getInputStream()
        val output = s.getOutputStream()
        // Real-time status request (DLE EOT n) for n = 1..4
        return PrinterStatus((1..4).map { n ->
            output.write(byteArrayOf(0x10, 0x04, n.toByte()))
            output.flush()
            val b = input.read()
            if (b < 0 || b and 0x93 != 0x12) error("پاسخ وضعیت نامعتبر: $b")
            b
        })
    }

    fun print(p: Printer, data: ByteArray, speed: PrintSpeed = PrintSpeed()): String {
        connect(p).use { s ->
            val state = readStatus(s)
            if (!state.ready) error(state.describe())
            val lines = data.size / (speed.rows * 72L) + 1
            val timeoutSeconds = maxOf(45L, data.size / 7_000L + 20L + lines * speed.delayMs / 1000)
            // Closing the socket aborts a transfer that takes too long
            val timeout =
                watchdog.schedule(
                    Runnable { try { s.close() } catch (e: Exception) {} },
                    timeoutSeconds,
                    TimeUnit.SECONDS,
                )
            try {
                val output = s.getOutputStream()
                output.write(data, 0, 2)
                output.flush()
                var pos = 2
                val end = data.size - 6

                // Send GS v 0 raster packets one by one, pausing between them
                while (pos < end) {
                    check(
                        pos + 8 <= end &&
                            data[pos] == 0x1D.toByte() &&
                            data[pos + 1] == 0x76.toByte() &&
                            data[pos + 2] == 0x30.toByte(),
                    ) { "Invalid raster packet" }
                    val width = (data[pos + 4].toInt() and 0xFF) + ((data[pos + 5].toInt() and 0xFF) shl 8)
                    val height = (data[pos + 6].toInt() and 0xFF) + ((data[pos + 7].toInt() and 0xFF) shl 8)
                    val next = pos + 8 + width * height
                    check(width > 0 && height > 0 && next <= end) { "Invalid raster size" }
                    output.write(data, pos, next - pos)
                    output.flush()
                    pos = next
                    if (pos < end && speed.delayMs > 0) Thread.sleep(speed.delayMs.toLong())
                }

                check(pos == end) { "Check failed." }
                Thread.sleep(speed.cutDelayMs.toLong())
                output.write(data, end, 6)
                output.flush()
                Thread.sleep(500)
                return "داده ارسال شد؛ چاپ فیزیکی را بررسی کنید"
            } catch (e: Exception) {
                throw IllegalStateException(
                    "ارسال ناقص یا نامشخص؛ قبل از چاپ مجدد فیش را بررسی کنید",
                    e,
                )
            } finally {
                timeout.cancel(false)
            }
        }
    }

    @Throws(WriterException::class)
    fun receipt(name: String): ByteArray {
        val bmp = Bitmap.createBitmap(576, 720, Bitmap.Config.ARGB_8888)
        try {
            val c = Canvas(bmp)
            c.drawColor(Color.WHITE)
            val paint =
                TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.BLACK
                    typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                }

            fun line(text: String, y: Int, size: Float, bold: Boolean = false) {
                paint.textSize = size
                paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
                val l = StaticLayout.Builder.obtain(text, 0, text.length, paint, 536)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build()
                c.save()
                c.translate(20f, y.toFloat())
                l.draw(c)
                c.restore()
            }

            fun rule(y: Float) = c.drawLine(
                18f,
                y,
                558f,
                y,
                Paint().apply { color = Color.BLACK; strokeWidth = 2f },
            )

            line("SAMPLETECH", 12, 46f, true)
            line("نرم‌افزار نمونه", 68, 34f, true)
            rule(118f)
            line("فیش آزمایشی چاپ اندروید", 136, 30f, true)
            line(name, 182, 25f)
            line("مشتری: آزمایشی", 226, 28f)
            line("خشکشویی کت و شلوار", 270, 28f)
            line("مبلغ: ۲۵۰٬۰۰۰ تومان", 316, 32f, true)
            rule(370f)

            val qr = QRCodeWriter().encode("https://vendor.example", BarcodeFormat.QR_CODE, 220, 220)
            val qp = Paint().apply { color = Color.BLACK; isAntiAlias = false }
            for (y in 0 until qr.height) for (x in 0 until qr.width) if (qr[x, y]) {
                c.drawRect(
                    (178 + x).toFloat(),
                    (382 + y).toFloat(),
                    (179 + x).toFloat(),
                    (383 + y).toFloat(),
                    qp,
                )
            }

            line("خوب بودن کافی نیست", 610, 28f)
            line("باید بی‌نظیر بود", 656, 32f, true)
            return raster(bmp)
        } finally {
            bmp.recycle()
        }
    }

    fun raster(bmp: Bitmap, speed: PrintSpeed = PrintSpeed()): ByteArray {
        val out = ByteArrayOutputStream()
        // ESC @: initialise the printer
        out.write(byteArrayOf(0x1B, 0x40))
        val widthBytes = (bmp.width + 7) / 8
        val row = IntArray(bmp.width)
        // One band of at most speed.rows lines per packet, 1 bit per pixel
        for (start in 0 until bmp.height step speed.rows) {
            val h = minOf(speed.rows, bmp.height - start)
            val data = ByteArray(widthBytes * h)
            for (y in 0 until h) {
                bmp.getPixels(row, 0, bmp.width, 0, start + y, bmp.width, 1)
                for (x in row.indices) if (Color.red(row[x]) < 128) {
                    val i = y * widthBytes + x / 8
                    data[i] = (data[i].toInt() or (128 shr (x % 8))).toByte()
                }
            }
            // GS v 0 m xL xH yL yH: a raster band of widthBytes by h, normal size
            out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, (widthBytes and 0xFF).toByte(), (widthBytes shr 8).toByte(), (h and 0xFF).toByte(), (h shr 8).toByte()))
            out.write(data)
        }
        // ESC d 4 (feed four lines), then GS V 1 (partial cut): the six bytes print() sends last
        out.write(byteArrayOf(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01))
        return out.toByteArray()
    }
}
