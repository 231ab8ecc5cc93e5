/*
 * A single chat comment as Gson decodes it; uid, name and type may be null.
 */
package co.belvazo.outoftune.server

data class Comment(val text: String, val uid: String?, val name: String?, val timestamp: Long, val type: String?)
