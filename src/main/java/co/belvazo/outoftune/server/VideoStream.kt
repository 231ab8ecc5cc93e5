/*
 * Pairs a stream URL with its codec, read from the "video_codec" key; it is Java-Serializable.
 */
package co.belvazo.outoftune.server

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class VideoStream(
    val url: String,
    @SerializedName("video_codec") val codec: String
) : Serializable
