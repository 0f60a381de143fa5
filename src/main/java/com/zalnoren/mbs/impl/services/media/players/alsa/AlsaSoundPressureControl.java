/*
 * Sound pressure control that only reports the current level by asking the owning RecorderImpl;
 * every reporting setting, the min and max levels and the update period throw RuntimeException.
 */
package com.zalnoren.mbs.impl.services.media.players.alsa;

import com.zalnoren.mbs.services.media.control.SoundPressureControl;

/**
 * Sound pressure control; only the current level is supported
 */
class AlsaSoundPressureControl implements SoundPressureControl {

	/**
	 * Owner whose recorder supplies the level; a null owner makes getLevel throw
	 * NullPointerException.
	 */
	private RecorderImpl player;
	
	
	public AlsaSoundPressureControl(RecorderImpl player) {
		this.player = player;
	}
	/**
	 * {@inheritDoc}
	 */
	public boolean isReportingEnabled() {
		throw new RuntimeException("Not implemented");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setReportingEnabled(boolean flag) {
		throw new RuntimeException("Not implemented");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getLevel() {
		// The value comes straight from the owner, so whatever "no level" result it gives, such as
		// -1, is passed through as is.
		return player.getLevel();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setReportingMinLevel(int level) {
		throw new RuntimeException("Not implemented");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setReportingMaxLevel(int level) {
		throw new RuntimeException("Not implemented");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public long getUpdatePeriod() {
		throw new RuntimeException("Not implemented");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setUpdatePeriod(long millis) {
		throw new RuntimeException("Not implemented");
	}
}
