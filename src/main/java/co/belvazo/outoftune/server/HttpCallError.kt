/*
 * Error subtype that carries only an HTTP status code, without server error details.
 */
package co.belvazo.outoftune.server

class HttpCallError(val statusCode: Int): CallError()
