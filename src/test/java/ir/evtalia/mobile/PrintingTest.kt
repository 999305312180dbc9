/*
 * Tests the receipt printer settings against StubPrinter, whose received pages the tests read
 * back. The tests cover the status check and test page, IP validation, printing a saved invoice in
 * several copies, and keeping the layout options and logo. openPrinterSettings reaches the printer
 * screen through the business settings, and enterIp replaces the stored address. Tests that print
 * start and clear StubPrinter first, so pages() holds only their own output.
 */
package ir.evtalia.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import evtalia.stub.StubPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives real pixels to Bitmap work, such as the logo created in the last
 * test.
 */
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
        // type appends text, so the stored address is cleared first.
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
        // Saving with printing enabled checks the printer and shows its ready status.
        app.waitForText("آماده چاپ [18, 18, 18, 18]")
        app.tap("چاپ صفحه آزمایشی")
        app.waitForText("داده ارسال شد؛ چاپ فیزیکی را بررسی کنید", 30_000)
        // single fails unless exactly one page arrived. That page must be 576 wide and carry some
        // ink.
        val page = StubPrinter.pages().single()
        assertEquals(576, page.width())
        assertTrue(page.ink() > 0)
        // With StubPrinter stopped, saving again must surface a connection-refused error.
        StubPrinter.stop()
        app.tap("ذخیره چاپگر")
        app.waitUntil(15_000) { app.onAllNodes(androidx.compose.ui.test.hasText("refused", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aMalformedIpShowsTheFormsOwnMessage() {
        openPrinterSettings()
        // Only three octets are given, so the form rejects the address with its own message.
        enterIp("127.0.0")
        app.tap("ذخیره چاپگر")
        app.waitForText("آدرس IP چاپگر معتبر نیست.")
    }

    @Test
    fun aSavedInvoicePrintsAtOnceInTheConfiguredCopies() {
        StubPrinter.start()
        StubPrinter.clear()
        openPrinterSettings()
        enterIp("127.0.0.1")
        app.tap("چاپ فعال باشد")
        // The copies field shows 1. It is cleared so that typing gives 2, not 12.
        app.onNodeWithText("1").performTextClearance()
        app.type("تعداد نسخه", "2")
        app.tap("چاپ مستقیم پس از ذخیره فاکتور")
        app.tap("ذخیره چاپگر")
        app.waitForText("آماده چاپ [18, 18, 18, 18]")
        app.onNodeWithContentDescription("بازگشت").performClick()
        app.tap("🧺  پذیرش و سفارش")
        app.tap("فاکتورهای رنگرزی")
        app.tap("فاکتور رنگرزی جدید")
        app.chooseCustomerSara()
        app.waitToSee("رنگ مانتو ـ 300,000 ریال")
        app.tap("رنگ مانتو ـ 300,000 ریال")
        app.tap("▼ مشاهده و ویرایش")
        app.type("خدمت هدف", "مشکی")
        app.tap("ثبت فاکتور")
        // Saving the invoice must print at once, so the test waits for two pages, one per
        // configured copy.
        app.waitUntil(30_000) { StubPrinter.pages().size == 2 }
        assertTrue(StubPrinter.pages().all { it.width() == 576 && it.ink() > 0 })
    }

    @Test
    fun layoutOptionsAndTheLogoAreKeptAfterReopening() {
        openPrinterSettings()
        // The layout options are read before they can be changed.
        app.waitUntil(15_000) { SemanticsProperties.Disabled !in app.onNodeWithText("قیمت واحد").fetchSemanticsNode().config }
        app.tap("قیمت واحد")
        app.tap("انتخاب لوگو")
        val logo = File(app.activity.cacheDir, "logo.png")
        // A 300 by 120 solid blue PNG is written to the cache directory, to be returned as the
        // picked image.
        Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, logo.outputStream())
        // The logo picker's pending request is answered on the UI thread with an OK result that
        // points at that file.
        app.runOnUiThread {
            val shadow = shadowOf(app.activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(logo)))
        }
        app.waitForText("لوگو انتخاب شد.")
        app.tap("ذخیره چیدمان")
        app.waitForText("چیدمان فیش ذخیره شد.")
        app.tap("تنظیمات مجموعه")
        app.tap("چاپگر فیش")
        app.waitForText("لوگو انتخاب شد.")
        // The single earlier tap turned unit price off, and after reopening it must still read
        // Off.
        assertEquals(ToggleableState.Off, app.onNodeWithText("قیمت واحد").fetchSemanticsNode().config[SemanticsProperties.ToggleableState])
    }
}
