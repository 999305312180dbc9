package ir.evtalia.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1600dp")
class CourierAppTest {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubBackendRule()).around(app)

    @Test
    fun dashboardCountsTheCouriersOpenPickupsAndDeliveries() {
        app.waitForText("مجموعه\u200cها")
        app.tap("مجموعه\u200cها")
        app.tap("پرسنل یک مجموعه هستم")
        app.signInAsPersonnel("09120000002", "Personnel-2026")
        app.waitForText("خانه")
        app.tap("مجموعه\u200cها")
        app.waitForText("خشکشویی مرکزی")
        app.tap("خشکشویی مرکزی")
        app.waitForText("مأموریت‌های من")
        app.tap("مأموریت‌های من")
        app.waitForText("سفارش‌های قابل دریافت")
        // One mission without a receipt to pick up; two invoices to deliver.
        app.waitForText("1")
        app.waitForText("2")
    }
}
