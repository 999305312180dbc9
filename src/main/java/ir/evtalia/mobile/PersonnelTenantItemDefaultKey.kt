/*
 * Shared singleton function object whose invoke returns null for any argument.
 */
package ir.evtalia.mobile

// Default content type for list items: none.
private object PersonnelTenantItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
