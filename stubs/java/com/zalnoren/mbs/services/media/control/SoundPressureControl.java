/*
 * Replacement for the host framework's media controls.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

/**
 * Sound pressure level of a recording
 */
public interface SoundPressureControl extends Control {
	public boolean isReportingEnabled();

	public void setReportingEnabled(boolean flag);

	public int getLevel();

	public void setReportingMinLevel(int level);

	public void setReportingMaxLevel(int level);

	public long getUpdatePeriod();

	public void setUpdatePeriod(long millis);
}
