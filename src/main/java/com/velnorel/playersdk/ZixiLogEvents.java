/*
 * Callback that receives each log line with a level and tag.
 */
package com.velnorel.playersdk;

public interface ZixiLogEvents {
    void logMessage(int level, String tag, String msg);
}
