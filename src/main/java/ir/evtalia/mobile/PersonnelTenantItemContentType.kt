/*
 * Applies contentType to items[index], and an index outside items throws
 * IndexOutOfBoundsException.
 */
package ir.evtalia.mobile

private class PersonnelTenantItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
