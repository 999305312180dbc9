package ir.evtalia.mobile

import androidx.compose.ui.test.hasText
import org.junit.Assert.assertTrue
import org.junit.Test

class CourierAppTest : AppUnderTest() {
    private fun openDashboard() {
        app.openPersonnelTenants()
        app.tap("خشکشویی مرکزی")
        app.waitForText("مأموریت‌های من")
        app.tap("مأموریت‌های من")
        app.waitForText("سفارش‌های قابل دریافت")
    }

    @Test
    fun dashboardCountsTheCouriersOpenPickupsAndDeliveries() {
        openDashboard()
        // One mission without a receipt to pick up; two invoices to deliver.
        app.waitForText("1")
        app.waitForText("2")
    }

    @Test
    fun deliveryWithTwoPaymentsLeavesTheList() {
        openDashboard()
        app.tap("فاکتورهای آماده تحویل")
        app.waitForText("#7001")
        app.tap("#7001")
        app.waitForText("ثبت دریافت")
        app.tap("ثبت دریافت")
        app.tap("نقدی")
        app.tap("اضافه کردن دریافت")
        app.waitForText("مبلغ دریافت معتبر نیست.")
        app.type("مبلغ دریافت", "1000000")
        app.tap("اضافه کردن دریافت")
        app.waitForText("1. نقدی")
        app.tap("کارت‌به‌کارت")
        app.type("مبلغ دریافت", "250000")
        app.type("کد رهگیری / مرجع", "TR-55")
        app.tap("اضافه کردن دریافت")
        app.waitForText("رهگیری: TR-55")
        app.tap("ثبت تحویل")
        app.tap("تایید تحویل")
        app.waitForText("ثبت تحویل با موفقیت انجام شد و فاکتور از فهرست حذف شد.")
        app.tap("باشه")
        app.waitForText("#7002", timeoutMillis = 45_000)
        assertTrue(app.onAllNodes(hasText("#7001")).fetchSemanticsNodes().isEmpty())
    }
}
