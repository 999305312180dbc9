/*
 * Maps a list position to its group item's content type via contentType.
 */
package ir.evtalia.mobile

class GroupItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
