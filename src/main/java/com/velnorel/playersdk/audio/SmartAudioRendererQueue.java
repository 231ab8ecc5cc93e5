/*
 * Maps played audio frames back to stream pts. For each chunk written to the track, addPts stores
 * its pts, its frame range and its sample rate in write order. now(head) discards entries whose
 * last frame is behind the head, then interpolates within the first remaining one.
 * counterOfPackets follows the queue length, so count() can be read without the lock, while
 * additions and lookups synchronize on this object.
 */
package com.velnorel.playersdk.audio;

import com.velnorel.playersdk.ZixiLogEvents;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

public class SmartAudioRendererQueue {
    private static final boolean DEBUG_QUEUE = false;
    /**
     * Total frames recorded since the last clear.
     */
    private long ttlWritten;
    private Queue<QueueItem> dataQueue = new LinkedList<>();
    private AtomicLong counterOfPackets = new AtomicLong(0);
    private WeakReference<ZixiLogEvents> zixiLogEventsWeakReference;

    private static class QueueItem {
        public final long pts;
        public final long firstSample;
        public final long lastSample;
        public final int sampleRate;

        private QueueItem(long pts, long firstSample, long lastSample, int sampleRate) {
            this.pts = pts;
            this.firstSample = firstSample;
            this.lastSample = lastSample;
            this.sampleRate = sampleRate;
        }

        public static QueueItem create(long pts, long firstSample, long lastSample, int sampleRate) {
            return new QueueItem(pts, firstSample, lastSample, sampleRate);
        }
    }

    private void logMessage(int level, String msg) {
        if (zixiLogEventsWeakReference != null) {
            if (zixiLogEventsWeakReference.get() != null) {
                zixiLogEventsWeakReference.get().logMessage(level, "AudioRendererQueue", msg);
            }
        }
    }

    public SmartAudioRendererQueue(ZixiLogEvents zixiLogEvents) {
        zixiLogEventsWeakReference = new WeakReference<>(zixiLogEvents);
    }

    /**
     * Entries arrive in increasing frame order because the caller advances its counter by each
     * range's length.
     */
    public void addPts(long pts, long firstSample, long lastSample, int sampleRate) {

        synchronized (this) {
            counterOfPackets.incrementAndGet();

            ttlWritten += (lastSample - firstSample);
            dataQueue.add(QueueItem.create(pts, firstSample, lastSample, sampleRate));
        }
    }

    /**
     * Returns -1 when no entry covers the head. Example: an entry with pts P, frames 1000..2024 at
     * 48000 Hz, and head 1480 give (480 × 27000000)/48000 = 270000, so P + 270000.
     */
    public long now(long samplesPlayed) {

        synchronized (this) {
            if ((dataQueue != null) && (!dataQueue.isEmpty())) {

                QueueItem pItem = dataQueue.peek();

                while (pItem != null) {
                    // The comparison is strict, so a head exactly on lastSample still maps to that
                    // entry.
                    if (pItem.lastSample < samplesPlayed) { // this pts has finished playing, remove from queue
                        counterOfPackets.decrementAndGet();
                        dataQueue.poll();
                        pItem = dataQueue.peek();
                    } else {
                        // pItem contains the current playing pts
                        break;
                    }
                }

                if (pItem != null) {
                    // the pts are 27 MHz ticks (90 kHz x 300)
                    int offsetTicks = (int) (((samplesPlayed - pItem.firstSample) * 27000000L) / pItem.sampleRate);
                    return pItem.pts + offsetTicks;
                } // else unable to detect current playing pts...
            }
        }
        return -1;
    }

    /**
     * AudioTrackWrap calls this while holding its mPtsLock.
     */
    public void clear() {
        dataQueue.clear();
        counterOfPackets.set(0);
        ttlWritten = 0;
    }

    public long count() {
        return counterOfPackets.get();
    }

}
