package ir.evtalia.mobile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertTrue
import org.junit.Test

class CloudLaundryTest : AppUnderTest() {
    private fun openCloudHome() = app.openManagerBusiness("خشکشویی ابری نمونه", "● اشتراک فعال")

    private fun openTile(group: String, tile: String) {
        app.tap(group)
        app.tap(tile)
    }

    private fun back() = app.onNodeWithContentDescription("بازگشت").performClick()

    @Test
    fun managerOpensTheDashboardAndAppliesTheStandardServices() {
        openCloudHome()
        assertTrue(backendLog().any { it.contains("POST /api/cloud-laundry/123456/activate -> 200") })
        app.tap("تایید سریع و تنظیم فهرست استاندارد")
        app.waitForText("کت و شلوار")
        app.tap("اعمال فهرست استاندارد")
        app.waitForText("● اشتراک فعال")
        openTile("👔  خدمات و قیمت‌ها", "خدمات")
        app.waitForText("کت و شلوار ـ 350,000 ریال")
        app.waitForText("پتو دونفره ـ 450,000 ریال")
    }

    @Test
    fun customersAreSearchedAddedAndEditedAndADuplicateMobileIsAsked() {
        openCloudHome()
        openTile("🧺  پذیرش و سفارش", "مشتریان")
        app.waitForText("علی رضایی | 09127654321 | کد 1002")
        app.type("جستجو", "09121234567")
        app.waitUntil(15_000) { app.onAllNodes(hasText("علی رضایی | 09127654321 | کد 1002")).fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("09121234567").performTextClearance()
        app.tap("افزودن")
        app.tap("ثبت")
        app.waitForText("نام مشتری الزامی است.")
        app.type("نام مشتری", "نرگس کاظمی")
        app.type("شماره همراه", "09130000001")
        app.tap("ثبت")
        app.waitForText("نرگس کاظمی | 09130000001 | کد 1003")
        app.tap("افزودن")
        app.type("نام مشتری", "سارا محمدی دوم")
        app.type("شماره همراه", "09121234567")
        app.tap("ثبت")
        app.waitForText("این شماره همراه قبلاً با کد اشتراک 1001 ثبت شده است. مشترک جداگانه ایجاد شود؟")
        app.tap("ثبت جداگانه")
        app.waitForText("سارا محمدی دوم | 09121234567 | کد 1004")
        app.tap("نرگس کاظمی | 09130000001 | کد 1003")
        app.onNodeWithText("نرگس کاظمی").performTextClearance()
        app.type("نام مشتری", "نرگس کاظمی‌نیا")
        app.tap("ذخیره تغییرات")
        app.waitForText("نرگس کاظمی‌نیا | 09130000001 | کد 1003")
    }
}
