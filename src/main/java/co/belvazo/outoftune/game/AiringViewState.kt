/*
 * Closed set of states a game screen can show during an airing, so a when over AiringViewState can
 * cover every case without an else branch.
 */
package co.belvazo.outoftune.game

import co.belvazo.outoftune.server.AiringState
import java.util.Date

sealed class AiringViewState {
	/**
	 * Cases without data are classes with empty constructors rather than objects, so each use
	 * makes a new instance, and equality is by reference.
	 */
	class Unknown(): AiringViewState()
	class PreGame(val endTime: Date): AiringViewState()
	class ShowQuestion(val question: AiringState, val state: QuestionState): AiringViewState()
	class ShowAnswer(val answer: AiringState, val pickedAnswers: List<Int>, val eliminated: Boolean, val usedSkip: Boolean): AiringViewState()
	class ExtraLifeActivate(): AiringViewState()
	class ShowVotes(val votes: AiringState, val pickedAnswers: List<Int>, val eliminated: Boolean): AiringViewState()
	class HideAll(): AiringViewState()
	class LostGame(val question: Int, val justLost: Boolean, val hasExtraLife: Boolean, val extraLifeCost: Int): AiringViewState()
	class WonGame(val prize: String): AiringViewState()
	class ShowWinners(val winners: AiringState): AiringViewState()
	class MissedGame(): AiringViewState()
	class AiringEnded(): AiringViewState()
	class SessionConflict(): AiringViewState()
	class Scheduled(): AiringViewState()
}
