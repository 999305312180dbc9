/*
 * Renders the sign-in screen for managers, guests and personnel, and holds the shared helper that
 * sends personnel requests to the online API. The composable keeps every field and step counter as
 * local Compose state, and each branch of its layout is picked from loginType, step, personnelStep
 * and personnelActivationMode. The submit button clears error and info, then launches a coroutine
 * that calls authScreenSubmit with the state holders behind those fields. postPersonnelRequest
 * turns HTTP failures and responses without a success flag into an IllegalStateException whose
 * message is shown to the user. It returns the raw body in one case: a login 403 that asks for
 * activation.
 */
package ir.evtalia.mobile.auth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * ARGB colour literal with full alpha, used for titles, informational text and the selected mode
 * button.
 */
private val AuthNavy = Color(0xFF123F6C)
/**
 * Accent colour for the primary action buttons, also with full alpha.
 */
private val AuthOrange = Color(0xFFFF8C00)

/**
 * Posts payload to endpoint on the ONLINE_API service and returns the parsed JSON body. Callers
 * get either a body whose success flag is true or, for a login that needs activation, a body with
 * requiresActivation set; every other outcome throws IllegalStateException.
 */
internal suspend fun postPersonnelRequest(
    context: Context,
    endpoint: String,
    payload: JSONObject,
): JSONObject {
    // The client is built from the application context, so a caller passing an Activity does not
    // tie the client to that Activity.
    val client = EvtaliaApiClient(context.applicationContext)
    val response = try {
        client.postJson(EvtaliaApiConfig.Service.ONLINE_API, endpoint, payload)
    } catch (exception: EvtaliaApiClient.ApiException) {
        // A 403 on login may carry a body telling that the account still needs activation.
        if (
            endpoint == "personnel-auth/login" &&
            exception.statusCode == 403
        ) {
            // runCatching turns an unparsable or non-JSON error body into null, so the code falls
            // through to the generic 403 message and does not throw a parse error.
            val body = runCatching { JSONObject(exception.responseBody) }.getOrNull()
            if (body != null && body.optBoolean("requiresActivation", false)) {
                // This early return skips the success check further down, so the caller must test
                // requiresActivation itself. For example, a body of {"requiresActivation":true}
                // with no success field is returned as is.
                return body
            }
        }
        // Maps the status code to a fixed localized fallback message. Any code not listed, for
        // example 500, gives the generic text with the number added, as in "HTTP 500".
        val userMessage = when (exception.statusCode) {
            307, 308 -> "آدرس سرویس تغییر مسیر داده است؛ تنظیمات سرور را بررسی کنید."
            400 -> "اطلاعات فعال‌سازی معتبر نیست."
            401 -> "شماره موبایل یا رمز عبور معتبر نیست."
            403 -> "حساب نیاز به فعال‌سازی دارد یا اتصال امن برقرار نیست."
            409 -> "وضعیت حساب تغییر کرده است؛ دوباره تلاش کنید."
            429 -> "تعداد درخواست‌ها بیش از حد مجاز است؛ کمی بعد تلاش کنید."
            502, 503 -> "ارتباط با سرویس پیامک یا سرور برقرار نشد."
            else -> "خطای سرور: HTTP ${exception.statusCode}"
        }
        // Reads a message field from the error body, trimmed. A missing field, a body that does
        // not parse, or any other failure gives an empty string.
        val serverMessage = runCatching {
            JSONObject(exception.responseBody).optString("message").trim()
        }.getOrDefault("")
        // A server message wins over the fallback only when it is not blank. The original
        // ApiException is kept as the cause, so the status code stays reachable.
        throw IllegalStateException(serverMessage.ifBlank { userMessage }, exception)
    }
    // A missing success field counts as false. A 2xx response that omits the flag is therefore
    // treated as a failure.
    if (!response.optBoolean("success", false)) {
        // If the server gives no message, a fixed localized failure text is used instead.
        val message = response.optString("message").ifBlank { "عملیات پرسنل ناموفق بود." }
        throw IllegalStateException(message)
    }
    return response
}

/**
 * Composable entry point for authentication. entryRole decides the starting flow: "personnel"
 * opens the personnel form, and any other value opens the manager/guest OTP form. The mode
 * selector row appears only for "choose", and "guest" changes only the first title. The optional
 * callbacks are passed on to authScreenSubmit and to the store-service screen.
 */
@Composable
fun AuthScreen(
    onVerified: (String) -> Unit,
    onPersonnelVerified: ((String, String, String) -> Unit)? = null,
    entryRole: String = "choose",
    onBack: () -> Unit = {},
    onCloudStaffVerified: ((String, String, String) -> Unit)? = null,
) {
    // Plain remember, so this flag resets to false if the Activity is recreated.
    var showCloudLaundryStaff by remember { mutableStateOf(false) }
    // Returns before any other state is declared, so while the store-service screen is shown none
    // of the fields below are created or rendered. Pressing back there flips the flag and brings
    // this screen back.
    if (showCloudLaundryStaff) {
        CloudLaundryStaffAuthScreen(
            onBack = { showCloudLaundryStaff = false },
            onSessionReady = onCloudStaffVerified,
        )
        return
    }
    // Keyed on entryRole, so a different entryRole recomputes the initial mode. Both "guest" and
    // "choose" start in manager mode.
    val loginTypeState = rememberSaveable(entryRole) {
        mutableStateOf(if (entryRole == "personnel") "personnel" else "manager")
    }
    var loginType by loginTypeState
    // Shared by the manager and personnel flows. Neither mode button clears it, so a typed number
    // carries over when the user switches mode.
    val mobileState = rememberSaveable { mutableStateOf("") }
    var mobile by mobileState
    // Passwords, OTPs, tokens and both step counters use remember and not rememberSaveable. They
    // reset on recreation, while mobile, fullName, loginType and personnelActivationMode are
    // restored.
    val personnelPasswordState = remember { mutableStateOf("") }
    var personnelPassword by personnelPasswordState
    val personnelActivationModeState = rememberSaveable { mutableStateOf(false) }
    var personnelActivationMode by personnelActivationModeState
    val personnelLoginSucceededState = remember { mutableStateOf(false) }
    var personnelLoginSucceeded by personnelLoginSucceededState
    val personnelOtpState = remember { mutableStateOf("") }
    var personnelOtp by personnelOtpState
    val newPersonnelPasswordState = remember { mutableStateOf("") }
    var newPersonnelPassword by newPersonnelPasswordState
    val confirmPersonnelPasswordState = remember { mutableStateOf("") }
    var confirmPersonnelPassword by confirmPersonnelPasswordState
    // Personnel activation progress: 0 asks for mobile and initial password, 1 asks for OTP and a
    // new password, and 2 or more means activation is done.
    val personnelStepState = remember { mutableIntStateOf(0) }
    var personnelStep by personnelStepState
    val otpState = remember { mutableStateOf("") }
    var otp by otpState
    val fullNameState = rememberSaveable { mutableStateOf("") }
    var fullName by fullNameState
    val temporaryTokenState = remember { mutableStateOf("") }
    var temporaryToken by temporaryTokenState
    // Manager/guest progress: 0 asks for the mobile number, 1 for the OTP, and 2 for the full
    // name.
    val stepState = remember { mutableIntStateOf(0) }
    var step by stepState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val infoState = remember { mutableStateOf("") }
    var info by infoState
    val scope = rememberCoroutineScope()
    // The application context is captured once and passed to authScreenSubmit.
    val context = LocalContext.current.applicationContext

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFFF5F7FA),
    ) {
        // Vertical scroll plus centred arrangement keeps the form reachable when the keyboard or a
        // small screen cuts the height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                "بی‌نظیر",
                color = AuthNavy,
                fontSize = 38.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(12.dp))
            // Branch order matters here. Every personnel case is checked before the manager step
            // cases. For example, personnel with activation on and personnelStep 2 skips the first
            // three branches and takes the "done" title, whatever the value of step.
            Text(
                text = when {
                    loginType == "personnel" && !personnelActivationMode -> "ورود پرسنل"
                    loginType == "personnel" && personnelStep == 0 -> "فعال‌سازی حساب پرسنل"
                    loginType == "personnel" && personnelStep == 1 -> "تأیید موبایل و تعیین رمز شخصی"
                    loginType == "personnel" -> "فعال‌سازی انجام شد"
                    step == 0 && entryRole == "guest" -> "ثبت‌نام یا ورود مهمان بی‌نظیر"
                    step == 0 -> "ورود مدیر مجموعه"
                    step == 1 -> "تأیید شماره موبایل"
                    else -> "تکمیل ثبت‌نام"
                },
                color = AuthNavy,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))
            // Disabled while a request is running, so the user cannot leave in the middle of a
            // request.
            TextButton(onClick = onBack, enabled = !loading) {
                Text("بازگشت")
            }
            // The store-service entry shows only before either flow has advanced and while nothing
            // is loading. For example, a manager at OTP step 1 does not see it.
            if ((entryRole == "personnel" || entryRole == "choose") && step == 0 && personnelStep == 0 && !loading) {
                OutlinedButton(
                    onClick = { showCloudLaundryStaff = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("حساب سرویس فروشگاهی")
                }
                Spacer(Modifier.height(12.dp))
            }
            // The mode selector shows only in "choose" mode and only at manager step 0.
            if (
                step == 0
                && entryRole == "choose"
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Switching to manager clears every personnel field and flag. It does not
                    // touch step, because this row is visible only when step is already 0.
                    Button(
                        onClick = {
                            loginType = "manager"
                            personnelPassword = ""
                            personnelOtp = ""
                            newPersonnelPassword = ""
                            confirmPersonnelPassword = ""
                            personnelStep = 0
                            personnelActivationMode = false
                            personnelLoginSucceeded = false
                            error = ""
                            info = ""
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !loading,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (loginType == "manager") AuthNavy else Color.LightGray,
                        ),
                    ) {
                        Text(
                            text = "ورود مدیر",
                            textAlign = TextAlign.Center,
                            lineHeight = 18.sp,
                        )
                    }
                    // Switching to personnel drops the manager OTP and temporary token and resets
                    // both step counters, so a stale token cannot be carried into the personnel
                    // flow.
                    Button(
                        onClick = {
                            loginType = "personnel"
                            otp = ""
                            temporaryToken = ""
                            step = 0
                            personnelStep = 0
                            personnelActivationMode = false
                            personnelLoginSucceeded = false
                            personnelPassword = ""
                            error = ""
                            info = ""
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !loading,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (loginType == "personnel") AuthNavy else Color.LightGray,
                        ),
                    ) {
                        Text(
                            text = "ورود پرسنل",
                            textAlign = TextAlign.Center,
                            lineHeight = 18.sp,
                        )
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
            if (loginType == "personnel") {
                // Activation step 1: enter the six-digit code and choose a new password twice.
                if (personnelActivationMode && personnelStep == 1) {
                    Text(
                        text = "کد شش‌رقمی ارسال‌شده به $mobile را وارد کنید.",
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = personnelOtp,
                        onValueChange = { personnelOtp = it.filter { char -> char in '0'..'9' }.take(6) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("کد تأیید") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = newPersonnelPassword,
                        onValueChange = { newPersonnelPassword = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("رمز جدید") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = confirmPersonnelPassword,
                        onValueChange = { confirmPersonnelPassword = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("تکرار رمز جدید") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "رمز جدید باید حداقل 5 کاراکتر باشد و با رمز اولیه تفاوت داشته باشد.",
                        color = Color.Gray,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                } else if (personnelActivationMode && personnelStep != 0) {
                    Text(
                        text = "شماره موبایل تأیید و رمز شخصی ثبت شد. اکنون با رمز شخصی وارد شوید.",
                        color = AuthNavy,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    OutlinedTextField(
                        value = mobile,
                        onValueChange = { mobile = it.filter { char -> char in '0'..'9' }.take(11) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("شماره موبایل") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                    Spacer(Modifier.height(14.dp))
                    OutlinedTextField(
                        value = personnelPassword,
                        onValueChange = { personnelPassword = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text(if (personnelActivationMode) "رمز اولیه" else "رمز عبور") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    Spacer(Modifier.height(8.dp))
                    if (personnelActivationMode) {
                        Text(
                            text = "کد تأیید به موبایل ثبت‌شده ارسال می‌شود.",
                            color = Color.Gray,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                // Step values outside 0..2 render no fields.
                when (step) {
                    0 -> {
                        OutlinedTextField(
                            value = mobile,
                            onValueChange = { mobile = it.filter { char -> char in '0'..'9' }.take(11) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("شماره موبایل") },
                            placeholder = { Text("09xxxxxxxxx") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        )
                    }
                    1 -> {
                        Text(
                            text = "کد ارسال‌شده به $mobile را وارد کنید.",
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(16.dp))
                        OutlinedTextField(
                            value = otp,
                            onValueChange = { otp = it.filter { char -> char in '0'..'9' }.take(5) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("کد تأیید") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        )
                    }
                    2 -> {
                        Text(
                            "برای تکمیل حساب، نام خود را وارد کنید.",
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(16.dp))
                        OutlinedTextField(
                            value = fullName,
                            onValueChange = { fullName = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("نام و نام خانوادگی") },
                        )
                    }
                }
            }
            if (error.isNotBlank()) {
                Spacer(Modifier.height(14.dp))
                Text(error, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            }
            if (info.isNotBlank()) {
                Spacer(Modifier.height(14.dp))
                Text(info, color = AuthNavy, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(28.dp))
            // The manager flow always shows submit. The personnel flow hides it once login has
            // succeeded, or when activation has reached step 2 or beyond. For example, with
            // activation on and personnelStep 2, the value is false and only the return-to-login
            // button is left.
            val shouldShowSubmit =
                loginType != "personnel" ||
                    (!personnelLoginSucceeded && (!personnelActivationMode || personnelStep < 2))
            if (shouldShowSubmit) {
                Button(
                    onClick = {
                    error = ""
                    info = ""
                    scope.launch {
                        // The arguments are the state holders behind the delegates, in
                        // authScreenSubmit's positional order, so the flow can move the steps.
                        authScreenSubmit(
                            context,
                            onPersonnelVerified,
                            onVerified,
                            loadingState,
                            loginTypeState,
                            mobileState,
                            personnelPasswordState,
                            personnelStepState,
                            personnelActivationModeState,
                            personnelOtpState,
                            infoState,
                            personnelLoginSucceededState,
                            newPersonnelPasswordState,
                            confirmPersonnelPasswordState,
                            stepState,
                            temporaryTokenState,
                            otpState,
                            fullNameState,
                            errorState,
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(55.dp),
                enabled = !loading,
                colors = ButtonDefaults.buttonColors(containerColor = AuthOrange),
            ) {
                // While loading, the processing label takes priority. Otherwise the label follows
                // the same mode and step checks as the title.
                Text(
                    text = if (loading) {
                        "در حال پردازش..."
                    } else if (loginType == "personnel" && personnelActivationMode) {
                        when (personnelStep) {
                            0 -> "درخواست کد تأیید"
                            1 -> "تأیید موبایل"
                            else -> "ثبت رمز شخصی"
                        }
                    } else if (loginType == "personnel") {
                        "ورود"
                    } else if (step == 0) {
                        "درخواست کد تأیید"
                    } else if (step == 1) {
                        "بررسی کد"
                    } else {
                        "ثبت‌نام"
                    },
                    fontWeight = FontWeight.Medium,
                )
            }
            }
            // Shown only at activation step 0. It leaves activation mode and clears the typed
            // password. personnelStep is already 0 here, so it is not reset.
            if (loginType == "personnel" && personnelActivationMode && personnelStep == 0) {
                Spacer(Modifier.height(8.dp))
                TextButton(
                    onClick = {
                        personnelActivationMode = false
                        personnelPassword = ""
                        error = ""
                        info = ""
                    },
                    enabled = !loading,
                ) {
                    Text("ورود با رمز شخصی")
                }
            }
            // After activation finishes, this button returns to normal login. It resets
            // personnelStep and clears the initial password so it is not resent as the personal
            // one.
            if (loginType == "personnel" && personnelActivationMode && personnelStep == 2) {
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        personnelActivationMode = false
                        personnelStep = 0
                        personnelPassword = ""
                        error = ""
                        info = ""
                    },
                    enabled = !loading,
                    colors = ButtonDefaults.buttonColors(containerColor = AuthOrange),
                ) {
                    Text("ورود با رمز شخصی")
                }
            }
            // Goes back from code entry to step 0 and discards the OTP and the new passwords. The
            // mobile number and initial password are kept for the next code request.
            if (loginType == "personnel" && personnelActivationMode && personnelStep == 1) {
                Spacer(Modifier.height(10.dp))
                TextButton(
                    onClick = {
                        personnelStep = 0
                        personnelOtp = ""
                        newPersonnelPassword = ""
                        confirmPersonnelPassword = ""
                        error = ""
                        info = ""
                    },
                    enabled = !loading,
                ) {
                    Text("اصلاح شماره موبایل")
                }
            }
            // Goes back to number entry in the manager flow. It also drops the temporary token, so
            // a code check cannot reuse a token issued for another number.
            if (loginType == "manager" && step == 1) {
                Spacer(Modifier.height(12.dp))
                TextButton(
                    onClick = {
                        step = 0
                        otp = ""
                        temporaryToken = ""
                        error = ""
                        info = ""
                    },
                    enabled = !loading,
                ) {
                    Text("اصلاح شماره موبایل")
                }
            }

            Spacer(Modifier.height(30.dp))
            // Fixed footer slogan shown under every step.
            Text(
                "خوب بودن کافی نیست؛ باید بی‌نظیر بود",
                color = AuthNavy,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
