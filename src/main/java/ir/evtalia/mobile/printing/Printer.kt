package ir.evtalia.mobile.printing

internal data class Printer(val name: String, val ip: String, val port: Int) {
    val key: String get() = "$ip:$port"
}
