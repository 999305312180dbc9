/*
 * Checks the form values against the given field list and builds a JSON body from them, adding
 * extra flags chosen by the path string. It then sends the body through ClApi.save. After a
 * successful save, rapid mode resets the shared form state for the next entry, while normal mode
 * only reports completion through onSaved. Validation failures are thrown as IOException and end
 * up in error, and duplicate-customer failures fill the duplicate states instead. Every outcome
 * clears busy at the end.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun saveClEntity(
    fields: List<ClField>,
    values: SnapshotStateMap<String, String>,
    update: Boolean,
    path: String,
    api: ClApi,
    id: Long,
    rapid: Boolean,
    nameKey: String,
    onSaved: (Boolean) -> Unit,
    error: MutableState<String?>,
    selected: MutableState<JSONObject?>,
    receipt: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    delivery: MutableState<Boolean>,
    active: MutableState<Boolean>,
    group: MutableState<Int>,
    singlePiece: MutableState<Boolean>,
    excludeDiscount: MutableState<Boolean>,
    subscriptionCode: MutableState<String>,
    invoiceType: MutableIntState,
    orderTouched: MutableState<Boolean>,
    catalogLoading: MutableState<Boolean>,
    catalogReload: MutableIntState,
    focusAfterSave: MutableIntState,
    duplicateBody: MutableState<JSONObject?>,
    duplicateMessage: MutableState<String>,
    busy: MutableState<Boolean>
) {
        // Clears the message from any earlier attempt, so a stale error never outlives a new save.
        error.value = null
        val body = JSONObject()
        try {
            fields.forEach { field ->
                val raw = values[field.key].orEmpty().trim()
                if (field.required && raw.isBlank()) throw IOException("${field.label} الزامی است.")
                when (field.key) {
                    "labelCount", "coverCount" -> {
                        // Digits are normalised by clDigits before parsing. For example, "0" fails
                        // for labelCount (range 1..100) but passes for coverCount (range 0..100).
                        val number = raw.clDigits().toIntOrNull()
                            ?: throw IOException("${field.label} معتبر نیست.")
                        val valid = when (field.key) {
                            "labelCount" -> number in 1..100
                            "coverCount" -> number in 0..100
                            else -> true
                        }
                        if (!valid) throw IOException("${field.label} معتبر نیست.")
                        body.put(field.key, number)
                    }
                    "displayOrder", "defaultDeliveryDays" -> {
                        val number = raw.clDigits().toIntOrNull()
                            ?: throw IOException("${field.label} معتبر نیست.")
                        // Because && binds tighter than ||, a negative number is rejected for both
                        // keys, but 366 is rejected only for defaultDeliveryDays.
                        if (number < 0 || field.key == "defaultDeliveryDays" && number > 365) {
                            throw IOException("${field.label} معتبر نیست.")
                        }
                        body.put(field.key, number)
                    }
                    "mobile" -> body.put(field.key, raw.clDigits())
                    "price" -> {
                        val price = raw.clDigits().toBigDecimalOrNull()
                        // Trailing zeros are stripped before the scale check. "12.50" becomes 12.5
                        // with scale 1 and is accepted, while "1.005" has scale 3 and is rejected.
                        if (price == null || price.signum() < 0 || price.stripTrailingZeros().scale() > 2) {
                            throw IOException("مبلغ معتبر نیست.")
                        }
                        if (price > BigDecimal("9999999999999999.99")) {
                            throw IOException("مبلغ معتبر نیست.")
                        }
                        body.put(field.key, price)
                    }
                    "discountPercent" -> {
                        // The discount must lie between 0 and 100 inclusive with at most two
                        // decimals. "100" passes and "12.345" fails.
                        val discount = raw.clDigits().toBigDecimalOrNull()
                        if (
                            discount == null || discount.signum() < 0 || discount > BigDecimal("100") || discount.stripTrailingZeros().scale() > 2
                        ) {
                            throw IOException("درصد تخفیف معتبر نیست.")
                        }
                        body.put(field.key, discount)
                    }
                    else -> body.put(field.key, raw)
                }
            }
            if (update) {
                // An update carries the selected record's rowVer. An empty value stops the save
                // before any request is made.
                val rowVersion = selected.value.str("rowVer")!!
                if (rowVersion.isEmpty()) throw IOException("نسخه اطلاعات یافت نشد؛ صفحه را مجدداً باز کنید.")
                body.put("rowVer", rowVersion)
            }
            // The settings path gets the three SMS flags instead of isActive. Every other path
            // gets isActive.
            if (path == "settings") {
                body.put("sendReceiptSms", receipt.value)
                body.put("sendReadySms", ready.value)
                body.put("sendDeliverySms", delivery.value)
            } else {
                body.put("isActive", active.value)
            }
            if (path == "services") {
                // A service needs a positive group id, so a group value of 0 means none has been
                // chosen.
                if (group.value <= 0) throw IOException("گروه خدمات را انتخاب کنید.")
                body.put("groupId", group.value)
                body.put("countAsSingleItem", singlePiece.value)
                body.put("excludeInvoiceDiscount", excludeDiscount.value)
            }
            if (path == "customers" && !update) {
                // The subscription code is only sent when creating a customer. It must parse as a
                // Long greater than zero.
                val code = subscriptionCode.value.toLongOrNull()
                if (code == null || code <= 0L) throw IOException("کد اشتراک معتبر وارد کنید.")
                body.put("customerCode", code)
            }
            if (path == "service-groups") body.put("invoiceType", invoiceType.intValue)
            // A positive id is appended to the path as "path/id", and the update flag is passed
            // through unchanged.
            api.save(if (id > 0) "$path/$id" else path, body, update)
            if (rapid) {
                // Rapid entry: clear the form so the next record can be typed right away
                selected.value = JSONObject()
                values[nameKey] = ""
                // Price is cleared for every path except service-groups. Services also get their
                // count and discount fields reset to 1, 1 and 0.
                if (path != "service-groups") values["price"] = ""
                active.value = true
                singlePiece.value = false
                excludeDiscount.value = false
                invoiceType.intValue = 1
                if (path == "services") { values["labelCount"] = "1"
                    values["coverCount"] = "1"
                    values["discountPercent"] = "0"
                }
                orderTouched.value = false
                catalogLoading.value = true
                // catalogReload is a counter, so incrementing it gives every save a fresh value
                // that observers can react to. focusAfterSave works the same way.
                catalogReload.intValue++
                focusAfterSave.intValue++
                onSaved(true)
            } else onSaved(false)
        } catch (duplicate: ClDuplicateCustomer) {
            // Keeps the exact body that was sent, together with the server's message, for the
            // duplicate handling that follows.
            duplicateBody.value = body
            duplicateMessage.value = duplicate.message.orEmpty()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error.value = exception.message ?: "خطا در ذخیره"
        } finally {
            // Runs on success, validation failure, duplicate and cancellation alike, so busy is
            // never left set.
            busy.value = false
        }
}
