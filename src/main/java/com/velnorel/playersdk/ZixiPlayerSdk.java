package com.velnorel.playersdk;

import android.os.Handler;

import com.velnorel.playersdk.core.ZixiClient;

/**
 * Main entry point to the sdk
 */
public class ZixiPlayerSdk {

    /**
     * Creates a new player instance.
     *
     * @param iEvents  Set of callbacks to receive player updates.
     * @param iHandler Handler of the thread that will receive the callbacks.
     * @return A new ZixiPlayer instance.
     */
    public static ZixiPlayer newPlayer(final ZixiPlayerEvents iEvents, Handler iHandler) {
        // Each call builds a separate player, and none of them is shared or cached here.
        return new ZixiPlayerImplV2(iEvents, iHandler);
    }

    /**
     * @return Version of the player.
     */
    public static String version() {
        // Static, so the version can be read before any player exists.
        return ZixiClient.getVersion();
    }

}
