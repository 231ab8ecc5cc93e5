/*
 * Immutable snapshot of one playback session's counters: decoder counters for audio and video,
 * queue sizes, network bitrate, lost and dropped packets, jitter and round-trip time. Instances
 * come only from the static create methods because the constructor is private; the short overload
 * fills the audio fields with null or zero and delegates to the long one. Every field is final, so
 * a snapshot never changes after creation, though the decoder counter objects are held by
 * reference.
 */
package com.velnorel.playersdk;

import com.velnorel.playersdk.decoders.Decoder;

public class ZixiPlayerSessionStatistics {
    public final Decoder.DecoderSessionCounters videoDecoderSession;
    public final Decoder.DecoderSessionCounters audioDecoderSession;
    public final int videoQueueSize;
    public final int audioQueueSize;
    public final int audioPlaybackQueueSize;
    public final long networkBitrate;
    public final long unrecoveredPackets;
    public final long streamBitratesSwitch;
    public final float audioPlayrateFactor;
    public final long droppedPackets;
    public final int audioPlaybackQueueSizeMax;
    public final int audioPlaybackQueueSizeMin;
    public final long jitter;
    public final long rtt;

    /**
     * Takes videoQueueSize before audioQueueSize, the reverse of the public create, and the min
     * queue size before the max; all are ints, so a swapped argument still compiles.
     */
    private ZixiPlayerSessionStatistics(
            Decoder.DecoderSessionCounters audioDecoderSession,
            Decoder.DecoderSessionCounters videoDecoderSession,
            int videoQueueSize,
            int audioQueueSize,
            int audioPlaybackQueueSize,
            int audioPlaybackQueueSizeMin,
            int audioPlaybackQueueSizeMax,
            long networkBitrate,
            long unrecoveredPackets,
            long droppedPackets,
            long streamBitratesSwitch,
            float audioPlayrateFactor,
            long jitter, long rtt) {

        // Fields are assigned by name, so their declaration order need not match either parameter
        // list.
        this.videoDecoderSession = videoDecoderSession;
        this.audioDecoderSession = audioDecoderSession;
        this.videoQueueSize = videoQueueSize;
        this.audioQueueSize = audioQueueSize;
        this.audioPlaybackQueueSize = audioPlaybackQueueSize;
        this.networkBitrate = networkBitrate;
        this.unrecoveredPackets = unrecoveredPackets;
        this.streamBitratesSwitch = streamBitratesSwitch;
        this.audioPlayrateFactor = audioPlayrateFactor;
        this.droppedPackets = droppedPackets;
        this.audioPlaybackQueueSizeMax = audioPlaybackQueueSizeMax;
        this.audioPlaybackQueueSizeMin = audioPlaybackQueueSizeMin;
        this.jitter = jitter;
        this.rtt = rtt;
    }

    /**
     * Video-only overload: the audio decoder counters become null, and the audio queue sizes and
     * playrate factor become 0; e.g. create(v, 12, ...) yields videoQueueSize 12 and
     * audioQueueSize 0.
     */
    public static ZixiPlayerSessionStatistics create(Decoder.DecoderSessionCounters videoDecoderSession, int videoQueueSize,
                                                     long networkBitrate, long unrecoveredPackets, long droppedPackets,
                                                     long streamBitratesSwitch, long jitter, long rtt) {
        // Arguments follow the long overload's order, with audio queue 0 before videoQueueSize;
        // swapping them would exchange the two counts with no compile error.
        return ZixiPlayerSessionStatistics.create(null, videoDecoderSession, 0, videoQueueSize, 0, 0, 0,
                networkBitrate, unrecoveredPackets, droppedPackets, streamBitratesSwitch, 0, jitter, rtt);
    }

    public static ZixiPlayerSessionStatistics create(Decoder.DecoderSessionCounters audioDecoderSession,
                                                     Decoder.DecoderSessionCounters videoDecoderSession,
                                                     int audioQueueSize,
                                                     int videoQueueSize,
                                                     int audioPlaybackQueueSize,
                                                     int audioPlaybackQueueSizeMin,
                                                     int audioPlaybackQueueSizeMax,
                                                     long networkBitrate,
                                                     long unrecoveredPackets,
                                                     long droppedPackets,
                                                     long streamBitratesSwitch,
                                                     float audioPlayrateFactor,
                                                     long jitter, long rtt) {

        // Reorders into the constructor's parameter order, passing videoQueueSize ahead of
        // audioQueueSize, so each value lands in the field of its own name.
        return new ZixiPlayerSessionStatistics(
                audioDecoderSession,
                videoDecoderSession,
                videoQueueSize,
                audioQueueSize,
                audioPlaybackQueueSize,
                audioPlaybackQueueSizeMin,
                audioPlaybackQueueSizeMax,
                networkBitrate,
                unrecoveredPackets,
                droppedPackets,
                streamBitratesSwitch,
                audioPlayrateFactor,
                jitter,
                rtt);
    }
}
