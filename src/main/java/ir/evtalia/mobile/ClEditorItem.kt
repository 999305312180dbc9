/*
 * Renders the save, add-another and cancel buttons of an editor row inside a lazy list, and sends
 * the edited record to the API. The constructor receives every piece of editor state as hoisted
 * Compose state, and the Content method reads and writes it through property delegates. Saving
 * builds a JSON body from the field values plus extra flags chosen by path, then sends PUT for
 * updates or POST for creates. In rapid mode a successful save clears the form for the next entry
 * instead of calling onSaved. A failure is turned into a readable message in errorState.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds no state of its own: every flag, counter and map comes from the caller, so any write here
 * recomposes whatever else reads the same state.
 */
internal class ClEditorItem(
    private val ordered: Boolean,
    private val rapid: Boolean,
    private val update: Boolean,
    private val nameKey: String,
    private val path: String,
    private val onCancel: () -> Unit,
    private val busyState: MutableState<Boolean>,
    private val catalogLoadingState: MutableState<Boolean>,
    private val catalogErrorState: MutableState<String?>,
    private val orderTouchedState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val fields: List<ClField>,
    private val values: SnapshotStateMap<String, String>,
    private val api: ClApi,
    private val id: Long,
    private val onSaved: (Boolean) -> Unit,
    private val errorState: MutableState<String?>,
    private val selectedState: MutableState<JSONObject?>,
    private val receiptState: MutableState<Boolean>,
    private val readyState: MutableState<Boolean>,
    private val deliveryState: MutableState<Boolean>,
    private val activeState: MutableState<Boolean>,
    private val groupState: MutableState<Int>,
    private val singlePieceState: MutableState<Boolean>,
    private val excludeDiscountState: MutableState<Boolean>,
    private val subscriptionCodeState: MutableState<String>,
    private val invoiceTypeState: MutableIntState,
    private val catalogReloadState: MutableIntState,
    private val focusAfterSaveState: MutableIntState,
    private val duplicateBodyState: MutableState<JSONObject?>,
    private val duplicateMessageState: MutableState<String>,
    private val catalogState: MutableState<List<JSONObject>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Delegated vars write straight back into the caller's state objects, so an assignment
        // such as busy = true is visible outside this row.
        var busy by busyState
        var catalogLoading by catalogLoadingState
        val catalogError by catalogErrorState
        var orderTouched by orderTouchedState
        var error by errorState
        var selected by selectedState
        val receipt by receiptState
        val ready by readyState
        val delivery by deliveryState
        var active by activeState
        val group by groupState
        var singlePiece by singlePieceState
        var excludeDiscount by excludeDiscountState
        val subscriptionCode by subscriptionCodeState
        var invoiceType by invoiceTypeState
        var catalogReload by catalogReloadState
        var focusAfterSave by focusAfterSaveState
        var duplicateBody by duplicateBodyState
        var duplicateMessage by duplicateMessageState
        val catalog by catalogState
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Ordered editors wait for the catalog unless the order was set by hand.
            val orderReady = !ordered || (!catalogLoading && (catalogError == null || orderTouched))
            Button(
                onClick = {
                    if (busy) return@Button
                    busy = true
                    scope.launch {
                        // runCatching turns any exception from building the body or from api.send
                        // into the failure branch of fold below.
                        runCatching {
                            // Every field gets an entry keyed by field.key, and a missing value
                            // becomes an empty string before conversion to that field's type.
                            val body = fields.associate { field ->
                                val image = values[field.key].orEmpty()
                                val imageAllowed = update || image.isNotBlank()
                                field.key to if (field.key == "image" && imageAllowed) image.toJsonBodyValue(field.type) else values[field.key].orEmpty().toJsonBodyValue(field.type)
                            }.toMutableMap()
                            // Only labels carry the three printing flags.
                            if (path == "labels") {
                                body["isReceiptPrinting"] = receipt
                                body["isReadyPrinting"] = ready
                                body["isDeliveryPrinting"] = delivery
                            }
                            if (path == "services") {
                                body["isActive"] = active
                                body["serviceGroupId"] = group
                                body["isSinglePieceInputEnabled"] = singlePiece
                                body["isDiscountExempt"] = excludeDiscount
                                body["invoiceType"] = invoiceType
                                // New services always start with subscription automation off,
                                // while updates leave that key out of the body.
                                if (!update) body["isSubscriptionAutomationEnabled"] = false
                                if (subscriptionCode.isNotBlank()) body["subscriptionMappingCode"] = subscriptionCode
                            }
                            val bodyJson = body.toJsonObject()
                            // Only rapid creates ask the server to fail on a duplicate of nameKey
                            // and return the existing record.
                            val q = if (rapid && !update) "?onDuplicate=failAndReturnExisting&duplicateLookupField=$nameKey" else ""
                            // Updates address the record by id, and creates post to the
                            // collection, with or without the duplicate query.
                            if (update) api.send("PUT", "/api/v1/$path/$id", bodyJson)
                            else if (q.isBlank()) api.send("POST", "/api/v1/$path", bodyJson)
                            else api.send("POST", "/api/v1/$path$q", bodyJson)
                        }.fold({
                            // busy is cleared on both paths, here and in the failure branch, so
                            // the buttons always unlock after a request.
                            busy = false
                            if (rapid) {
                                // A response that is not a JSONObject leaves an empty selection.
                                selected = it as? JSONObject ?: JSONObject()
                                values[nameKey] = ""
                                if (path != "service-groups") values["price"] = ""
                                // These reset the toggles to the same defaults the add-another
                                // button uses.
                                active = true; singlePiece = false; excludeDiscount = false; invoiceType = 1
                                if (path == "services") { values["labelCount"] = "1"; values["coverCount"] = "1"; values["discountPercent"] = "0" }
                                // Setting catalogLoading to true disables saving for ordered
                                // editors through orderReady until loading is cleared again, and
                                // the counters signal the catalog reload and the refocus.
                                orderTouched = false; catalogLoading = true; catalogReload++
                                focusAfterSave++
                            } else onSaved(update)
                        }, {
                            // If the text starts with a fixed prefix, only the part after the
                            // first colon is parsed. The JSON "message" is used when it is
                            // non-blank, and any parse failure falls back to the raw text.
                            val message = it.message.orEmpty().let { text -> runCatching { (if (text.startsWith("ثبت شد با شماره")) JSONObject(text.substringAfter(":")) else JSONObject(text)).optString("message").ifBlank { null } }.getOrNull() ?: text }
                            // When the message contains a certain phrase, the current selection,
                            // or an empty object, is kept as duplicateBody.
                            if ("پیش‌فاکتور باز" in message) duplicateBody = selected ?: JSONObject()
                            // Messages about active users are replaced with a fixed explanation
                            // built from duplicateBody.
                            duplicateMessage = if ("کاربران فعال" in message || "کاربر فعال" in message) "این سمت تحویل‌گیری‌کننده ${duplicateBody.firstName()} را دارد. قبل از اصلاح، سمت کاربر فعلی را تغییر دهید تا پایین‌ترین کاربر فعال نماند." else message
                            error = duplicateMessage; busy = false
                        })
                    }
                },
                enabled = !busy && orderReady,
                colors = ButtonDefaults.buttonColors(containerColor = ClNavy),
            ) { ClEditorSaveLabel(update, path, busy) }
            // Starts a fresh row without saving. Instead of reloading the catalog, it computes the
            // next display order from the catalog already in memory.
            if (rapid && update) TextButton(
                    onClick = { selected = JSONObject(); values[nameKey] = ""; if (path != "service-groups") values["price"] = ""; active = true; singlePiece = false; excludeDiscount = false; invoiceType = 1; if (path == "services") { values["labelCount"] = "1"; values["coverCount"] = "1"; values["discountPercent"] = "0" }; orderTouched = false; values["displayOrder"] = clNextOrder(catalog); focusAfterSave++ },
                    enabled = !busy,
                ) { Text("افزودن ردیف دیگر") }
            // Settings editors show no cancel button.
            if (path != "settings") TextButton(onClick = onCancel, enabled = !busy) { ClEditorCancelLabel(rapid) }
        }
    }
}
