package com.zalnoren.mbs.impl.services.media.players.alsa;

/**
 * Global lock
 */
public class GlobalLock {
	/**
	 * Lock shared by the ALSA player and recorder to serialize the native calls
	 */
	static final Object global_lock = new Object();
}
