/*
 * States a lifeline button can show, set through Lifeline.updateState.
 */
package co.belvazo.outoftune.game

enum class LifeLineState {
  JUST_USED,
  OTHER_LIFELINE_USED,
  AVAILABLE,
  NOT_ENOUGH_COINS,
  UNAVAILABLE,
  AVAILABLE_LATER
}
