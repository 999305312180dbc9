/*
 * Draws one tenant as a card row with a rounded badge filled by PersonnelTenantSurfaceContent, a
 * text column and a trailing chevron. The column holds the business name, an optional type, the
 * customer code and an optional position. The column takes all leftover width, so long names wrap
 * instead of pushing the chevron out. Blank type or position values drop their lines entirely.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.PersonnelTenantCardContent(tenant: PersonnelTenant) {
    // The 88dp minimum height keeps cards the same size when the optional lines are missing, and
    // taller content still grows the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 88.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFFFF0DD)) {
            PersonnelTenantSurfaceContent(tenant)
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) sizes this column after the badge, spacers and chevron, giving it exactly the
        // width that remains.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                tenant.businessName,
                color = PersonnelNavy,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 19.sp,
            )
            // isNotBlank also skips whitespace-only values, so such a value gets no line and no
            // 3dp spacing slot.
            if (tenant.businessType.isNotBlank()) Text(tenant.businessType, color = Color.Gray, fontSize = 12.sp)
            // Unlike type and position, this line always shows, so an empty code still shows its
            // label.
            Text("کد مجموعه: ${tenant.customerCode}", color = PersonnelOrange, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            if (tenant.positionTitle.isNotBlank()) Text("سمت: ${tenant.positionTitle}", color = Color.Gray, fontSize = 12.sp)
        }
        Spacer(Modifier.width(6.dp))
        Text("‹", color = PersonnelOrange, fontSize = 26.sp, textAlign = TextAlign.Center)
    }
}

// The badge holds the business symbol for the tenant's type.
@Composable
private fun PersonnelTenantSurfaceContent(tenant: PersonnelTenant) {
    Text(personnelBusinessSymbol(tenant.businessType), Modifier.padding(12.dp), fontSize = 24.sp)
}

/**
 * The tenant the personnel account chose, shown as its card with a way back to the list and a
 * logout.
 */
@Composable
fun PersonnelTenantSelectedScreen(tenant: PersonnelTenant, onBack: () -> Unit, onLogout: () -> Unit) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            EvtaliaBackButton(onBack)
            Card(Modifier.fillMaxWidth()) { PersonnelTenantCardContent(tenant) }
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("خروج از حساب پرسنل") }
        }
    }
}
