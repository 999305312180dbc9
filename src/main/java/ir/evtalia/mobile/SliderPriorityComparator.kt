/*
 * Orders slider items by ascending priority using compareValues, usable wherever a Java Comparator
 * is expected.
 */
package ir.evtalia.mobile

import kotlin.comparisons.compareValues

internal class SliderPriorityComparator : Comparator<AndroidSliderItem> {
    override fun compare(a: AndroidSliderItem, b: AndroidSliderItem): Int {
        return compareValues(a.priority, b.priority)
    }

}
