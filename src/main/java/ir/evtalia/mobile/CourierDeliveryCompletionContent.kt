/*
 * Renders the body of a courier's delivery-completion confirmation as a Compose column: a question
 * naming the factor number, a divider, three labeled amount rows drawn by CompletionAmountRow, an
 * optional warning while money is still outstanding, and a closing gray note. Calling the instance
 * composes it, so it must run inside a composable scope.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal

private class CourierDeliveryCompletionContent(
    private val factorNumber: Int,
    private val remainingAmount: BigDecimal,
    private val totalReceived: BigDecimal?,
    private val remaining: BigDecimal,
) {
    @Composable
    operator fun invoke() {
        Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "آیا لباس‌های فاکتور $factorNumber را به مشتری تحویل داده‌اید؟",
                )

                HorizontalDivider()

                CompletionAmountRow(
                    label = "مبلغ قابل دریافت",
                    value = remainingAmount,
                )
                // totalReceived is nullable but must be non-null here; the !! throws
                // NullPointerException during composition otherwise.
                CompletionAmountRow(
                    label = "جمع دریافت‌ها",
                    value = totalReceived!!,
                )
                // Only the balance row passes strong = true.
                CompletionAmountRow(
                    label = "مانده",
                    value = remaining,
                    strong = true,
                )

                // BigDecimal > uses compareTo, so scale is ignored: 0.00 shows no warning while
                // 1500.50 does; zero or negative balances skip it.
                if (remaining > BigDecimal.ZERO) {
                    Text(
                        text = "توجه: مبلغ ${formatDeliveryAmount(remaining)} هنوز دریافت نشده است.",
                        color = Color(0xFFB45309),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                Text(
                    text = "پس از تأیید، مأموریت از فهرست فاکتورهای آماده تحویل خارج می‌شود.",
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
            }
    }
}
