/*
 * Replacement for the host framework's media controls.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.protocol.DataSource;

import java.io.InputStream;

/**
 * Control of a player's source
 */
public interface SourceControl extends Control {
	public void setSource(DataSource source) throws MediaException;

	public void setSource(InputStream stream, String type) throws MediaException;

	/**
	 * Returns the controls of the source
	 */
	public Control[] getSourceControls();
}
