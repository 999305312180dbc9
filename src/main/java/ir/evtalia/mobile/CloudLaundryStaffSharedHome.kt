/*
 * The home of an open cloud-laundry staff session: the company and a way out. The staff dashboard
 * modules (CloudLaundryStaffSharedHomePadding over ClApi) are not joined here yet.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun CloudLaundryStaffSharedHome(company: String, token: String, device: String, onExit: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(company, color = BrandNavy, fontWeight = FontWeight.Bold)
        OutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) { Text("خروج") }
    }
}
