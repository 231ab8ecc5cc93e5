package com.velnorel.playersdk.audio;

import android.annotation.TargetApi;

/**
 * The audio attributes of the player's tracks, made only when first asked for, so API levels
 * before 21 never load android.media.AudioAttributes.
 */
public final class AudioAttributes {
    /**
     * Media playback, as STREAM_MUSIC is for the tracks made before API 21.
     */
    public static final AudioAttributes DEFAULT = new AudioAttributes();

    private android.media.AudioAttributes audioAttributesV21;

    private AudioAttributes() {
    }

    @TargetApi(21)
    public android.media.AudioAttributes getAudioAttributesV21() {
        if (audioAttributesV21 == null) {
            audioAttributesV21 = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .build();
        }
        return audioAttributesV21;
    }
}
