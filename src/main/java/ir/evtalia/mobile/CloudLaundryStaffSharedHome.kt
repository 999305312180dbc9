/*
 * The home of an open cloud-laundry staff session: it owns the state that
 * CloudLaundryStaffSharedHomeContent draws, loads the staff member's profile and permissions
 * through the session's ClApi, and opens only the modules that those permissions allow.
 */
package ir.evtalia.mobile

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import ir.evtalia.mobile.auth.AuthSessionStore
import ir.evtalia.mobile.network.EvtaliaApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The login data comes in as parameters; nothing here stores them, and onExit is the only way out
 * of this home.
 */
@Composable
fun CloudLaundryStaffSharedHome(company: String, token: String, device: String, onExit: () -> Unit) {
    val context = LocalContext.current
    // Wrapping onExit lets the remembered ClApi, built only once per company and token, always
    // call the newest onExit instead of the one from its first composition.
    val latestExit = rememberUpdatedState(onExit)
    // Keyed on company and token, so a new staff session gets a new ClApi; the staffExpired lambda
    // reads latestExit when it runs.
    val api = remember(company, token) { ClApi(EvtaliaApiClient(context), AuthSessionStore(context), company, token, device, staffExpired = { latestExit.value() }) }
    // Null until the profile call succeeds, and set back to null by logout.
    val profile = remember { mutableStateOf<JSONObject?>(null) }
    val openGroup = remember { mutableStateOf("") }
    // Handed to the content so that modules can mark an operation in progress.
    val operationBusy = remember { mutableStateOf(false) }
    val screen = remember { mutableStateOf("") }
    // Bumping it from the content reruns the profile load below.
    val refresh = remember { mutableIntStateOf(0) }
    // Starts true so the first frame shows loading before the profile arrives.
    val busy = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Reruns for a new ClApi, which means a new session, or a bumped refresh; a key change cancels
    // a pending load.
    LaunchedEffect(api, refresh.intValue) {
        busy.value = true
        error.value = ""
        try {
            // Written only on success, so a failed refresh keeps the previous profile and its
            // permissions on screen next to the error.
            profile.value = api.staffCall("profile")
        } catch (cancelled: CancellationException) {
            // Rethrown so a cancelled load leaves busy and error to the run that replaced it.
            throw cancelled
        } catch (failure: Exception) {
            error.value = failure.message ?: "دریافت اطلاعات کارمند ناموفق بود."
        }
        busy.value = false
    }
    // Rebuilt on every recomposition from the current profile; while the profile is null, null is
    // passed to clStrings.
    val granted = clStrings(profile.value?.optJSONArray("permissions")).toSet()
    val view = "customers.view" in granted
    val create = "customers.create" in granted
    val invoiceView = "invoices.view" in granted
    val workView = "work.view" in granted
    val financeView = "finance.view" in granted
    // Each permission opens its modules: for example, a profile granting "invoices.view" and
    // "customers.create" gives the paths customers, invoices and dye-invoices.
    val paths = buildSet {
        if (view || create) add("customers")
        if (invoiceView) addAll(listOf("invoices", "dye-invoices"))
        if (workView) add("work")
        if (financeView) add("finance-definitions")
    }
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
            CloudLaundryStaffSharedHomeContent(
                padding, profile.value?.optJSONObject("staff"), paths, openGroup, view, financeView, token, api, "finance.manage" in granted, operationBusy,
                invoiceView, "invoices.deliver" in granted, "invoices.delivery-undo" in granted, workView, "work.ready" in granted, "work.undo" in granted,
                create, "customers.edit" in granted, screen, refresh, busy,
                leave = { if (screen.value.isEmpty()) logout(scope, busy, profile, screen, api, latestExit) else screen.value = "" },
                error, scope, snackbar, profile, latestExit,
            )
        }
    }
}

/** Ends the staff session on the server (as far as it answers) and leaves the staff home. */
internal fun logout(scope: CoroutineScope, busy: MutableState<Boolean>, profile: MutableState<JSONObject?>, screen: MutableState<String>, api: ClApi, latestExit: State<() -> Unit>) {
    // Runs in the caller's scope rather than the current composition, so the exit still happens
    // after the home stops composing.
    scope.launch {
        busy.value = true
        try {
            // The logout answer is ignored, and any ordinary failure is swallowed so the user
            // leaves even when the server cannot be reached.
            api.staffCall("logout")
        } catch (cancelled: CancellationException) {
            // A cancelled scope stops here, so the state resets and onExit below do not run.
            throw cancelled
        } catch (_: Exception) {
        }
        // The profile and screen are cleared before the exit, so a recomposition in between shows
        // no permissions and no open module.
        profile.value = null
        screen.value = ""
        busy.value = false
        // Calls whichever onExit is current when logout finishes.
        latestExit.value()
    }
}
