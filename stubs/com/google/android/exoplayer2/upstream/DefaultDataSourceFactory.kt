// Replacement for ExoPlayer 2's DefaultDataSourceFactory (2.9 API): carries the User-Agent the
// MediaPlayer-backed player sends with its requests.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultDataSourceFactory(context: Context, val userAgent: String)
