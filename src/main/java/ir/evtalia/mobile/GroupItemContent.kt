/*
 * Renders one tile of a lazy list of service groups. The entry at the index is a group name, which
 * is shown through GroupTile along with how many services that group holds and whether it is the
 * selected group. The click handler is a GroupSelectAction kept in a remembered slot and rebuilt
 * when selectedGroup or the group changes. selectedGroup is a MutableState shared with the caller.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class GroupItemContent(
    private val items: List<Any?>,
    private val groupedServices: Map<String, List<LaundryService>>,
    private val selectedGroup: MutableState<String?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changedFlags: Int
    ) {
        var changedFlags = changedFlags
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Bits 0b1110 record whether itemScope changed and bits 0b01110000 record whether index
        // changed; the composer is asked only when those bits are zero.
        if (changedFlags and 0b1110 == 0) {
            changedFlags =
                changedFlags or (if (composer.changed(itemScope)) 0b0100 else 0b0010)
        }
        if (changedFlags and 0b01110000 == 0) {
            changedFlags =
                changedFlags or (if (composer.changed(index)) 0b00100000 else 0b00010000)
        }
        // The body is skipped only when the masked flags match the pattern where both parameters
        // are unchanged and the composer allows skipping.
        if (changedFlags and 0b1011011011 xor 0b10010010 != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changedFlags,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
            val item = items[index]
            val itemFlags = changedFlags and 0b1110
            // The cast throws if an entry is not a String.
            val group = item as String
            val selectedGroup = selectedGroup
            val groupedServices = groupedServices
            composer.startReplaceableGroup(1519209322)
            sourceInformation(composer, "C*240@9593L93,236@9352L364:ServiceGroupsScreen.kt#v9m224")
            // A group absent from groupedServices is shown with 0 services.
            val serviceCount = groupedServices[group]?.size ?: 0
            // Reading selectedGroup.value during composition ties this tile to that state, so a
            // new selection recomposes it.
            val isSelected = selectedGroup.value == group
            composer.startReplaceableGroup(880298186)
            sourceInformation(composer, "CC(remember):ServiceGroupsScreen.kt#9igjgp")
            // Both changed checks run on every pass, because this or does not short-circuit, so
            // the composer's slots are used in the same order each time.
            val invalid =
                composer.changed(selectedGroup) or
                    (itemFlags and 0b01110000 xor 0b00110000 > 0b00100000 && composer.changed(
                        group
                    ) || itemFlags and 0b00110000 == 0b00100000)
            val remembered = composer.rememberedValue()
            // A new GroupSelectAction is stored when the check is invalid or the slot is empty;
            // otherwise the stored action is reused.
            val onClick =
                (if (invalid || remembered === Composer.Empty) GroupSelectAction(
                    group,
                    selectedGroup
                ).also { composer.updateRememberedValue(it) } else remembered) as () -> Unit
            composer.endReplaceableGroup()
            GroupTile(
                group,
                serviceCount,
                isSelected,
                onClick,
                composer,
                itemFlags shr 3 and 0b1110
            )
            // Closes the group opened before the count lookup; it must stay paired with that
            // start.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the previous tile stays in place.
            composer.skipToGroupEnd()
        }
    }
}
