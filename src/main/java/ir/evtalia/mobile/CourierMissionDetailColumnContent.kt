/*
 * Shows one courier mission's details as a padded vertical stack: a header with the customer name
 * and a badge, a divider, the address, an optional description, a phone row with a dial button, an
 * optional landline line, and a full-width receive button. The class implements the composable
 * function type that takes a `ColumnScope`, so a column's content calls it with its scope. It
 * reads only from the stored `mission`. The `Context` and the callback are used only inside click
 * handlers.
 */
package ir.evtalia.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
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

internal class CourierMissionDetailColumnContent(
    private val mission: CourierMission,
    private val onReceiveClothes: () -> Unit,
    private val context: Context,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // The content is laid out in its own full-width `Column` with 14.dp padding and 14.dp gaps
        // between sections, rather than by adding children to the caller's column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The name has weight 1f, so it takes all width the badge leaves over and the badge
            // stays at its natural size at the row's end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = mission.customerName,
                    modifier = Modifier.weight(1f),
                    color = DetailNavy,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Surface(
                    shape = RoundedCornerShape(9.dp),
                    color = Color(0xFFFFF0DD),
                    border = BorderStroke(1.dp, DetailNavy),
                ) {
                    MissionSurfaceContent(mission)
                }
            }

            HorizontalDivider(color = Color(0xFFE6E9ED))
            val address = mission.address
            // A blank address, empty or whitespace only, shows the fixed placeholder text instead
            // of an empty value.
            DetailInfo(
                label = "آدرس مشتری",
                value = address.ifBlank { "آدرس ثبت نشده است" },
            )

            // The description section is left out entirely when the description is blank, not
            // shown empty.
            if (mission.description.isNotBlank()) {
                DetailInfo(
                    label = "زمان مراجعه و توضیحات",
                    value = mission.description,
                )
            }

            // Prefer the mobile number, falling back to the landline
            val mobile = mission.mobile
            // `phoneNumber` is blank only when both numbers are blank, and then the whole contact
            // row is skipped. If mobile is blank and phone is set, the row shows and dials the
            // phone.
            val phoneNumber = mobile.ifBlank { mission.phone }
            if (phoneNumber.isNotBlank()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "شماره تماس",
                            color = Color.Gray,
                            fontSize = 12.sp,
                        )

                        Text(
                            text = phoneNumber,
                            color = DetailNavy,
                            fontSize = 15.sp,
                        )
                    }

                    // A tap starts `ACTION_DIAL` with a `tel:` URI, which opens the dialer with
                    // the number filled in but does not place the call.
                    OutlinedButton(
                        onClick = {
                            context.startActivity(
                                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")),
                            )
                        },
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, DetailNavy),
                        contentPadding = PaddingValues(horizontal = 14.dp),
                    ) { Text("تماس", color = DetailNavy) }
                }
            }

            // The landline gets its own line only when both numbers exist and differ. Example:
            // mobile A and phone B means the row dials A and this line shows B. A blank mobile
            // means the row already shows the phone, so this line is hidden.
            if (
                mission.phone.isNotBlank() &&
                mission.mobile.isNotBlank() &&
                mission.phone != mission.mobile
            ) {
                Text(
                    text = "تلفن ثابت: ${mission.phone}",
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
            }

            // A full-width button 52.dp tall forwards taps straight to `onReceiveClothes`.
            Button(
                onClick = onReceiveClothes,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DetailOrange,
                    contentColor = Color.White,
                ),
                border = BorderStroke(1.dp, DetailNavy),
            ) { Text("دریافت لباس‌ها", fontWeight = FontWeight.Bold) }
        }
    }
}
