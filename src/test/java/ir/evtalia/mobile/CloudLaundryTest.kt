/*
 * End-to-end UI tests of the cloud laundry module, run through AppUnderTest's app helper against a
 * stub backend. Each test opens the laundry as its manager, or signs in as a staff member, then
 * walks a screen by tapping visible Persian labels and waiting for the resulting text. Saves are
 * confirmed by waiting for the matching "METHOD path -> 200" line in backendLog, and some tests
 * change stub state with StubBackend.put. Private helpers wrap the repeated steps: opening the
 * home, opening a tile inside a group, going back, clearing a field and waiting for a save.
 */
package ir.evtalia.mobile

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import org.robolectric.shadows.ShadowDialog
import evtalia.stub.StubBackend
import org.junit.Assert.assertTrue
import org.junit.Test

class CloudLaundryTest : AppUnderTest() {
    /**
     * Opens the sample cloud laundry from the manager's businesses and waits until the
     * active-subscription badge appears.
     */
    private fun openCloudHome() = app.openManagerBusiness("خشکشویی ابری نمونه", "● اشتراک فعال")

    /**
     * Tiles sit inside collapsible groups, so the group header is tapped first to reveal the tile.
     */
    private fun openTile(group: String, tile: String) {
        app.tap(group)
        app.tap(tile)
    }

    /**
     * Goes back through the icon's content description rather than through any visible text.
     */
    private fun back() = app.onNodeWithContentDescription("بازگشت").performClick()

    @Test
    fun managerOpensTheDashboardAndAppliesTheStandardServices() {
        openCloudHome()
        // Opening the home alone must already have activated the laundry on the backend.
        assertTrue(backendLog().any { it.contains("POST /api/cloud-laundry/123456/activate -> 200") })
        app.tap("تایید سریع و تنظیم فهرست استاندارد")
        app.waitForText("کت و شلوار")
        app.tap("اعمال فهرست استاندارد")
        app.waitForText("● اشتراک فعال")
        openTile("👔  خدمات و قیمت‌ها", "خدمات")
        // Prices are shown in rials with thousands separators, so 350000 reads as 350,000.
        app.waitForText("کت و شلوار ـ 350,000 ریال")
        app.waitForText("پتو دونفره ـ 450,000 ریال")
    }

    @Test
    fun customersAreSearchedAddedAndEditedAndADuplicateMobileIsAsked() {
        openCloudHome()
        openTile("🧺  پذیرش و سفارش", "مشتریان")
        app.waitForText("علی رضایی | 09127654321 | کد 1002")
        app.type("جستجو", "09121234567")
        // Searching by Sara's mobile must filter Ali's row out; waitUntil polls for up to 15
        // seconds because the list changes asynchronously.
        app.waitUntil(15_000) { app.onAllNodes(hasText("علی رضایی | 09127654321 | کد 1002")).fetchSemanticsNodes().isEmpty() }
        // The search field is found by the text it now holds and then emptied, so the full list
        // returns.
        app.onNodeWithText("09121234567").performTextClearance()
        app.tap("افزودن")
        app.tap("ثبت")
        // Saving with an empty name must fail validation before any other field is checked.
        app.waitForText("نام مشتری الزامی است.")
        app.type("نام مشتری", "نرگس کاظمی")
        app.type("شماره همراه", "09130000001")
        // The next free subscription code, 1003, is proposed before the form is saved.
        app.waitForText("1003")
        app.tap("ثبت")
        app.waitForText("نرگس کاظمی | 09130000001 | کد 1003")
        app.tap("افزودن")
        app.type("نام مشتری", "سارا محمدی دوم")
        app.type("شماره همراه", "09121234567")
        app.waitForText("1004")
        app.tap("ثبت")
        // 09121234567 already belongs to code 1001, so saving asks whether a separate subscriber
        // should be created instead of failing.
        app.waitForText("این شماره همراه قبلاً با کد اشتراک 1001 ثبت شده است. مشترک جداگانه ایجاد شود؟")
        app.tap("ثبت جداگانه")
        app.waitForText("سارا محمدی دوم | 09121234567 | کد 1004")
        // Tapping a customer row opens the same form in edit mode with its fields filled.
        app.tap("نرگس کاظمی | 09130000001 | کد 1003")
        app.onNodeWithText("نرگس کاظمی").performTextClearance()
        app.type("نام مشتری", "نرگس کاظمی‌نیا")
        app.tap("ذخیره تغییرات")
        app.waitForText("نرگس کاظمی‌نیا | 09130000001 | کد 1003")
    }

    /**
     * Finds a field by its current text and empties it before new text is typed.
     */
    private fun clear(text: String) = app.onNodeWithText(text).performTextClearance()

    /**
     * Waits for up to 15 seconds until the backend log shows the given call answered with 200.
     */
    private fun savedOn(call: String) = app.waitUntil(15_000) { backendLog().any { it.contains("$call -> 200") } }

    @Test
    fun serviceGroupsAndServicesAreAddedEditedAndDeactivated() {
        openCloudHome()
        openTile("👔  خدمات و قیمت‌ها", "گروه‌های خدمات")
        app.tap("افزودن")
        app.type("نام گروه", "فرش")
        app.waitForText("2")
        app.tap("ثبت")
        // The add button reappearing shows that the form closed and the list is back.
        app.waitForText("افزودن")
        app.tap("افزودن")
        app.type("نام گروه", "پرده")
        app.waitForText("3")
        app.tap("ثبت")
        app.waitForText("افزودن")
        app.waitForText("پرده")
        app.tap("پرده")
        clear("پرده")
        app.type("نام گروه", "پرده و مبل")
        app.tap("ذخیره تغییرات")
        app.waitForText("افزودن")
        app.waitForText("پرده و مبل")
        back()
        app.tap("خدمات")
        app.tap("افزودن")
        // The group must be chosen from the picker, which lists the carpet group added above.
        app.tap("انتخاب گروه")
        app.waitForText("فرش")
        app.tap("فرش")
        app.type("نام خدمت", "فرش ماشینی")
        app.type("قیمت (ریال)", "80000")
        // The group's catalog gives the new service its display order before it can be saved.
        app.waitUntil(15_000) { SemanticsProperties.Disabled !in app.onNodeWithText("ثبت").fetchSemanticsNode().config }
        app.tap("ثبت")
        app.waitForText("فرش ماشینی ـ 80,000 ریال")
        app.tap("فرش ماشینی ـ 80,000 ریال")
        clear("80000")
        app.type("قیمت (ریال)", "90000")
        // Index 2 picks the third toggleable on the service form; after saving, the row ends in
        // the (غیرفعال) suffix.
        app.onAllNodes(isToggleable())[2].performClick()
        app.tap("ذخیره تغییرات")
        app.waitForText("فرش ماشینی ـ 90,000 ریال (غیرفعال)")
    }

    @Test
    fun optionsAreSavedAndShownAgain() {
        openCloudHome()
        openTile("⚙  تنظیمات", "تنظیمات مجموعه")
        app.waitForText("02188776655")
        clear("02188776655")
        app.type("تلفن", "02177665544")
        app.tap("ذخیره تغییرات")
        // The phone change counts as saved only once the settings PUT has returned 200.
        savedOn("PUT /api/cloud-laundry/123456/settings")
        back()
        // Each pair is a tile together with the label and value of the one field its add form
        // needs.
        listOf("تعطیلات" to ("تاریخ تعطیل" to "1405/01/01"), "رنگ‌ها" to ("نام رنگ" to "سرمه‌ای"), "یادداشت‌های ثابت" to ("متن یادداشت" to "لکه قدیمی دارد"))
            .forEach { (tile, field) ->
                app.tap(tile)
                app.tap("افزودن")
                app.type(field.first, field.second)
                app.tap("ثبت")
                // Done when the value is listed and no ثبت button remains, meaning the add form
                // has closed.
                app.waitUntil(15_000) { app.onAllNodes(hasText(field.second, substring = true)).fetchSemanticsNodes().isNotEmpty() && app.onAllNodes(hasText("ثبت")).fetchSemanticsNodes().isEmpty() }
                back()
            }
        // Reopening the colors list and the settings proves both changes persisted across
        // navigation.
        app.tap("رنگ‌ها")
        app.waitForText("سرمه‌ای")
        back()
        app.tap("تنظیمات مجموعه")
        app.waitForText("02177665544")
    }

    @Test
    fun staffMemberIsAddedWithPermissionsAndEdited() {
        openCloudHome()
        openTile("👥  کارکنان و مالی", "کارکنان")
        app.waitForText("کارمند پذیرش | 09120000003")
        app.tap("افزودن کارمند")
        app.type("نام و نام خانوادگی", "رضا صالحی")
        // The ten-digit number 0912000000 is rejected; appending 7 then makes the valid
        // 09120000007.
        app.type("شماره همراه کارمند", "0912000000")
        app.tap("ذخیره کارمند")
        app.waitForText("شماره همراه معتبر نیست.")
        app.type("شماره همراه کارمند", "7")
        // Tapping a permission's label switches it on for the new staff member.
        app.tap("کارهای در جریان")
        app.tap("ذخیره کارمند")
        app.waitForText("رضا صالحی | 09120000007")
        app.tap("رضا صالحی | 09120000007")
        // A second permission is switched on while editing, and the save goes to the PUT for staff
        // id 4.
        app.tap("ثبت آماده شدن")
        app.tap("ذخیره کارمند")
        savedOn("PUT /api/cloud-laundry/123456/staff/4")
        app.waitForText("افزودن کارمند")
        back()
        app.tap("کارکنان")
        app.waitForText("رضا صالحی | 09120000007")
        app.tap("رضا صالحی | 09120000007")
        // After the list is reloaded, the permission added in the edit must still read as On.
        assertTrue(app.onNodeWithText("ثبت آماده شدن").fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On)
    }

    @Test
    fun financeDefinitionsAreAddedAndEdited() {
        openCloudHome()
        openTile("👥  کارکنان و مالی", "تعاریف مالی")
        app.waitForText("بانک ملت")
        app.tap("حساب بانکی")
        app.tap("تعریف جدید")
        app.type("نام", "حساب جاری")
        app.tap("ذخیره")
        // A bank account can't be saved until its related bank is chosen.
        app.waitForText("بانک مرتبط را انتخاب کنید.")
        app.tap("بانک ملت")
        app.type("شماره حساب", "123456789")
        app.tap("ذخیره")
        app.waitForText("شماره حساب: 123456789")
        app.tap("ویرایش")
        clear("حساب جاری")
        app.type("نام", "حساب جاری اصلی")
        app.tap("ذخیره")
        app.waitForText("حساب جاری اصلی")
        app.waitForText("مرتبط با: بانک ملت")
        // The reason is set before the blocked flag, so the reopened screen has both the message
        // and the block.
        StubBackend.put("cloudLaundries.123456.finance.blockedReason", "دوره مالی بسته شده است.")
        StubBackend.put("cloudLaundries.123456.finance.blocked", true)
        back()
        app.tap("تعاریف مالی")
        app.waitForText("دوره مالی بسته شده است.")
        // A blocked finance screen shows the reason and no longer offers a new definition.
        assertTrue(app.onAllNodes(hasText("تعریف جدید")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun smsTemplatesAreSwitchedEditedResetAndSavedAndHistoryShows() {
        openCloudHome()
        openTile("⚙  تنظیمات", "پیامک")
        app.waitForText("ثبت فاکتور")
        app.tap("ارسال پیامک فعال باشد")
        // Index 2 switches the third toggleable after sending has been enabled.
        app.onAllNodes(isToggleable())[2].performClick()
        app.onAllNodes(hasText("ویرایش"))[0].performClick()
        clear("{customerName} عزیز، سفارش {invoiceNo} ثبت شد.")
        app.type("متن پیام", "سفارش {invoiceNo} ثبت شد.")
        // The preview fills {invoiceNo} with the sample invoice 1024.
        app.waitForText("سفارش 1024 ثبت شد.")
        app.tap("بازگردانی پیش‌فرض")
        // Restoring the default brings back the customer name, previewed as the sample customer.
        app.waitForText("سارا محمدی عزیز، سفارش 1024 ثبت شد.")
        // The restored default is cleared again, so the saved text is the plain message typed
        // next.
        clear("{customerName} عزیز، سفارش {invoiceNo} ثبت شد.")
        app.type("متن پیام", "سفارش شما ثبت شد.")
        app.tap("ذخیره تنظیمات پیامک")
        savedOn("PUT /api/cloud-laundry/123456/sms-settings")
        app.tap("تاریخچه پیامک‌ها")
        app.waitForText("سفارش 1021 آماده تحویل است.")
    }

    @Test
    fun staffWithWorkRightsMarksAPieceReadyAndDeliversFromTheInvoice() {
        // Signs in as a staff member with a mobile number and an eight-digit code.
        app.signInAsCloudStaff("09120000006", "11223344")
        // The staff home heads with the member's name and role separated by a bar.
        app.waitForText("مسئول اتو | اتوکار")
        app.tap("🧺  پذیرش و سفارش")
        // This member's rights open work in progress but not the customer list.
        assertTrue(app.onAllNodes(hasText("مشتریان")).fetchSemanticsNodes().isEmpty())
        app.tap("کارهای در جریان")
        app.waitForText("1001-1 | سارا محمدی | 590,000 ریال")
        app.tap("1001-1 | سارا محمدی | 590,000 ریال")
        // The counter reads ready pieces out of all pieces; marking the only piece ready turns 0
        // of 1 into 1 of 1.
        app.waitForText("0 از 1 آماده")
        app.onAllNodes(hasText("آماده شود"))[0].performClick()
        app.waitForText("1 از 1 آماده")
        // Staff actions go through the staff-auth session endpoints instead of the manager ones.
        savedOn("POST /api/cloud-laundry/123456/staff-auth/session/work-status")
        back()
        app.tap("فاکتورها")
        app.waitForText("1002-1 | علی رضایی | 450,000 ریال")
        app.tap("1002-1 | علی رضایی | 450,000 ریال")
        // Delivery is tried only once nothing remains to pay on the invoice.
        app.waitForText("مانده: 0 ریال")
        app.tap("تحویل")
        savedOn("POST /api/cloud-laundry/123456/staff-auth/session/invoice-status")
        // After delivery the pickup action is no longer offered.
        assertTrue(app.onAllNodes(hasText("جمع‌آوری")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun staffHomeShowsOnlyTheAllowedModules() {
        app.signInAsCloudStaff("09120000003", "12345678")
        // A reception member has no staff-and-finance group and no invoices tile, but can search
        // and add customers.
        app.waitForText("کارمند پذیرش | پذیرش")
        assertTrue(app.onAllNodes(hasText("👥  کارکنان و مالی")).fetchSemanticsNodes().isEmpty())
        app.tap("🧺  پذیرش و سفارش")
        assertTrue(app.onAllNodes(hasText("فاکتورها")).fetchSemanticsNodes().isEmpty())
        app.tap("مشتریان")
        app.type("جستجو", "0912765")
        app.waitForText("علی رضایی | 09127654321 | کد 1002")
        clear("0912765")
        app.tap("افزودن")
        app.type("نام مشتری", "نرگس کاظمی")
        app.type("شماره همراه", "09130000001")
        app.tap("ثبت")
        app.waitForText("نرگس کاظمی | 09130000001 | کد 1003")
        back()
        app.tap("خروج")
        // Logging out must reach the backend before the staff header disappears.
        savedOn("POST /api/cloud-laundry/123456/staff-auth/session/logout")
        app.waitUntil(15_000) { app.onAllNodes(hasText("کارمند پذیرش | پذیرش")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun invoiceDetailTakesPickupDeliveryAndPieceActionsAndSavesAPieceEdit() {
        openCloudHome()
        openTile("🧺  پذیرش و سفارش", "فاکتورها")
        app.waitForText("1001-1 | سارا محمدی | 590,000 ریال")
        app.tap("1001-1 | سارا محمدی | 590,000 ریال")
        app.waitForText("مانده: 590,000 ریال")
        app.tap("جمع‌آوری")
        // Pickup shows 3/3, which delivery then clears.
        app.waitForText("3/3")
        app.tap("تحویل")
        app.waitUntil(15_000) { app.onAllNodes(hasText("3/3")).fetchSemanticsNodes().isEmpty() }
        // The items tab counts one line, whose delivered state is undone before its piece is
        // edited.
        app.tap("اقلام (1)")
        app.waitForText("تحویل‌شده")
        app.tap("لغو تحویل")
        app.waitForText("ویرایش قلم")
        app.tap("ویرایش قلم")
        clear("مشکی")
        app.type("رنگ", "سرمه‌ای")
        app.type("یادداشت", "دکمه ندارد")
        app.tap("ذخیره قلم")
        app.waitForText("رنگ: سرمه‌ای  |  دکمه ندارد")
        // The piece edit goes to the PUT for piece 101 of invoice 1.
        assertTrue(backendLog().any { it.contains("PUT /api/cloud-laundry/123456/invoices/1/pieces/101 -> 200") })
    }

    @Test
    fun workListIsFilteredAndSearchedAndPiecesAndALineAreMarkedReady() {
        openCloudHome()
        openTile("🧺  پذیرش و سفارش", "کارهای در جریان")
        app.waitForText("1001-2 | سارا محمدی | 300,000 ریال")
        // The default filter lists 1001-2 but hides 1002-1.
        assertTrue(app.onAllNodes(hasText("1002-1 | علی رضایی | 450,000 ریال")).fetchSemanticsNodes().isEmpty())
        app.type("جستجو", "1001-2")
        // Searching 1001-2 must hide 1001-1; clearing the search brings it back.
        app.waitUntil(15_000) { app.onAllNodes(hasText("1001-1 | سارا محمدی | 590,000 ریال")).fetchSemanticsNodes().isEmpty() }
        clear("1001-2")
        app.waitForText("1001-1 | سارا محمدی | 590,000 ریال")
        app.tap("1001-1 | سارا محمدی | 590,000 ریال")
        app.waitForText("0 از 1 آماده")
        // Index 1 opens the details of the second line, whose confirmation marks both of its
        // pieces ready.
        app.onAllNodes(hasText("جزئیات"))[1].performClick()
        app.tap("تایید")
        app.waitForText("2 از 2 آماده")
        app.tap("آماده شود")
        app.waitForText("1 از 1 آماده")
        app.tap("بازگشت به فهرست")
        // The ready filter lists both invoices once their work is marked ready.
        app.tap("آماده")
        app.waitForText("1002-1 | علی رضایی | 450,000 ریال")
        app.waitForText("1001-1 | سارا محمدی | 590,000 ریال")
    }

    /**
     * The same quick approval and standard list as the first test, needed before an invoice can
     * use those services.
     */
    private fun applyStandardServices() {
        app.tap("تایید سریع و تنظیم فهرست استاندارد")
        app.waitForText("کت و شلوار")
        app.tap("اعمال فهرست استاندارد")
        app.waitForText("● اشتراک فعال")
    }

    @Test
    fun newInvoiceWithTwoServicesIsSubmittedWithTheBackendsTotalAndItsMistakesAreShown() {
        openCloudHome()
        applyStandardServices()
        openTile("🧺  پذیرش و سفارش", "فاکتورها")
        app.tap("فاکتور جدید")
        // Validation reports a missing customer first and only then a missing service.
        app.tap("ثبت فاکتور")
        app.waitForText("مشتری را انتخاب کنید.")
        app.chooseCustomerSara()
        app.tap("ثبت فاکتور")
        app.waitForText("حداقل یک خدمت به فاکتور اضافه کنید.")
        app.waitToSee("کت و شلوار ـ 350,000 ریال")
        app.tap("کت و شلوار ـ 350,000 ریال")
        app.tap("پیراهن ـ 120,000 ریال")
        // Index 1 adds a second shirt: 2 × 120,000 = 240,000 rials for that line.
        app.onAllNodes(hasText("+l"))[1].performClick()
        app.waitToSee("2 قلم | 240,000 ریال")
        app.onAllNodes(hasText("▼ مشاهده و ویرایش"))[1].performClick()
        app.onAllNodes(hasText("رنگ"))[0].performClick()
        app.tap("سفید")
        app.onAllNodes(hasText("تذکرات"))[0].performTextInput("یقه چرک")
        // 1001 characters is one over the 1000-character limit on remarks, so the next submit is
        // refused.
        app.onAllNodes(hasText("تذکرات"))[1].performTextInput("x".repeat(1001))
        app.tap("تاریخ تحویل")
        // Confirms the platform date picker on the UI thread, which accepts today and shows it as
        // yyyy-MM-dd.
        app.runOnUiThread { (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        app.waitToSee(LocalDate.now().toString())
        app.tap("ثبت فاکتور")
        app.waitToSee("تذکرات حداکثر ۱۰۰۰ نویسه است.")
        clear("x".repeat(1001))
        app.tap("ثبت فاکتور")
        // The accepted invoice totals 350,000 + 240,000 = 590,000 rials, shown as the backend's
        // 1001-3.
        app.waitToSee("1001-3 | سارا محمدی | 590,000 ریال")
    }

    @Test
    fun dyeInvoiceDraftIsKeptUntilSentAndLandsOnTheDyeList() {
        openCloudHome()
        openTile("🧺  پذیرش و سفارش", "فاکتورهای رنگرزی")
        app.waitForText("1001-2 | سارا محمدی | 300,000 ریال")
        app.tap("فاکتور رنگرزی جدید")
        app.chooseCustomerSara()
        app.waitToSee("رنگ مانتو ـ 300,000 ریال")
        app.tap("رنگ مانتو ـ 300,000 ریال")
        app.waitToSee("1 قلم | 300,000 ریال")
        // Leaving for the list and opening a new dye invoice again must bring back the unsent
        // draft.
        app.tap("بازگشت به فهرست")
        app.tap("فاکتور رنگرزی جدید")
        app.waitToSee("1 قلم | 300,000 ریال")
        app.tap("▼ مشاهده و ویرایش")
        app.tap("ثبت فاکتور")
        // Each dye piece needs a target service before the invoice can be sent.
        app.waitToSee("خدمت هدف هر قلم رنگرزی را وارد کنید.")
        app.type("خدمت هدف", "مشکی")
        app.tap("ثبت فاکتور")
        app.waitToSee("1001-3 | سارا محمدی | 300,000 ریال")
    }
}
