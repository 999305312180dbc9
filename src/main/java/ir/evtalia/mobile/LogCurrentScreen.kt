/*
 * Writes the current value of the shared screen state to the debug log.
 */
package ir.evtalia.mobile

import android.util.Log
import androidx.compose.runtime.MutableState

internal class LogCurrentScreen(
    private val currentScreen: MutableState<String>,
) {
    suspend fun run() {
        Log.d("EVTALIA_START", "SCREEN = ${currentScreen.value}")
    }
}
