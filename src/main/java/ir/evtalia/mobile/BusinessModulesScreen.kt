/*
 * Builds the module menu screen for one business: a header with an exit tile, optional caller
 * content, and then either a notice or a scrolling list of module entries. getBusinessMenu picks
 * the entries from the business type and the user's personnel role and permissions, and the screen
 * caches that result. Two pieces of local state drive the interaction. expandedMenuId decides
 * which single parent entry shows its children. informationalItem holds the title of an entry that
 * has no route, and while it is set a dialog stays open. Leaf clicks are routed by the entry id to
 * the caller's callbacks, and most of them first collapse any open group.
 */
package ir.evtalia.mobile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Each on*Click parameter defaults to a no-op, so a caller that omits one gets a routed leaf that
 * only collapses the open group. isPersonnel and personnelPermissions are read both when building
 * the menu and when routing the worklist click, so both checks see the same role and permissions.
 */
@Composable
fun BusinessModulesScreen(
    business: MyBusinessItem,
    onBack: () -> Unit,
    onLaundryServicesClick: () -> Unit = {},
    onCouriersClick: () -> Unit = {},
    onMissionsClick: () -> Unit = {},
    isPersonnel: Boolean = false,
    personnelPermissions: Set<String> = emptySet(),
    onCourierWorklistClick: () -> Unit = {},
    onSmsSettingsClick: () -> Unit = {},
    onConnectClick: () -> Unit = {},
    onManagementReportsClick: () -> Unit = {},
    onEditedReportsClick: () -> Unit = {},
    onDeletedReportsClick: () -> Unit = {},
    onPaymentsReportsClick: () -> Unit = {},
    onReceiptsClick: () -> Unit = {},
    onInvoicesClick: () -> Unit = {},
    topContent: (@Composable () -> Unit)? = null
) {
    // Holds the id of the one top-level entry whose children are visible, or null when none is
    // open. Keying remember on customerCode resets it when a different business is shown.
    var expandedMenuId by remember(business.customerCode) { mutableStateOf<String?>(null) }
    // A non-null value shows the dialog at the end of this composable. Both the dismiss request
    // and the close button set it back to null.
    var informationalItem by remember { mutableStateOf<String?>(null) }

    // Memoize computed menu - only recalculate when business data, role, or permissions change
    val menu = remember(business.jobId, business.businessType, isPersonnel, personnelPermissions) {
        // The keys leave out customerCode. getBusinessMenu reads only jobId and businessType from
        // the business, plus the role and permissions, so those keys cover every input it uses.
        getBusinessMenu(business = business, isPersonnel = isPersonnel, permissions = personnelPermissions)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ModuleBackground)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(10.dp))

        HeaderSection(
            business = business,
            onBack = onBack
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Drawn above the menu but outside the LazyColumn, so it stays in place while the list
        // scrolls.
        topContent?.invoke()

        // The empty list comes only from personnel of a non-laundry business. Laundry personnel
        // always get the support entry, and non-personnel always get at least one entry.
        if (menu.isEmpty()) {
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                shadowElevation = 2.dp
            ) {
                Box(
                    modifier = Modifier.padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "ماژولی برای این کسب و کار فعلاً در اپلیکیشن موبایل فعال نیست.",
                        color = Color(0xFF334155),
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 18.dp)
            ) {
                // Rows are keyed by item.id, so each row keeps its state tied to its entry. The
                // ids in one menu must therefore be distinct.
                items(items = menu, key = { it.id }) { item ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        MenuUnderArrowItem(
                            title = item.title,
                            icon = item.icon,
                            selected = expandedMenuId == item.id,
                            hasChildren = item.children.isNotEmpty(),
                            onClick = {
                                when {
                                    // This check comes before any id match, so a parent such as
                                    // reports only toggles. Tapping the open parent closes it, and
                                    // tapping another parent replaces it, which keeps at most one
                                    // group open.
                                    item.children.isNotEmpty() -> {
                                        expandedMenuId = if (expandedMenuId == item.id) null else item.id
                                    }
                                    // Personnel module - check permission for worklist
                                    item.id == "courier-worklist" && isPersonnel &&
                                            personnelPermissions.contains("courier.worklist.view") -> {
                                        // The worklist entry routes only while the role and
                                        // permission still match; otherwise the click falls
                                        // through to the dialog branch. getBusinessMenu adds this
                                        // entry under the same permission.
                                        expandedMenuId = null
                                        onCourierWorklistClick()
                                    }
                                    // Each routed leaf clears expandedMenuId before calling out,
                                    // so an open report group is closed when the user leaves the
                                    // screen.
                                    item.id == "services" -> {
                                        expandedMenuId = null
                                        onLaundryServicesClick()
                                    }
                                    item.id == "couriers" -> {
                                        expandedMenuId = null
                                        onCouriersClick()
                                    }
                                    item.id == "missions" -> {
                                        expandedMenuId = null
                                        onMissionsClick()
                                    }
                                    item.id == "receipts" -> {
                                        expandedMenuId = null
                                        onReceiptsClick()
                                    }
                                    item.id == "invoices" -> {
                                        expandedMenuId = null
                                        onInvoicesClick()
                                    }
                                    item.id == "sms-settings" -> {
                                        expandedMenuId = null
                                        onSmsSettingsClick()
                                    }
                                    item.id == "management" -> {
                                        expandedMenuId = null
                                        onManagementReportsClick()
                                    }
                                    item.id == "edited" -> {
                                        expandedMenuId = null
                                        onEditedReportsClick()
                                    }
                                    item.id == "deleted" -> {
                                        expandedMenuId = null
                                        onDeletedReportsClick()
                                    }
                                    item.id == "payments" -> {
                                        expandedMenuId = null
                                        onPaymentsReportsClick()
                                    }
                                    // Support is the only routed leaf that leaves expandedMenuId
                                    // unchanged, so an open group stays open after it.
                                    item.id == "support" -> onConnectClick()
                                    else -> informationalItem = item.title
                                }
                            }
                        )

                        // Visibility is worked out from the shared expandedMenuId rather than
                        // stored per row. That is why opening one group animates the previously
                        // open group closed.
                        AnimatedVisibility(visible = expandedMenuId == item.id) {
                            Column(
                                modifier = Modifier.padding(start = 10.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Every child is drawn enabled and unselected with the same fixed
                                // detail text. Routing goes by child.id: the four report ids
                                // collapse the group and then call their callbacks, and any other
                                // id opens the dialog with that child's title.
                                item.children.forEach { child ->
                                    ChildMenuItem(
                                        title = child.title,
                                        icon = child.icon,
                                        selected = false,
                                        enabled = true,
                                        detailText = "دسترسی بر اساس فعالیت حضرتعالی پس از ورود قابل بررسی است.",
                                        onClick = {
                                            when (child.id) {
                                                "management" -> {
                                                    expandedMenuId = null
                                                    onManagementReportsClick()
                                                }
                                                "edited" -> {
                                                    expandedMenuId = null
                                                    onEditedReportsClick()
                                                }
                                                "deleted" -> {
                                                    expandedMenuId = null
                                                    onDeletedReportsClick()
                                                }
                                                "payments" -> {
                                                    expandedMenuId = null
                                                    onPaymentsReportsClick()
                                                }
                                                else -> informationalItem = child.title
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Drawn after the Column so the dialog sits above the screen. The stored title becomes the
    // dialog title, with a fixed body message.
    informationalItem?.let { item ->
        AlertDialog(
            onDismissRequest = { informationalItem = null },
            confirmButton = {
                TextButton(onClick = { informationalItem = null }) {
                    Text("بستن")
                }
            },
            title = { Text(item) },
            text = { Text("این بخش برای این ماژول در اپلیکیشن جدید آماده‌سازی می‌شود.") }
        )
    }
}

/**
 * A business counts as a laundry if its jobId is 1, or its businessType equals Laundry ignoring
 * case, or the type contains a fixed Persian substring; any one of these is enough. For example,
 * jobId 3 with type LAUNDRY is a laundry. Its owner gets laundryMenu, and its personnel with no
 * permissions get only support. For non-laundry businesses, owners get a single SMS settings entry
 * and personnel get nothing.
 */
private fun getBusinessMenu(
    business: MyBusinessItem,
    isPersonnel: Boolean,
    permissions: Set<String>
): List<ModuleEntry> {
    val isLaundry = business.jobId == 1 ||
            business.businessType.equals("Laundry", ignoreCase = true) ||
            business.businessType.contains("خشکشویی")

    return if (isLaundry) {
        // The personnel list puts the worklist first when courier.worklist.view is present, then
        // support. For laundry personnel it therefore holds one or two entries and is never empty.
        if (isPersonnel) {
            // Personnel connecting with a tenant: build menu based on permissions
            buildList {
                if (permissions.contains("courier.worklist.view")) {
                    add(ModuleEntry("مأموریت‌های من", "🛵", "courier-worklist"))
                }
                add(ModuleEntry("پشتیبانی", "🎧", "support"))
            }
        } else {
            // Owners get the shared laundryMenu list, so every call returns that same list object.
            laundryMenu
        }
    } else if (isPersonnel) {
        // Other business types for personnel have no menu
        emptyList()
    } else {
        // Other businesses: only show SMS settings
        listOf(
            ModuleEntry("تنظیمات پیامک", "✉️", "sms-settings")
        )
    }
}

/**
 * These are the children of the reports entry. Their ids are handled by the child click routing in
 * the screen.
 */
private val laundryReports = listOf(
    ModuleEntry("گزارشات مدیریتی", "📈", "management"),
    ModuleEntry("گزارش فاکتورهای ویرایش‌شده", "📝", "edited"),
    ModuleEntry("گزارش فاکتورهای حذف‌شده", "🗑️", "deleted"),
    ModuleEntry("مبالغ دریافتی", "💳", "payments")
)

/**
 * The top-level menu for laundry owners, shown in this order. Only reports has children, so it is
 * the only entry that expands. Each of the other ids has its own branch in the screen's click
 * routing.
 */
private val laundryMenu = listOf(
    ModuleEntry("گزارشات مدیریتی", "📊", "reports", laundryReports),
    ModuleEntry("لیست خدمات", "👕", "services"),
    ModuleEntry("لیست پرسنل", "👥", "couriers"),
    ModuleEntry("مأموریت ارجاع‌شده به پیک", "🚚", "missions"),
    ModuleEntry("رسیدهای دریافتی توسط پیک‌ها", "🧾", "receipts"),
    ModuleEntry("وضعیت فاکتورها", "📄", "invoices"),
    ModuleEntry("تنظیمات پیامک", "✉️", "sms-settings"),
    ModuleEntry("پشتیبانی", "🎧", "support")
)

/**
 * Forces right-to-left layout for the header row whatever the device locale. The business card
 * takes all the remaining width through weight and is placed first, on the right. The fixed 62 dp
 * exit tile goes on the left.
 */
@Composable
private fun HeaderSection(business: MyBusinessItem, onBack: () -> Unit) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                shape = RoundedCornerShape(16.dp),
                color = ModuleNavy,
                border = BorderStroke(1.5.dp, ModuleOrange),
                shadowElevation = 4.dp
            ) {
                HeaderSectionContent(business = business)
            }

            // Giving Surface an onClick makes the whole tile the back target. It calls onBack
            // directly and does not touch the screen's menu state.
            Surface(
                onClick = onBack,
                modifier = Modifier
                    .width(62.dp)
                    .fillMaxHeight(),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                shadowElevation = 2.dp
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        "خروج",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Light,
                        color = Color.Black
                    )
                }
            }
        }
    }
}

/**
 * A pill-shaped label. RoundedCornerShape(50) is a percentage of the size, which gives fully
 * rounded ends. softWrap false with maxLines 1 keeps long text on a single line.
 */
@Composable
private fun SmallInfoChip(text: String, backgroundColor: Color, textColor: Color) {
    Surface(
        shape = RoundedCornerShape(50),
        color = backgroundColor
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = textColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * The colors for the header card fill, the header border and the screen background, shared across
 * this file.
 */
private val ModuleNavy = Color(0xFF123F6C)
private val ModuleOrange = Color(0xFFFF8C00)
private val ModuleBackground = Color(0xFFF5F7FA)

/** The business card of the header: symbol and name, then its type, code and the user's position. */
@Composable
private fun HeaderSectionContent(business: MyBusinessItem) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(business.symbol, fontSize = 20.sp)
        Text(business.businessName, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
        SmallInfoChip(business.businessType, ModuleOrange, Color.White)
        SmallInfoChip(business.positionTitle.ifBlank { business.customerCode }, Color.White, ModuleNavy)
    }
}

/** A top-level entry; an entry with children shows an arrow that turns while its group is open. */
@Composable
private fun MenuUnderArrowItem(title: String, icon: String, selected: Boolean, hasChildren: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) ModuleNavy else Color.White,
        border = BorderStroke(1.dp, if (selected) ModuleOrange else Color(0xFFE2E8F0)),
        shadowElevation = 2.dp
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(icon, fontSize = 20.sp)
            Spacer(Modifier.width(12.dp))
            Text(title, color = if (selected) Color.White else ModuleNavy, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (hasChildren) Text(if (selected) "▲" else "▼", color = ModuleOrange)
        }
    }
}

/** An entry inside an open group, with a line of detail under its title. */
@Composable
private fun ChildMenuItem(title: String, icon: String, selected: Boolean, enabled: Boolean, detailText: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) Color(0xFFFFF3E0) else Color.White,
        border = BorderStroke(1.dp, ModuleOrange.copy(alpha = 0.5f))
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(icon, fontSize = 18.sp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(title, color = ModuleNavy, fontWeight = FontWeight.Medium)
                Text(detailText, color = Color.Gray, fontSize = 11.sp)
            }
        }
    }
}
