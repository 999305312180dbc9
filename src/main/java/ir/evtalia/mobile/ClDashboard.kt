/*
 * The cloud-laundry dashboard: its groups of tiles (ClDashGroup), one open at a time; a tile opens
 * its route, and one without a route only says so. The staff home passes the routes it allows.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A dashboard tile; [path] is the home's route, or null for a part the app does not have. */
data class ClTile(val title: String, val path: String?)

/**
 * The four groups in display order. Each group's key is what openGroup and onToggleGroup compare,
 * and each tile's path is what allowedPaths is checked against. The finance-report tile has a null
 * path, and a null is never in a set of strings, so that tile appears only when allowedPaths is
 * null.
 */
internal val clDashGroups = listOf(
    ClDashGroup("reception", "پذیرش و سفارش", "🧺", listOf(ClTile("فاکتورها", "invoices"), ClTile("فاکتورهای رنگرزی", "dye-invoices"), ClTile("مشتریان", "customers"), ClTile("کارهای در جریان", "work"))),
    ClDashGroup("catalog", "خدمات و قیمت‌ها", "👔", listOf(ClTile("گروه‌های خدمات", "service-groups"), ClTile("خدمات", "services"), ClTile("قیمت‌ها", "prices"), ClTile("فهرست استاندارد", "template"))),
    ClDashGroup("options", "تنظیمات", "⚙", listOf(ClTile("تنظیمات مجموعه", "settings"), ClTile("تعطیلات", "holidays"), ClTile("رنگ‌ها", "colors"), ClTile("یادداشت‌های ثابت", "fixed-notes"), ClTile("پیامک", "sms-settings"))),
    ClDashGroup("team", "کارکنان و مالی", "👥", listOf(ClTile("کارکنان", "staff"), ClTile("تعاریف مالی", "finance-definitions"), ClTile("گزارش‌های مالی", null))),
)

/**
 * Draws a header for every group that has at least one permitted tile. A header click only reports
 * the group's key through onToggleGroup; which group is open is kept by the caller and passed back
 * as openGroup. A null allowedPaths shows every tile. onOpen receives the whole tile, null path
 * included, so the caller decides what a tile without a route does.
 */
@Composable
fun ClDashboard(
    openGroup: String,
    onToggleGroup: (String) -> Unit,
    onOpen: (ClTile) -> Unit,
    allowedPaths: Set<String>? = null,
    transparentGroups: Boolean = false,
) {
    /**
     * Groups are stacked top to bottom in list order, eight dp apart, and each open group's tiles
     * are drawn straight after its own header.
     */
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The filter runs again on every recomposition. For example, with allowedPaths =
        // setOf("invoices") only the reception group keeps a tile, and the other three groups are
        // skipped.
        clDashGroups.forEach { group ->
            val tiles = group.tiles.filter { allowedPaths == null || it.path in allowedPaths }
            // A group left with no permitted tile is not drawn at all, header included. An
            // openGroup that names such a group therefore shows nothing.
            if (tiles.isEmpty()) return@forEach
            // The whole header surface is the click target. transparentGroups drops the pale fill
            // but keeps the navy border.
            Surface(
                Modifier.fillMaxWidth().clickable { onToggleGroup(group.key) }, RoundedCornerShape(14.dp),
                color = if (transparentGroups) Color.Transparent else Color(0xFFEFF3F8), border = BorderStroke(1.dp, ClNavy),
            ) {
                // The header shows the group's icon, two spaces, then its title.
                Text("${group.icon}  ${group.title}", Modifier.padding(12.dp), color = ClNavy, fontWeight = FontWeight.Bold)
            }
            // Only the group whose key equals openGroup expands, so at most one group's tiles show
            // at once. An empty openGroup collapses them all, because every key here is non-empty.
            if (openGroup == group.key) tiles.forEach { tile ->
                OutlinedButton(onClick = { onOpen(tile) }, modifier = Modifier.fillMaxWidth(), border = BorderStroke(1.dp, ClOrange)) { Text(tile.title, color = ClNavy) }
            }
        }
    }
}
