/*
 * A question is either unanswered or answered with an Int answer; both carry per-option disabled
 * flags, a duration and each lifeline's state.
 */
package co.belvazo.outoftune.game

import co.belvazo.outoftune.server.LifeLines

sealed class QuestionState {
  class Unanswered(
      val disabled: List<Boolean>,
      val duration: Long,
      val availableLifelines: Map<LifeLines, LifeLineState>,
      val justUsedLifeline: Boolean) : QuestionState()
  class Answered(
      val answer: Int,
      val justUsedLifeline: LifeLines?,
      val disabled: List<Boolean>,
      val duration: Long,
      val availableLifelines: Map<LifeLines, LifeLineState>) : QuestionState()
}
