package ir.evtalia.mobile

/** A single input field: key, label, maximum [max] and whether it is required. */
data class ClField(val key: String, val label: String, val max: Int, val required: Boolean = false)
