/*
 * The manager's home of a cloud laundry (an ANDROIDLAUNDRY business): it owns the state that
 * CloudLaundryHomeScreenContent draws, checks the laundry through ClApi (activating it the first
 * time) whenever the dashboard shows, and offers the standard-services setup while the setup is
 * not complete.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import kotlinx.coroutines.CancellationException

@Composable
internal fun CloudLaundryHomeScreen(business: MyBusinessItem, onBack: () -> Unit) {
    // The context builds both the API client and the session store for this business's ClApi.
    val context = LocalContext.current
    // Keyed on the customer code, so another business gets a fresh ClApi, while recompositions for
    // the same business keep the same instance.
    val api = remember(business.customerCode) { ClApi(EvtaliaApiClient(context), AuthSessionStore(context), business.customerCode) }
    // Kept here and handed to CloudLaundryHomeScreenContent, so its value outlives changes inside
    // that content.
    val openGroup = remember { mutableStateOf("") }
    // While true, leaveScreen does nothing, so neither back to the dashboard nor back out of the
    // laundry works.
    val setupBlocked = remember { mutableStateOf(false) }
    // An empty string means the dashboard; any other value is a screen opened by the content, and
    // leaveScreen resets it to empty.
    val screen = remember { mutableStateOf("") }
    // Starts true so the first frame shows loading before the status check has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Only its changes matter: bumping it from the content restarts the status check below.
    val retry = remember { mutableIntStateOf(0) }
    // Becomes true only after a status check succeeds, and the setup card waits for it.
    val ready = remember { mutableStateOf(false) }
    // Mirrors the server's setupCompleted flag, inverted, after each successful check.
    val showSetup = remember { mutableStateOf(false) }
    // Hides the setup card even while setup is still incomplete, without touching showSetup.
    val setupDismissed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Derived on every recomposition, so it flips the moment the content sets or clears screen.
    val onDashboard = screen.value.isEmpty()
    // Keyed on retry and onDashboard, so returning to the dashboard or bumping retry reruns the
    // check; a key change cancels a pending run.
    LaunchedEffect(retry.intValue, onDashboard) {
        // Off the dashboard the restarted effect does nothing, so opened screens do not trigger
        // status calls.
        if (!onDashboard) return@LaunchedEffect
        loading.value = true
        error.value = null
        try {
            // optBoolean gives false for a missing isActive, so a status without that field also
            // leads to activation.
            var status = api.get("status")
            if (!status.optBoolean("isActive")) {
                // After activation the status is read again, so setupCompleted below reflects the
                // activated laundry rather than the first answer.
                api.activate()
                status = api.get("status")
            }
            // A missing setupCompleted reads as false, which shows the setup card.
            showSetup.value = !status.optBoolean("setupCompleted")
            ready.value = true
        } catch (cancelled: CancellationException) {
            // Rethrown so a cancelled check writes no error and does not reach the loading reset.
            throw cancelled
        } catch (failure: Exception) {
            // The failure's own message is preferred; the fixed text covers exceptions without
            // one, and ready keeps its last value.
            error.value = failure.message ?: "دریافت اطلاعات مجموعه ناموفق بود."
        }
        // Reached after success or an ordinary failure, so the content can show either the data or
        // the error with its retry.
        loading.value = false
    }
    // A screen in the middle of an operation keeps the user on it.
    val leaveScreen = { if (!setupBlocked.value) { if (screen.value.isEmpty()) onBack() else screen.value = "" } }
    // The whole screen, setup card included, is laid out right to left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
            Column {
                // Shown only after a successful check, on the dashboard, while setup is incomplete
                // and the user has not dismissed it.
                if (ready.value && onDashboard && showSetup.value && !setupDismissed.value) {
                    // The card's content gets screen, setupDismissed and showSetup, so it can open
                    // a setup screen or hide the card itself.
                    OutlinedCard(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) { CloudLaundryHomeScreenOutlinedCardContent(screen, setupDismissed, showSetup) }
                }
                // CloudLaundryHomeScreenContent returns a function of the Scaffold padding; it
                // shares every state holder above, so its writes drive this screen and the status
                // effect.
                CloudLaundryHomeScreenContent(openGroup, api, setupBlocked, screen, leaveScreen, business, loading, error, retry, ready, showSetup, setupDismissed, scope, snackbar)(padding)
            }
        }
    }
}
