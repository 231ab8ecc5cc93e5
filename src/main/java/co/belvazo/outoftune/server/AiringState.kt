/*
 * Holds one airing snapshot parsed by Gson, with SerializedName mapping snake_case server keys
 * such as end_time onto camelCase properties.
 */
package co.belvazo.outoftune.server

import com.google.gson.annotations.SerializedName

data class AiringState(
    val state: Int,
    val question: Int,
    val qid: String?,
    @SerializedName("end_time")
    val endTime: Long?,
    val answers: List<Answer>?,
    @SerializedName("correct_answer")
    val correctAnswer: Int?,
    val amount: String?,
    val winners: List<Winner>?,
    @SerializedName("end_datetime")
    val pregameEndtime: Long?,
    val pts: String?
) {
    /**
     * True only in the WINNERS, END, SUMMARY and HIDE_WINNERS phases; state is compared against
     * enum ordinals, so reordering AiringStates changes the result.
     */
    fun isGameOver(): Boolean {
        return state == AiringStates.WINNERS.ordinal
                || state == AiringStates.END.ordinal
                || state == AiringStates.SUMMARY.ordinal
                || state == AiringStates.HIDE_WINNERS.ordinal
    }
}
