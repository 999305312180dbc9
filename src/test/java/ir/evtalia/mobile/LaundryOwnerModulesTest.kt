/*
 * Exercises the manager's business modules against the seeded backend: services by group,
 * personnel and courier permissions, missions, pickup receipts, invoice status, SMS settings,
 * support tickets and reports. Each test starts through openManagerBusiness, which signs the
 * seeded manager in and opens a business. It then taps through the screens and waits for seeded
 * text. Saved values are checked by reopening a screen or recreating the activity, so they must
 * come back after the screen is rebuilt.
 */
package ir.evtalia.mobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test

class LaundryOwnerModulesTest : AppUnderTest() {
    @Test
    fun servicesShowByGroup() {
        app.openManagerBusiness()
        app.tap("لیست خدمات")
        app.waitForText("کت و شلوار")
        app.onNodeWithText("پیراهن").assertIsDisplayed()
        app.onNodeWithText("250,000 تومان").assertIsDisplayed()
        // Tapping another group switches the list to that group's services.
        app.tap("پتو و لحاف")
        app.waitForText("پتو دونفره")
    }

    @Test
    fun personnelListAndCourierPermissionsAreSaved() {
        app.openManagerBusiness()
        app.tap("لیست پرسنل")
        // The header counts every person and, separately, the active ones: three in all, two of
        // them active.
        app.waitForText("تعداد پرسنل: 3 | فعال: 2")
        app.onNodeWithText("پیک قدیمی").assertIsDisplayed()

        // Index 1 picks the second row's manage-access button. The saved message below names that
        // person.
        app.onAllNodesWithText("مدیریت دسترسی")[1].performClick()
        app.waitForText("اجازه استفاده از اپ پیک")
        // The permission toggles appear after the sheet opens, so the test waits for exactly four
        // before tapping the first.
        app.waitUntil(10_000) { app.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 4 }
        app.onAllNodes(isToggleable())[0].performClick()
        app.tap("ذخیره")
        app.waitForText("دسترسی‌های پیک جدید با موفقیت ذخیره شد.")
        app.tap("باشه")
        // Once the list is back, reopening the same row must show the first toggle on.
        app.waitForText("تعداد پرسنل: 3 | فعال: 2")
        app.onAllNodesWithText("مدیریت دسترسی")[1].performClick()
        app.waitUntil(10_000) { app.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 4 }
        app.onAllNodes(isToggleable())[0].assertIsOn()
    }

    @Test
    fun missionsShowTheirCouriers() {
        app.openManagerBusiness()
        app.tap("مأموریت ارجاع‌شده به پیک")
        app.waitForText("خانم رضایی")
        app.onNodeWithText("آقای کریمی").assertIsDisplayed()
        // substring = true is used because the courier label shares its node with more text.
        app.onNodeWithText("پیک فعال", substring = true).assertIsDisplayed()
    }

    @Test
    fun receiptsFilterByInvoiceAndOpenTheirDetails() {
        app.openManagerBusiness()
        app.tap("رسیدهای دریافتی توسط پیک‌ها")
        app.waitForText("رسید شماره 901")
        app.onNodeWithText("رسید شماره 902").assertIsDisplayed()
        // The not-invoiced filter must drop receipt 902 while keeping 901, which is opened next.
        app.tap("فاکتورنشده")
        app.waitUntil(5_000) { app.onAllNodes(hasText("رسید شماره 902")).fetchSemanticsNodes().isEmpty() }
        app.tap("رسید شماره 901")
        app.waitForText("نام کالا: پیراهن")
        app.onNodeWithText("کمبود: 0.5").assertIsDisplayed()
    }

    @Test
    fun invoicesShowTheirDeliveryStatus() {
        app.openManagerBusiness()
        app.tap("وضعیت فاکتورها")
        app.waitForText("فاکتور 7001")
        app.onNodeWithText("وضعیت: تحویل شد").assertIsDisplayed()
        app.onNodeWithText("جمع کل فاکتور: 1,250,000").assertIsDisplayed()
    }

    @Test
    fun smsPanelAndReceiptTemplateAreSavedAndReadBack() {
        // Opens a different business and waits for its SMS entry instead of the default support
        // entry.
        app.openManagerBusiness("رستوران شب", "تنظیمات پیامک")
        app.tap("تنظیمات پیامک")
        app.waitForText("ذخیره تنظیمات پنل")
        app.type("نام کاربری پنل", "restaurant-panel")
        // Turning the panel on and saving without a sender number must be refused with the
        // required-number message.
        app.onAllNodes(isToggleable())[0].performClick()
        app.tap("ذخیره تنظیمات پنل")
        app.waitForText("برای فعال‌سازی، شماره ارسالی لازم است.")
        app.type("شماره ارسالی", "300012345")
        app.type("کلید API", "secret-key")
        app.tap("ذخیره تنظیمات پنل")
        app.waitForText("تنظیمات پنل ذخیره شد.")
        app.type("متن پیامک", "سلام {CustomerName}")
        app.tap("ذخیره متن پیامک")
        app.waitForText("متن پیامک ذخیره شد.")

        // Recreating the activity rebuilds the screens, so the panel user, sender number and
        // template must show again after navigating back in.
        app.activityRule.scenario.recreate()
        // The label is written with a zero-width non-joiner escape, as it is elsewhere.
        app.waitForText("مجموعه\u200cها")
        app.tap("مجموعه\u200cها")
        app.waitForText("رستوران شب")
        app.tap("رستوران شب")
        app.waitForText("تنظیمات پیامک")
        app.tap("تنظیمات پیامک")
        app.waitForText("restaurant-panel")
        app.waitForText("300012345")
        app.waitForText("سلام {CustomerName}")
    }

    @Test
    fun supportTicketsOpenReplyAndANewTicketNeedsASubject() {
        app.openManagerBusiness()
        app.tap("پشتیبانی")
        app.waitForText("چاپ فاکتور")
        app.tap("چاپ فاکتور")
        app.waitForText("تنظیمات چاپگر را بررسی کنید.")
        app.type("پاسخ", "بررسی شد، درست است.")
        app.tap("ارسال پاسخ")
        app.waitForText("بررسی شد، درست است.")
        app.onNodeWithContentDescription("بازگشت").performClick()
        app.waitForText("تیکت جدید")
        app.tap("تیکت جدید")
        app.waitForText("شرح درخواست")
        // Submitting an empty new ticket must first ask for a subject.
        app.tap("ثبت تیکت")
        app.waitForText("موضوع تیکت را وارد کنید.")
        app.type("موضوع", "درخواست آموزش")
        app.type("شرح درخواست", "آموزش ثبت پیک")
        app.tap("ثبت تیکت")
        // The new ticket appears as T-1002, open, alongside the existing printing ticket.
        app.waitForText("تیکت T-1002 · باز")
        app.onNodeWithText("چاپ فاکتور").assertIsDisplayed()
    }

    @Test
    fun reportsShowFiguresAndPageTheEditedInvoices() {
        app.openManagerBusiness()
        app.tap("گزارشات مدیریتی")
        app.tap("مبالغ دریافتی")
        app.waitForText("2,250,000 تومان")
        app.onNodeWithContentDescription("بازگشت").performClick()
        app.tap("گزارشات مدیریتی")
        app.tap("گزارش فاکتورهای ویرایش‌شده")
        app.waitForText("فاکتور 7003")
        app.onNodeWithText("فاکتور 7002").assertIsDisplayed()
        // Loading more brings in the next page with 7001, but 6900 must still be absent.
        app.tap("موارد بیشتر")
        app.waitForText("فاکتور 7001")
        assertTrue(app.onAllNodes(hasText("فاکتور 6900")).fetchSemanticsNodes().isEmpty())
        app.tap("فاکتور 7001")
        // The edit details show an unknown operator and the after-edit amount.
        app.waitForText("اپراتور: نامشخص")
        app.onNodeWithText("بعد: 200,000 تومان").assertIsDisplayed()
    }
}
