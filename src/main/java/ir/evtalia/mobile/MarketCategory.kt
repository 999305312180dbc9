package ir.evtalia.mobile

/** دسته کالا */
data class MarketCategory(
    val id: Int,
    val name: String,
    val photo: String,
    val priority: Int,
)
