package ir.evtalia.mobile

import java.io.IOException

/** Thrown when the server reports a duplicate customer; carries the server's message. */
class ClDuplicateCustomer(message: String) : IOException(message)
