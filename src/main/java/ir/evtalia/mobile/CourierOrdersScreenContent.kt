/*
 * Draws the courier orders screen: a dismissible notification, a row of three tabs showing list
 * counts, and a body picked by loading state, error state and the selected tab. All state lives in
 * holders the caller passes in. The screen writes back only the tab choice, the retry key and the
 * notification dismissal, and it passes the mission, quantity, service-selection and receipt
 * holders on to the item composables. Loading is checked before the error, and the error before
 * any tab content.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Keeps references to the state holders rather than their values, so each call to invoke reads the
 * current values during recomposition.
 */
internal class CourierOrdersScreenContent(
    private val notification: MutableState<EvtaliaNotificationMessage?>,
    private val newMissions: List<CourierMission>,
    private val issuedReceipts: List<CourierReceipt>,
    private val invoicedReceipts: List<CourierReceipt>,
    private val selectedTab: MutableState<CourierOrderTab>,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val retryKey: MutableIntState,
    private val selectedMission: MutableState<CourierMission?>,
    private val selectedQuantities: MutableState<Map<Int, Int>>,
    private val showServiceSelection: MutableState<Boolean>,
    private val selectedReceipt: MutableState<CourierReceipt?>
) {

    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The incoming padding is applied once to the whole column, so the notification, the tabs
        // and the body all sit inside it.
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Dismissing clears the shared notification holder, which the caller also sees.
            EvtaliaNotification(message = notification.value,
                                onDismiss = { notification.value = null },
                                modifier = Modifier.padding(horizontal = 12.dp))
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(space = 5.dp),
                verticalAlignment = Alignment.Top) {
                // Each tab pairs its enum value with a label and a count taken from the list size,
                // so four new missions show the text "4". The counts stay visible while loading or
                // an error is shown.
                listOf(Triple(CourierOrderTab.NewMissions, "مأموریت\u200cهای جدید", newMissions.size.toString()), Triple(CourierOrderTab.IssuedReceipts, "رسیدهای صادرشده", issuedReceipts.size.toString()), Triple(CourierOrderTab.InvoicedReceipts, "رسیدهای فاکتورشده", invoicedReceipts.size.toString())).forEach {
                    val (tab, label, count) = it
                    val active = selectedTab.value == tab
                    // The weight of 1 gives the three tabs equal widths. The active tab gets a
                    // navy fill and the others a white fill, and all of them keep the navy border.
                    Surface(onClick = { selectedTab.value = tab }, modifier = Modifier.weight(1.0f), shape = RoundedCornerShape(12.dp), color = if (active) OrdersNavy else Color.White, border = BorderStroke(1.dp, OrdersNavy)) {
                        CourierOrderTabLabel(active, label, count)
                    }
                }
            }
            if (isLoading.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = OrdersNavy)
                }
            } else if (error.value != null) {
                Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    // The elvis fallback is needed because a state's value is a property read that
                    // Kotlin cannot smart-cast, even after the null check above.
                    Text(text = error.value ?: "", color = Color.Red, textAlign = TextAlign.Center)
                    Spacer(modifier = Modifier.height(16.dp))
                    // Each retry bumps the key that restarts loading
                    Button(onClick = { retryKey.intValue = retryKey.intValue + 1 }, content = { Text(text = "تلاش مجدد") })
                }
            } else if (selectedTab.value == CourierOrderTab.NewMissions) {
                // An empty list shows a centered gray message instead of an empty LazyColumn.
                if (newMissions.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("مأموریت جدیدی برای شما وجود ندارد.", color = Color.Gray)
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(space = 10.dp)) {
                        // Keying by mission id ties item state to the mission rather than to its
                        // position. Compose rejects two missions with the same id.
                        items(count = newMissions.size, key = { newMissions.get(index = it).id }) {
                            CourierMissionItem(newMissions, it, selectedMission, selectedQuantities, showServiceSelection)
                        }
                    }
                }
            } else if (selectedTab.value == CourierOrderTab.IssuedReceipts) {
                if (issuedReceipts.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("هنوز رسیدی ثبت نکرده\u200cاید.", color = Color.Gray)
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(space = 10.dp)) {
                        // The header is a separate first item, and the index passed to each
                        // receipt item still starts at 0 within issuedReceipts.
                        item { IssuedReceiptsHeader() }
                        items(count = issuedReceipts.size, key = { issuedReceipts.get(index = it).receiptId }) {
                            IssuedReceiptItem(issuedReceipts, it, selectedReceipt)
                        }
                    }
                }
            } else if (invoicedReceipts.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("هنوز رسیدی به فاکتور تبدیل نشده است.", color = OrdersNavy, textAlign = TextAlign.Center)
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(space = 10.dp)) {
                    // Invoiced items write to the same selectedReceipt holder as issued items, so
                    // a choice made in either tab lands in one place.
                    items(count = invoicedReceipts.size, key = { invoicedReceipts.get(index = it).receiptId }) {
                        InvoicedReceiptItem(invoicedReceipts, it, selectedReceipt)
                    }
                }
            }
        }
    }
}
