/*
 * The app's Material theme.
 */
package ir.evtalia.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A navy primary and an orange secondary over Material's default light scheme; no dark scheme is
 * defined, so EvtaliaMobileTheme stays light.
 */
private val EvtaliaColors = lightColorScheme(
    primary = Color(0xFF123F6C),
    secondary = Color(0xFFFF8C00),
)

@Composable
fun EvtaliaMobileTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = EvtaliaColors, content = content)
}
