/*
 * Replacement for the host framework's media types.
 */
package com.zalnoren.mbs.services.media.protocol;

/**
 * Source of media data
 */
public abstract class DataSource {
}
