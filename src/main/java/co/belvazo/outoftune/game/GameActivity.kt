package co.belvazo.outoftune.game

/**
 * Video retry delay bounds; 6400 equals 50 × 2^7.
 */
const val MAX_VIDEO_RETRY_DELAY = 6400L

const val MIN_VIDEO_RETRY_DELAY = 50L
