/*
 * Error subtype that adds a server error code and message to the status.
 */
package co.belvazo.outoftune.server

class ServerCallError(
    val statusCode: Int,
    val errorCode: String,
    val errorMessage: String
): CallError()
