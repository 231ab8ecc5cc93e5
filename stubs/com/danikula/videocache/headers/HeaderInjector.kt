// Replacement for the video cache's HeaderInjector: the extra request headers for a URL the cache fetches.
package com.danikula.videocache.headers

interface HeaderInjector {
    fun addHeaders(url: String): Map<String, String>
}
