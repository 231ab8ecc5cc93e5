/*
 * Pairs an airing snapshot with optional user state, a user count and optional comments.
 */
package co.belvazo.outoftune.server

data class AiringStateResponse(
    val airing: AiringState,
    val user: UserState?,
    val userCount: Int,
    val comments: List<Comment>?
)
