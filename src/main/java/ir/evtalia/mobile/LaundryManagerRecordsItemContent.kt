/*
 * Renders one row of a lazy list as a bordered card, reading its fields from the JSONObject at the
 * given index. Shared state chooses the layout: when selectedState holds a receipt id, every row
 * is drawn as a line item; otherwise receipts chooses between receipt rows and invoice rows.
 * Receipt rows look up courier names in namesState. Tapping a receipt row's button writes its
 * receiptId into selectedState, which switches all rows to the line-item layout when they next
 * recompose.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Every element of items must be a JSONObject, because any other element makes the cast in invoke
 * throw ClassCastException.
 */
class LaundryManagerRecordsItemContent(
    private val items: List<*>,
    private val receipts: Boolean,
    private val selectedState: MutableState<Long?>,
    private val namesState: MutableState<Map<Int, String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
                val row = items[index] as JSONObject
                // optLong gives 0 when receiptId is missing or not numeric, so all such rows share
                // id 0, and selecting one of them stores 0.
                val id = row.optLong("receiptId")
                Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, RecordsNavy)) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                        when {
                            // A selected receipt shows its line items instead of the list rows
                            selectedState.value != null -> {
                                Text(row.optString("serviceName"), color = RecordsNavy, fontWeight = FontWeight.Bold)
                                Text("تعداد: ${row.optInt("quantity")}")
                            }
                            receipts -> {
                                Text("رسید $id | ${row.optString("customerName")}", color = RecordsNavy, fontWeight = FontWeight.Bold)
                                val courierId = row.optInt("courierId")
                                // The name is looked up by the integer courierId, and a labelled
                                // raw id is shown when namesState has no entry; a row without a
                                // courierId falls back to id 0.
                                Text("پیک: ${namesState.value[courierId] ?: "شناسه $courierId"} | ${row.optInt("totalQuantity")} لباس", fontSize = 13.sp)
                                // isNull is true for a missing key as well as an explicit JSON
                                // null, and either case reads as not yet invoiced.
                                Text(
                                    if (row.isNull("invoicedAt")) "در انتظار تبدیل به فاکتور"
                                    else "فاکتورشده | شماره ${row.optInt("factorNumber")}",
                                    color = RecordsOrange,
                                )
                                // smsStatus is checked for null first because optInt would turn a
                                // missing status into 0 and show it as pending; 0 and 1 are
                                // pending, 2 means accepted by the SMS service, 3 and 4 defer to
                                // pickupSmsReason with smsErrorCode, and any other code is
                                // unknown.
                                val smsText = if (row.isNull("smsStatus")) "وضعیت نامشخص" else when (row.optInt("smsStatus")) {
                                    0, 1 -> "در انتظار ارسال"
                                    2 -> "پذیرفته\u200cشده توسط سرویس پیامک"
                                    3, 4 -> pickupSmsReason(row.optString("smsErrorCode"))
                                    else -> "نامشخص"
                                }
                                Text("پیامک: $smsText", fontSize = 12.sp)
                                // remember, keyed on selectedState and id, keeps one click lambda
                                // across recompositions until the id changes; the click stores
                                // this row's id.
                                TextButton(onClick = remember(selectedState, id) { { selectedState.value = id } }, content = ComposableSingletonsLaundryManagerRecordsScreen.lambda3)
                            }
                            else -> {
                                Text("شناسه فاکتور: ${row.optInt("localFactorId")}", color = RecordsNavy, fontWeight = FontWeight.Bold)
                                Text("مأموریت: ${row.optInt("localMissionId")}")
                                // The check is the reverse of the receipt branch: a present
                                // deliveredAt means delivered, and only undelivered rows append
                                // the numeric status, which is 0 when missing.
                                Text(
                                    if (!row.isNull("deliveredAt")) "تحویل ثبت شده"
                                    else "تحویل ثبت نشده | وضعیت ${row.optInt("status")}",
                                    color = RecordsOrange,
                                )
                                // A missing reportedAmount falls back to the text "0", and the
                                // stored value is printed as it is, with no number formatting.
                                Text("دریافتی گزارش\u200cشده: ${row.optString("reportedAmount", "0")} ریال")
                                Text(
                                    "تعداد دریافت\u200cها: ${row.optInt("paymentCount")} | در انتظار بررسی: ${row.optInt("pendingReviewCount")}",
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
    }
}
