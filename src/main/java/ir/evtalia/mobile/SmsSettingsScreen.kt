/*
 * Shows and edits a customer's SMS settings in two independent sections: the SMS panel account and
 * the message template for the pickup receipt event. Each section has its own load effect, its own
 * flags for loading, ready, saving, message and error, and its own reload counter, so one section
 * can fail or retry without affecting the other. Each load and save first gets a token through
 * fetchJwt on the IO dispatcher and sends it as the bearer token. It then calls the online API
 * client and treats any response without success=true as an error that carries the server's
 * message. Save results update the inline status text and also raise the overlay notification at
 * the top of the screen.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shared palette for this screen: the navy fills the header and buttons and colours normal status
 * text, and the orange draws the header border, progress bars, variable button borders and the "no
 * key yet" hint.
 */
private val SmsNavy = Color(0xFF123F6C)
private val SmsOrange = Color(0xFFFF8C00)
/**
 * Event type key that both the template GET and the template POST send as eventType, so the
 * template that is loaded is the same one that is saved.
 */
private const val RECEIPT_EVENT = "LaundryPickupReceiptCreated"

/**
 * Each pair holds the placeholder token inserted into the template and the label shown on its
 * button; list order sets the order of the insert buttons.
 */
private val smsVariables = listOf(
    "{CustomerName}" to "نام مشتری",
    "{ReceiptNumber}" to "شماره رسید",
    "{Items}" to "اقلام دریافتی",
    "{TotalQuantity}" to "تعداد کل"
)

/**
 * Called with the customer code to manage and a callback for the back button; all remembered state
 * below is keyed on customerCode, so switching customers resets every field and restarts both
 * loads.
 */
@Composable
fun SmsSettingsScreen(
    customerCode: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Both helpers are built from the application context and remembered per context, so
    // recomposition reuses them instead of creating a new client on every frame.
    val client = remember(context) { EvtaliaApiClient(context.applicationContext) }
    val sessionStore = remember(context) { AuthSessionStore(context.applicationContext) }
    // Save coroutines run in this composition-bound scope, so leaving the screen cancels any save
    // that is still in flight.
    val scope = rememberCoroutineScope()
    // Holds the current overlay notification; null hides it, and the overlay's dismiss callback
    // sets it back to null.
    var notification by remember(customerCode) { mutableStateOf<EvtaliaNotificationMessage?>(null) }

    var panelUserName by remember(customerCode) { mutableStateOf("") }
    var senderNumber by remember(customerCode) { mutableStateOf("") }
    // Always holds only a newly typed key; it is cleared after each load and save, so a stored key
    // is never shown, and hasApiKey reports whether the server has one.
    var apiKey by remember(customerCode) { mutableStateOf("") }
    var hasApiKey by remember(customerCode) { mutableStateOf(false) }
    var smsEnabled by remember(customerCode) { mutableStateOf(false) }

    // TextFieldValue rather than String so the cursor and selection are kept, which the variable
    // buttons need to insert tokens at the cursor.
    var template by remember(customerCode) { mutableStateOf(TextFieldValue("")) }
    var templateEnabled by remember(customerCode) { mutableStateOf(false) }

    // Both loading flags start true, so the progress bars show on first composition before the
    // effects have run.
    var providerLoading by remember(customerCode) { mutableStateOf(true) }
    var templateLoading by remember(customerCode) { mutableStateOf(true) }
    var providerSaving by remember(customerCode) { mutableStateOf(false) }
    var templateSaving by remember(customerCode) { mutableStateOf(false) }
    // Ready becomes true only after a successful load; while it is false and loading has finished,
    // the section shows the error text and a retry button instead of the form.
    var providerReady by remember(customerCode) { mutableStateOf(false) }
    var templateReady by remember(customerCode) { mutableStateOf(false) }
    var providerMessage by remember(customerCode) { mutableStateOf("") }
    var templateMessage by remember(customerCode) { mutableStateOf("") }
    var providerError by remember(customerCode) { mutableStateOf(false) }
    var templateError by remember(customerCode) { mutableStateOf(false) }
    // Incrementing a reload counter changes the key of its LaunchedEffect, which cancels any
    // running load and starts a fresh one.
    var providerReloadKey by remember(customerCode) { mutableIntStateOf(0) }
    var templateReloadKey by remember(customerCode) { mutableIntStateOf(0) }

    // Reset the status flags first so a retry clears the previous error and hides the form until
    // the new data arrives.
    LaunchedEffect(customerCode, providerReloadKey) {
        providerLoading = true
        providerReady = false
        providerMessage = ""
        try {
            val jwt = withContext(Dispatchers.IO) { fetchJwt(sessionStore) }
            // require throws IllegalArgumentException with this message, which the generic catch
            // below turns into the section's error text.
            require(!jwt.isNullOrBlank()) { "نشست مدیر یافت نشد. دوباره وارد شوید." }

            val data = client.get(
                service = EvtaliaApiConfig.Service.ONLINE_API,
                endpoint = "management/sms-settings",
                query = mapOf("customerCode" to customerCode),
                bearerToken = jwt
            )
            // A missing success field counts as failure; the server message is used when present,
            // else a local fallback.
            if (!data.optBoolean("success", false)) {
                throw IllegalStateException(
                    data.optString("message").ifBlank { "دریافت تنظیمات ناموفق بود." }
                )
            }

            // optString and optBoolean give empty strings and false for absent fields, so a sparse
            // response still fills the form without throwing.
            panelUserName = data.optString("panelUserName")
            senderNumber = data.optString("senderNumber")
            hasApiKey = data.optBoolean("hasApiKey")
            smsEnabled = data.optBoolean("isEnabled")
            // The API key itself is never loaded; only its presence, through hasApiKey, is shown.
            apiKey = ""
            providerReady = true
            providerError = false
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            providerMessage = error.message ?: "خطا در دریافت تنظیمات پنل"
            providerError = true
        } finally {
            // Runs on success, error and cancellation alike, so the progress bar never stays on.
            providerLoading = false
        }
    }

    // Same load sequence as the provider section, but for the template of RECEIPT_EVENT, with its
    // own flags so the two loads run and fail independently.
    LaunchedEffect(customerCode, templateReloadKey) {
        templateLoading = true
        templateReady = false
        templateMessage = ""
        try {
            val jwt = withContext(Dispatchers.IO) { fetchJwt(sessionStore) }
            require(!jwt.isNullOrBlank()) { "نشست مدیر یافت نشد. دوباره وارد شوید." }

            val data = client.get(
                service = EvtaliaApiConfig.Service.ONLINE_API,
                endpoint = "management/sms-templates",
                query = mapOf(
                    "customerCode" to customerCode,
                    "eventType" to RECEIPT_EVENT
                ),
                bearerToken = jwt
            )
            if (!data.optBoolean("success", false)) {
                throw IllegalStateException(
                    data.optString("message").ifBlank { "دریافت متن پیامک ناموفق بود." }
                )
            }

            val value = data.optString("templateText")
            // Put the cursor at the end of the loaded text, e.g. a 40-character template gets
            // selection 40..40, so a variable insertion with no tap in the field appends.
            template = TextFieldValue(value, TextRange(value.length))
            templateEnabled = data.optBoolean("isEnabled")
            templateReady = true
            templateError = false
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            templateMessage = error.message ?: "خطا در دریافت متن پیامک"
            templateError = true
        } finally {
            templateLoading = false
        }
    }

    // Box lets the notification drawn after the Column float over the scrolling content instead of
    // being laid out inside it.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Spacer(Modifier.height(10.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .height(60.dp),
                    color = SmsNavy,
                    shape = RoundedCornerShape(16.dp),
                    border = BorderStroke(1.5.dp, SmsOrange)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = "پیامک خودکار",
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Back navigation is left to the caller through onBack; this screen does no
                // cleanup of its own.
                EvtaliaBackButton(onBack)
            }

            Text("کد مجموعه: $customerCode", color = SmsOrange, fontSize = 12.sp)

            Text(
                text = "تنظیمات پنل پیامکی",
                color = SmsNavy,
                fontWeight = FontWeight.Bold,
                fontSize = 17.sp
            )
            HorizontalDivider()

            // Three states per section: loading shows a progress bar, a failed load shows the
            // error and a retry button, and anything else shows the editable form.
            if (providerLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = SmsOrange
                )
            } else if (!providerReady) {
                Text(providerMessage, color = Color.Red)
                // Retry only bumps the counter; the keyed LaunchedEffect above does the actual
                // reload.
                OutlinedButton(
                    onClick = { providerReloadKey += 1 }
                ) {
                    Text("تلاش مجدد")
                }
            } else {
                // Read-only field with a fixed provider name; it is not part of the save request.
                OutlinedTextField(
                    value = "کاوه‌نگار",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("نام سرویس‌دهنده پیامک") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                OutlinedTextField(
                    value = panelUserName,
                    onValueChange = { panelUserName = it },
                    label = { Text("نام کاربری پنل") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                OutlinedTextField(
                    value = senderNumber,
                    onValueChange = { senderNumber = it },
                    label = { Text("شماره ارسالی") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                // Masked entry; the placeholder wording depends on hasApiKey, so a blank field
                // means "keep the stored key" when one exists.
                OutlinedTextField(
                    value = apiKey,
                    onValueChange = { apiKey = it },
                    label = { Text("کلید API") },
                    placeholder = {
                        Text(
                            if (hasApiKey) {
                                "کلید ثبت شده؛ برای تغییر، کلید جدید وارد کنید"
                            } else {
                                "کلید API را وارد کنید"
                            }
                        )
                    },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                Text(
                    text = if (hasApiKey) {
                        "کلید API قبلاً ثبت شده است."
                    } else {
                        "هنوز کلید API ثبت نشده است."
                    },
                    color = if (hasApiKey) SmsNavy else SmsOrange,
                    fontSize = 12.sp
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(text = "فعال بودن پنل پیامک", color = SmsNavy)
                    Switch(
                        checked = smsEnabled,
                        onCheckedChange = { smsEnabled = it }
                    )
                }

                // Each press launches a separate coroutine; the button is disabled while
                // providerSaving is true, which blocks a second submit until the first finishes.
                Button(
                    onClick = {
                        scope.launch {
                            // Clear the previous status first, so the text under the button hides
                            // until this attempt finishes.
                            providerSaving = true
                            providerMessage = ""
                            try {
                                val jwt = withContext(Dispatchers.IO) { fetchJwt(sessionStore) }
                                // error() throws IllegalStateException, which the catch below
                                // turns into the inline message and an error notification.
                                if (jwt.isNullOrBlank()) error("نشست مدیر یافت نشد.")

                                // The body sends the current field values; apiKey may be empty
                                // when the user did not type a new key.
                                val response = client.postJson(
                                    service = EvtaliaApiConfig.Service.ONLINE_API,
                                    endpoint = "management/sms-settings",
                                    body = JSONObject().apply {
                                        put("customerCode", customerCode)
                                        put("panelUserName", panelUserName)
                                        put("apiKey", apiKey)
                                        put("senderNumber", senderNumber)
                                        put("isEnabled", smsEnabled)
                                    },
                                    bearerToken = jwt
                                )
                                if (!response.optBoolean("success", false)) {
                                    error(response.optString("message").ifBlank { "ذخیره تنظیمات ناموفق بود." })
                                }

                                // When the response has no hasApiKey, the screen assumes a key
                                // exists if one was already stored or a non-blank key was just
                                // sent: e.g. false before and "abc" typed gives true.
                                hasApiKey = response.optBoolean("hasApiKey", hasApiKey || apiKey.isNotBlank())
                                // Clear the typed key after a successful save so it does not stay
                                // in the field or go out again with a later save.
                                apiKey = ""
                                // Use the server's isEnabled when it returns one, else keep the
                                // switch as the user left it.
                                smsEnabled = response.optBoolean("isEnabled", smsEnabled)
                                providerError = false
                                providerMessage = response.optString("message")
                                    .ifBlank { "تنظیمات پنل پیامکی ذخیره شد." }
                                // The same text goes to the inline status and to the overlay
                                // notification.
                                notification = EvtaliaNotificationMessage(
                                    providerMessage,
                                    EvtaliaNotificationType.Success
                                )
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                providerError = true
                                providerMessage = error.message ?: "خطا در ذخیره تنظیمات پنل"
                                notification = EvtaliaNotificationMessage(
                                    providerMessage,
                                    EvtaliaNotificationType.Error
                                )
                            } finally {
                                // Resetting here in finally re-enables the button after success,
                                // failure or cancellation.
                                providerSaving = false
                            }
                        }
                    },
                    enabled = !providerSaving,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = SmsNavy)
                ) {
                    Text(if (providerSaving) "در حال ذخیره..." else "ذخیره تنظیمات پنل")
                }

                // Status text shows only after a save attempt or a failed insertion; a successful
                // load leaves the message empty.
                if (providerMessage.isNotBlank()) {
                    Text(
                        text = providerMessage,
                        color = if (providerError) Color.Red else SmsNavy,
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            Text(
                text = "مدیریت متن پیامک\u200cها",
                color = SmsNavy,
                fontWeight = FontWeight.Bold,
                fontSize = 17.sp
            )
            HorizontalDivider()

            Text(
                text = "پیامک ثبت رسید توسط پیک",
                color = SmsNavy,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp
            )

            // The template section follows the same three-state pattern with its own flags, so a
            // provider failure does not hide it.
            if (templateLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = SmsOrange
                )
            } else if (!templateReady) {
                Text(templateMessage, color = Color.Red, fontSize = 12.sp)
                OutlinedButton(
                    onClick = { templateReloadKey += 1 }
                ) {
                    Text("تلاش مجدد")
                }
            } else {
                // Disabled while saving, so template.text cannot change between pressing save and
                // reading it into the request body.
                OutlinedTextField(
                    value = template,
                    onValueChange = { template = it },
                    enabled = !templateSaving,
                    label = { Text("متن پیامک") },
                    minLines = 6,
                    maxLines = 12,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 180.dp)
                )

                Text(
                    text = "برای درج متغیر، روی گزینه موردنظر بزنید:",
                    color = Color.Gray,
                    fontSize = 12.sp
                )

                // Each button replaces the current selection, or inserts at the cursor when
                // nothing is selected, with the token. selection.min and max order the ends, so a
                // right-to-left selection works too. Example: text "Hi " with the cursor at 3 and
                // token {CustomerName} (14 characters) gives "Hi {CustomerName}", cursor at 17.
                smsVariables.forEach { (code, title) ->
                    OutlinedButton(
                        onClick = {
                            val start = template.selection.min
                            val end = template.selection.max
                            val newText = template.text.replaceRange(start, end, code)
                            if (newText.length <= 2000) {
                                // Place the cursor right after the inserted token, so repeated
                                // taps chain tokens in order.
                                template = TextFieldValue(
                                    text = newText,
                                    selection = TextRange(start + code.length)
                                )
                            } else {
                                // The length check here covers only inserts made by these buttons;
                                // when it fails, the text is left unchanged and the message shows
                                // under the save button.
                                templateMessage = "حداکثر طول متن ۲۰۰۰ کاراکتر است."
                                templateError = true
                            }
                        },
                        enabled = !templateSaving,
                        modifier = Modifier.fillMaxWidth(),
                        border = BorderStroke(1.dp, SmsOrange)
                    ) {
                        Text("$title  $code", color = SmsNavy, fontSize = 12.sp)
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(text = "فعال بودن این نوع پیامک", color = SmsNavy)
                    // Switched off while saving, for the same reason as the text field.
                    Switch(
                        checked = templateEnabled,
                        onCheckedChange = { templateEnabled = it },
                        enabled = !templateSaving
                    )
                }

                // Counts characters in the Kotlin string, so this is the UTF-16 length, the same
                // measure the 2000 limit uses.
                Text(
                    text = "تعداد کاراکتر: ${template.text.length}",
                    color = Color.Gray,
                    fontSize = 11.sp
                )

                // Same save flow as the provider button: token, POST, success check, then status
                // and notification.
                Button(
                    onClick = {
                        scope.launch {
                            // templateSaving disables the field, switch, variable buttons and this
                            // button until the save ends.
                            templateSaving = true
                            templateMessage = ""
                            try {
                                val jwt = withContext(Dispatchers.IO) { fetchJwt(sessionStore) }
                                if (jwt.isNullOrBlank()) error("نشست مدیر یافت نشد.")

                                val response = client.postJson(
                                    service = EvtaliaApiConfig.Service.ONLINE_API,
                                    endpoint = "management/sms-templates",
                                    body = JSONObject().apply {
                                        put("customerCode", customerCode)
                                        put("eventType", RECEIPT_EVENT)
                                        // Sends the whole current text, including any placeholder
                                        // tokens, exactly as shown in the field.
                                        put("templateText", template.text)
                                        put("isEnabled", templateEnabled)
                                    },
                                    bearerToken = jwt
                                )
                                if (!response.optBoolean("success", false)) {
                                    error(response.optString("message").ifBlank { "ذخیره متن ناموفق بود." })
                                }

                                // Only isEnabled is taken back from the response; the template
                                // text stays as typed and is not reloaded from the server.
                                templateEnabled = response.optBoolean("isEnabled", templateEnabled)
                                templateError = false
                                templateMessage = response.optString("message")
                                    .ifBlank { "متن پیامک ذخیره شد." }
                                // A success also replaces any earlier insertion error message,
                                // since templateError and templateMessage are overwritten above.
                                notification = EvtaliaNotificationMessage(
                                    templateMessage,
                                    EvtaliaNotificationType.Success
                                )
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                templateError = true
                                templateMessage = error.message ?: "خطا در ذخیره متن پیامک"
                                notification = EvtaliaNotificationMessage(
                                    templateMessage,
                                    EvtaliaNotificationType.Error
                                )
                            } finally {
                                templateSaving = false
                            }
                        }
                    },
                    enabled = !templateSaving,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = SmsNavy)
                ) {
                    // The label shows saving progress while the request runs.
                    Text(if (templateSaving) "در حال ذخیره..." else "ذخیره متن پیامک")
                }
                // Red for load, save or insertion errors, navy for success, following
                // templateError.
                if (templateMessage.isNotBlank()) {
                    Text(
                        text = templateMessage,
                        color = if (templateError) Color.Red else SmsNavy,
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(Modifier.height(90.dp))
        }

        // Drawn last in the Box so it sits above the scrolling column at the top centre; it shows
        // whatever notification the last save set.
        EvtaliaNotification(
            message = notification,
            onDismiss = { notification = null },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = 16.dp, vertical = 8.dp)
        )
    }
}
