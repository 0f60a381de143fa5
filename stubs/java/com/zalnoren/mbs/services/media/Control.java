/*
 * Replacement for the host framework's media types.
 */
package com.zalnoren.mbs.services.media;

/**
 * Marker of the controls a player hands out
 */
public interface Control {
}
