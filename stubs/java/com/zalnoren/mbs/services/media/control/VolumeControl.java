/*
 * Replacement for the host framework's media controls.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

/**
 * Volume of a mixer channel
 */
public interface VolumeControl extends Control {
}
