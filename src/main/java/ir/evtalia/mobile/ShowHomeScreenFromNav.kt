/*
 * Sets the shared screen state to home, as ShowHomeScreen does.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState

internal class ShowHomeScreenFromNav(
    private val currentScreen: MutableState<String>,
) {
    suspend fun run() {
        currentScreen.value = "home"
    }
}
