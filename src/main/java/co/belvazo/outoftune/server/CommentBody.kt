/*
 * Holds a comment's name and text; name may be null.
 */
package co.belvazo.outoftune.server

data class CommentBody(val name: String?, val text: String)
