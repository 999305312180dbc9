package ir.evtalia.mobile

import org.json.JSONObject

/**
 * One service line inside a draft order, with its per-piece values and an
 * optional price override.
 */
data class ClDraftLine(
    val service: JSONObject,
    val quantity: Int,
    val pieces: List<ClDraftPiece>,
    val overridePrice: String? = null,
)
