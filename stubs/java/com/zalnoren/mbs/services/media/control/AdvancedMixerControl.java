/*
 * Replacement for the host framework's media controls.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

/**
 * Control of the whole mixer
 */
public interface AdvancedMixerControl extends Control {
}
