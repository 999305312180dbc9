/*
 * The signed-in and guest shell of route "home": it owns the tab and business state holders that
 * BottomTabRowContent writes, draws the chosen tab above the bottom bar, and hands sign-in, orders,
 * services and logout back to MainActivityContent through its callbacks.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import ir.evtalia.mobile.auth.AuthSessionStore
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tab 1 chooses one of these, in order: the cloud staff home, the role chooser when signed out,
 * the business list, then the chosen business's laundry home, services, couriers, an open module,
 * or its module menu.
 */
@Composable
fun EvtaliaAppShell(
    onOrders: () -> Unit,
    onServices: () -> Unit,
    onLogout: () -> Unit,
    personnelJwt: String?,
    signedIn: Boolean,
    sessionReady: Boolean,
    initialTabIndex: Int,
    onAuthRequired: (String, Int) -> Unit,
    cloudStaffSession: Triple<String, String, String>?,
    onCloudReset: () -> Unit,
) {
    // Remembered, so later changes to initialTabIndex do not move the user off the current tab.
    val selectedTab = remember { mutableIntStateOf(initialTabIndex) }
    // The tab that the business list's back button returns to; BottomTabRowContent writes it.
    val businessesOriginTab = remember { mutableIntStateOf(0) }
    // True only while the chosen business's product code is ANDROIDLAUNDRY, which sends it to the
    // cloud laundry home.
    val cloudWorkspace = remember { mutableStateOf(false) }
    val activeBusiness = remember { mutableStateOf<MyBusinessItem?>(null) }
    // Only BottomTabRowContent uses this here; nothing in this shell reads it.
    val showLaundryFinancialReport = remember { mutableStateOf(false) }
    val showBusinessServices = remember { mutableStateOf(false) }
    val showBusinessCouriers = remember { mutableStateOf(false) }
    // The open module of the chosen business other than services and couriers ("" shows its menu).
    val businessModule = remember(activeBusiness.value) { mutableStateOf("") }
    val context = LocalContext.current
    // Read again when sign-in changes, so the support screen gets the current session's token when
    // no personnel token is given.
    val sessionToken = remember(signedIn, context) { AuthSessionStore(context.applicationContext).token }
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Scaffold(bottomBar = {
            NavigationBar(containerColor = Color.White) {
                // The bottom bar gets every holder that it may need to reset when the user changes
                // tabs.
                BottomTabRowContent(selectedTab, businessesOriginTab, cloudWorkspace, activeBusiness, showLaundryFinancialReport, showBusinessServices, showBusinessCouriers)
            }
        }) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Index 0 is home, 1 is businesses, and any other index shows the profile.
                when (selectedTab.intValue) {
                    0 -> EvtaliaHomeTab(onServices = onServices, onOrders = onOrders)
                    // Signed out, the businesses tab asks for a role and returns here after sign-in.
                    1 -> if (cloudStaffSession != null) {
                        // A cloud staff session works in the laundry's staff home; its exit has revoked the session.
                        val (company, token, device) = cloudStaffSession
                        // A staff session takes precedence over any signed-in account on this tab.
                        CloudLaundryStaffSharedHome(company, token, device, onExit = onCloudReset)
                    } else if (!signedIn) {
                        // Passing 1 with the chosen role sends the user back to this tab after
                        // signing in.
                        EvtaliaRoleChooser(sessionReady) { onAuthRequired(it, 1) }
                    } else {
                        val business = activeBusiness.value
                        if (business == null) {
                            // Choosing a business also decides between the cloud laundry home and
                            // the module menu, by its product code.
                            MyBusinessesScreen(
                                onBusinessSelected = { activeBusiness.value = it; cloudWorkspace.value = it.productCode == "ANDROIDLAUNDRY" },
                                onBack = { selectedTab.intValue = businessesOriginTab.intValue },
                                personnelJwt = personnelJwt,
                            )
                        } else if (cloudWorkspace.value) {
                            // Leaving the cloud home clears both the business and the flag, so the
                            // business list shows again.
                            CloudLaundryHomeScreen(business, onBack = { activeBusiness.value = null; cloudWorkspace.value = false })
                        } else if (showBusinessServices.value) {
                            // The services loader shows the services read-only; no selection mode
                            // or quantities are passed here.
                            LaundryServicesLoader(business.customerCode, personnelJwt, onBack = { showBusinessServices.value = false }) { services ->
                                ServiceGroupsScreen(services, onGroupClick = {}, onBack = { showBusinessServices.value = false })
                            }
                        } else if (showBusinessCouriers.value) {
                            // The personnel screen gets only the customer code, not a token.
                            LaundryPersonnelScreen(business.customerCode, onBack = { showBusinessCouriers.value = false })
                        } else if (businessModule.value.isNotEmpty()) {
                            // Every module's back returns to the chosen business's module menu.
                            val back = { businessModule.value = "" }
                            // An unknown module name draws nothing; the courier pickup and
                            // delivery screens return to the courier worklist rather than the
                            // menu, and support uses the personnel token, or else the session
                            // token.
                            when (businessModule.value) {
                                "missions" -> LaundryManagementMissionsScreen(business.customerCode, onBack = back)
                                "receipts" -> LaundryManagerRecordsScreen(business.customerCode, receipts = true, onBack = back)
                                "invoices" -> LaundryManagerRecordsScreen(business.customerCode, receipts = false, onBack = back)
                                "sms-settings" -> SmsSettingsScreen(business.customerCode, onBack = back)
                                "management", "edited", "deleted", "payments" -> LaundryReportsScreen(business.customerCode, businessModule.value, onBack = back)
                                "courier-worklist" -> CourierDashboardScreen(
                                    business.customerCode, personnelJwt.orEmpty(), onBack = back,
                                    onPickupClick = { businessModule.value = "courier-pickup" }, onDeliveryClick = { businessModule.value = "courier-delivery" },
                                    onConnectClick = { businessModule.value = "support" },
                                )
                                "courier-pickup" -> CourierOrdersScreen(business.customerCode, personnelJwt.orEmpty(), onBack = { businessModule.value = "courier-worklist" })
                                "courier-delivery" -> CourierDeliveryScreen(business.customerCode, personnelJwt.orEmpty(), onBack = { businessModule.value = "courier-worklist" })
                                "support" -> ConnectSupportScreen(business.customerCode, personnelJwt ?: sessionToken.orEmpty(), onBack = back)
                            }
                        } else {
                            // Each click stores a module name that the branch above turns into a
                            // screen; services and couriers use their own flags instead.
                            BusinessModulesScreen(
                                business = business,
                                onBack = { activeBusiness.value = null },
                                onLaundryServicesClick = { showBusinessServices.value = true },
                                onCouriersClick = { showBusinessCouriers.value = true },
                                onMissionsClick = { businessModule.value = "missions" },
                                onReceiptsClick = { businessModule.value = "receipts" },
                                onInvoicesClick = { businessModule.value = "invoices" },
                                onSmsSettingsClick = { businessModule.value = "sms-settings" },
                                onConnectClick = { businessModule.value = "support" },
                                onManagementReportsClick = { businessModule.value = "management" },
                                onEditedReportsClick = { businessModule.value = "edited" },
                                onDeletedReportsClick = { businessModule.value = "deleted" },
                                onPaymentsReportsClick = { businessModule.value = "payments" },
                                isPersonnel = personnelJwt != null,
                                personnelPermissions = business.permissions,
                                onCourierWorklistClick = { businessModule.value = "courier-worklist" },
                            )
                        }
                    }
                    else -> {
                        Text("پروفایل", color = BrandNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // Built on every recomposition; the id decides what a tap does.
                        val options = listOf(
                            ProfileOption("orders", "سفارش‌های من", Icons.Filled.ShoppingCart, "پیگیری سفارش‌های ثبت‌شده"),
                            ProfileOption("businesses", "مجموعه‌های من", Icons.Filled.AccountBox, "مجموعه‌ها و ماژول‌های هر مجموعه"),
                            ProfileOption("services", "خدمات", Icons.Filled.Home, "خدمات و محصولات بی‌نظیر"),
                        )
                        // The orders and services options hand off through the callbacks, and any
                        // other id switches to the businesses tab.
                        options.forEach { option ->
                            OutlinedButton(
                                onClick = { when (option.id) { "orders" -> onOrders(); "services" -> onServices(); else -> selectedTab.intValue = 1 } },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Icon(option.icon, null, tint = BrandNavy)
                                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                                    Text(option.title, color = BrandNavy, fontWeight = FontWeight.Bold)
                                    Text(option.description, color = Color.DarkGray, fontSize = 12.sp)
                                }
                            }
                        }
                        // Logout is offered to a signed-in user and to a cloud staff session
                        // alike.
                        if (signedIn || cloudStaffSession != null) {
                            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                                Icon(Icons.AutoMirrored.Filled.ExitToApp, null)
                                Text("خروج از حساب")
                            }
                        } else {
                            // The "choose" role and tab 2 bring the user back to this profile tab
                            // after signing in.
                            OutlinedButton(onClick = { onAuthRequired("choose", 2) }, modifier = Modifier.fillMaxWidth()) { Text("ورود یا ثبت‌نام") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun BottomTab(label: String, icon: ImageVector, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The selected tab is drawn in orange and bold, and the others in grey.
    val color = if (selected) BrandOrange else Color.Gray
    TextButton(onClick = onClick, modifier = modifier) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, label, tint = color)
            Text(label, color = color, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        }
    }
}

@Composable
fun EvtaliaBackButton(onBack: () -> Unit) {
    // The arrow follows the right-to-left layout of the screens that use it.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت", tint = BrandNavy) }
}

@Composable
fun EvtaliaOrdersPlaceholder(onBack: () -> Unit) {
    // Right to left like the shell, since it is shown outside it.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            EvtaliaBackButton(onBack)
            Text("سفارش‌های من", color = BrandNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("هنوز سفارشی ثبت نشده است.")
        }
    }
}
