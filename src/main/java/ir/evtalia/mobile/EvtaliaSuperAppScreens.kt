/*
 * Draws two full-screen Compose screens: a static branded splash with a spinner, and a
 * right-to-left role picker that reports the user's choice as a string key through a callback. The
 * picker shows three role cards, disables all of them while its ready flag is false, and adds a
 * progress bar in that state. The private RoleCard helper draws each option as a full-width
 * outlined button. Two file-level brand colors style the text on both screens.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.Center
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Navy is used for the picker's headings and card titles, and orange (next line) for the splash
 * letter and wordmark.
 */
internal val BrandNavy = Color(0xFF123F6C)
internal val BrandOrange = Color(0xFFFF8C00)

@Composable
fun EvtaliaBrandSplash() {
    // The splash holds no state and takes no callback, so the caller decides when to replace it
    // with another screen.
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF04132F)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(126.dp).background(Color.Black.copy(alpha = 0.28f), CircleShape),
                contentAlignment = Center,
            ) { Text("B", color = BrandOrange, fontSize = 34.sp, fontWeight = FontWeight.Black) }
            Text("بی‌نظیر", color = BrandOrange, fontSize = 42.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 14.dp))
            Text("بیش از انتظار; جعبه‌ای بزرگ‌تر از جعبه‌ها", color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center)
            // The spinner sits inside a 24dp white circle, and 5dp of padding on each side leaves
            // it 24 - 2*5 = 14dp wide.
            Box(Modifier.padding(top = 42.dp).size(24.dp).background(Color.White, CircleShape)) {
                CircularProgressIndicator(modifier = Modifier.fillMaxSize().padding(5.dp), strokeWidth = 3.dp, color = Color(0xFF1CB7AF))
            }
            Text("شروع سریع بدون توقف طولانی", color = Color.White, modifier = Modifier.padding(top = 24.dp))
        }
    }
}

/**
 * onRole receives only one of three keys: "guest", "manager" or "personnel".
 */
@Composable
fun EvtaliaRoleChooser(ready: Boolean, onRole: (String) -> Unit) {
    // Right-to-left is forced whatever the device locale is, so Alignment.Start below places text
    // on the right edge.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("به بی‌نظیر خوش آمدید", color = BrandNavy, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("شما چگونه با بی‌نظیر در ارتباط هستید؟", color = BrandNavy)
            // While not ready, the cards are still drawn but disabled, so no role can be chosen.
            if (!ready) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text("در حال بررسی نشست قبلی؛ بخش خانه همچنان در دسترس است.")
            }
            RoleCard("مهمان بی‌نظیر هستم", "ورود یا ثبت‌نام با حساب سایت بی‌نظیر؛ مشاهده محصولات بدون ورود آزاد است", ready) { onRole("guest") }
            RoleCard("مدیر یک مجموعه هستم", "دسترسی به مجموعه‌ها و اشتراک‌های خریداری‌شده", ready) { onRole("manager") }
            RoleCard("پرسنل یک مجموعه هستم", "ورود به محیط کاری مطابق مجوز مدیر؛ نرم‌افزارهای ویندوزی و اندرویدی", ready) { onRole("personnel") }
            // This footer shows whether or not the picker is ready.
            Text("برای مشاهده محصولات و خدمات نیازی به ورود ندارید؛ از بخش خانه استفاده کنید.", color = Color.DarkGray, fontSize = 13.sp)
        }
    }
}

@Composable
private fun RoleCard(title: String, description: String, enabled: Boolean, action: () -> Unit) {
    OutlinedButton(onClick = action, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Text(title, color = BrandNavy, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(description, color = Color.DarkGray, fontSize = 13.sp)
        }
    }
}
