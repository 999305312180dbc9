package ir.evtalia.mobile

/** محصول */
data class MarketProduct(
    val id: Int,
    val name: String,
    val photo: String,
    val summary: String,
    val price: Long,
    val discountPrice: Long,
    val priority: Int,
)
