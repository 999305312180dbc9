/*
 * Builds a device value from the initial device and the edited form states, queries that printer's
 * status on the IO dispatcher, and writes the status description, or the error message, into
 * result.
 */
package ir.evtalia.mobile

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import ir.evtalia.mobile.printing.PrintEngine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkPrintDeviceStatus(
    initial: LaundryDevicePrint,
    ip: MutableState<String>,
    enabled: MutableState<Boolean>,
    port: MutableState<String>,
    rows: MutableState<String>,
    delay: MutableState<String>,
    cut: MutableState<String>,
    name: MutableState<String>,
    result: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val d = laundryPrintDeviceValue(initial, ip, name, enabled, port, rows, delay, cut)
        setPrintResult(result, withContext(Dispatchers.IO) { PrintEngine.status(d.printer()).describe() })
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        setPrintResult(result, e.message.orEmpty())
    } finally {
        // Runs on success, failure and cancellation, so busy is cleared on every exit.
        setBusy(busy, false)
    }
}
