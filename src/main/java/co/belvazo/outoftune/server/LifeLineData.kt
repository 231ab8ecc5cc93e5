/*
 * Lifeline cost and last values, made Serializable for Java serialization.
 */
package co.belvazo.outoftune.server

import java.io.Serializable

data class LifeLineData(val cost: Int, val last: Int): Serializable
