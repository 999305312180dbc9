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

internal suspend fun savePrintDevice(
    initial: LaundryDevicePrint,
    ip0: MutableState<String>,
    enabled0: MutableState<Boolean>,
    port0: MutableState<String>,
    rows0: MutableState<String>,
    delay0: MutableState<String>,
    cut0: MutableState<String>,
    name0: MutableState<String>,
    result: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val d = laundryPrintDeviceValue(initial, ip0, name0, enabled0, port0, rows0, delay0, cut0)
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
