/*
 * Holds one workspace's receipt printer settings, with defaults that match the fallbacks
 * LaundryPrintDeviceStore.load uses, and builds the Printer target from name, ip and port.
 */
package ir.evtalia.mobile

import ir.evtalia.mobile.printing.PrintSpeed
import ir.evtalia.mobile.printing.Printer

data class LaundryDevicePrint(
    val enabled: Boolean = false,
    val ip: String = "192.168.1.100",
    val port: Int = 9100,
    val copies: Int = 1,
    val speed: PrintSpeed = PrintSpeed(),
    val previewAfterSave: Boolean = false,
    val name: String = "BGTECH",
    // Per-device opt-in: after a receipt save, send it straight to this printer.
    val directAfterSave: Boolean = false,
) {
    // Single-device printer with a fixed id, not user-set.
    val printerId: String get() = "primary"
    fun printer(): Printer = Printer(name, ip, port)
}
