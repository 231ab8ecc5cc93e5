/*
 * Holds one shared HttpProxyCacheServer, built from the application context the first time the
 * companion object is used. It sends a User-Agent header with requests.
 * OutOfTuneApplication.appContext must therefore be set before proxy is first read.
 */
package co.belvazo.outoftune.util

import co.belvazo.outoftune.OutOfTuneApplication

import com.danikula.videocache.HttpProxyCacheServer
import com.danikula.videocache.headers.HeaderInjector

import mu.KotlinLogging

interface HttpProxyCacheFactory {
    companion object {
        private val logger = KotlinLogging.logger("oot." + HttpProxyCacheFactory::class.java.simpleName)

        /**
         * Built eagerly when the companion object initializes, so every caller shares this single
         * instance.
         */
        val proxy: HttpProxyCacheServer = newProxy()
        private fun newProxy(): HttpProxyCacheServer {
            logger.debug("HTTP Proxy initializing.")

            return HttpProxyCacheServer.Builder(OutOfTuneApplication.appContext)
                    .headerInjector(UserAgentHeadersInjector())
                    .build()
        }
    }

    class UserAgentHeadersInjector : HeaderInjector {
        /**
         * The same header is returned for every URL; url is not used.
         */
        override fun addHeaders(url: String): Map<String, String> {
            return mapOf(
                    Pair("User-Agent", OutOfTuneApplication.USER_AGENT)
            )
        }
    }
}
