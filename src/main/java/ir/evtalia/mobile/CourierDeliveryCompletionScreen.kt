/*
 * Renders a right-to-left screen where a courier records one or more payments against a delivery
 * and then confirms the delivery. Payments live in a snapshot state list that is summed on every
 * recomposition into the amount paid and the amount still open, and these two figures gate both
 * the payment form and the add-payment checks. Adding a payment goes through addPaymentDraft,
 * which checks the form fields in a fixed order before appending a DeliveryPaymentDraft.
 * Confirming first checks the totals, then opens a dialog whose confirm button hands a
 * DeliveryCompletionDraft with a copy of the payments to onSubmit.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.util.UUID

/**
 * Shared accent colours for the screen and its helper composables: CompletionNavy marks primary
 * actions, titles and selected chips, and CompletionOrange marks amounts and the payment button
 * outline.
 */
internal val CompletionNavy = Color(0xFF123F6C)
internal val CompletionOrange = Color(0xFFFF8C00)

/**
 * Formats an amount with comma thousands separators on the whole part, keeping the sign and any
 * fractional digits left after trailing zeros are dropped.
 */
internal fun formatDeliveryAmount(value: BigDecimal): String {
    // toPlainString is needed after stripTrailingZeros because 1500 becomes unscaled 15 with scale
    // -2, which would otherwise print as 1.5E+3; plain rendering gives "1500" again.
    val plain = value.stripTrailingZeros().toPlainString()
    val parts = plain.split(".")
    // The sign is split off before grouping so that "-" is never counted as a digit inside a chunk
    // of three.
    val sign = if (parts[0].startsWith("-")) "-" else ""
    val whole = parts[0].removePrefix("-")
    // Grouping works from the right by reversing: "1234567" becomes "7654321", is chunked into
    // "765", "432" and "1", joined as "765,432,1" and reversed to "1,234,567".
    val grouped = whole.reversed().chunked(3).joinToString(",").reversed()
    // The fraction is reattached only when the plain string had a dot, so 1234567.50 comes out as
    // "1,234,567.5" and 1500 as "1,500".
    return sign + grouped + (parts.getOrNull(1)?.let { ".$it" } ?: "")
}

/**
 * Maps the three payment method codes this screen produces to their display labels; any other code
 * is shown unchanged.
 */
internal fun paymentTitle(method: String): String = when (method) {
    "Cash" -> "نقدی"
    "CardTransfer" -> "کارت‌به‌کارت"
    "PosManual" -> "کارتخوان"
    else -> method
}

/**
 * Hosts the whole completion flow for one mission. remainingAmount is shown as the invoice total
 * and also serves as the ceiling for all payments together. While isSubmitting is true every
 * button, chip, field and the dialog dismissal are disabled, so the drafts cannot change
 * mid-submission. Most saved state is keyed to missionId, so a different mission starts with fresh
 * values.
 */
@Composable
fun CourierDeliveryCompletionScreen(
    missionId: Long,
    factorNumber: Int,
    customerName: String,
    customerMobile: String,
    deliveryAddress: String,
    remainingAmount: BigDecimal,
    isSubmitting: Boolean = false,
    onBack: () -> Unit,
    onSubmit: (DeliveryCompletionDraft) -> Unit
) {
    // Generated once per missionId and kept across recomposition and saved-state restoration, so
    // every confirm tap for the same mission sends the same completionId.
    val completionId = rememberSaveable(missionId) { UUID.randomUUID().toString() }
    // Saved with the completionId and keyed to missionId, so switching missions starts an empty
    // list and a restored screen keeps the payments that its completionId was made for; being a
    // snapshot list, each add or remove triggers recomposition and a fresh paidSoFar.
    val payments = rememberSaveable(missionId, saver = listSaver(
        save = { list -> list.map { arrayListOf(it.clientPaymentId, it.paymentMethod, it.amount, it.trackingNumber, it.description) } },
        restore = { saved -> saved.map { DeliveryPaymentDraft(it[0], it[1], it[2], it[3], it[4]) }.toMutableStateList() },
    )) { mutableStateListOf<DeliveryPaymentDraft>() }
    // Controls the inline payment form card further down, not an AlertDialog.
    val showPaymentDialog = rememberSaveable(missionId) { mutableStateOf(false) }

    // A null method means no chip is selected, which addPaymentDraft rejects before any other
    // check.
    var paymentMethod by rememberSaveable(missionId) {
        mutableStateOf<String?>(null)
    }
    var amountText by rememberSaveable(missionId) { mutableStateOf("") }
    var trackingCode by rememberSaveable(missionId) { mutableStateOf("") }
    // The single error line shown under the payment list; every input change and every action
    // clears it before checking again.
    var validationMessage by remember { mutableStateOf<String?>(null) }
    // Visibility of the final confirmation AlertDialog.
    val confirmDeliveryDialog = remember { mutableStateOf(false) }

    // Parses every stored amount string on each recomposition; the strings come from toPlainString
    // in addPaymentDraft, so they parse back to the same values.
    val paidSoFar = payments.fold(BigDecimal.ZERO) { total, payment ->
        total + BigDecimal(payment.amount)
    }
    // Can reach zero or go negative; for example remainingAmount 500000 with payments of 200000
    // and 300000 gives 0, which hides the add-payment button and form.
    val paymentRemaining = remainingAmount - paidSoFar

    // Resets every form field and the error; called after a successful add, when the form is
    // toggled and after a payment is removed.
    fun clearPaymentForm() {
        paymentMethod = null
        amountText = ""
        trackingCode = ""
        validationMessage = null
    }

    // Validates the form and appends a draft only when every check passes; the when branches run
    // in order, so only the first failing check's message is shown.
    fun addPaymentDraft() {
        validationMessage = null
        val method = paymentMethod
        val parsedAmount = amountText.toBigDecimalOrNull()

        when {
            method == null ->
                validationMessage = "روش دریافت را انتخاب کنید."
            // Rejects unparsable, zero or negative amounts, more than two decimal places
            // ("1000.005" has scale 3) and anything above the 9999999999999999.99 cap, while
            // "1000.50" with scale 2 passes.
            parsedAmount == null || parsedAmount <= BigDecimal.ZERO || parsedAmount.scale() > 2 ||
                    parsedAmount > BigDecimal("9999999999999999.99") ->
                validationMessage = "مبلغ دریافت معتبر نیست."
            // Measured against the current open amount: with 500000 due and 200000 already added,
            // 300001 is refused and 300000 is accepted.
            parsedAmount > paymentRemaining ->
                validationMessage = "مبلغ دریافت از مانده بیشتر است."
            // Caps the list at 20 entries; the toggle button and the form are also hidden once 20
            // are stored.
            payments.size >= 20 ->
                validationMessage = "حداکثر ۲۰ دریافت مجاز است."
            else -> {
                payments.add(
                    DeliveryPaymentDraft(
                        paymentMethod = method,
                        amount = parsedAmount.toPlainString(),
                        trackingNumber = if (method == "Cash") "" else trackingCode.trim()
                    )
                )
                clearPaymentForm()
                // Leaves the form flag set after a successful add so the next payment can be
                // entered at once; the form still hides when the open amount reaches zero or the
                // list is full.
                showPaymentDialog.value = true
            }
        }
    }

    // Forces right-to-left layout for everything inside, so in each Row the first child sits on
    // the right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(10.dp))
            // Under RTL the empty weighted Surface fills the right side of this header and the
            // back button sits at the left end.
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
                    color = CompletionNavy,
                    border = BorderStroke(1.5.dp, CompletionOrange)
                ) {
                }

                EvtaliaBackButton(onBack)
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, CompletionNavy)
            ) {
                Column(Modifier.padding(16.dp)) {
                    RowKvRtl("فاکتور", factorNumber.toString())
                    RowKvRtl("مشتری", customerName)
                    RowKvRtl("موبایل", customerMobile)
                    RowKvRtl("آدرس", deliveryAddress)
                    // The same figure remainingAmount is labelled as the invoice total here, with
                    // paidSoFar as received and paymentRemaining highlighted as the balance.
                    CompletionAmountRow("جمع مبلغ فاکتور", remainingAmount)
                    CompletionAmountRow("جمع دریافت‌ها", paidSoFar)
                    CompletionAmountRow(
                        "باقی‌مانده",
                        paymentRemaining,
                        highlighted = true
                    )
                }
            }

            // Opens the confirmation only when the totals are consistent; a negative
            // remainingAmount or payments exceeding it set an error instead. Partial payment is
            // allowed, so a positive paymentRemaining still reaches the dialog.
            Button(
                onClick = {
                    validationMessage = null
                    if (remainingAmount < BigDecimal.ZERO) {
                        validationMessage = "مانده فاکتور معتبر نیست."
                    } else if (paidSoFar > remainingAmount) {
                        validationMessage = "جمع دریافت‌ها از مانده فاکتور بیشتر است."
                    } else {
                        confirmDeliveryDialog.value = true
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !isSubmitting,
                colors = ButtonDefaults.buttonColors(containerColor = CompletionNavy)
            ) {
                // The label switches to the in-progress text while isSubmitting, during which the
                // button is disabled.
                Text(
                    if (isSubmitting) "در حال ثبت..." else "ثبت تحویل",
                    color = Color.White
                )
            }

            // Shown only while money is still open and fewer than 20 payments exist; a click flips
            // the form flag and clears the form, so the form always reopens blank.
            if (paymentRemaining > BigDecimal.ZERO && payments.size < 20) {
                OutlinedButton(
                    onClick = {
                        showPaymentDialog.value = !showPaymentDialog.value
                        clearPaymentForm()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    enabled = !isSubmitting,
                    border = BorderStroke(1.dp, CompletionOrange)
                ) {
                    Text(
                        if (showPaymentDialog.value) "بستن ثبت دریافت" else "ثبت دریافت",
                        color = CompletionOrange
                    )
                }
            }

            // Needs the flag plus the same two limits, so the form disappears as soon as a payment
            // closes the balance or fills the list, without resetting the flag.
            if (showPaymentDialog.value && paymentRemaining > BigDecimal.ZERO && payments.size < 20) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    border = BorderStroke(1.dp, Color.LightGray)
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Text("روش دریافت", fontWeight = FontWeight.Bold)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Choosing Cash also wipes any typed tracking code, matching the
                            // tracking field being hidden for cash.
                            FilterChipLike(
                                text = "نقدی",
                                selected = paymentMethod == "Cash",
                                enabled = !isSubmitting,
                                onClick = {
                                    paymentMethod = "Cash"
                                    trackingCode = ""
                                    validationMessage = null
                                }
                            )
                            FilterChipLike(
                                text = "کارت‌به‌کارت",
                                selected = paymentMethod == "CardTransfer",
                                enabled = !isSubmitting,
                                onClick = {
                                    paymentMethod = "CardTransfer"
                                    validationMessage = null
                                }
                            )
                            FilterChipLike(
                                text = "کارتخوان",
                                selected = paymentMethod == "PosManual",
                                enabled = !isSubmitting,
                                onClick = {
                                    paymentMethod = "PosManual"
                                    validationMessage = null
                                }
                            )
                        }

                        // The supporting text shows the current open amount, the same upper limit
                        // that addPaymentDraft enforces.
                        OutlinedTextField(
                            value = amountText,
                            onValueChange = {
                                amountText = it
                                validationMessage = null
                            },
                            singleLine = true,
                            enabled = !isSubmitting,
                            label = { Text("مبلغ دریافت") },
                            supportingText = {
                                Text("حداکثر ${formatDeliveryAmount(paymentRemaining)} تومان")
                            },
                            modifier = Modifier.fillMaxWidth()
                        )

                        // The tracking field also shows while no method is chosen, since null is
                        // not "Cash".
                        if (paymentMethod != "Cash") {
                            OutlinedTextField(
                                value = trackingCode,
                                onValueChange = {
                                    trackingCode = it
                                    validationMessage = null
                                },
                                singleLine = true,
                                enabled = !isSubmitting,
                                label = { Text("کد رهگیری / مرجع") },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        TextButton(
                            onClick = { addPaymentDraft() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isSubmitting
                        ) {
                            Text("اضافه کردن دریافت", color = CompletionNavy)
                        }
                    }
                }
            }

            // Rows are keyed by clientPaymentId so Compose keeps row identity when earlier entries
            // are removed; the shown number is the list position plus one, so numbering shifts
            // after a removal.
            payments.forEachIndexed { index, payment ->
                key(payment.clientPaymentId) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E3))
                    ) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "${index + 1}. ${paymentTitle(payment.paymentMethod)}",
                                    fontWeight = FontWeight.Bold,
                                    color = CompletionNavy
                                )
                                // Stored amount strings are turned back into BigDecimal only for
                                // formatting.
                                Text(
                                    "${formatDeliveryAmount(
                                        BigDecimal(payment.amount)
                                    )} تومان",
                                    color = CompletionOrange
                                )
                                if (payment.trackingNumber.isNotBlank()) {
                                    Text(
                                        "رهگیری: ${payment.trackingNumber}",
                                        color = Color.DarkGray,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                            // Removes by the index captured while composing this row and clears
                            // the form, which also drops any pending error; the totals follow on
                            // the next recomposition.
                            TextButton(
                                enabled = !isSubmitting,
                                onClick = {
                                    payments.removeAt(index)
                                    clearPaymentForm()
                                }
                            ) {
                                Text("حذف", color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
            }

            // Shows the latest error below the payment list; the elvis fallback only satisfies the
            // nullable type.
            if (validationMessage != null) {
                Text(validationMessage ?: "", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }

            Spacer(Modifier.height(16.dp))
        }

        // Tapping outside or pressing back closes the dialog only when no submission is running.
        if (confirmDeliveryDialog.value) {
            // The confirm button sends a draft with outcome "Delivered", a null factorId and note,
            // the saved completionId and a copy of the payments made with toList; it does not
            // close the dialog itself.
            AlertDialog(
                onDismissRequest = {
                    if (!isSubmitting) confirmDeliveryDialog.value = false
                },
                title = { Text("تایید نهایی تحویل") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("فاکتور: $factorNumber", color = CompletionNavy, fontWeight = FontWeight.Bold)
                        Text("مبلغ فاکتور: ${formatDeliveryAmount(remainingAmount)} تومان")
                        Text("جمع دریافت‌ها: ${formatDeliveryAmount(paidSoFar)} تومان")
                        Text("باقی‌مانده: ${formatDeliveryAmount(paymentRemaining)} تومان", color = CompletionOrange)
                    }
                },
                confirmButton = {
                    Button(
                        enabled = !isSubmitting,
                        onClick = {
                            onSubmit(
                                DeliveryCompletionDraft(
                                    clientCompletionId = completionId,
                                    missionId = missionId,
                                    deliveryNote = "",
                                    payments = payments.toList()
                                )
                            )
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = CompletionNavy)
                    ) {
                        Text("تایید تحویل", color = Color.White)
                    }
                },
                dismissButton = {
                    TextButton(
                        enabled = !isSubmitting,
                        onClick = { confirmDeliveryDialog.value = false }
                    ) {
                        Text("بازگشت به صفحه")
                    }
                }
            )
        }
    }
}

/**
 * Card-based selectable chip: the selected state swaps fill, border and text colours, and clicks
 * are ignored when enabled is false.
 */
@Composable
private fun FilterChipLike(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .height(38.dp)
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) CompletionNavy else Color(0xFFF6F8FB)
        ),
        border = BorderStroke(1.dp, if (selected) CompletionNavy else Color.LightGray)
    ) {
        Box(Modifier.padding(horizontal = 10.dp), contentAlignment = Alignment.Center) {
            Text(text, color = if (selected) Color.White else Color.DarkGray, fontSize = 12.sp)
        }
    }
}

/**
 * Label and value row; the value is placed first, so under the screen's RTL direction it sits on
 * the right and the label on the left.
 */
@Composable
private fun RowKvRtl(key: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(value, color = Color.DarkGray, fontWeight = FontWeight.Medium)
        Text(
            key,
            color = Color.Gray,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal
        )
    }
}

/**
 * Amount row for the summary card; highlighted makes the title bold in CompletionNavy and the
 * amount CompletionOrange, and the amount always goes through formatDeliveryAmount.
 */
@Composable
internal fun CompletionAmountRow(
    title: String,
    amount: BigDecimal,
    highlighted: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = if (highlighted) CompletionNavy else Color.DarkGray,
            fontSize = 13.sp,
            fontWeight = if (highlighted) {
                FontWeight.Bold
            } else {
                FontWeight.Normal
            }
        )

        Text(
            text = formatDeliveryAmount(amount),
            color = if (highlighted) CompletionOrange else CompletionNavy,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
