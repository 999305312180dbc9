package ir.evtalia.mobile.printing

data class PrintSpeed(val rows: Int = 64, val delayMs: Int = 35, val cutDelayMs: Int = 80) {
    init {
        require(rows in 8..256 && delayMs in 0..250 && cutDelayMs in 0..1000)
    }
}
