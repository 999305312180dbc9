/*
 * Draws the body of a business home screen as a composable that takes scaffold padding, driven
 * entirely by the state holders passed to the constructor. A header row shows the current route,
 * or the business customer code on the dashboard, beside a back button that calls leaveScreen.
 * Loading, error and ready are checked one after another, so a progress bar, an error message with
 * a retry button, and the content can appear together. An empty screen value shows the dashboard
 * and an optional setup prompt. Any other value picks one sub-screen by route string, and
 * sub-screens report back by setting setupBlocked, clearing screen or posting snackbar messages
 * through scope.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloudLaundryHomeScreenContent(
    private val openGroup: MutableState<String>,
    private val api: ClApi,
    private val setupBlocked: MutableState<Boolean>,
    private val screen: MutableState<String>,
    private val leaveScreen: () -> Unit,
    private val business: MyBusinessItem,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val retry: MutableIntState,
    private val ready: MutableState<Boolean>,
    private val showSetup: MutableState<Boolean>,
    private val setupDismissed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
): (@Composable (PaddingValues) -> Unit) {

    /**
     * Every state is read through .value inside this body, so a change to any of them recomposes
     * this content.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The padding passed in is applied first, then a further 12dp inset on every side.
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp), color = ClNavy) {
                    // On the dashboard the route is "", so ifEmpty shows the customer code; on a
                    // sub-screen the raw route string, such as "staff", is shown instead.
                    Text(
                        text = screen.value.ifEmpty { "${business.customerCode}" },
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
                EvtaliaBackButton(leaveScreen)
            }
            if (loading.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = ClOrange)
            }
            // A non-null error shows its text and a retry button even while loading is also true.
            error.value?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error)
                // This only increments the counter; nothing here clears error or sets loading, so
                // whatever observes retry must do that.
                Button(onClick = { retry.intValue = retry.intValue + 1 }) {
                    Text(text = "تلاش دوباره")
                }
            }
            // Nothing below is drawn until ready is true, even if screen already holds a route.
            if (ready.value) {
                if (screen.value.isEmpty()) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(text = "کد مجموعه: " + business.customerCode, color = ClNavy, fontSize = 12.sp)
                        Text(text = "● اشتراک فعال", color = Color(0xFF237B49), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    }
                    // "Later" sets setupDismissed but leaves showSetup unchanged, so the card
                    // stays hidden only as long as setupDismissed stays true.
                    if (showSetup.value && !setupDismissed.value) {
                        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(text = "راه‌اندازی مجموعه هنوز کامل نشده است", fontWeight = FontWeight.Medium)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Clearing showSetup and then switching to "settings" routes
                                    // to the ClOptionsScreen branch below.
                                    Button(onClick = {
                                        showSetup.value = false
                                        screen.value = "settings"
                                    }) {
                                        Text(text = "تکمیل تنظیمات")
                                    }
                                    TextButton(onClick = { setupDismissed.value = true }) {
                                        Text(text = "بعداً")
                                    }
                                }
                            }
                        }
                    }
                    // The toggle lambda closes the group on a second tap: with "a" open, tapping
                    // "a" stores "" and tapping "b" stores "b".
                    ClDashboard(
                        openGroup.value,
                        { group -> openGroup.value = if (openGroup.value == group) "" else group },
                        { item ->
                            val path = item.path
                            // An item with a non-null path becomes the route; an item without one
                            // keeps the dashboard and only shows a snackbar.
                            if (path != null) {
                                screen.value = path
                            } else {
                                scope.launch { snackbar.showSnackbar("این بخش هنوز در اپ فعال نیست") }
                            }
                        }
                    )
                } else {
                    // Each sub-screen is keyed by its route so its state resets when the route changes.
                    if (screen.value == "finance-definitions") {
                        key(screen.value) {
                            // The finance and work screens get no callback that clears screen, so
                            // they can only report blocking and messages.
                            ClFinanceScreen(api, false, true, { blocked -> setupBlocked.value = blocked }, { message ->
                                scope.launch { snackbar.showSnackbar(message) }
                            })
                        }
                    } else {
                        if (screen.value == "staff") {
                            key(screen.value) {
                                ClStaffScreen(api, {
                                    // Blocking is reset to false before the route is cleared, so
                                    // the dashboard is never left with a stale blocked flag from
                                    // this screen.
                                    setupBlocked.value = false
                                    screen.value = ""
                                }, { blocked -> setupBlocked.value = blocked }, { message ->
                                    scope.launch { snackbar.showSnackbar(message) }
                                })
                            }
                        } else {
                            if (screen.value == "sms-settings") {
                                key(screen.value) {
                                    ClSmsScreen(api, {
                                        // Same close order as the staff screen: clear blocking,
                                        // then return to the dashboard by setting screen to "".
                                        setupBlocked.value = false
                                        screen.value = ""
                                    }, { blocked -> setupBlocked.value = blocked }, { message ->
                                        scope.launch { snackbar.showSnackbar(message) }
                                    })
                                }
                            } else {
                                // These four routes share one screen, which receives the route as
                                // its mode.
                                if (listOf("settings", "holidays", "colors", "fixed-notes").contains(screen.value)) {
                                    key(screen.value) {
                                        // The route is captured once inside the key block and
                                        // passed to the screen as its mode; the key block restarts
                                        // whenever the route changes.
                                        val currentScreen = screen.value
                                        ClOptionsScreen(api, currentScreen, {
                                            setupBlocked.value = false
                                            screen.value = ""
                                        }, { blocked -> setupBlocked.value = blocked }, { message ->
                                            scope.launch { snackbar.showSnackbar(message) }
                                        })
                                    }
                                } else {
                                    // The routes are tested in a fixed order, and this is the last
                                    // single-route match before the fallback checks below.
                                    if (screen.value == "work") {
                                        key(screen.value) {
                                            ClWorkScreen(api, { blocked -> setupBlocked.value = blocked }, { message ->
                                                scope.launch { snackbar.showSnackbar(message) }
                                            })
                                        }
                                    } else {
                                        // Any route not matched above, other than the two invoice
                                        // routes, "template" and "prices", falls through to
                                        // ClSection, including routes this code does not list.
                                        if (screen.value != "invoices" && screen.value != "dye-invoices") {
                                            if (screen.value != "template" && screen.value != "prices") {
                                                key(screen.value) {
                                                    // ClSection gets only a callback that shows a fixed
                                                    // confirmation message; it never changes
                                                    // setupBlocked or screen.
                                                    ClSection(api, screen.value, {
                                                        scope.launch { snackbar.showSnackbar("ذخیره شد") }
                                                    })
                                                }
                                            } else {
                                                key(screen.value) {
                                                    val currentScreen = screen.value
                                                    // ClSetupScreen can close and report blocking, but
                                                    // it gets no message callback.
                                                    ClSetupScreen(api, currentScreen, {
                                                        setupBlocked.value = false
                                                        screen.value = ""
                                                    }, { blocked -> setupBlocked.value = blocked })
                                                }
                                            }
                                        } else {
                                            key(screen.value) {
                                                // The route is mapped to a number: "invoices" gives
                                                // 1 and "dye-invoices" gives 2.
                                                ClInvoiceScreen(api, if (screen.value == "invoices") 1 else 2, { blocked -> setupBlocked.value = blocked }, { message ->
                                                    scope.launch { snackbar.showSnackbar(message) }
                                                })
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
