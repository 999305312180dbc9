/*
 * Draws the main activity's Compose UI by switching on a string route kept in remembered state.
 * Screen callbacks change that route and update shared session state: the personnel JWT, the
 * selected tenant, the cloud staff triple, the signed-in flag and the return tab. At startup, two
 * effects run: one picks the first route, and one restores the stored session and then sets
 * sessionReady. Login callbacks write to AuthSessionStore before they go back to "home". Logout
 * paths clear the store and reset the same state.
 */
package ir.evtalia.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import ir.evtalia.mobile.auth.AuthApi
import ir.evtalia.mobile.auth.AuthScreen
import ir.evtalia.mobile.auth.AuthSessionStore
import kotlinx.coroutines.launch

/**
 * Implements the composable function type, so an instance can be used wherever a composable
 * content lambda is expected.
 */
internal class MainActivityContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Starts at "checking", so the splash shows until the effect from initialRoute sets a real
        // route.
        var currentScreen by remember { mutableStateOf("checking") }
        val sessionStore = remember { AuthSessionStore(activity.applicationContext) }
        var personnelJwt by remember { mutableStateOf<String?>(null) }
        var selectedPersonnelTenant by remember { mutableStateOf<PersonnelTenant?>(null) }
        val scope = rememberCoroutineScope()
        var signedIn by remember { mutableStateOf(false) }
        // Turns true once restoreSession finishes, whether or not it found a token, and is passed
        // to the shell along with signedIn.
        var sessionReady by remember { mutableStateOf(false) }
        var authRole by remember { mutableStateOf("manager") }
        // Holds the tab index given with an auth request and is passed back as initialTabIndex;
        // every login and logout path sets it to 0.
        var returnTab by remember { mutableIntStateOf(0) }
        // onCloudStaffVerified builds this as (company, token, device), in that order.
        var cloudStaff by remember { mutableStateOf<Triple<String, String, String>?>(null) }
        LaunchedEffect(Unit) { currentScreen = initialRoute(BuildConfig.VERSION_CODE, BuildConfig.UPDATE_ENFORCE) }
        // signedIn is true only for a non-blank restored token, and personnelJwt may still be
        // null.
        LaunchedEffect(Unit) { val session = restoreSession(sessionStore); signedIn = !session.token.isNullOrBlank(); personnelJwt = session.personnelJwt; sessionReady = true }
        // Keyed on the route, so each change runs routeChanged again; a result equal to the
        // current route does not start another run.
        LaunchedEffect(currentScreen) { currentScreen = routeChanged(BuildConfig.VERSION_CODE, BuildConfig.UPDATE_ENFORCE, currentScreen) }
        // The home logout copies cloudStaff before nulling it and reads the refresh token before
        // clearing the store, so the revoke coroutines still get their values after local state is
        // reset.
        when (currentScreen) {
            "checking" -> EvtaliaBrandSplash()
            "welcome" -> LaunchedEffect(Unit) { currentScreen = welcomeEffect(BuildConfig.VERSION_CODE, BuildConfig.UPDATE_ENFORCE) }
            "home" -> EvtaliaAppShell(
                onOrders = { if (personnelJwt == null && cloudStaff == null) currentScreen = "orders" },
                onServices = { if (personnelJwt == null && cloudStaff == null) currentScreen = "services" },
                onLogout = {
                    val oldCloud = cloudStaff; cloudStaff = null; if (oldCloud != null) scope.launch { revokeCloudStaff(activity, oldCloud) }
                    // Only a personnel session carries a refresh token that is revoked on logout
                    val refreshToRevoke = sessionStore.getSession()?.takeIf { it.accountType == AuthSessionStore.AccountType.PERSONNEL }?.refreshToken
                    val managerToken = sessionStore.token
                    sessionStore.clear()
                    if (managerToken != null) scope.launch { runCatching { AuthApi.logout(managerToken) } }
                    if (!refreshToRevoke.isNullOrBlank()) scope.launch { revokePersonnelRefresh(refreshToRevoke) }
                    personnelJwt = null; selectedPersonnelTenant = null; signedIn = false; returnTab = 0; currentScreen = "home"
                },
                personnelJwt = personnelJwt,
                signedIn = signedIn,
                sessionReady = sessionReady,
                initialTabIndex = returnTab,
                onAuthRequired = { role, tabIndex -> authRole = role; returnTab = tabIndex; currentScreen = "auth" },
                cloudStaffSession = cloudStaff,
                onCloudReset = { cloudStaff = null; signedIn = false; returnTab = 0 },
            )
            "services" -> LaunchedEffect(Unit) {
                // This route draws nothing; it only waits for servicesEffect to choose the next
                // route.
                currentScreen = servicesEffect(BuildConfig.VERSION_CODE, BuildConfig.UPDATE_ENFORCE)
            }
            "orders" -> EvtaliaOrdersPlaceholder(onBack = { currentScreen = "home" })
            "personnel-tenants" -> {
                // Copies the delegated var into a local so the null check smart-casts for the
                // screen call.
                val jwt = personnelJwt
                if (jwt == null) {
                    // Without a JWT the tenants screen is not shown, and the effect decides where
                    // to go.
                    LaunchedEffect(Unit) { currentScreen = personnelTenantsEffect(BuildConfig.VERSION_CODE, BuildConfig.UPDATE_ENFORCE) }
                } else PersonnelTenantsScreen(
                    personnelJwt = jwt,
                    onTenantSelected = { selectedPersonnelTenant = it; currentScreen = "personnel-selected" },
                    onLogout = { sessionStore.clear(); personnelJwt = null; selectedPersonnelTenant = null; signedIn = false; returnTab = 0; currentScreen = "home" },
                )
            }
            "personnel-selected" -> {
                val tenant = selectedPersonnelTenant
                // Both a tenant and a JWT are required; if either is missing, the effect picks the
                // route.
                if (tenant == null || personnelJwt == null) {
                    LaunchedEffect(Unit) { currentScreen = personnelSelectedEffect(BuildConfig.VERSION_CODE, BuildConfig.UPDATE_ENFORCE) }
                } else PersonnelTenantSelectedScreen(
                    tenant = tenant,
                    onBack = { currentScreen = "personnel-tenants" },
                    onLogout = { sessionStore.clear(); personnelJwt = null; selectedPersonnelTenant = null; signedIn = false; returnTab = 0; currentScreen = "home" },
                )
            }
            "auth" -> {
                // System back acts the same as the screen's onBack.
                BackHandler { currentScreen = "home" }
                // onVerified stores a plain token and drops any personnel JWT, onPersonnelVerified stores
                // a PERSONNEL session with refresh and expiry, and onCloudStaffVerified clears the store
                // and keeps cloud credentials only in memory.
                AuthScreen(
                    onVerified = { jwt -> personnelJwt = null; sessionStore.saveToken(jwt); signedIn = true; returnTab = 0; currentScreen = "home" },
                    onPersonnelVerified = { jwt, refresh, expiry -> sessionStore.saveSession(AuthSessionStore.AccountType.PERSONNEL, jwt, refresh, expiry); personnelJwt = jwt; signedIn = true; returnTab = 0; currentScreen = "home" },
                    entryRole = authRole,
                    onBack = { currentScreen = "home" },
                    onCloudStaffVerified = { company, token, device -> sessionStore.clear(); personnelJwt = null; cloudStaff = Triple(company, token, device); signedIn = true; returnTab = 0; currentScreen = "home" },
                )
            }
        }
    }
}

/** What the startup check restored: the token in use (blank when signed out) and the personnel JWT. */
internal class RestoredSession(val token: String?, val personnelJwt: String?)

internal suspend fun restoreSession(sessionStore: AuthSessionStore): RestoredSession {
    val signedIn = mutableStateOf(false)
    val personnelJwt = mutableStateOf<String?>(null)
    SessionStartupCheck(sessionStore, signedIn, personnelJwt, mutableStateOf(false)).run()
    return RestoredSession(if (signedIn.value) personnelJwt.value ?: sessionStore.token else null, personnelJwt.value)
}

/** Runs one route step on a state that starts at [current] and returns the route it leaves. */
private suspend fun nextRoute(current: String, step: suspend (MutableState<String>) -> Unit): String =
    mutableStateOf(current).also { step(it) }.value

internal suspend fun initialRoute(versionCode: Int, updateEnforce: Boolean) = nextRoute("checking") { SplashToHome(it).run() }
internal suspend fun routeChanged(versionCode: Int, updateEnforce: Boolean, route: String) = nextRoute(route) { LogCurrentScreen(it).run() }
internal suspend fun welcomeEffect(versionCode: Int, updateEnforce: Boolean) = nextRoute("welcome") { ShowHomeScreen(it).run() }
internal suspend fun servicesEffect(versionCode: Int, updateEnforce: Boolean) = nextRoute("services") { ShowHomeScreenFromNav(it).run() }
internal suspend fun personnelTenantsEffect(versionCode: Int, updateEnforce: Boolean) = nextRoute("personnel-tenants") { PersonnelTenantsToWelcome(it).run() }
internal suspend fun personnelSelectedEffect(versionCode: Int, updateEnforce: Boolean) = nextRoute("personnel-selected") { PersonnelSelectedToWelcome(it).run() }
internal suspend fun revokeCloudStaff(activity: MainActivity, cloud: Triple<String, String, String>) = RemoteLogout(activity, cloud).run()
internal suspend fun revokePersonnelRefresh(refreshToken: String) = PersonnelLogout(refreshToken).run()
