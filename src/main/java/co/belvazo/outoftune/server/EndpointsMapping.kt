/*
 * Pairs two string-to-string maps, one named urls and one named endpoints.
 */
package co.belvazo.outoftune.server

data class EndpointsMapping(val urls: Map<String, String>, val endpoints: Map<String, String>)
