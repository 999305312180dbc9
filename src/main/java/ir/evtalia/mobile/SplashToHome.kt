/*
 * Suspends for three seconds, then sets the shared screen state to "home".
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Shows the splash screen for a fixed time, then switches to the home screen.
internal class SplashToHome(private val currentScreen: MutableState<String>) {
    suspend fun run() {
        // The delay is 3000 ms; if the calling coroutine is cancelled during it, the screen state
        // is left unchanged.
        delay(3000)
        currentScreen.value = "home"
    }
}
