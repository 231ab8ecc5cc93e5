/*
 * Sealed hierarchy carrying a user count, user state or airing state update.
 */
package co.belvazo.outoftune.server

sealed class AiringEvent {
    class UserCountEvent(val count: Int): AiringEvent()
    class UserStateEvent(val state: UserState): AiringEvent()
    class AiringStateEvent(val state: AiringState): AiringEvent()
}
