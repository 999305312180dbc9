/*
 * Renders one row of a lazy list of laundry services by reading the entry at the index as a
 * LaundryService, looking up its quantity and showing it through CompactServiceCard. Two callbacks
 * are kept in the composer's remembered slots: one that forwards quantity changes for this
 * service, and one that launches a ClothingFlight toward the basket. The MutableState holders are
 * shared with the caller and are read at the moment a flight starts. Each startReplaceableGroup
 * must be matched by its endReplaceableGroup in the same order, or the composer's slot table goes
 * out of step.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.geometry.Offset

class ServiceListItemContent(
    private val items: List<Any?>,
    private val isSelectionMode: Boolean,
    private val quantities: Map<String, Int>,
    private val onQuantityChange: (String, Int) -> Unit,
    private val basketPosition: MutableState<Offset>,
    private val flightId: MutableIntState,
    private val rootPosition: MutableState<Offset>,
    private val flight: MutableState<ClothingFlight?>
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
        // changed; the composer is asked only when the caller left those bits at zero.
        if (changedFlags and 0b1110 == 0) {
            changedFlags =
                changedFlags or (if (composer.changed(itemScope)) 0b0100 else 0b0010)
        }
        if (changedFlags and 0b01110000 == 0) {
            changedFlags =
                changedFlags or (if (composer.changed(index)) 0b00100000 else 0b00010000)
        }
        // The body is skipped only when the masked flags equal the pattern where both parameters
        // are reported unchanged and the composer allows skipping.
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
            // The cast throws ClassCastException if an entry is not a LaundryService, and
            // items[index] throws if the index is out of range.
            val service = item as LaundryService
            composer.startReplaceableGroup(1523485803)
            sourceInformation(
                composer,
                "C*335@13904L128,338@14083L533,331@13643L1003:ServiceGroupsScreen.kt#v9m224"
            )
            val isSelectionMode = isSelectionMode
            // Services missing from quantities are shown with 0.
            val quantity =
                quantities[service.id] ?: 0
            composer.startReplaceableGroup(880436173)
            sourceInformation(composer, "CC(remember):ServiceGroupsScreen.kt#9igjgp")
            val changed = composer.changed(onQuantityChange)
            // The listener is rebuilt when the composer reports that service or onQuantityChange
            // changed, or when the slot is still empty; otherwise the stored instance is reused,
            // so the card keeps getting the same callback.
            val invalid =
                (itemFlags and 0b01110000 xor 0b00110000 > 0b00100000 && composer.changed(
                    service
                ) || itemFlags and 0b00110000 == 0b00100000) or changed
            val remembered = composer.rememberedValue()
            val quantityCallback =
                if (invalid || remembered === Composer.Empty) {
                    val value = QuantityChangeListener(onQuantityChange, service)
                    composer.updateRememberedValue(value)
                    value
                } else {
                    remembered
                } as (Int) -> Unit
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(880442306)
            sourceInformation(composer, "CC(remember):ServiceGroupsScreen.kt#9igjgp")
            // This slot has no keys, so the callback is built once and kept across recompositions;
            // it still sees fresh values because it holds the MutableState objects rather than
            // their contents.
            var value = composer.rememberedValue()
            if (value === Composer.Empty) {
                // Starts a flight from the given point to the basket, both relative to the root
                value = object : (Offset) -> Unit {
                    override fun invoke(start: Offset) {
                        // While the basket position is still Offset.Unspecified, the call does
                        // nothing.
                        if (basketPosition.value != Offset.Unspecified) {
                            // The id is bumped first, so two flights between the same points still
                            // carry different ids.
                            flightId.intValue += 1
                            // Both points are shifted into root coordinates: a start of (300,
                            // 500), a root of (0, 100) and a basket of (40, 120) give a flight
                            // from (300, 400) to (40, 20).
                            flight.value = ClothingFlight(
                                start - rootPosition.value,
                                basketPosition.value - rootPosition.value,
                                flightId.intValue
                            )
                        }
                    }
                }
                composer.updateRememberedValue(value)
            }
            val launchFlight = value as (Offset) -> Unit
            composer.endReplaceableGroup()
            CompactServiceCard(
                service,
                isSelectionMode,
                quantity,
                quantityCallback,
                launchFlight,
                composer,
                (itemFlags shr 3 and 0b1110) or 0x6000
            )
            // Closes the group opened before the item was read; it must stay paired with that
            // start.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the previous output stays in place and the card is not run again.
            composer.skipToGroupEnd()
        }
    }
}
