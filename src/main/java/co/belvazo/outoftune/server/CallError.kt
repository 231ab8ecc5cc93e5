/*
 * Base error type; CallHandler reports it directly and through its subclasses.
 */
package co.belvazo.outoftune.server

open class CallError : Throwable()
