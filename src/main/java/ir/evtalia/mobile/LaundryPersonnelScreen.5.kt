/*
 * Shows a dialog where a manager views and edits one courier's four app permissions for a given
 * customer code. On open, it reads the session token off the main thread and loads the courier's
 * current permissions. It then copies them into local switch state. The save button sends the
 * edited flags back and reports success to the caller through onSaved. Load and save failures,
 * including a missing token, appear as one red error line inside the dialog.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.evtalia.mobile.auth.AuthSessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    val context = androidx.compose.ui.platform.LocalContext.current.applicationContext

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
