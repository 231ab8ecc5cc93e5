/*
 * Keeps the TV guide's airings list in a Variable and refreshes it from the server on request.
 * refresh assigns airings only when the fetched list differs from the current one. It reports
 * success or failure through an optional callback, which defaults to doing nothing.
 */
package co.belvazo.outoftune

import co.belvazo.outoftune.server.AiringInfo
import co.belvazo.outoftune.util.Variable

import com.github.michaelbull.result.get
import com.github.michaelbull.result.getError

import mu.KotlinLogging

/**
 * Singleton class managing TV Guide data
 */
object Guide {

    val airings = Variable.createDefault(listOf<AiringInfo>())

    private val logger = KotlinLogging.logger("oot.${OutOfTuneApplication::class.java.simpleName}.Guide")

    fun refresh(complete: (Boolean) -> Unit = {}) {
        logger.debug("Refreshing guide")
        OutOfTuneApplication.serverApi.getGuide { result ->
            val newValue = result.get()

            when {
                // A failed call keeps the current airings and reports false.
                newValue == null -> {
                    logger.error("Cannot load guide. Result ${result.getError()}")
                    complete(false)
                }
                // The lists are compared by content, so an identical guide leaves airings
                // unassigned but still counts as success.
                newValue.airings != airings.value -> {
                    logger.debug("Guide changed")
                    airings.value = newValue.airings
                    complete(true)
                }
                else -> {
                    logger.debug("Guide unchanged")
                    complete(true)
                }
            }

        }
    }
}
