package ir.evtalia.mobile

/** Per-piece values of one [ClDraftLine]. */
data class ClDraftPiece(
    val color: String = "",
    val target: String = "",
    val notes: String = "",
    val extras: Set<Int> = emptySet(),
)
