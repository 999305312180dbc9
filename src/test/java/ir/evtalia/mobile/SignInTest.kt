/*
 * Covers sign-in for each account type, reading each SMS code from the backend log through
 * codeSentTo. The accounts are a manager signing in by code, a new manager who registers,
 * personnel who activate with an initial password, and cloud staff using a laundry code and
 * password, including password changes. Sessions must survive activity recreation, with logout and
 * token refresh confirmed in the log. Wrong input must show each screen's own message without
 * signing anyone in.
 */
package ir.evtalia.mobile

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppUnderTest() {
    private fun openSignIn() {
        app.waitForText("پروفایل")
        app.tap("پروفایل")
        app.tap("ورود یا ثبت‌نام")
    }

    @Test
    fun managerSignsInWithCodeRestartsSignedInAndLogsOut() {
        openSignIn()
        app.type("شماره موبایل", "09120000001")
        app.tap("درخواست کد تأیید")
        app.waitForText("بررسی کد")
        app.type("کد تأیید", codeSentTo("09120000001"))
        app.tap("بررسی کد")
        app.waitForText("خانه")
        app.tap("پروفایل")
        app.onNodeWithText("خروج از حساب").assertIsDisplayed()

        // Recreating the activity must keep the manager signed in. Logging out then has to reach
        // the backend.
        app.activityRule.scenario.recreate()
        app.waitForText("پروفایل")
        app.tap("پروفایل")
        app.waitForText("خروج از حساب")
        app.tap("خروج از حساب")
        app.waitForText("ورود یا ثبت‌نام")
        app.waitUntil(5_000) { backendLog().any { it == "POST /api/auth/logout -> 200" } }
    }

    @Test
    fun newManagerCompletesRegistration() {
        openSignIn()
        // For a non-negative nanoTime, 1,000,000 plus a remainder below 8,999,999 gives seven
        // digits; a remainder of 0 yields 09121000000. A fresh number each run takes the
        // registration path.
        val mobile = "0912" + (1000000 + System.nanoTime() % 8999999)
        app.type("شماره موبایل", mobile)
        app.tap("درخواست کد تأیید")
        app.waitForText("بررسی کد")
        app.type("کد تأیید", codeSentTo(mobile))
        app.tap("بررسی کد")
        // A number with no account is sent to the registration form after the code is checked.
        app.waitForText("ثبت‌نام")
        app.type("نام و نام خانوادگی", "مدیر تازه")
        app.tap("ثبت‌نام")
        app.waitForText("خانه")
        app.tap("پروفایل")
        app.waitForText("خروج از حساب")
    }

    @Test
    fun personnelActivatesSignsInAndIsRenewedOnRestart() {
        app.waitForText("مجموعه\u200cها")
        app.tap("مجموعه\u200cها")
        app.tap("پرسنل یک مجموعه هستم")
        app.type("شماره موبایل", "09120000004")
        app.type("رمز عبور", "wrong-password")
        app.tap("ورود")
        app.waitForText("شماره موبایل یا رمز عبور معتبر نیست.")
        // Replaces the wrong password instead of appending to it, as type would.
        app.onNodeWithText("رمز عبور").performTextReplacement("Initial-1234")
        app.tap("ورود")
        // The initial password leads to mobile confirmation, where a code and a personal password
        // are set.
        app.waitForText("تأیید موبایل")
        app.type("کد تأیید", codeSentTo("09120000004"))
        app.type("رمز جدید", "Personal-5678")
        app.type("تکرار رمز جدید", "Personal-5678")
        app.tap("تأیید موبایل")
        app.waitForText("ورود با رمز شخصی")
        app.tap("ورود با رمز شخصی")
        app.type("رمز عبور", "Personal-5678")
        app.tap("ورود")
        app.waitForText("خانه")

        app.activityRule.scenario.recreate()
        // After recreation, the personnel session is renewed through the refresh call, which is
        // awaited in the log.
        app.waitUntil(15_000) { backendLog().any { it == "POST /api/personnel-auth/refresh -> 200" } }
        app.waitForText("پروفایل")
        app.tap("پروفایل")
        app.waitForText("خروج از حساب")
    }

    @Test
    fun cloudStaffSignsInWithLaundryCodeAndOpensStaffHome() {
        app.signInAsCloudStaff("09120000003", "12345678")
        app.waitForText("کارمند پذیرش | پذیرش")
    }

    @Test
    fun cloudStaffChangesThePasswordTwiceFromTheConfirmationView() {
        openSignIn()
        app.tap("حساب سرویس فروشگاهی")
        app.type("نام دقیق مجموعه", "123456")
        app.type("شماره تلفن پرسنل", "09120000003")
        // Round 1 goes through forgot-password and replaces 12345678 with abcd1231. Round 2
        // changes it again, logging in with abcd1231 and setting abcd1232.
        for (round in 1..2) {
            app.tap(if (round == 1) "فراموشی رمز" else "تغییر رمز")
            app.waitForText("کد تاییدیه برای مدیر مجموعه ارسال شد.")
            app.type("کد تاییدیه پنج تا هشت رقمی", codeSentTo("09120000003"))
            app.type("رمز لاگین پرسنل", if (round == 1) "12345678" else "abcd1231")
            app.type("رمز جدید", "abcd123$round")
            app.type("تکرار رمز جدید", "abcd123$round")
            app.tap("ذخیره رمز جدید")
            app.waitForText("ورود پرسنل تایید شد")
        }
    }

    @Test
    fun wrongInputShowsTheScreensOwnMessage() {
        openSignIn()
        app.tap("درخواست کد تأیید")
        app.waitForText("شماره موبایل معتبر نیست.")
        app.type("شماره موبایل", "09120000001")
        app.tap("درخواست کد تأیید")
        app.waitForText("بررسی کد")
        // The wrong code is whichever of 11111 and 22222 differs from the code actually sent.
        val wrong = if (codeSentTo("09120000001") == "11111") "22222" else "11111"
        app.type("کد تأیید", wrong)
        app.tap("بررسی کد")
        app.waitForText("کد تأیید نادرست یا منقضی است.")
        // The absence of a sign-out button shows that the wrong code left the user signed out.
        assertTrue(app.onAllNodes(androidx.compose.ui.test.hasText("خروج از حساب")).fetchSemanticsNodes().isEmpty())
    }
}
