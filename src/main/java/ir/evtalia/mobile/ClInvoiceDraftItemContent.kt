/*
 * Builds the customer section of an invoice draft as a single lazy-list item, with search fields
 * for mobile and name, a customer-list pager, a new-customer form and a delivery-date button. All
 * state is MutableState owned by the caller, so this code reads and writes it and recomposes when
 * it changes. Typing in either search field writes customerQuery and resets customerPage to 1,
 * while the rows shown come from customerRows. Picking a row goes through selectCustomer, and the
 * form submits through createNewCustomer with scope and api.
 */
package ir.evtalia.mobile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds references to the caller's state and collaborators so the composable body takes no
 * arguments; it keeps no state of its own.
 */
internal class ClInvoiceDraftItemContent(
    private val mobileInput: MutableState<String>, private val busy: MutableState<Boolean>, private val newCustomer: MutableState<Boolean>, private val customer: MutableState<JSONObject?>,
    private val nameInput: MutableState<String>, private val customerQuery: MutableState<String>, private val customerPage: MutableIntState, private val showCustomers: MutableState<Boolean>, private val customerRows: MutableState<List<JSONObject>>,
    private val newName: MutableState<String>, private val newMobile: MutableState<String>, private val newCode: MutableState<String>, private val newCodeTouched: MutableState<Boolean>,
    private val dateContext: Context, private val deliveryDate: MutableState<String>, private val customerError: MutableState<String?>, private val newDuplicate: MutableState<String>, private val customerMore: MutableState<Boolean>,
    private val scope: CoroutineScope, private val error: MutableState<String>, private val api: ClApi,
) {
    @Composable fun LazyItemScope.invoke() {
        // The two search fields exclude each other: editing one clears the other, drops any chosen
        // customer and leaves new-customer mode. Mobile input keeps only ASCII digits after
        // clDigits, capped at 11, so pasting a longer number keeps its first 11 digits. Name input
        // is capped at 100 characters. Both fields are disabled while busy or while the form is
        // open.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { OutlinedTextField(mobileInput.value, { mobileInput.value=clDigits(it).filter { c->c in '0'..'9' }.take(11); customer.value=null; nameInput.value=""; customerQuery.value=mobileInput.value; customerPage.intValue=1; newCustomer.value=false }, Modifier.weight(1f), enabled=!busy.value && !newCustomer.value, label={Text("موبایل")}, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine=true) ; OutlinedTextField(nameInput.value, { nameInput.value=it.take(100); customer.value=null; mobileInput.value=""; customerQuery.value=clDigits(nameInput.value); customerPage.intValue=1; newCustomer.value=false }, Modifier.weight(1f), enabled=!busy.value && !newCustomer.value, label={Text("نام")}, singleLine=true) }
        // The list button clears the search and opens the list at page 1. The new-customer button
        // toggles the form and wipes the search, the form fields and customerRows. The
        // delivery-date button stays enabled even while busy.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) { OutlinedButton({ customer.value=null; nameInput.value=""; mobileInput.value=""; customerQuery.value=""; customerPage.intValue=1; showCustomers.value=true; newCustomer.value=false }, Modifier.weight(1f), enabled=!busy.value, contentPadding=PaddingValues(3.dp)) { Text("لیست مشتریان") }; Button({ newCustomer.value=!newCustomer.value; showCustomers.value=false; customer.value=null; nameInput.value=""; mobileInput.value=""; customerQuery.value=""; customerRows.value=emptyList(); newName.value=""; newMobile.value=""; newCode.value=""; newCodeTouched.value=false }, Modifier.weight(1f), enabled=!busy.value, colors=ButtonDefaults.buttonColors(containerColor = ClNavy), contentPadding=PaddingValues(3.dp)) { Text("مشتری جدید") }; OutlinedButton({ clChooseDelivery(dateContext, deliveryDate.value){deliveryDate.value=it} }, Modifier.weight(1f), contentPadding=PaddingValues(3.dp)) { ClInvoiceDraftDeliveryDateLabel(deliveryDate) } }
        customer.value?.let{Text("کد اشتراک: "+str(it,"customerCode"),color=ClNavy,fontWeight=FontWeight.Bold)}
        customerError.value?.let{Text(it,color=MaterialTheme.colorScheme.error)}
        // Candidate rows and the pager appear only when no customer is chosen and the form is
        // closed. A blank name shows a dash, and a missing mobile or code shows a placeholder.
        if(!newCustomer.value && customer.value==null) {
            customerRows.value.forEach { r->OutlinedButton({ selectCustomer(customer, nameInput, mobileInput, customerQuery, showCustomers, newCustomer, customerRows, newName, newMobile, newDuplicate, r) }, Modifier.fillMaxWidth(), enabled=!busy.value, contentPadding=PaddingValues(5.dp)) {Text(
                "${str(r,"displayName").ifBlank{"—"}}\nموبایل: ${str(r,"primaryMobile").ifBlank{"ثبت نشده"}}    کد: ${str(r,"customerCode").ifBlank{"ثبت نشده"}}",
                Modifier.fillMaxWidth(), textAlign=TextAlign.Right
            )}}
            if(showCustomers.value) {
                // The previous-page button is enabled only above page 1, and the next-page button
                // only while customerMore is true. Closing hides the list and clears the query.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { TextButton({customerPage.intValue-- }, enabled=customerPage.intValue>1) { Text("صفحه قبل") }; TextButton({ showCustomers.value=false; customerQuery.value="" }) { Text("بستن") }; TextButton({customerPage.intValue++ }, enabled=customerMore.value) { Text("صفحه بعد") } } }
        }
        if(newCustomer.value) {
            // An edit is taken whole or not at all. If the converted text is longer than 19
            // characters or holds anything but ASCII digits, it is dropped and the old value
            // stays, so typing 12a leaves 12. Each accepted edit sets newCodeTouched.
            OutlinedTextField(newCode.value, { val n=clDigits(it); if(n.length<=19&&n.all{c->c in '0'..'9'}) {newCodeTouched.value=true; newCode.value=n} }, Modifier.fillMaxWidth(), enabled=!busy.value, label={Text("کد اشتراک")}, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine=true)
            // Mobile follows the search field's rule of ASCII digits only, at most 11, and the
            // name is capped at 200 characters.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) { OutlinedTextField(newMobile.value, { newMobile.value=clDigits(it).filter { c->c in '0'..'9' }.take(11) }, Modifier.weight(1f), enabled=!busy.value, label={Text("موبایل")}, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine=true); OutlinedTextField(newName.value, { newName.value=it.take(200) }, Modifier.weight(1f), enabled=!busy.value, label={Text("نام")}, singleLine=true) }
            // Submitting needs a non-blank name and exactly 11 mobile digits, and the code may
            // stay empty.
            Button({ createNewCustomer(scope, busy, newCode, error, newName, newMobile, api, customer, nameInput, mobileInput, customerQuery, showCustomers, newCustomer, customerRows, newDuplicate) }, enabled=!busy.value && newName.value.isNotBlank() && newMobile.value.length==11) { Text("ثبت مشتری جدید") }
        }
    }
}
