package app.beacon.core

/** A non-2xx answer from the API, with the server's message. */
class ApiException(val status: Int, message: String?) : Exception(message)
