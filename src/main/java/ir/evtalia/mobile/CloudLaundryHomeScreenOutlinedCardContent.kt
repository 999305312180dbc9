/*
 * Renders a setup prompt whose two buttons only write to state the caller owns. One sets the
 * screen state to the template route; the other sets the dismissed flag and clears the show flag.
 * The composable reads none of these states, so the caller decides what each change does.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Quick-setup prompt inside the setup OutlinedCard: a title, a button that opens the
 * template screen and a button that dismisses the prompt.
 */
@Composable
internal fun ColumnScope.CloudLaundryHomeScreenOutlinedCardContent(
    screenState: MutableState<String>,
    setupDismissedState: MutableState<Boolean>,
    showSetupState: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text(
            text = "راه\u200cاندازی سریع با فهرست استاندارد خدمات",
            color = ClNavy,
            fontWeight = FontWeight.Bold,
        )
        Row {
            // The handler is remembered per state object, so recompositions reuse one onClick; the
            // caller reads the "template" value to switch screens.
            Button(
                onClick = remember(screenState) {
                    { screenState.value = "template" }
                },
            ) {
                Text(
                    text = "تایید سریع و تنظیم فهرست استاندارد",
                    fontWeight = FontWeight.Bold,
                )
            }
            TextButton(
                onClick = remember(setupDismissedState, showSetupState) {
                    {
                        // Both flags are written in the same click handler, so the caller sees the
                        // dismissal and the hidden prompt together.
                        setupDismissedState.value = true
                        showSetupState.value = false
                    }
                },
            ) {
                Text(text = "بعداً")
            }
        }
    }
}
