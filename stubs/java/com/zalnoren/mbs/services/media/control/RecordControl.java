/*
 * Replacement for the host framework's media controls.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.MediaException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Control of a player's recording
 */
public interface RecordControl extends Control {
	public void setRecordStream(OutputStream stream);

	public void setRecordLocation(String locator) throws IOException, MediaException;

	public void startRecord();

	public void stopRecord();

	public void commit() throws IOException;

	public void reset() throws IOException;

	public int setRecordSizeLimit(int size) throws MediaException;

	public String getContentType();
}
