/*
 * Replacement for the host framework's media types.
 */
package com.zalnoren.mbs.services.media;

import com.zalnoren.mbs.services.media.control.SourceControl;

/**
 * Player that is its own source
 */
public interface MonolithicPlayer extends SourceControl {
}
