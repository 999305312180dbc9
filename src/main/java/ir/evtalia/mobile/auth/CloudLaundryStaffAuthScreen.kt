/*
 * Drives a staff sign-in flow for one company on the online API, using three views: a login form,
 * a password-reset challenge with a countdown, and a confirmation view shown after a reset
 * succeeds. All flow state lives in remembered MutableState holders inside
 * CloudLaundryStaffAuthScreen, and the helpers reset, resetChallenge, requestStaffAuth and
 * runRequest receive those holders and change them directly. Each server call goes through
 * runRequest, which allows only one request at a time and turns failures into the error text;
 * requestStaffAuth builds the path from the company key and checks the response shape. Once a
 * session token is stored, the screen either hands it to onSessionReady or shows
 * CloudLaundryStaffSessionScreen in place of the forms.
 */
package ir.evtalia.mobile.auth

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ir.evtalia.mobile.BrandBlue
import ir.evtalia.mobile.BrandNavy
import ir.evtalia.mobile.EvtaliaNotification
import ir.evtalia.mobile.EvtaliaNotificationMessage
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Converts Persian and Arabic-Indic digits to ASCII digits, keeping every other character.
internal fun passwordDigits(value: String): String = value.map {
    when (it) {
        in '\u06f0'..'\u06f9' -> '0' + (it - '\u06f0')
        in '\u0660'..'\u0669' -> '0' + (it - '\u0660')
        else -> it
    }
}.joinToString("")

/**
 * Keeps its own show flag in remember, so the visibility toggle is local to each field and resets
 * when the field leaves composition; the eye control is disabled along with the field.
 */
@Composable
internal fun StaffPasswordField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    enabled: Boolean
) {
    var show by remember { mutableStateOf(false) }
    OutlinedTextField(
        value,
        onChange,
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        trailingIcon = { StaffPasswordEye(show, { show = !show }, enabled) },
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true
    )
}

// Keeps only digits (ASCII, Persian or Arabic-Indic, normalized to ASCII), limited to max characters.
internal fun digits(value: String, max: Int): String = value.mapNotNull {
    // Conversion happens before take, so the limit counts normalized digits: digits("۰۹۱۲-abc", 3)
    // keeps "091" and drops the dash and letters.
    when (it) {
        in '0'..'9' -> it
        in '\u06f0'..'\u06f9' -> '0' + (it - '\u06f0')
        in '\u0660'..'\u0669' -> '0' + (it - '\u0660')
        else -> null
    }
}.joinToString("").take(max)

/**
 * The view is picked from state on every recomposition: a stored token wins, then gate, then a
 * non-empty challengeId, and otherwise the login form. company and mobile are never cleared by
 * reset, so they stay filled when the user goes back to the form.
 */
@Composable
fun CloudLaundryStaffAuthScreen(
    onBack: () -> Unit,
    onSessionReady: ((String, String, String) -> Unit)? = null
) {

    val appContext = LocalContext.current.applicationContext
    // Keyed on the application context, so one client is kept across recompositions and rebuilt
    // only if that context changes.
    val client = remember(appContext) {
        EvtaliaApiClient(appContext)
    }
    val scope = rememberCoroutineScope()
    val company = remember { mutableStateOf("") }
    val mobile = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val otp = remember { mutableStateOf("") }
    val newPass = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val challengeId = remember { mutableStateOf("") }
    val deadline = remember { mutableStateOf(0L) }
    val remaining = remember { mutableStateOf(0L) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val gate = remember { mutableStateOf(false) }
    val sessionToken = remember { mutableStateOf("") }
    val sessionDevice = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<EvtaliaNotificationMessage?>(null) }

    // LaunchedEffect is keyed on the token, so onSessionReady runs once per distinct token, and
    // returning early leaves this call with no UI; the token stays in state here and is not
    // cleared.
    if (sessionToken.value.isNotEmpty() && onSessionReady != null) {
        LaunchedEffect(sessionToken.value) {
            onSessionReady(company.value, sessionToken.value, sessionDevice.value)
        }
        return
    }
    // With no callback the session screen replaces the forms; its onClose runs a full reset, which
    // empties sessionToken, so the next recomposition shows the login form again with a sign-out
    // banner.
    if (sessionToken.value.isNotEmpty()) {
        CloudLaundryStaffSessionScreen(
            company = company.value,
            token = sessionToken.value,
            device = sessionDevice.value,
            onExit = {
                reset(
                    challengeId,
                    otp,
                    newPass,
                    confirm,
                    deadline,
                    remaining,
                    error,
                    password,
                    gate,
                    sessionToken,
                    sessionDevice
                )
                message.value = EvtaliaNotificationMessage("از حساب پرسنل خارج شدید.")
            }
        )
        return
    }

    // Back presses do nothing while a request runs. From the challenge or confirmation view they
    // return to the login form; only from the form itself do they leave through onBack.
    BackHandler {
        if (!busy.value) {
            if (challengeId.value.isNotEmpty() || gate.value) reset(
                challengeId,
                otp,
                newPass,
                confirm,
                deadline,
                remaining,
                error,
                password,
                gate,
                sessionToken,
                sessionDevice
            ) else onBack()
        }
    }

    // Counts down the seconds left until the deadline.
    LaunchedEffect(deadline.value) {
        // The effect restarts whenever deadline changes; the loop ends when deadline is set to 0
        // by a reset or when the countdown reaches zero.
        while (deadline.value > 0L) {
            // Adding 999 before dividing rounds up: 1500 ms left gives (1500 + 999) / 1000 = 2, 1
            // ms gives 1, and 0 or a past deadline gives 0 after coerceAtLeast.
            remaining.value =
                ((deadline.value - SystemClock.elapsedRealtime() + 999L) / 1000L).coerceAtLeast(0L)
            if (remaining.value == 0L) break
            // Polling every 250 ms keeps the displayed second within a quarter second of
            // elapsedRealtime, a clock that keeps running through device sleep and ignores
            // wall-clock changes.
            delay(250)
        }
    }

    // Forces right-to-left layout for the whole screen whatever the device locale, matching the
    // Persian labels.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F7FA)) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("ورود پرسنل", color = BrandNavy, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                    }
                }
                Text("نام دقیق مجموعه و حساب پرسنل", textAlign = TextAlign.Center, color = Color(0xFF6D7887))
                message.value?.let {
                    EvtaliaNotification(it, onDismiss = { message.value = null })
                }
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(Color.White), shape = RoundedCornerShape(18.dp)) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Branch order matters: gate is tested before challengeId, so while gate
                        // is true that view is shown even if a challenge has been stored.
                        when {
                            gate.value -> {
                                Text(
                                    "ورود پرسنل تایید شد",
                                    color = BrandBlue,
                                    fontWeight = FontWeight.Black,
                                    textAlign = TextAlign.Center
                                )
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    // Starts a password-reset request from the confirmation view,
                                    // reusing the company and mobile entered at login.
                                    Button(
                                        enabled = !busy.value,
                                        onClick = {
                                            val request =
                                                JSONObject().put("companyKey", company.value)
                                            runRequest(scope, busy, error) {
                                                // The request object is built at click time with the
                                                // company key, and mobile is added inside the
                                                // coroutine just before sending.
                                                val response = requestStaffAuth(
                                                    client, company, "request-password-reset",
                                                    request.put("mobile", mobile.value)
                                                )
                                                newPass.value = ""
                                                confirm.value = ""
                                                otp.value = ""
                                                challengeId.value = response.optString("challengeId")
                                                // Leaving the confirmation view lets the
                                                // challenge view show.
                                                gate.value = false
                                                // A missing cooldownSeconds reads as 0 through
                                                // optInt, so the deadline equals now and the
                                                // countdown reaches 0 at once.
                                                deadline.value =
                                                    SystemClock.elapsedRealtime() + response.optInt(
                                                        "cooldownSeconds"
                                                    ) * 1000L
                                            }
                                        },
                                        modifier = Modifier.weight(1f)
                                    ) {
                                        Text("تغییر رمز")
                                    }
                                    // Clears everything except company and mobile, including gate,
                                    // which brings back the login form.
                                    Button(
                                        enabled = !busy.value,
                                        onClick = {
                                            reset(
                                                challengeId,
                                                otp,
                                                newPass,
                                                confirm,
                                                deadline,
                                                remaining,
                                                error,
                                                password,
                                                gate,
                                                sessionToken,
                                                sessionDevice
                                            )
                                        },
                                        modifier = Modifier.weight(1f)
                                    ) {
                                        Text("ورود با حساب دیگر")
                                    }
                                }
                            }

                            challengeId.value.isNotEmpty() -> {
                                // Read once per recomposition, so the countdown text and the save
                                // button's enabled test use the same value.
                                val remainingSeconds = remaining.value
                                Text(
                                    "کد تاییدیه برای مدیر مجموعه ارسال شد.",
                                    textAlign = TextAlign.Center,
                                    color = Color(0xFF6D7887),
                                    modifier = Modifier.fillMaxWidth()
                                )
                                Text(
                                    if (remainingSeconds > 0) "زمان باقی مانده: $remainingSeconds ثانیه" else "زمان تایید تمام شده است.",
                                    textAlign = TextAlign.Center,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.fillMaxWidth()
                                )
                                OutlinedTextField(
                                    otp.value,
                                    {
                                        // Limits the code to 8 normalized digits; the save button
                                        // further requires at least 5.
                                        otp.value = digits(it, 8)
                                    },
                                    label = { Text("کد تاییدیه پنج تا هشت رقمی") },
                                    singleLine = true,
                                    shape = RoundedCornerShape(14.dp),
                                    modifier = Modifier.fillMaxWidth()
                                )
                                // The current password is required again here, and it is sent with
                                // the new one to verify-reset.
                                StaffPasswordField(password.value, { password.value = passwordDigits(it) }, "رمز لاگین پرسنل", !busy.value)
                                StaffPasswordField(newPass.value, { newPass.value = passwordDigits(it) }, "رمز جدید", !busy.value)
                                StaffPasswordField(confirm.value, { confirm.value = passwordDigits(it) }, "تکرار رمز جدید", !busy.value)

                                // Enabled only while time remains and all inputs are valid: otp
                                // "12345" (5 digits), newPass "abcd1234" (8 characters) and an
                                // identical confirm pass; a 4-digit code, a 7-character password
                                // or any mismatch keeps it disabled.
                                Button(
                                    enabled = !busy.value && remainingSeconds > 0 && otp.value.length in 5..8 && newPass.value.length >= 8 && newPass.value == confirm.value,
                                    onClick = {
                                        runRequest(scope, busy, error) {
                                            // The returned data is not read; reaching the next
                                            // line means requestStaffAuth accepted the response.
                                            requestStaffAuth(
                                                client,
                                                company,
                                                "verify-reset",
                                                JSONObject()
                                                    .put("companyKey", company.value)
                                                    .put("mobile", mobile.value)
                                                    .put("otp", otp.value)
                                                    .put("challengeId", challengeId.value)
                                                    .put("currentPassword", password.value)
                                                    .put("newPassword", newPass.value)
                                            )
                                            password.value = ""
                                            newPass.value = ""
                                            confirm.value = ""
                                            otp.value = ""
                                            // Emptying challengeId and zeroing deadline ends the
                                            // countdown loop, and setting gate shows the
                                            // confirmation view with a banner telling the user to
                                            // sign in with the new password.
                                            challengeId.value = ""
                                            deadline.value = 0L
                                            gate.value = true
                                            message.value =
                                                EvtaliaNotificationMessage("رمز پرسنل تغییر یافت. اکنون با رمز جدید وارد شوید.")
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text("ذخیره رمز جدید")
                                }
                                // Drops the challenge but leaves the login password, company and
                                // mobile, so the form reappears already filled.
                                TextButton(
                                    enabled = !busy.value,
                                    onClick = {
                                        resetChallenge(
                                            challengeId,
                                            otp,
                                            newPass,
                                            confirm,
                                            deadline,
                                            remaining,
                                            error
                                        )
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text("بازگشت به ورود")
                                }
                            }

                            else -> {
                                OutlinedTextField(
                                    company.value,
                                    {
                                        // Keeps only letters, digits, '.', '_' and '-', so
                                        // characters such as '/' or '?' never reach the company
                                        // segment of the request path in requestStaffAuth;
                                        // non-Latin letters still pass isLetterOrDigit.
                                        company.value = it.filter { char ->
                                            char.isLetterOrDigit() || char in "._-"
                                        }
                                    },
                                    label = { Text("نام دقیق مجموعه") },
                                    singleLine = true,
                                    shape = RoundedCornerShape(14.dp),
                                    modifier = Modifier.fillMaxWidth()
                                )
                                // Holds at most 11 normalized digits; sign-in and reset need
                                // exactly 11.
                                OutlinedTextField(
                                    mobile.value,
                                    { mobile.value = digits(it, 11) },
                                    label = { Text("شماره تلفن پرسنل") },
                                    singleLine = true,
                                    shape = RoundedCornerShape(14.dp),
                                    modifier = Modifier.fillMaxWidth()
                                )
                                StaffPasswordField(password.value, { password.value = passwordDigits(it) }, "رمز لاگین پرسنل", !busy.value)
                                // Needs a company key of at least 3 characters, an 11-digit mobile
                                // and a password of 8 or more characters; busy also blocks a
                                // second tap during the request.
                                Button(
                                    enabled = !busy.value && company.value.length >= 3 && mobile.value.length == 11 && password.value.length >= 8,
                                    onClick = {
                                        runRequest(scope, busy, error) {
                                            // getString throws when either field is missing, and
                                            // runRequest then shows the generic connection error
                                            // while sessionToken stays empty.
                                            val response = requestStaffAuth(
                                                client,
                                                company,
                                                "login",
                                                JSONObject()
                                                    .put("companyKey", company.value)
                                                    .put("mobile", mobile.value)
                                                    .put("password", password.value)
                                            )
                                            // The device id is stored before the token, because a
                                            // non-empty token is what switches the screen on the
                                            // next recomposition and that switch reads
                                            // sessionDevice.
                                            sessionDevice.value =
                                                response.getString("sessionDeviceId")
                                            sessionToken.value =
                                                response.getString("sessionToken")
                                            error.value = ""
                                            password.value = ""
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text("ورود")
                                }
                                Spacer(Modifier.weight(1f))
                                // Unlike login, asking for a reset does not need the password.
                                TextButton(
                                    enabled = !busy.value && company.value.length >= 3 && mobile.value.length == 11,
                                    onClick = {
                                        runRequest(scope, busy, error) {
                                            val response = requestStaffAuth(
                                                client,
                                                company,
                                                "request-password-reset",
                                                JSONObject()
                                                    .put("companyKey", company.value)
                                                    .put("mobile", mobile.value)
                                            )
                                            // optString returns an empty string when challengeId
                                            // is absent, and in that case the login form stays on
                                            // screen.
                                            challengeId.value = response.optString("challengeId")
                                            deadline.value =
                                                SystemClock.elapsedRealtime() + response.optInt(
                                                    "cooldownSeconds"
                                                ) * 1000L
                                            // Fields are cleared only after a successful response;
                                            // if the request fails, runRequest exits before
                                            // reaching them and the user's input is kept.
                                            password.value = ""
                                            newPass.value = ""
                                            confirm.value = ""
                                            otp.value = ""
                                            error.value = ""
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text("فراموشی رمز")
                                }
                            }
                        }
                        // Shown under whichever view is active; runRequest clears it at the start
                        // of each new request.
                        error.value.takeIf { it.isNotEmpty() }?.let {
                            Text(
                                it,
                                color = Color(0xFFE56C6C),
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        if (busy.value) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                    }
                }
            }
        }
    }
}

/**
 * Ends a reset challenge. remaining is zeroed here because, once deadline is 0, the countdown loop
 * no longer runs to update it.
 */
private fun resetChallenge(
    challenge: MutableState<String>,
    otp: MutableState<String>,
    newPass: MutableState<String>,
    confirm: MutableState<String>,
    deadline: MutableState<Long>,
    remaining: MutableState<Long>,
    error: MutableState<String>
) {
    challenge.value = ""
    otp.value = ""
    newPass.value = ""
    confirm.value = ""
    deadline.value = 0L
    remaining.value = 0L
    error.value = ""
}

/**
 * Full sign-out reset: the challenge fields plus password, gate and the session pair. It does not
 * touch company, mobile or the banner, so callers set message themselves.
 */
private fun reset(
    challenge: MutableState<String>,
    otp: MutableState<String>,
    newPass: MutableState<String>,
    confirm: MutableState<String>,
    deadline: MutableState<Long>,
    remaining: MutableState<Long>,
    error: MutableState<String>,
    password: MutableState<String>,
    gate: MutableState<Boolean>,
    sessionToken: MutableState<String>,
    sessionDevice: MutableState<String>
) {
    resetChallenge(challenge, otp, newPass, confirm, deadline, remaining, error)
    password.value = ""
    gate.value = false
    sessionToken.value = ""
    sessionDevice.value = ""
}

/**
 * Posts body to the staff-auth action path for the company and returns the data object, or throws
 * if the response does not have the expected shape.
 */
private suspend fun requestStaffAuth(
    client: EvtaliaApiClient,
    company: MutableState<String>,
    action: String,
    body: JSONObject
): JSONObject {
    // company.value is read at call time, so the path uses whatever key the field held when the
    // coroutine ran.
    val json = client.postJson(
        EvtaliaApiConfig.Service.ONLINE_API,
        "cloud-laundry/${company.value}/staff-auth/$action",
        body
    )
    // This error is the standard library function that throws IllegalStateException, not the
    // screen's error state; runRequest catches it as a plain Exception and shows the generic
    // message, not this text.
    if (!json.optBoolean("success")) error("پاسخ احراز هویت معتبر نیست.")
    // getJSONObject throws JSONException when data is missing or not an object, which also ends in
    // the generic message.
    val data = json.getJSONObject("data")
    if (!data.has("accessGranted")) error("پاسخ غیرمنتظره سرور.")
    // Granted access is checked further: status must be SESSION_READY and sessionToken exactly 64
    // hex digits, so a 63-character token or one with a 'g' makes check throw. When accessGranted
    // is false, data is returned unchecked.
    if (data.optBoolean("accessGranted")) check(
        data.optString("status") == "SESSION_READY" &&
                Regex("""[0-9a-fA-F]{64}""").matches(data.optString("sessionToken"))
    )
    return data
}

/**
 * Runs block on the composition's scope with single-flight protection: busy blocks a new request
 * until finally clears it.
 */
private fun runRequest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    block: suspend () -> Unit
) {
    // A second call during a request returns at once and drops its block, not queuing it.
    if (busy.value) return
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: EvtaliaApiClient.ApiException) {
            // A 404 shows a fixed message that staff sign-in is not yet active for this company;
            // any other API status shows the server's own message.
            error.value = if (e.statusCode == 404) "ورود پرسنل برای این مجموعه هنوز فعال نشده است." else e.responseMessage
        } catch (e: Exception) {
            // Catches everything else, including the IllegalStateException and JSONException
            // raised while checking responses, and shows one generic retry message.
            error.value = "ارتباط یا پاسخ سرور کامل نبود؛ دوباره تلاش کنید."
        } finally {
            busy.value = false
        }
    }
}
