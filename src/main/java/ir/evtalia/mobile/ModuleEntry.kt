/*
 * Holds a titled entry with an icon that nests into a tree; children defaults to empty for leaves.
 */
package ir.evtalia.mobile

data class ModuleEntry(
    val title: String,
    val icon: String,
    val id: String,
    val children: List<ModuleEntry> = emptyList(),
)
