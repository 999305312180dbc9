/*
 * Renders a review card that summarizes the selected services, offers a button to add another
 * service, and submits the receipt. On submit it chooses between two paths: when editReceiptId is
 * set it launches submitEditedReceipt to update that receipt, otherwise it launches
 * submitMissionReceipt for the mission. Both calls run in the supplied coroutineScope. They
 * receive the same caller-owned states (isSubmitting, receiptSubmittedSuccessfully,
 * submitResultMessage) that this card reads to enable or disable its submit button.
 */
package ir.evtalia.mobile

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every field is supplied by the caller, so the three MutableState values are shared with the
 * caller and with the submit functions, not owned by this card.
 */
internal class ReviewCardContent(
    private val totalQuantity: Int,
    private val selectedServices: List<LaundryService>,
    private val onAddNewService: () -> Unit,
    private val isSubmitting: MutableState<Boolean>,
    private val receiptSubmittedSuccessfully: MutableState<Boolean>,
    private val editReceiptId: Long?,
    private val coroutineScope: CoroutineScope,
    private val missionId: Long?,
    private val context: Context,
    private val quantities: Map<Int, Int>,
    private val customerCode: String,
    private val personnelJwt: String,
    private val onReceiptSubmitted: () -> Unit,
    private val submitResultMessage: MutableState<String>
) {
    /**
     * Reads isSubmitting and receiptSubmittedSuccessfully during composition, so any change to
     * either one recomposes the card and recomputes whether the button is enabled.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Summary line built from the two counts; for example, totalQuantity 5 with two
            // selected services puts 5 and 2 into the text.
            Text(
                text = "$totalQuantity قلم لباس از ${selectedServices.size} نوع خدمت",
                color = ReviewNavy,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )

            // Only forwards the tap to onAddNewService; this card changes no state for it.
            OutlinedButton(
                onClick = onAddNewService,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, ReviewNavy)
            ) {
                Text(text = "افزودن خدمت جدید", color = ReviewNavy)
            }

            // The button is enabled only with at least one item, no submit in flight and no
            // earlier success; totalQuantity 0 disables it, and it stays disabled while the
            // success flag remains true.
            val submitEnabled = totalQuantity > 0 && !isSubmitting.value && !receiptSubmittedSuccessfully.value
            Button(
                onClick = {
                    if (isSubmitting.value) {
                        // A second tap can arrive before recomposition disables the button, so
                        // this check rejects it.
                        return@Button
                    }
                    // An existing receipt is updated; a new one needs a valid mission id.
                    if (editReceiptId != null) {
                        // Set synchronously before launching, so a tap that arrives before the
                        // coroutine starts hits the guard above.
                        isSubmitting.value = true
                        coroutineScope.launch {
                            submitEditedReceipt(
                                context = context,
                                receiptId = editReceiptId,
                                quantities = quantities,
                                customerCode = customerCode,
                                personnelJwt = personnelJwt,
                                onReceiptSubmitted = onReceiptSubmitted,
                                receiptSubmittedSuccessfully = receiptSubmittedSuccessfully,
                                submitResultMessage = submitResultMessage,
                                isSubmitting = isSubmitting
                            )
                        }
                        // Returning here keeps the edit path from also running the mission path.
                        return@Button
                    }
                    val liveMissionId = missionId
                    if (liveMissionId == null || liveMissionId <= 0L) {
                        // A null or non-positive id, such as 0, only sets this message and leaves
                        // isSubmitting false, so the button stays enabled for another try.
                        submitResultMessage.value = "شناسه مأموریت مشخص نیست."
                        return@Button
                    }
                    isSubmitting.value = true
                    coroutineScope.launch {
                        // Receives the local copy, which is a non-null positive Long after the
                        // check above.
                        submitMissionReceipt(
                            context = context,
                            missionId = liveMissionId,
                            customerCode = customerCode,
                            personnelJwt = personnelJwt,
                            quantities = quantities,
                            onReceiptSubmitted = onReceiptSubmitted,
                            submitResultMessage = submitResultMessage,
                            receiptSubmittedSuccessfully = receiptSubmittedSuccessfully,
                            isSubmitting = isSubmitting
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = submitEnabled,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ReviewOrange
                )
            ) {
                // The label depends on whether an existing receipt is being edited.
                SubmitButtonLabel(editReceiptId = editReceiptId)
            }
        }
    }
}
