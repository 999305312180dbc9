package ir.evtalia.mobile

/** One slide of the home tab's slider (v1/public/slider), shown in ascending priority. */
data class AndroidSliderItem(
    val id: Int,
    val title: String,
    val photo: String,
    val link: String,
    val priority: Int,
)
