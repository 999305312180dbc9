/*
 * Lays out the staff home screen: a header row showing the current screen name and a back button,
 * a progress bar and an error line, then at most one body chosen by screen.value and the
 * permission flags, with refresh and logout buttons while no module is open. screen.value is the
 * shared routing state. An empty value means the dashboard, and dashboard taps or editor callbacks
 * set or clear it. Modules report their own busy state through operationBusy and send messages to
 * snackbar in coroutines launched on scope. busy is only read here.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The body needs a non-null person. With person null, only the header, the status lines and, on an
 * empty screen, the buttons appear. A screen value whose permission flag is false shows no body.
 */
@Composable
internal fun CloudLaundryStaffSharedHomeContent(
    padding: PaddingValues,
    person: JSONObject?,
    paths: Set<String>,
    openGroup: MutableState<String>,
    view: Boolean,
    financeView: Boolean,
    token: String,
    api: ClApi,
    financeManage: Boolean,
    operationBusy: MutableState<Boolean>,
    invoiceView: Boolean,
    deliver: Boolean,
    deliveryUndo: Boolean,
    workView: Boolean,
    workReady: Boolean,
    workUndo: Boolean,
    create: Boolean,
    edit: Boolean,
    screen: MutableState<String>,
    refresh: MutableIntState,
    busy: MutableState<Boolean>,
    leave: () -> Unit,
    error: MutableState<String>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    profile: MutableState<JSONObject?>,
    latestExit: State<() -> Unit>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) lets the title take all the width the back button leaves. The title shows
            // the raw screen key, or the fallback text when the key is empty.
            Surface(Modifier.weight(1f), RoundedCornerShape(14.dp), ClNavy) {
                Text(screen.value.ifEmpty { "به لاوندری شما خوش آمدید" }, Modifier.padding(12.dp), color = Color.White)
            }
            // Back is ignored while either busy flag is set, so leaving cannot happen in the
            // middle of a load or a module operation.
            EvtaliaBackButton(onBack = {
                if (!busy.value && !operationBusy.value) leave()
            })
        }
        // Only busy drives this bar; module work signalled through operationBusy does not show it.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = ClOrange)
        // Reading the value once keeps the blank check and the displayed text in agreement.
        val safeError = error.value
        if (safeError.isNotBlank()) Text(safeError, color = MaterialTheme.colorScheme.error)
        // The logged-in card and shared dashboard show only while no module is open.
        if (person != null && screen.value.isEmpty()) {
            Text("${person.optString("fullName")} | ${person.optString("jobTitle")}", color = ClNavy, fontWeight = FontWeight.Bold)
            if (paths.isNotEmpty()) {
                // Toggling the open group closes it by setting "", and toggling another group
                // switches to it, so at most one group is open. onOpen ignores items whose path is
                // null or not in paths, so screen only ever receives an allowed path.
                ClDashboard(
                    openGroup = openGroup.value,
                    onToggleGroup = { openGroup.value = if (openGroup.value == it) "" else it },
                    onOpen = { item -> item.path?.takeIf { it in paths }?.let { screen.value = it } },
                    allowedPaths = paths,
                    transparentGroups = !view,
                )
            } else {
                Text("در حال حاضر دسترسی عملیاتی مجاز فعال نیست.")
                // In the full-height column this spacer pushes the refresh and logout buttons to
                // the bottom.
                Spacer(Modifier.weight(1f))
            }
        } else if (person != null && screen.value == "finance-definitions" && financeView) {
            // Keying on token and screen discards the module's remembered state when the session
            // token or screen changes.
            key(token, screen.value) {
                ClFinanceScreen(
                    api = api,
                    collectionsEnabled = true,
                    manage = financeManage,
                    setBusy = { operationBusy.value = it },
                    onMessage = { scope.launch { snackbar.showSnackbar(it) } },
                )
            }
        } else if (person != null && screen.value in listOf("invoices", "dye-invoices") && invoiceView) {
            // Only "invoices" and "dye-invoices" reach here, mapped to kind 1 and 2 respectively.
            key(token, screen.value) {
                ClInvoiceScreen(
                    api = api,
                    kind = if (screen.value == "invoices") 1 else 2,
                    setBusy = { operationBusy.value = it },
                    onMessage = { scope.launch { snackbar.showSnackbar(it) } },
                    allowDelivery = true,
                    allowDeliver = deliver,
                    allowArchiveUndo = deliveryUndo,
                )
            }
        } else if (person != null && screen.value == "work" && workView) {
            key(token, screen.value) {
                ClWorkScreen(
                    api = api,
                    setBusy = { operationBusy.value = it },
                    onMessage = { scope.launch { snackbar.showSnackbar(it) } },
                    allowReady = workReady,
                    allowUndo = workUndo,
                )
            }
        } else if (person != null && screen.value == "customers") {
            // View shows the full section, while create-only shows a bare editor. With neither
            // flag nothing is drawn, and the back button is the only way out.
            if (view) {
                key(token, screen.value) {
                    ClSection(
                        api = api,
                        resource = "customers",
                        onSaved = { scope.launch { snackbar.showSnackbar("مشتری ذخیره شد.") } },
                        canCreate = create,
                        canEdit = edit,
                    )
                }
            } else if (create) {
                key(token, screen.value) {
                    // Remembered inside the key, so one blank object survives recomposition but is
                    // replaced when token or screen changes.
                    val item = remember { JSONObject() }
                    ClEditor(
                        api = api,
                        resource = "customers",
                        item = item,
                        choices = emptyList(),
                        onCancel = { screen.value = "" },
                        onSaved = { screen.value = ""; scope.launch { snackbar.showSnackbar("مشتری ذخیره شد.") } },
                    )
                }
            }
        }
        // These buttons show only on the dashboard, and only busy disables them. Refresh bumps the
        // counter, for example from 3 to 4, so code reading refresh sees a new value.
        if (screen.value.isEmpty()) {
            OutlinedButton(onClick = { refresh.intValue = refresh.intValue + 1 }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("تازه‌سازی") }
            OutlinedButton(onClick = { logout(scope, busy, profile, screen, api, latestExit) }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("خروج") }
        }
    }
}
