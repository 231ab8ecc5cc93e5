/*
 * Background kinds; Gson maps the lowercase strings image and video to these constants.
 */
package co.belvazo.outoftune.server

import com.google.gson.annotations.SerializedName

enum class BackgroundType {
    @SerializedName("image")
    IMAGE,

    @SerializedName("video")
    VIDEO
}
