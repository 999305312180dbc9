/*
 * Draws a three-tab bottom bar whose tap handlers write into state holders owned by the caller, so
 * the parent screen recomposes to show the chosen section. Each tab is highlighted when the shared
 * selectedTab integer equals its index of 0, 1 or 2. Every handler clears activeBusiness before
 * switching. The second tab also resets the origin tab, the cloud workspace flag and the report,
 * services and couriers flags.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BottomTabRowContent(
    selectedTab: MutableIntState,
    businessesOriginTab: MutableIntState,
    cloudWorkspace: MutableState<Boolean>,
    activeBusiness: MutableState<MyBusinessItem?>,
    showLaundryFinancialReport: MutableState<Boolean>,
    showBusinessServices: MutableState<Boolean>,
    showBusinessCouriers: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BottomTab(
            label = "خانه",
            icon = Icons.Filled.Home,
            selected = selectedTab.intValue == 0,
            modifier = Modifier.weight(1f),
        ) {
            // Dropping the open business here means switching tabs never carries a selected
            // business over from the previous section.
            activeBusiness.value = null
            selectedTab.intValue = 0
        }
        BottomTab(
            label = "مجموعه\u200cها",
            icon = Icons.Filled.AccountBox,
            selected = selectedTab.intValue == 1,
            modifier = Modifier.weight(1f),
        ) {
            // Leaving for the businesses tab resets every open business sub-screen.
            businessesOriginTab.intValue = 0
            cloudWorkspace.value = false
            activeBusiness.value = null
            showLaundryFinancialReport.value = false
            showBusinessServices.value = false
            showBusinessCouriers.value = false
            // The index is written after all the flags, so recomposition sees the businesses tab
            // with every sub-screen already closed.
            selectedTab.intValue = 1
        }
        BottomTab(
            label = "پروفایل",
            icon = Icons.Filled.Person,
            selected = selectedTab.intValue == 2,
            modifier = Modifier.weight(1f),
        ) {
            activeBusiness.value = null
            selectedTab.intValue = 2
        }
    }
}
