/*
 * Replacement for the host framework's media types.
 */
package com.zalnoren.mbs.services.media;

/**
 * Failure of a media operation
 */
public class MediaException extends Exception {
	public MediaException(String message) {
		super(message);
	}
}
