package ir.evtalia.mobile

// Default content type for list items: none.
private val clFinanceItemNoKey: (Any?) -> Nothing? =
    { null }
