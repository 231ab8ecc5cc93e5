/*
 * Relays each player event to another listener on the thread that owns a Handler, so a caller on
 * any thread can fire callbacks that then run on the handler's thread. Each method captures its
 * arguments in an anonymous Runnable and posts it, returning at once; the listener runs later, in
 * the order the events were posted. Both fields are final and set only in the constructor, so one
 * dispatcher can take calls from several threads.
 */
package com.velnorel.playersdk;

import android.os.Handler;

public class PlayerDispatcher implements ZixiPlayerEvents {

    /**
     * Queue of the target thread; Handler.post returns false once its Looper has quit, and because
     * that result is ignored here the event is then dropped with no signal to the caller.
     */
    private final Handler handler;

    /**
     * Listener that receives the relayed calls; every call to it sits inside a posted Runnable, so
     * it is only ever invoked on the handler's thread, never on the thread that called this
     * dispatcher.
     */
    private final ZixiPlayerEvents events;

    /**
     * Neither argument is checked: a null handler fails at the first event, a null listener only
     * when a posted Runnable runs.
     */
    public PlayerDispatcher(Handler iHandler, ZixiPlayerEvents iEvents) {
        handler = iHandler;
        events = iEvents;
    }

    @Override
    public void onConnecting() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onConnecting();
            }
        });
    }

    @Override
    public void onConnected(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onConnected(url);
            }
        });
    }

    @Override
    public void onSourceConnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onSourceConnected();
            }
        });
    }

    @Override
    public void onSourceDisconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onSourceDisconnected();
            }
        });
    }

    @Override
    public void onReconnecting() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onReconnecting();
            }
        });
    }

    @Override
    public void onReconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onReconnected();
            }
        });
    }

    @Override
    public void onFailedToConnect(final String url, final int why) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onFailedToConnect(url, why);
            }
        });
    }

    @Override
    public void onPlaybackStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onPlaybackStarted();
            }
        });
    }

    @Override
    public void onDisconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onDisconnected();
            }
        });
    }


    @Override
    public void onStreamBitrateChanged(final int bitrate, final int[] bitrates, final int selected_id) {
        // The bitrates array reference is captured, not copied, so any change the caller makes to
        // it before the Runnable runs is what the listener sees.
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onStreamBitrateChanged(bitrate, bitrates, selected_id);
            }
        });
    }

    @Override
    public void onStreamAspectRatioChanged(final float aspectRatio) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onStreamAspectRatioChanged(aspectRatio);
            }
        });
    }

    @Override
    public void onVideoFormatChanged(final String name, final int w, final int h) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onVideoFormatChanged(name, w, h);
            }
        });
    }

    @Override
    public void onAudioFormatChanged(final String name, final int channels, final int sampleRate) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onAudioFormatChanged(name, channels, sampleRate);
            }
        });
    }
}
