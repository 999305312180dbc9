/*
 * Checks the home tab from a fresh start: slider titles appear, one market group opens its product
 * list with prices, and another group shows the empty-group message.
 */
package ir.evtalia.mobile

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test

/** The home tab in a JVM of its own (see pom.xml): slider and market groups from the stand-in. */
class HomeTabTest : AppUnderTest() {
    @Test
    fun homeShowsSlidersInPriorityAndMarketGroupsWithTheirProducts() {
        app.waitForText("نرم‌افزار خشکشویی")
        app.onNodeWithText("بی‌نظیر؛ همه خدمات در یک اپ").assertIsDisplayed()
        app.onNodeWithText("تخفیف پاییزه خشکشویی").assertIsDisplayed()
        app.tap("نرم‌افزار خشکشویی")
        app.waitForText("اشتراک سالانه اپ موبایل")
        app.onNodeWithText("خشکشویی ابری").assertIsDisplayed()
        app.onNodeWithText("افزونه‌ها").assertIsDisplayed()
        // Prices are shown with comma thousands separators and the toman unit.
        app.onNodeWithText("3,900,000 تومان").assertIsDisplayed()
        // Back returns to the home tab, so the next group can be tapped.
        app.onNodeWithContentDescription("بازگشت").performClick()
        app.tap("تجهیزات")
        app.waitForText("محصولی در این گروه نیست.")
    }
}
