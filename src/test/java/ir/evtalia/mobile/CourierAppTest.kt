/*
 * Drives the courier flows end to end against the running backend: reaching the courier dashboard
 * through the personnel tenant list, counting open pickups and deliveries, issuing and editing a
 * pickup receipt, and completing an invoice's delivery with one or more payments. The first class
 * inherits the app and backend from AppUnderTest and checks results both on screen and in the
 * backend log. Its helpers chain, so openDeliveryPaymentsOf7001 starts from openDashboard. The
 * second class composes the delivery completion screen on its own, with no backend, to check that
 * added payments survive a saved-state restore.
 */
package ir.evtalia.mobile

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import evtalia.stub.StubBackend
import org.junit.Assert.assertTrue
import java.math.BigDecimal
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class CourierAppTest : AppUnderTest() {
    /**
     * Signs in as the seeded courier and opens the tenant, then waits for the pickup entry, so
     * each test starts on the courier dashboard.
     */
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
    fun pickupIssuesAReceiptThatCanBeEditedAndResubmitted() {
        openDashboard()
        app.tap("سفارش‌های قابل دریافت")
        app.waitForText("خانم رضایی")
        app.tap("خانم رضایی")
        app.tap("دریافت لباس‌ها")
        app.waitForText("بررسی سفارش")
        // Each + button raises one service's quantity. Two taps on the first and one on the second
        // give 3 items over 2 services, which is the summary awaited below.
        val plus = app.onAllNodes(hasText("+"))
        plus[0].performClick()
        plus[0].performClick()
        plus[1].performClick()
        app.tap("بررسی سفارش")
        app.waitForText("3 قلم لباس از 2 نوع خدمت")
        app.tap("ثبت رسید")
        app.waitForText("رسید 903")
        // Besides the receipt shown on screen, the backend log must record a successful receipt
        // POST.
        assertTrue(backendLog().any { it.contains("POST /api/laundry/pickup-receipts -> 200") })
        app.tap("رسید 903")
        app.waitForText("اصلاح رسید")
        app.tap("اصلاح رسید")
        app.waitForText("بررسی سفارش")
        // One more tap on the second service turns the 3 items into 4, still over 2 services.
        app.onAllNodes(hasText("+"))[1].performClick()
        app.tap("بررسی سفارش")
        app.waitForText("4 قلم لباس از 2 نوع خدمت")
        app.tap("ثبت اصلاح رسید")
        // The edit goes out as a PUT to the courier path of receipt 903. The log is polled because
        // the request may land after the screen has already changed.
        app.waitUntil(15_000) { backendLog().any { it.contains("PUT /api/laundry/pickup-receipts/courier/903 -> 200") } }
    }

    private fun openDeliveryPaymentsOf7001() {
        openDashboard()
        app.tap("فاکتورهای آماده تحویل")
        app.waitForText("#7001")
        app.tap("#7001")
        app.waitForText("ثبت دریافت")
        app.tap("ثبت دریافت")
    }

    @Test
    fun deliveryWithTwoPaymentsLeavesTheList() {
        openDeliveryPaymentsOf7001()
        app.tap("نقدی")
        // Adding a cash payment while the amount is still empty must be refused with the
        // invalid-amount message before any real amount is typed.
        app.tap("اضافه کردن دریافت")
        app.waitForText("مبلغ دریافت معتبر نیست.")
        app.type("مبلغ دریافت", "1000000")
        app.tap("اضافه کردن دریافت")
        app.waitForText("1. نقدی")
        app.tap("کارت‌به‌کارت")
        // The 1,000,000 cash payment plus this 250,000 card-to-card payment make 1,250,000, the
        // sum the next test pays in a single cash entry.
        app.type("مبلغ دریافت", "250000")
        app.type("کد رهگیری / مرجع", "TR-55")
        app.tap("اضافه کردن دریافت")
        app.waitForText("رهگیری: TR-55")
        app.tap("ثبت تحویل")
        app.tap("تایید تحویل")
        app.waitForText("ثبت تحویل با موفقیت انجام شد و فاکتور از فهرست حذف شد.")
        app.tap("باشه")
        // Waiting for #7002 confirms that the list has reloaded, so the absence check on #7001
        // below cannot pass on a list that is still empty.
        app.waitForText("#7002", timeoutMillis = 45_000)
        assertTrue(app.onAllNodes(hasText("#7001")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun completionSentWhileTheBackendIsDownIsSentOnTheNextVisit() {
        openDeliveryPaymentsOf7001()
        app.tap("نقدی")
        app.type("مبلغ دریافت", "1250000")
        app.tap("اضافه کردن دریافت")
        app.waitForText("1. نقدی")
        // With the backend stopped, confirming the delivery must fail and show the failure
        // message.
        StubBackend.stop()
        try {
            app.tap("ثبت تحویل")
            app.tap("تایید تحویل")
            app.waitForText("ثبت تحویل ناموفق بود")
            app.tap("باشه")
        } finally {
            // Restarted in finally, so the backend is up again however the try block ends.
            StubBackend.start()
        }
        // The two back presses leave the payment screen, so the ready-for-delivery entry can be
        // tapped again and its list reloaded.
        app.onNodeWithContentDescription("بازگشت").performClick()
        app.onNodeWithContentDescription("بازگشت").performClick()
        app.tap("فاکتورهای آماده تحویل")
        // The failed completion is kept and flagged for another look. Tapping submit again sends
        // it, now that the backend is back.
        app.waitForText("نیاز به بررسی مجدد")
        app.tap("ثبت تحویل")
        app.waitUntil(15_000) { backendLog().any { it.contains("POST /api/laundry/delivery-missions/complete -> 200") } }
        app.waitForText("#7002")
        assertTrue(app.onAllNodes(hasText("#7001")).fetchSemanticsNodes().isEmpty())
    }
}

/** The delivery completion screen brought back from its saved state, as a recreated activity does. */
@RunWith(RobolectricTestRunner::class)
class CourierDeliveryCompletionRestoreTest {
    /**
     * Hosts the content in a plain ComponentActivity, which the rule chain below registers first.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Robolectric's package manager must know ComponentActivity before the compose rule
        // launches it, so this runs as the outer rule.
        override fun before() {
            val application = RuntimeEnvironment.getApplication()
            shadowOf(application.packageManager).addActivityIfNotPresent(ComponentName(application, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun addedPaymentsAreRestoredWithTheCompletionId() {
        // Wraps the compose rule so that saved-instance state can be saved and restored without
        // recreating the activity.
        val restoration = StateRestorationTester(compose)
        restoration.setContent {
            // The screen stands alone here with no-op callbacks, so only its own state is
            // exercised.
            CourierDeliveryCompletionScreen(7001, 7001, "مشتری", "", "", BigDecimal("1250000"), onBack = {}, onSubmit = {})
        }
        compose.tap("ثبت دریافت")
        compose.tap("نقدی")
        compose.type("مبلغ دریافت", "1000000")
        compose.tap("اضافه کردن دریافت")
        compose.waitForText("1. نقدی")
        // Disposes the content and recomposes it from saved state. The cash row must still be
        // listed afterwards.
        restoration.emulateSavedInstanceStateRestore()
        compose.waitForText("1. نقدی")
    }
}
