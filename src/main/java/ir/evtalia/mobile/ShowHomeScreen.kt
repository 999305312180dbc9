/*
 * Switches the shared current-screen state to the home screen.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState

internal class ShowHomeScreen(
    private val currentScreen: MutableState<String>,
) {
    suspend fun run() {
        currentScreen.value = "home"
    }
}
