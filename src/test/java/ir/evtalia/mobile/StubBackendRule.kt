package ir.evtalia.mobile

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import evtalia.stub.AndroidKeyStoreStandIn
import evtalia.stub.StubBackend
import java.io.File
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Starts the stand-in backend (stubs/) once per JVM and resets its state to the seed, before the activity. */
class StubBackendRule : ExternalResource() {
    override fun before() {
        StubBackend.start()
        StubBackend.reset()
        AndroidKeyStoreStandIn.install()
    }
}

/** The stand-in backend's log, as a person watching it would read it. */
fun backendLog(): List<String> = File("target/stub-backend.log").takeIf { it.exists() }?.readLines().orEmpty()

/** The last code the stand-in "sent by SMS" to [mobile]. */
fun codeSentTo(mobile: String): String =
    backendLog().last { it.startsWith("SMS to $mobile:") }.substringAfterLast(' ')

/** Scrolls a lazy list that holds a node with [text] (not yet composed while off screen) to it. */
fun SemanticsNodeInteractionsProvider.reveal(text: String) {
    if (onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()) return
    val lists = onAllNodes(hasScrollToNodeAction())
    for (i in lists.fetchSemanticsNodes().indices) runCatching { lists[i].performScrollToNode(hasText(text)) }
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [text] in a lazy list, scrolling the lists to it (they move while it is sought). */
fun ComposeTestRule.waitToSee(text: String) = waitUntil(15_000) { reveal(text); onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the one node with [text], scrolled into view first where it sits in a scrolling column or list. */
fun SemanticsNodeInteractionsProvider.tap(text: String) {
    reveal(text)
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}

fun SemanticsNodeInteractionsProvider.type(label: String, value: String) { onNodeWithText(label).performTextInput(value) }

/** On the open sign-in screen (manager form): asks for a code, reads it from the log, sends it. */
fun ComposeTestRule.signInAsManager(mobile: String) {
    type("شماره موبایل", mobile)
    tap("درخواست کد تأیید")
    waitForText("بررسی کد")
    type("کد تأیید", codeSentTo(mobile))
    tap("بررسی کد")
}

/** On the open personnel sign-in form. */
fun ComposeTestRule.signInAsPersonnel(mobile: String, password: String) {
    type("شماره موبایل", mobile)
    type("رمز عبور", password)
    tap("ورود")
}

/**
 * From the start: chooses [role] on the signed-out businesses tab, signs in with [signIn], and
 * returns to the businesses tab (sign-in lands on the home tab).
 */
fun ComposeTestRule.signInFromBusinessesTab(role: String, signIn: ComposeTestRule.() -> Unit) {
    waitForText("مجموعه\u200cها")
    tap("مجموعه\u200cها")
    tap(role)
    signIn()
    waitForText("خانه")
    tap("مجموعه\u200cها")
}

/** From the start: signs in as the seeded manager and opens [business]'s menu. */
fun ComposeTestRule.openManagerBusiness(business: String = "خشکشویی مرکزی", menuEntry: String = "پشتیبانی") {
    signInFromBusinessesTab("مدیر یک مجموعه هستم") { signInAsManager("09120000001") }
    waitForText(business)
    tap(business)
    waitForText(menuEntry)
}

/** From the start: signs in as the seeded courier and waits for the tenant list. */
fun ComposeTestRule.openPersonnelTenants() {
    signInFromBusinessesTab("پرسنل یک مجموعه هستم") { signInAsPersonnel("09120000002", "Personnel-2026") }
    waitForText("خشکشویی مرکزی")
}

/** From the start: signs in as a staff member of cloud laundry 123456 and opens the staff home. */
fun ComposeTestRule.signInAsCloudStaff(mobile: String, password: String) {
    waitForText("پروفایل")
    tap("پروفایل")
    tap("ورود یا ثبت‌نام")
    tap("حساب سرویس فروشگاهی")
    type("نام دقیق مجموعه", "123456")
    type("شماره تلفن پرسنل", mobile)
    type("رمز لاگین پرسنل", password)
    tap("ورود")
    waitForText("پروفایل")
    tap("مجموعه\u200cها")
}

/** In a cloud invoice draft: finds customer 1001 (سارا محمدی) by mobile and chooses them. */
fun ComposeTestRule.chooseCustomerSara() {
    type("موبایل", "0912123")
    waitUntil(15_000) { onAllNodes(hasText("کد: 1001", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText("کد: 1001", substring = true)).performClick()
    waitForText("کد اشتراک: 1001")
}

/** The app started under Robolectric with the stand-in backend running, driven through Compose. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1600dp")
abstract class AppUnderTest {
    protected val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubBackendRule()).around(app)
}
