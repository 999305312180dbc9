package ir.evtalia.mobile.printing

data class Printer(val name: String, val ip: String, val port: Int) {
    val key: String get() = "$ip:$port"
}
