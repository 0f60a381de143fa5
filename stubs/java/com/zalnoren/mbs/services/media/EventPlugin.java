/*
 * Replacement for the host framework's media types.
 */
package com.zalnoren.mbs.services.media;

/**
 * Part of a player that reports events through an event sender
 */
public interface EventPlugin {
	public void setEventSender(EventSender eventSender);
}
