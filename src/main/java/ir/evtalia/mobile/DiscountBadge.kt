/*
 * Shows a discount as its percent, the Arabic percent sign and the Persian word for discount, in
 * 11sp bold white text padded 8dp by 4dp, with no background drawn here.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DiscountBadge(discountPercent: Int) {
    Text(
        text = "$discountPercent٪ تخفیف",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
