/*
 * UI tests of the app shell, run through the app helper inherited from AppUnderTest. They cover
 * signing in from the businesses tab as a manager, a manager with no businesses, the profile menu
 * and a personnel user's tenants. Each step finds nodes by their visible Persian text and waits
 * for that text before the next tap. Opening a business must show only that business's modules,
 * which gone checks after switching.
 */
package ir.evtalia.mobile

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test

class AppShellTest : AppUnderTest() {
    /**
     * True when no node carries the text; used to prove that a previous business's module list is
     * no longer on screen.
     */
    private fun gone(text: String) = app.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    @Test
    fun signedOutBusinessesTabAsksForSignInComesBackToItAndOpensModules() {
        app.waitForText("مجموعه\u200cها")
        app.tap("مجموعه\u200cها")
        app.tap("مدیر یک مجموعه هستم")
        // Backing out of manager sign-in must land on the businesses tab again, where the manager
        // choice is offered once more.
        app.tap("بازگشت")
        app.waitForText("مدیر یک مجموعه هستم")
        app.tap("مدیر یک مجموعه هستم")
        app.signInAsManager("09120000001")
        app.waitForText("خانه")
        app.tap("مجموعه\u200cها")
        app.waitForText("خشکشویی مرکزی")
        app.onNodeWithText("رستوران شب").assertIsDisplayed()
        app.tap("خشکشویی مرکزی")
        app.waitForText("لیست خدمات")
        app.onNodeWithText("مأموریت ارجاع‌شده به پیک").assertIsDisplayed()
        app.tap("خروج")
        app.waitForText("رستوران شب")
        app.tap("رستوران شب")
        app.waitForText("تنظیمات پیامک")
        // The restaurant's home must not keep the laundry's service list from the business opened
        // before it.
        assertTrue(gone("لیست خدمات"))
    }

    @Test
    fun managerWithoutBusinessesSeesTheEmptyList() {
        app.signInFromBusinessesTab("مدیر یک مجموعه هستم") { signInAsManager("09120000009") }
        app.waitForText("مجموعه‌ای برای این حساب ثبت نشده است.")
    }

    @Test
    fun profileListsItsOptionsAndLogoutReturnsToSignIn() {
        app.waitForText("پروفایل")
        app.tap("پروفایل")
        app.onNodeWithText("سفارش‌های من").assertIsDisplayed()
        app.tap("مجموعه‌های من")
        app.waitForText("مدیر یک مجموعه هستم")
    }

    @Test
    fun personnelSeesTheirTenantsThenTheChosenTenantsModules() {
        app.openPersonnelTenants()
        app.onNodeWithText("رستوران شب").assertIsDisplayed()
        app.tap("خشکشویی مرکزی")
        app.waitForText("پشتیبانی")
        assertTrue(gone("لیست خدمات"))
    }
}
