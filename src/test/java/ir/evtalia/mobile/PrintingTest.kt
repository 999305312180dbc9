package ir.evtalia.mobile

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import evtalia.stub.StubPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintingTest : AppUnderTest() {
    private fun openPrinterSettings() {
        app.openManagerBusiness("خشکشویی ابری نمونه", "● اشتراک فعال")
        app.tap("⚙  تنظیمات")
        app.tap("تنظیمات مجموعه")
        app.tap("چاپگر فیش")
        app.waitForText("192.168.1.100")
    }

    private fun enterIp(ip: String) {
        app.onNodeWithText("192.168.1.100").performTextClearance()
        app.type("آدرس IP چاپگر", ip)
    }

    @Test
    fun printerSettingsCheckTheStatusAndTheTestPageIsPrinted() {
        StubPrinter.start()
        StubPrinter.clear()
        openPrinterSettings()
        enterIp("127.0.0.1")
        app.tap("چاپ فعال باشد")
        app.tap("ذخیره چاپگر")
        app.waitForText("آماده چاپ [18, 18, 18, 18]")
        app.tap("چاپ صفحه آزمایشی")
        app.waitForText("داده ارسال شد؛ چاپ فیزیکی را بررسی کنید", 30_000)
        val page = StubPrinter.pages().single()
        assertEquals(576, page.width())
        assertTrue(page.ink() > 0)
        StubPrinter.stop()
        app.tap("ذخیره چاپگر")
        app.waitUntil(15_000) { app.onAllNodes(androidx.compose.ui.test.hasText("refused", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aMalformedIpShowsTheFormsOwnMessage() {
        openPrinterSettings()
        enterIp("127.0.0")
        app.tap("ذخیره چاپگر")
        app.waitForText("آدرس IP چاپگر معتبر نیست.")
    }
}
