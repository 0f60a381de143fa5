/*
 * Replacement for the host framework's media types.
 */
package com.zalnoren.mbs.services.media;

/**
 * Receiver of player events
 */
public interface EventSender {
	public void sendEvent(String event, Object data);
}
