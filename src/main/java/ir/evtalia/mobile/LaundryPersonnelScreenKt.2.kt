/*
 * Renders one laundry staff member as a white bordered card built in Jetpack Compose. The card
 * reads fields from a LaundryPersonnel value and shows them in a header row (name, position, id)
 * and a status row (mobile, password badge, worklist access). Nothing here changes state. The two
 * action buttons only forward taps to callbacks supplied by the caller. Action buttons appear only
 * for active staff, and the password button is also gated on the mobile number's format.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Navy is used for the card border, the name and mobile text, and the permissions button border.
 * It is internal rather than private, so other files in the module can use it.
 */
internal val PersonnelNavy = Color(0xFF123F6C)
/**
 * Orange is used only for the border of the initial-password button, which sets it apart from the
 * navy permissions button.
 */
private val PersonnelOrange = Color(0xFFFF8C00)

/**
 * Stateless card: it performs neither action itself. Each tap calls the matching lambda, so the
 * caller must handle password setup and permission management.
 */
@Composable
private fun LaundryPersonnelCard(
    person: LaundryPersonnel,
    onSetInitialPassword: () -> Unit,
    onManagePermissions: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, PersonnelNavy),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(text = "👤", fontSize = 20.sp)
                // When fullName is empty or whitespace only, the title falls back to a label built
                // from localDriverId. With the weight on the title, it takes the space left over
                // after the position and id texts.
                Text(
                    text = person.fullName.ifBlank { "پیک شماره ${person.localDriverId}" },
                    modifier = Modifier.weight(1f),
                    color = PersonnelNavy,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = person.positionTitle,
                    color = Color.Gray,
                    fontSize = 11.sp,
                )
                Text(
                    text = "شناسه: ${person.localDriverId}",
                    color = Color.Gray,
                    fontSize = 11.sp,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = "📱 ${person.mobile}",
                    modifier = Modifier.weight(1f),
                    color = PersonnelNavy,
                    fontSize = 12.sp,
                )
                // The badge background depends only on isActive. Both active labels, password set
                // or password needed, share the same colors.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (person.isActive) Color(0xFFE3F3E7) else Color(0xFFFFE7E2),
                ) {
                    // The branch order matters. isActive is checked first, so an inactive person
                    // shows the inactive label even when mobileVerifiedAt is set. An active person
                    // shows the password-set label when mobileVerifiedAt is non-null and the
                    // password-needed label otherwise.
                    Text(
                        text = when {
                            !person.isActive -> "غیرفعال"
                            person.mobileVerifiedAt != null -> "دارای رمز"
                            else -> "نیاز به رمز"
                        },
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                        color = if (person.isActive) Color(0xFF207A3B) else Color(0xFF991B1B),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The worklist-access label reflects canViewCourierWorklist alone, so it still
                // reports access for an inactive person.
                Text(
                    text = if (person.canViewCourierWorklist) "کارتابل مجاز" else "بدون دسترسی",
                    color = if (person.canViewCourierWorklist) Color(0xFF207A3B) else Color.Gray,
                    fontSize = 10.sp,
                )
            }
            // Inactive staff get no action row at all, so their permissions and password cannot be
            // changed from this card.
            if (person.isActive) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Both buttons use weight(1f), which splits the row evenly. Their 48dp height
                    // gives a comfortable touch target.
                    OutlinedButton(
                        onClick = onManagePermissions,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, PersonnelNavy),
                        contentPadding = PaddingValues(4.dp),
                    ) {
                        Text("مدیریت دسترسی", fontSize = 12.sp, maxLines = 1)
                    }
                    // An initial password can only be set for a well-formed mobile number.
                    val canResetPassword = person.mobile.matches(Regex("09[0-9]{9}"))
                    // The regex must match the whole string, 09 followed by nine digits.
                    // "09123456789" enables the button, while "+989123456789" or a ten-digit
                    // number leaves it visible but disabled.
                    OutlinedButton(
                        onClick = onSetInitialPassword,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        enabled = canResetPassword,
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, PersonnelOrange),
                        contentPadding = PaddingValues(4.dp),
                    ) {
                        Text("تنظیم رمز موقت", fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}
