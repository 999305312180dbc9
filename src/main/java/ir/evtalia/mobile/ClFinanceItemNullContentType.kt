package ir.evtalia.mobile

// Default content type for list items: none.
private val clFinanceItemNullContentType: (Any?) -> Nothing? =
    { null }
