/*
 * Single-method interface returning a time value for a given presentation timestamp.
 */
package com.velnorel.playersdk.decoders;

public interface StreamClock {
    long now(long pts );
}
