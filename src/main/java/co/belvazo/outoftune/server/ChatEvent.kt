package co.belvazo.outoftune.server

/**
 * Sealed set of chat events, each carrying a comment list, so a when over ChatEvent can cover both
 * cases without an else branch.
 */
sealed class ChatEvent {
    class Initialize(val comments: List<Comment>) : ChatEvent()
    class Append(val comments: List<Comment>) : ChatEvent()
}
