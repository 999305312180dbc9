package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.evtalia.mobile.auth.AuthSessionStore
import java.util.concurrent.CancellationException
import android.content.Context
import ir.evtalia.mobile.network.EvtaliaApiClient
import ir.evtalia.mobile.network.EvtaliaApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Switch
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.OutlinedButton

// Colour constants and the personnel screen, which loads the personnel list of a customer
// and lays out its loading, error, empty and list states together with the dialogs.
private val PersonnelBackground = Color(0xFFF5F7FA)

@Composable
fun LaundryPersonnelScreen(
    customerCode: String,
    onBack: () -> Unit
) {
    // The application context is used for both the fetch and the session store, so the remembered
    // store does not hold onto the activity, which can be recreated.
    val appContext = LocalContext.current.applicationContext
    // Keyed on the application context, so the same store instance is reused across recompositions
    // and is passed to both dialogs and to savePassword.
    val sessionStore = remember(appContext) { AuthSessionStore(appContext) }
    // The scope belongs to this composition and is handed to savePassword when the password dialog
    // confirms.
    val scope = rememberCoroutineScope()
    // The state holders keyed on customerCode are rebuilt when the customer changes, which resets
    // the selection, list, loading flag, error and retry counter for the new customer.
    var selectedPerson = remember(customerCode) { mutableStateOf<LaundryPersonnel?>(null) }
    var permissionPerson = remember(customerCode) { mutableStateOf<LaundryPersonnel?>(null) }
    // passwordSaving and actionMessage have no key, so they survive a change of customerCode.
    var passwordSaving = remember { mutableStateOf(false) }
    var actionMessage = remember { mutableStateOf<String?>(null) }
    var personnel = remember(customerCode) { mutableStateOf<List<LaundryPersonnel>>(emptyList()) }
    var isLoading = remember(customerCode) { mutableStateOf(true) }
    var error = remember(customerCode) { mutableStateOf<String?>(null) }
    // The counter has no meaning of its own; bumping it changes the effect key below, which forces
    // a reload.
    var retryKey = remember(customerCode) { mutableIntStateOf(0) }
    // The effect restarts whenever customerCode or retryKey changes, and the running fetch is
    // cancelled first; for example, a retry moves the key from 0 to 1 and starts a fresh load.
    LaunchedEffect(customerCode, retryKey.intValue) {
        isLoading.value = true
        error.value = null
        // The old list is cleared before fetching so that a reload never shows the previous
        // customer's rows behind the spinner.
        personnel.value = emptyList()
        try {
            personnel.value = fetchLaundryPersonnel(appContext, customerCode)
        } catch (error: CancellationException) {
            throw error
        } catch (exception: Exception) {
            // This assigns the outer error state, not the caught exception; a null exception
            // message falls back to the fixed text.
            error.value = exception.message
                ?: "خطا در دریافت اطلاعات پیک‌ها"
        } finally {
            // The flag is cleared in every outcome, including cancellation, and the next effect
            // run sets it back to true.
            isLoading.value = false
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                shape = RoundedCornerShape(16.dp),
                color = PersonnelNavy,
                border = BorderStroke(1.5.dp, PersonnelOrange),
                shadowElevation = 3.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "لیست پرسنل مجموعه",
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "کد مجموعه: $customerCode",
                        color = Color(0xFFFFD5A0),
                        fontSize = 11.sp
                    )
                }
            }
            EvtaliaBackButton(onBack)
        }
        Spacer(Modifier.height(16.dp))
        // The branches are checked in order: the spinner wins while loading, then the error, then
        // the empty notice, and only a successful non-empty load reaches the list.
        when {
            isLoading.value -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = PersonnelOrange)
            }

            error.value != null -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // orEmpty only satisfies the nullable type, because this branch runs only when
                // error is non-null.
                Text(error.value.orEmpty(), color = Color.Red, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                // Retrying just increments the key; the effect then clears the error and shows the
                // spinner again.
                Button(onClick = {
                    retryKey.intValue++
                }, colors = ButtonDefaults.buttonColors(containerColor = PersonnelNavy)) {
                    Text("تلاش دوباره")
                }
            }

            // This branch is reached only after a load that finished without an error and returned
            // no rows.
            personnel.value.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text("پیکی برای این مجموعه ثبت نشده است.", color = PersonnelNavy)
            }

            else -> {
                // For example, 5 people of whom 3 have isActive set produce the header counts 5
                // and 3.
                val activePersonnel = personnel.value.count { it.isActive }
                Text(
                    text = "تعداد پرسنل: ${personnel.value.size} | فعال: $activePersonnel",
                    color = PersonnelNavy,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(12.dp))
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                    contentPadding = PaddingValues(bottom = 20.dp)
                ) {
                    // localDriverId serves as the lazy list key, so it must be unique across the
                    // list, and each row keeps its item state when rows reorder after a reload.
                    items(personnel.value.size, key = { personnel.value[it].localDriverId }) { index ->
                        LaundryPersonnelItem(personnel.value, selectedPerson, permissionPerson, actionMessage)(this, index)
                    }
                }
            }
        }
    }
    // The dialogs are drawn after the Column so they appear above the list, and each one is driven
    // only by whether its state holder is non-null.
    permissionPerson.value?.let { person ->
        CourierPermissionsDialog(
            person = person,
            customerCode = customerCode,
            sessionStore = sessionStore,
            onClose = { permissionPerson.value = null },
            onSaved = {
                permissionPerson.value = null
                retryKey.intValue += 1
                actionMessage.value = "دسترسی‌های ${person.fullName} با موفقیت ذخیره شد."
            }
        )
    }
    // savePassword receives the state holders themselves, so it can update the saving flag, the
    // selection and the message from its coroutine.
    selectedPerson.value?.let { person ->
        InitialPasswordDialog(
            person = person,
            isSaving = passwordSaving.value,
            onDismiss = { if (!passwordSaving.value) selectedPerson.value = null },
            onSave = { password ->
                savePassword(
                    scope = scope,
                    context = appContext,
                    customerCode = customerCode,
                    person = person,
                    passwordSaving = passwordSaving,
                    sessionStore = sessionStore,
                    selectedPerson = selectedPerson,
                    actionMessage = actionMessage,
                    password = password
                )
            }
        )
    }
    // A single message dialog serves both the permission and password flows; any non-null
    // actionMessage shows it.
    if (actionMessage.value != null) {
        AlertDialog(
            onDismissRequest = { if (!passwordSaving.value) actionMessage.value = null },
            confirmButton = {
                TextButton(onClick = { actionMessage.value = null }) { Text("باشه") }
            },
            title = { Text("پیام مجموعه") },
            text = { Text(actionMessage.value.orEmpty()) }
        )
    }
}

/*
 * Loads personnel for a six-digit customer code by checking the code, reading the stored token,
 * making an authenticated GET and converting the JSON reply into LaundryPersonnel values. Failures
 * come back as exceptions: a bad code or missing session as IllegalArgumentException, a
 * server-reported failure as IllegalStateException.
 */
// Fetches the laundry personnel list for a customer code: it validates the code, reads the
// manager's token off the main thread, calls the personnel-sync endpoint and maps each returned
// entry to a LaundryPersonnel.
private suspend fun fetchLaundryPersonnel(context: Context, customerCode: String): List<LaundryPersonnel> {
    // The whole string must be exactly six ASCII digits, so "12345" or "1234567" is rejected
    // before any storage or network work.
    if (!customerCode.matches(Regex("[0-9]{6}"))) throw IllegalArgumentException("کد مجموعه معتبر نیست.")
    // The token is read on the IO dispatcher, so callers may invoke this from the main thread
    // inside a coroutine.
    val token = withContext(Dispatchers.IO) {
        AuthSessionStore(context.applicationContext).getToken()
    }
    if (token.isNullOrBlank()) throw IllegalArgumentException("نشست مدیر یافت نشد. لطفاً دوباره وارد شوید.")
    val response = EvtaliaApiClient(context).get(
        service = EvtaliaApiConfig.Service.ONLINE_API,
        endpoint = "personnel-sync",
        query = mapOf("customerCode" to customerCode),
        bearerToken = token
    )
    // A reply without a success flag counts as failure; the server's message is used unless blank.
    if (!response.optBoolean("success", false)) {
        throw IllegalStateException(response.optString("message").ifBlank { "دریافت فهرست پیک‌ها ناموفق بود." })
    }
    // A missing data array or an entry without localDriverId throws JSONException, while the other
    // fields fall back to defaults; for example, an absent isActive reads as false.
    val data = response.getJSONArray("data")
    return List(data.length()) { index ->
        val item = data.getJSONObject(index)
        LaundryPersonnel(
            localDriverId = item.getInt("localDriverId"),
            mobile = item.optString("mobile"),
            fullName = item.optString("fullName"),
            positionTitle = item.optString("positionTitle"),
            isActive = item.optBoolean("isActive"),
            canViewCourierWorklist = item.optBoolean("canViewCourierWorklist", false),
            canCreatePickupReceipt = item.optBoolean("canCreatePickupReceipt", false),
            mobileVerifiedAt = item.optString("mobileVerifiedAt").takeIf { it.isNotBlank() && it != "null" }
        )
    }
}

/*
 * Shows a modal dialog for one laundry personnel record that collects an initial password and its
 * confirmation, then passes the password to a save callback from the caller. The caller owns the
 * isSaving flag. While it is true, the text fields, both buttons and outside dismissal are
 * disabled, and the confirm button shows a spinner.
 */
/**
 * After saving, the dialog neither closes nor clears itself, so hiding it is left to the caller.
 */
@Composable
private fun InitialPasswordDialog(
    person: LaundryPersonnel, isSaving: Boolean, onDismiss: () -> Unit, onSave: (String) -> Unit
) {
    // Keying remember on localDriverId resets both fields to empty when the dialog is shown for a
    // different person, so input typed for one record never carries over to another.
    var password by remember(person.localDriverId) { mutableStateOf("") }
    var confirmation by remember(person.localDriverId) { mutableStateOf("") }
    // Password must be 5..128 chars, carry no surrounding whitespace and match its confirmation
    val isValid = password.length in 5..128 && password == password.trim() && password == confirmation
    // The isSaving guard is needed here because back presses and outside taps bypass the disabled
    // dismiss button.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        title = { Text("ایجاد رمز اولیه", fontSize = 14.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A blank or whitespace-only name falls back to a numbered label, so id 7 shows
                // the label ending in 7.
                Text(person.fullName.ifBlank { "پرسنل شماره ${person.localDriverId}" })
                Text("رمز باید حداقل 5 کاراکتر باشد. پس از تأیید موبایل، پرسنل باید آن را تغییر دهد.", fontSize = 12.sp)
                OutlinedTextField(
                    value = password, onValueChange = { password = it }, enabled = !isSaving,
                    label = { Text("رمز اولیه") }, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true
                )
                OutlinedTextField(
                    value = confirmation, onValueChange = { confirmation = it }, enabled = !isSaving,
                    label = { Text("تکرار رمز") }, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true
                )
                // The warning waits until the confirmation has input, so an untouched second field
                // shows no error. Save eligibility still comes from isValid.
                if (confirmation.isNotEmpty() && password != confirmation) {
                    Text("رمزها یکسان نیستند.", color = Color.Red, fontSize = 11.sp)
                }
            }
        },
        confirmButton = {
            Button(onClick = { onSave(password) }, enabled = isValid && !isSaving) {
                if (isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                } else Text("ذخیره رمز", fontSize = 12.sp)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSaving) { Text("انصراف", fontSize = 12.sp) } }
    )
}

/*
 * Holds small helpers that read and write Compose MutableState text values, a dismiss guard and a
 * suspend call that sets a personnel member's initial password. The call checks its arguments
 * before any network work, posts them as JSON with the manager's JWT, and fails unless the
 * response reports success.
 */
private fun passwordValue(passwordState: MutableState<String>) = passwordState.value

private fun setPasswordValue(
    passwordState: MutableState<String>,
    value: String
) {
    passwordState.value = value
}

private fun confirmationValue(confirmationState: MutableState<String>) =
    confirmationState.value

private fun setConfirmationValue(
    confirmationState: MutableState<String>,
    value: String
) {
    confirmationState.value = value
}

/**
 * onDismiss runs only while no save is in progress, so a dismiss request during saving is silently
 * dropped.
 */
private fun dismissUnlessSaving(
    isSaving: Boolean,
    onDismiss: () -> Unit
) {
    if (!isSaving) {
        onDismiss()
    }
}

// Validates the inputs, then sets a personnel member's initial password through the online API.
internal suspend fun setPersonnelInitialPassword(
    context: Context,
    jwt: String,
    customerCode: String,
    localDriverId: Int,
    password: String
) {
    // matches needs the whole string to be six ASCII digits: "012345" passes, "12345" fails; each
    // failing require throws IllegalArgumentException carrying its message.
    require(customerCode.matches(Regex("[0-9]{6}"))) {
        "کد مجموعه معتبر نیست."
    }
    require(localDriverId > 0) {
        "شناسه پیک معتبر نیست."
    }
    // The length is counted after no trimming, and any leading or trailing whitespace fails, so "
    // abcde" is rejected.
    require(password.length in 5..128 && password == password.trim()) {
        "رمز اولیه معتبر نیست."
    }
    require(jwt.isNotBlank()) {
        "نشست مدیر معتبر نیست."
    }
    val response = EvtaliaApiClient(context).postJson(
        service = EvtaliaApiConfig.Service.ONLINE_API,
        endpoint = "personnel-credentials/set-initial-password",
        body = JSONObject()
            .put("customerCode", customerCode)
            .put("localDriverId", localDriverId)
            .put("password", password),
        bearerToken = jwt
    )
    // A missing success flag counts as failure; check throws IllegalStateException with the server
    // message, or the fallback text when that message is blank.
    check(response.optBoolean("success", false)) {
        response.optString("message").ifBlank { "ثبت رمز اولیه ناموفق بود." }
    }
}

/*
 * Shows a dialog where a manager views and edits one courier's four app permissions for a given
 * customer code. On open, it reads the session token off the main thread and loads the courier's
 * current permissions. It then copies them into local switch state. The save button sends the
 * edited flags back and reports success to the caller through onSaved. Load and save failures,
 * including a missing token, appear as one red error line inside the dialog.
 */
/**
 * The caller owns visibility: onClose and onSaved only signal, and the dialog stays shown until
 * the caller removes it.
 */
@Composable
private fun CourierPermissionsDialog(
    person: LaundryPersonnel,
    customerCode: String,
    sessionStore: AuthSessionStore,
    onClose: () -> Unit,
    onSaved: () -> Unit
) {
    // Every state holder is keyed on the courier id and customer code, so switching to another
    // courier resets all flags instead of showing the previous courier's values.
    var loading by remember(person.localDriverId, customerCode) { mutableStateOf(true) }
    var saving by remember(person.localDriverId, customerCode) { mutableStateOf(false) }
    var canUse by remember(person.localDriverId, customerCode) { mutableStateOf(false) }
    var canView by remember(person.localDriverId, customerCode) { mutableStateOf(false) }
    var canCreateReceipt by remember(person.localDriverId, customerCode) { mutableStateOf(false) }
    var canCompleteDelivery by remember(person.localDriverId, customerCode) { mutableStateOf(false) }
    var loaded by remember(person.localDriverId, customerCode) { mutableStateOf(false) }
    var error by remember(person.localDriverId, customerCode) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current.applicationContext

    // Restarts with the same keys as the state, cancelling any load still running for the previous
    // courier.
    LaunchedEffect(person.localDriverId, customerCode) {
        loading = true
        error = null
        try {
            val jwt = withContext(Dispatchers.IO) { sessionStore.jwt() }
            // This calls the stdlib error(), which throws IllegalStateException. The catch below
            // turns its message into the displayed error text.
            if (jwt.isNullOrBlank()) error("نشست مدیر پیدا نشد. دوباره وارد شوید.")
            val state = getCourierPermissions(context, jwt, customerCode, person.localDriverId)
            canUse = state.canUseCourierApp
            canView = state.canViewCourierWorklist
            canCreateReceipt = state.canCreatePickupReceipt
            canCompleteDelivery = state.canCompleteDelivery
            // Set only after all four flags are copied, so a failed load never shows switches or
            // enables saving with default false values.
            loaded = true
        } catch (error: CancellationException) {
            throw error
        } catch (exception: Exception) {
            error = exception.message ?: "خطا در دریافت مجوزها"
        } finally {
            // Runs on success, failure and cancellation, so the spinner never stays up.
            loading = false
        }
    }

    // Tapping outside or pressing back is ignored while a save is in flight.
    AlertDialog(
        onDismissRequest = { if (!saving) onClose() },
        title = { Text("مدیریت دسترسی‌های ${person.fullName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("شناسه پیک: ${person.localDriverId}", fontSize = 12.sp)
                if (loading) {
                    CircularProgressIndicator(color = PersonnelOrange)
                } else {
                    // Shown alongside the switches, so a failed save keeps the edited values
                    // visible with the message above them.
                    if (error != null) Text(error.orEmpty(), color = Color.Red, fontSize = 12.sp)
                    if (loaded) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("اجازه استفاده از اپ پیک", modifier = Modifier.weight(1f))
                            Switch(
                                checked = canUse,
                                onCheckedChange = {
                                    canUse = it
                                    // Turning off app access also revokes the dependent permissions
                                    if (!it) { canView = false; canCreateReceipt = false; canCompleteDelivery = false }
                                },
                                enabled = !saving
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("مشاهده مأموریت‌های من", modifier = Modifier.weight(1f))
                            // The three dependent switches are disabled while app access is off,
                            // so they can only be changed after canUse is turned on.
                            Switch(checked = canView, onCheckedChange = { canView = it }, enabled = !saving && canUse)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("اجازه ثبت رسید دریافت لباس", modifier = Modifier.weight(1f))
                            Switch(checked = canCreateReceipt, onCheckedChange = { canCreateReceipt = it }, enabled = !saving && canUse)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("اجازه ثبت تحویل لباس و گزارش دریافت وجه", modifier = Modifier.weight(1f))
                            Switch(checked = canCompleteDelivery, onCheckedChange = { canCompleteDelivery = it }, enabled = !saving && canUse)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !saving && loaded,
                onClick = {
                    saving = true
                    error = null
                    scope.launch {
                        // Launched in the composition's scope, so the request is cancelled if the
                        // dialog is removed mid-save.
                        try {
                            val jwt = withContext(Dispatchers.IO) { sessionStore.jwt() }
                            if (jwt.isNullOrBlank()) error("نشست مدیر پیدا نشد. دوباره وارد شوید.")
                            // Dependent flags are sent as false whenever canUse is false. For
                            // example, if the server returned canUse=false with canView=true and
                            // the user changed nothing, the request still sends
                            // canViewCourierWorklist=false.
                            updateCourierPermission(
                                context = context,
                                jwt = jwt,
                                customerCode = customerCode,
                                localDriverId = person.localDriverId,
                                request = UpdateCourierPermissionRequest(
                                    canUseCourierApp = canUse,
                                    canViewCourierWorklist = if (canUse) canView else false,
                                    canCreatePickupReceipt = if (canUse) canCreateReceipt else false,
                                    canCompleteDelivery = if (canUse) canCompleteDelivery else false
                                )
                            )
                            // Reached only when the update call returns without throwing. On
                            // failure the dialog stays open with the error shown.
                            onSaved()
                        } catch (error: CancellationException) {
                            throw error
                        } catch (exception: Exception) {
                            // Reuses the same error state as loading, so a save failure replaces
                            // any earlier load message.
                            error = exception.message ?: "خطا در ذخیره مجوزها"
                        } finally {
                            // Re-enables the switches and buttons after any outcome, so the user
                            // can retry a failed save.
                            saving = false
                        }
                    }
                }
            ) { Text(if (saving) "در حال ذخیره..." else "ذخیره") }
        },
        dismissButton = { TextButton(enabled = !saving, onClick = onClose) { Text("انصراف") } }
    )
}

/*
 * Reads and writes four courier permission flags through the online API's
 * personnel-courier-permissions endpoint, keyed by customer code and local driver id. Both calls
 * check their inputs before any request. They then throw IllegalStateException unless the response
 * reports success.
 */
private suspend fun getCourierPermissions(
    context: Context,
    jwt: String,
    customerCode: String,
    localDriverId: Int,
): CourierPermissionState {
    // A blank session, malformed code or non-positive id fails here with IllegalArgumentException,
    // before the client is built or a request is sent.
    validateCourierPermissionContext(jwt, customerCode, localDriverId)
    val response = EvtaliaApiClient(context).get(
        EvtaliaApiConfig.Service.ONLINE_API,
        "personnel-courier-permissions",
        mapOf(
            "customerCode" to customerCode,
            "localDriverId" to localDriverId.toString(),
        ),
        jwt,
    )
    requireSuccessfulPersonnelResponse(response)
    // A flag missing from the response is read as false.
    return CourierPermissionState(
        response.optBoolean("canUseCourierApp", false),
        response.optBoolean("canViewCourierWorklist", false),
        response.optBoolean("canCreatePickupReceipt", false),
        response.optBoolean("canCompleteDelivery", false),
    )
}

private suspend fun putCourierPermissions(
    context: Context,
    jwt: String,
    customerCode: String,
    localDriverId: Int,
    canUseCourierApp: Boolean,
    canViewCourierWorklist: Boolean,
    canCreatePickupReceipt: Boolean,
    canCompleteDelivery: Boolean,
) {
    validateCourierPermissionContext(jwt, customerCode, localDriverId)
    // localDriverId is sent as a JSON number here, while the GET sends it as a string query value.
    val payload = JSONObject()
        .put("customerCode", customerCode)
        .put("localDriverId", localDriverId)
        .put("canUseCourierApp", canUseCourierApp)
        .put("canViewCourierWorklist", canViewCourierWorklist)
        .put("canCreatePickupReceipt", canCreatePickupReceipt)
        .put("canCompleteDelivery", canCompleteDelivery)
    val response = EvtaliaApiClient(context).putJson(
        EvtaliaApiConfig.Service.ONLINE_API,
        "personnel-courier-permissions",
        payload,
        bearerToken = jwt,
    )
    requireSuccessfulPersonnelResponse(response)
}

// Requires a manager session, a six-digit customer code and a positive driver id.
private fun validateCourierPermissionContext(jwt: String, customerCode: String, localDriverId: Int) {
    require(jwt.isNotBlank()) { "نشست مدیر معتبر نیست." }
    // matches needs the whole string to fit, so "012345" passes while "12345" or "0123456" fails.
    require(customerCode.matches(Regex("[0-9]{6}"))) { "کد مجموعه نامعتبر است." }
    require(localDriverId > 0) { "شناسه پیک معتبر نیست." }
}

private fun requireSuccessfulPersonnelResponse(response: JSONObject) {
    // A response with no success field counts as a failure. A blank or absent message falls back
    // to the fixed text.
    if (!response.optBoolean("success", false)) {
        throw IllegalStateException(response.optString("message").ifBlank { "عملیات مدیریت پرسنل ناموفق بود." })
    }
}

/*
 * Each helper reads or writes the value of one Compose state holder, so screen code can pass the
 * holders around and change them without touching them directly. onPasswordEntered launches a
 * coroutine in the caller's scope. That coroutine passes the chosen person, the entered password
 * and the saving, selection and message states to laundryPersonnelPasswordSave.
 */
// State read and write helpers for the laundry personnel screen, plus the handler
// that starts the password save coroutine.

private fun selectedPersonValue(selectedPerson: MutableState<LaundryPersonnel?>): LaundryPersonnel? = selectedPerson.value

/**
 * Passing null clears the selection; writing a MutableState makes Compose recompose whatever reads
 * it.
 */
internal fun setSelectedPersonValue(selectedPerson: MutableState<LaundryPersonnel?>, personnel: LaundryPersonnel?) {
    selectedPerson.value = personnel
}

private fun permissionPersonValue(permissionPerson: MutableState<LaundryPersonnel?>): LaundryPersonnel? = permissionPerson.value

internal fun setPermissionPersonValue(permissionPerson: MutableState<LaundryPersonnel?>, personnel: LaundryPersonnel?) {
    permissionPerson.value = personnel
}

private fun passwordSavingValue(passwordSaving: MutableState<Boolean>): Boolean = passwordSaving.value

internal fun setPasswordSavingValue(passwordSaving: MutableState<Boolean>, saving: Boolean) {
    passwordSaving.value = saving
}

private fun actionMessageValue(actionMessage: MutableState<String?>): String? = actionMessage.value

internal fun setActionMessageValue(actionMessage: MutableState<String?>, message: String?) {
    actionMessage.value = message
}

private fun personnelValue(personnel: MutableState<List<LaundryPersonnel>>): List<LaundryPersonnel> = personnel.value

/**
 * The new list replaces the old one whole, so readers only see a changed value when a different
 * list is assigned.
 */
private fun setPersonnelValue(personnel: MutableState<List<LaundryPersonnel>>, list: List<LaundryPersonnel>) {
    personnel.value = list
}

private fun isLoadingValue(isLoading: MutableState<Boolean>): Boolean = isLoading.value

private fun setIsLoadingValue(isLoading: MutableState<Boolean>, loading: Boolean) {
    isLoading.value = loading
}

private fun errorValue(error: MutableState<String?>): String? = error.value

private fun setErrorValue(error: MutableState<String?>, message: String?) {
    error.value = message
}

/**
 * The retry key is a MutableIntState, so it is read and written through intValue, which avoids
 * boxing the Int.
 */
private fun retryKeyValue(retryKey: MutableIntState): Int = retryKey.intValue

private fun setRetryKeyValue(retryKey: MutableIntState, key: Int) {
    retryKey.intValue = key
}

/**
 * Returns as soon as the coroutine is launched, without waiting for the save to finish.
 */
private fun savePassword(
    scope: CoroutineScope,
    context: Context?,
    customerCode: String,
    person: LaundryPersonnel,
    passwordSaving: MutableState<Boolean>,
    sessionStore: AuthSessionStore,
    selectedPerson: MutableState<LaundryPersonnel?>,
    actionMessage: MutableState<String?>,
    password: String,
) {
    // The save runs inside the caller's scope, so cancelling that scope also cancels the save.
    scope.launch {
        laundryPersonnelPasswordSave(
            context = context,
            customerCode = customerCode,
            person = person,
            password = password,
            passwordSaving = passwordSaving,
            sessionStore = sessionStore,
            selectedPerson = selectedPerson,
            actionMessage = actionMessage,
        )
    }
}

/*
 * Renders one laundry staff member as a white bordered card built in Jetpack Compose. The card
 * reads fields from a LaundryPersonnel value and shows them in a header row (name, position, id)
 * and a status row (mobile, password badge, worklist access). Nothing here changes state. The two
 * action buttons only forward taps to callbacks supplied by the caller. Action buttons appear only
 * for active staff, and the password button is also gated on the mobile number's format.
 */
// The card's navy (border, name and mobile text, permissions button) and orange (initial-password
// button border) are PersonnelNavy and PersonnelOrange of PersonnelTenantsScreen.kt.

/**
 * Stateless card: it performs neither action itself. Each tap calls the matching lambda, so the
 * caller must handle password setup and permission management.
 */
@Composable
internal fun LaundryPersonnelCard(
    person: LaundryPersonnel,
    onSetInitialPassword: () -> Unit,
    onManagePermissions: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, PersonnelNavy),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(text = "👤", fontSize = 20.sp)
                // When fullName is empty or whitespace only, the title falls back to a label built
                // from localDriverId. With the weight on the title, it takes the space left over
                // after the position and id texts.
                Text(
                    text = person.fullName.ifBlank { "پیک شماره ${person.localDriverId}" },
                    modifier = Modifier.weight(1f),
                    color = PersonnelNavy,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = person.positionTitle,
                    color = Color.Gray,
                    fontSize = 11.sp,
                )
                Text(
                    text = "شناسه: ${person.localDriverId}",
                    color = Color.Gray,
                    fontSize = 11.sp,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = "📱 ${person.mobile}",
                    modifier = Modifier.weight(1f),
                    color = PersonnelNavy,
                    fontSize = 12.sp,
                )
                // The badge background depends only on isActive. Both active labels, password set
                // or password needed, share the same colors.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (person.isActive) Color(0xFFE3F3E7) else Color(0xFFFFE7E2),
                ) {
                    // The branch order matters. isActive is checked first, so an inactive person
                    // shows the inactive label even when mobileVerifiedAt is set. An active person
                    // shows the password-set label when mobileVerifiedAt is non-null and the
                    // password-needed label otherwise.
                    Text(
                        text = when {
                            !person.isActive -> "غیرفعال"
                            person.mobileVerifiedAt != null -> "دارای رمز"
                            else -> "نیاز به رمز"
                        },
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                        color = if (person.isActive) Color(0xFF207A3B) else Color(0xFF991B1B),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The worklist-access label reflects canViewCourierWorklist alone, so it still
                // reports access for an inactive person.
                Text(
                    text = if (person.canViewCourierWorklist) "کارتابل مجاز" else "بدون دسترسی",
                    color = if (person.canViewCourierWorklist) Color(0xFF207A3B) else Color.Gray,
                    fontSize = 10.sp,
                )
            }
            // Inactive staff get no action row at all, so their permissions and password cannot be
            // changed from this card.
            if (person.isActive) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Both buttons use weight(1f), which splits the row evenly. Their 48dp height
                    // gives a comfortable touch target.
                    OutlinedButton(
                        onClick = onManagePermissions,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, PersonnelNavy),
                        contentPadding = PaddingValues(4.dp),
                    ) {
                        Text("مدیریت دسترسی", fontSize = 12.sp, maxLines = 1)
                    }
                    // An initial password can only be set for a well-formed mobile number.
                    val canResetPassword = person.mobile.matches(Regex("09[0-9]{9}"))
                    // The regex must match the whole string, 09 followed by nine digits.
                    // "09123456789" enables the button, while "+989123456789" or a ten-digit
                    // number leaves it visible but disabled.
                    OutlinedButton(
                        onClick = onSetInitialPassword,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        enabled = canResetPassword,
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, PersonnelOrange),
                        contentPadding = PaddingValues(4.dp),
                    ) {
                        Text("تنظیم رمز موقت", fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * The card's initial-password tap: clears any message and opens the password dialog for person.
 */
internal fun selectPersonAction(person: LaundryPersonnel, actionMessage: MutableState<String?>, selectedPerson: MutableState<LaundryPersonnel?>): () -> Unit = {
    setActionMessageValue(actionMessage, null)
    setSelectedPersonValue(selectedPerson, person)
}

/**
 * The card's permissions tap: clears any message and opens the permissions dialog for person.
 */
internal fun permissionPersonAction(person: LaundryPersonnel, actionMessage: MutableState<String?>, permissionPerson: MutableState<LaundryPersonnel?>): () -> Unit = {
    setActionMessageValue(actionMessage, null)
    setPermissionPersonValue(permissionPerson, person)
}

/**
 * Saves the password that the dialog confirmed: saving on, the manager token, then
 * setPersonnelInitialPassword; success closes the dialog with a message, a failure keeps it open
 * and shows the reason; saving is switched off on every exit.
 */
internal suspend fun laundryPersonnelPasswordSave(
    context: Context?,
    customerCode: String,
    person: LaundryPersonnel,
    password: String,
    passwordSaving: MutableState<Boolean>,
    sessionStore: AuthSessionStore,
    selectedPerson: MutableState<LaundryPersonnel?>,
    actionMessage: MutableState<String?>,
) {
    setPasswordSavingValue(passwordSaving, true)
    try {
        val jwt = withContext(Dispatchers.IO) { sessionStore.getToken() }.orEmpty()
        setPersonnelInitialPassword(checkNotNull(context), jwt, customerCode, person.localDriverId, password)
        setSelectedPersonValue(selectedPerson, null)
        setActionMessageValue(actionMessage, "رمز اولیه ${person.fullName} ثبت شد.")
    } catch (error: CancellationException) {
        throw error
    } catch (exception: Exception) {
        setActionMessageValue(actionMessage, exception.message ?: "ثبت رمز اولیه ناموفق بود.")
    } finally {
        setPasswordSavingValue(passwordSaving, false)
    }
}

/** The four courier flags that the permissions dialog saves. */
internal data class UpdateCourierPermissionRequest(
    val canUseCourierApp: Boolean,
    val canViewCourierWorklist: Boolean,
    val canCreatePickupReceipt: Boolean,
    val canCompleteDelivery: Boolean,
)

internal suspend fun updateCourierPermission(context: Context, jwt: String, customerCode: String, localDriverId: Int, request: UpdateCourierPermissionRequest) =
    putCourierPermissions(
        context, jwt, customerCode, localDriverId,
        request.canUseCourierApp, request.canViewCourierWorklist, request.canCreatePickupReceipt, request.canCompleteDelivery,
    )
