// Replacement for ExoPlayer 2's ExtractorMediaSource (2.9 API): the media Uri to play and the data
// source factory whose User-Agent the player sends.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

class ExtractorMediaSource private constructor(val uri: Uri, val dataSourceFactory: DefaultDataSourceFactory) {

    class Factory(private val dataSourceFactory: DefaultDataSourceFactory) {
        fun createMediaSource(uri: Uri) = ExtractorMediaSource(uri, dataSourceFactory)
    }
}
