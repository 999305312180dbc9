package ir.evtalia.mobile

/** One labelled group of dashboard tiles. */
data class ClDashGroup(val key: String, val title: String, val icon: String, val tiles: List<ClTile>)
