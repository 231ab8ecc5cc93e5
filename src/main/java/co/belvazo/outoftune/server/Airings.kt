/*
 * Wraps a list of AiringInfo entries under one airings field.
 */
package co.belvazo.outoftune.server

data class Airings(val airings: List<AiringInfo>)
