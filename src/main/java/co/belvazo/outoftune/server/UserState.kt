/*
 * Holds one user's game progress, read by Gson from snake_case JSON keys; the nullable fields stay
 * null when the JSON leaves them out.
 */
package co.belvazo.outoftune.server

import com.google.gson.annotations.SerializedName

data class UserState(
    @SerializedName("last_question") var lastQuestion: Int,
    @SerializedName("last_answer") var lastAnswer: Int?,
    @SerializedName("lifelines_used") val lifelinesUsed: MutableMap<LifeLines, Int>?,
    @SerializedName("current_disabled") var currentDisabled: List<Boolean>?,
    var eliminated: Boolean,
    @SerializedName("correct_questions") var correctQuestions: Int?
)
