/*
 * Shows a right-to-left review of a courier's laundry order, listing only services whose quantity
 * is above zero, along with their summed quantity. The composable holds the screen's state (the
 * service awaiting deletion, the submitting flag, the success flag and the result message) and
 * passes lambdas that update it to the content composable. Two alert dialogs are drawn over the
 * Scaffold, and each is driven by one nullable state value.
 */
package ir.evtalia.mobile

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
