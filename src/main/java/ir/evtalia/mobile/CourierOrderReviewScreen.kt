/*
 * Shows a right-to-left review of a courier's laundry order, listing only services whose quantity
 * is above zero, along with their summed quantity. The composable holds the screen's state (the
 * service awaiting deletion, the submitting flag, the success flag and the result message) and
 * passes lambdas that update it to the content composable. Two alert dialogs are drawn over the
 * Scaffold, and each is driven by one nullable state value.
 */
package ir.evtalia.mobile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

internal val ReviewNavy = Color(0xFF123F6C)
internal val ReviewOrange = Color(0xFFFF8C00)
private val ReviewBackground = Color(0xFFF5F7FA)

@Composable
fun CourierOrderReviewScreen(
    services: List<LaundryService>,
    quantities: Map<Int, Int>,
    onQuantityChange: (Int, Int) -> Unit,
    onAddNewService: () -> Unit,
    onBack: () -> Unit,
    missionId: Long? = null,
    editReceiptId: Long? = null,
    customerCode: String,
    personnelJwt: String,
    onReceiptSubmitted: () -> Unit = {},
) {
    val context = LocalContext.current
    // While this holds a service, the delete confirmation dialog is shown. Confirming or
    // dismissing the dialog sets it back to null.
    var pendingDelete by remember { mutableStateOf<LaundryService?>(null) }
    val coroutineScope = rememberCoroutineScope()
    var isSubmitting by remember { mutableStateOf(false) }
    var submitResultMessage by remember { mutableStateOf<String?>(null) }
    var receiptSubmittedSuccessfully by remember { mutableStateOf(false) }
    // Services missing from quantities count as zero. With quantities {1: 2, 3: 0}, only service 1
    // of services 1, 2 and 3 is kept.
    val selectedServices = services.filter { service -> (quantities[service.id] ?: 0) > 0 }
    // In the same case, the total is 2.
    val totalQuantity = selectedServices.sumOf { service -> quantities[service.id] ?: 0 }

    // The bar, the content and both dialogs are all laid out right to left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Scaffold(
            containerColor = ReviewBackground,
            topBar = { CourierOrderReviewTopBar(onBack, editReceiptId) },
            content = { padding ->
                CourierOrderReviewContent(
                    padding, totalQuantity, selectedServices, onAddNewService,
                    isSubmitting, { isSubmitting = it },
                    receiptSubmittedSuccessfully, { receiptSubmittedSuccessfully = it },
                    editReceiptId, coroutineScope, missionId, context, quantities, customerCode, personnelJwt,
                    onReceiptSubmitted, { submitResultMessage = it }, onQuantityChange, { pendingDelete = it },
                )
            },
        )
        // Reading the delegated state into a local lets the null check smart-cast, so the dialog
        // uses one consistent service.
        val serviceToDelete = pendingDelete
        if (serviceToDelete != null) {
            AlertDialog(
                onDismissRequest = { pendingDelete = null },
                confirmButton = { DeleteServiceConfirmButton(onQuantityChange, serviceToDelete) { pendingDelete = null } },
                dismissButton = { DeleteServiceDismissButton { pendingDelete = null } },
                title = { DeleteServiceTitle() },
                text = { DeleteServiceText(serviceToDelete) },
            )
        }
        // A non-null message opens the result dialog, and dismissing it clears the message.
        submitResultMessage?.let { submitMessage ->
            AlertDialog(
                onDismissRequest = { submitResultMessage = null },
                confirmButton = { SubmitResultConfirmButton { submitResultMessage = null } },
                title = { SubmitResultTitle() },
                text = { SubmitResultText(submitMessage) },
            )
        }
    }
}

@Composable
private fun CourierOrderReviewTopBar(onBack: () -> Unit, editReceiptId: Long?) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        EvtaliaBackButton(onBack = onBack)
        Text(if (editReceiptId != null) "اصلاح رسید $editReceiptId" else "بررسی سفارش", color = ReviewNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** A MutableState over a composed value and its setter, for the pieces that take state holders. */
internal class ForwardedState<T>(private val current: T, private val write: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = current
        set(next) = write(next)
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = write
}

@Composable
private fun CourierOrderReviewContent(
    padding: PaddingValues,
    totalQuantity: Int,
    selectedServices: List<LaundryService>,
    onAddNewService: () -> Unit,
    isSubmitting: Boolean,
    setSubmitting: (Boolean) -> Unit,
    receiptSubmittedSuccessfully: Boolean,
    setSubmittedSuccessfully: (Boolean) -> Unit,
    editReceiptId: Long?,
    coroutineScope: CoroutineScope,
    missionId: Long?,
    context: Context,
    quantities: Map<Int, Int>,
    customerCode: String,
    personnelJwt: String,
    onReceiptSubmitted: () -> Unit,
    setSubmitResultMessage: (String?) -> Unit,
    onQuantityChange: (Int, Int) -> Unit,
    setPendingDelete: (LaundryService?) -> Unit,
) {
    val rows = ServiceItemContent(selectedServices, quantities, onQuantityChange, ForwardedState(null, setPendingDelete))
    LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(selectedServices.size, key = { selectedServices[it].id }) { rows.invoke(this, it) }
        item {
            ReviewCardContent(
                totalQuantity, selectedServices, onAddNewService, ForwardedState(isSubmitting, setSubmitting),
                ForwardedState(receiptSubmittedSuccessfully, setSubmittedSuccessfully), editReceiptId, coroutineScope, missionId, context,
                quantities, customerCode, personnelJwt, onReceiptSubmitted, ForwardedState("", setSubmitResultMessage),
            )()
        }
    }
}

@Composable
private fun DeleteServiceConfirmButton(onQuantityChange: (Int, Int) -> Unit, service: LaundryService, onDone: () -> Unit) =
    TextButton(onClick = { onQuantityChange(service.id, 0); onDone() }) { Text("حذف", color = BrandRed) }

@Composable
private fun DeleteServiceDismissButton(onDismiss: () -> Unit) = TextButton(onClick = onDismiss) { Text("انصراف") }

@Composable
private fun DeleteServiceTitle() = Text("حذف خدمت")

@Composable
private fun DeleteServiceText(service: LaundryService) = Text("«${service.name}» از رسید حذف شود؟")

@Composable
private fun SubmitResultConfirmButton(onDismiss: () -> Unit) = TextButton(onClick = onDismiss) { Text("باشه") }

@Composable
private fun SubmitResultTitle() = Text("ثبت رسید")

@Composable
private fun SubmitResultText(message: String) = Text(message)

@Composable
internal fun SubmitButtonLabel(editReceiptId: Long?) =
    Text(if (editReceiptId != null) "ثبت اصلاح رسید" else "ثبت رسید", fontWeight = FontWeight.Bold)

/** Sends a mission's new receipt; an unknown outcome asks the server whether the receipt exists. */
internal suspend fun submitMissionReceipt(
    context: Context,
    missionId: Long,
    customerCode: String,
    personnelJwt: String,
    quantities: Map<Int, Int>,
    onReceiptSubmitted: () -> Unit,
    submitResultMessage: MutableState<String>,
    receiptSubmittedSuccessfully: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
) {
    var result = runCatching { submitPickupReceipt(context, missionId, quantities, customerCode, personnelJwt) }
        .getOrElse { PickupReceiptResult.Rejected(it.message ?: "ثبت رسید ناموفق بود.", 0) }
    if (result is PickupReceiptResult.ConnectionUnknown) {
        val status = runCatching { getPickupReceiptStatus(context, missionId, customerCode, personnelJwt) }.getOrNull()
        val receiptId = status?.receiptId
        if (receiptId != null) result = PickupReceiptResult.Success(receiptId, "رسید این مأموریت پیش‌تر ثبت شده است.")
    }
    showReceiptResult(result, onReceiptSubmitted, submitResultMessage, receiptSubmittedSuccessfully, isSubmitting)
}

/** Sends the edited items of an issued receipt. */
internal suspend fun submitEditedReceipt(
    context: Context,
    receiptId: Long,
    quantities: Map<Int, Int>,
    customerCode: String,
    personnelJwt: String,
    onReceiptSubmitted: () -> Unit,
    receiptSubmittedSuccessfully: MutableState<Boolean>,
    submitResultMessage: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
) {
    val result = runCatching { updatePickupReceipt(context, receiptId, quantities, customerCode, personnelJwt) }
        .getOrElse { PickupReceiptResult.Rejected(it.message ?: "اصلاح رسید ناموفق بود.", 0) }
    showReceiptResult(result, onReceiptSubmitted, submitResultMessage, receiptSubmittedSuccessfully, isSubmitting)
}

private fun showReceiptResult(
    result: PickupReceiptResult,
    onReceiptSubmitted: () -> Unit,
    submitResultMessage: MutableState<String>,
    receiptSubmittedSuccessfully: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
) {
    isSubmitting.value = false
    when (result) {
        is PickupReceiptResult.Success -> {
            receiptSubmittedSuccessfully.value = true
            onReceiptSubmitted()
        }
        is PickupReceiptResult.Rejected -> submitResultMessage.value = result.message
        is PickupReceiptResult.ConnectionUnknown -> submitResultMessage.value = result.message
    }
}
