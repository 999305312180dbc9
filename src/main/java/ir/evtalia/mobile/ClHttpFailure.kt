package ir.evtalia.mobile

import java.io.IOException

/** A failed HTTP response, with its status and the server's own error code + message. */
class ClHttpFailure(val status: Int, val errorCode: String, message: String) : IOException(message)
