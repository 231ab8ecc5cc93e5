/*
 * Lists airing phases; AiringState.state stores their ordinals, so entry order matters.
 */
package co.belvazo.outoftune.server

enum class AiringStates {
    EMPTY,
    QUESTION,
    ANSWER,
    WINNERS,
    SCHEDULED,
    END,
    HIDE_WINNERS,
    HIDE_ANSWER,
    VOTES,
    PREGAME,
    SUMMARY,
    HIDE_QUESTION
}
