/*
 * Sets the shared screen state to "welcome" when run is called.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState

internal class PersonnelTenantsToWelcome(private val currentScreen: MutableState<String>) {
    fun run() {
        currentScreen.value = "welcome"
    }
}
