/*
 * Holds one airing's details as decoded by Gson; @SerializedName maps snake_case JSON keys such as
 * start_time onto camelCase properties, while unannotated properties match by their own name.
 * Implementing both Serializable and Parcelable lets the same value travel through an Intent or
 * Bundle either way.
 */
package co.belvazo.outoftune.server

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parceling code from the constructor properties, so each property type
 * must be one it can write.
 */
@Parcelize
data class AiringInfo(
    val gid: String,
    val airid: String,
    val title: String?,
    @SerializedName("is_running")
    val isRunning: Boolean,
    @SerializedName("start_time")
    val startTime: Long,
    @SerializedName("video_streams")
    val videoStreams: List<VideoStream>,
    val questions: Int,
    val state: Int,
    val prize: Int,
    val performer: String?,
    val lifelines: Map<LifeLines, LifeLineData>?,
    val theme: String?,
    val guest: String?,
    @SerializedName("prize_surprise")
    val prizeSurprise: Boolean,
    @SerializedName("bg_url")
    val backgroundUrl: String?,
    @SerializedName("bg_still_url")
    val backgroundStillUrl: String?,
    @SerializedName("bg_type")
    val backgroundType: BackgroundType?,
    @SerializedName("badge_url")
    val badgeUrl: String?,
    @SerializedName("special_guest")
    val specialGuest: String?,
    @SerializedName("special_guest_url")
    val specialGuestImageUrl: String?
): Serializable, Parcelable
