/*
 * Wrapper that lets Gson decode a comment array stored under the key "comments".
 */
package co.belvazo.outoftune.server

data class Comments(val comments: List<Comment>)
