/*
 * Orders market categories by ascending priority using compareValues, usable wherever a Java
 * Comparator is expected.
 */
package ir.evtalia.mobile

import kotlin.comparisons.compareValues

internal class MarketCategoryPriorityComparator : Comparator<MarketCategory> {
    override fun compare(a: MarketCategory, b: MarketCategory): Int {
        return compareValues(a.priority, b.priority)
    }

}
