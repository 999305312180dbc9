package ir.evtalia.mobile

/** محتوای یک دسته: زیردسته‌ها و محصولات */
data class MarketCategoryContent(
    val subCategories: List<MarketCategory>,
    val products: List<MarketProduct>,
)
