package com.zalnoren.mbs.impl.services.media.players.alsa;

import com.zalnoren.util.threadpool.ThreadPoolManager;

/**
 * Interface to the ALSA recorder implementation
 */
public interface AlsaRecorder {
	/**
	 * Records audio from the specified capture PCM
	 * 
	 * @param pcmDev name of the alsa capture pcm device
	 * @param rate streaming rate 44000, 8000 etc
	 * @param bits number of bits to sample e.g. 16
	 * @param channels number of channels to sample e.g. 1
	 * @param endian little or big endian
	 * @param signed signed or unsigned
	 * @param level initial recording level
	 * @param uri where to store the recorded data
	 * @param threadPool thread pool used for the recording thread, may be null
	 * 
	 * @return true if recording has started
	 */
	public boolean record(String pcmDev, int rate, int bits, int channels, boolean endian, boolean signed, int level, String uri, ThreadPoolManager threadPool);

	/**
	 * Stops the recording
	 * 
	 * @return true if recording has stopped
	 */
	public boolean stop();

	/**
	 * Quits the recording
	 * 
	 * @return true if recording has stopped
	 */
	public boolean quit();

	/**
	 * Sets the maximum size of the audio sample to be captured
	 * @return the currently set limit
	 */
	public int setSizeLimit(int size);

	/**
	 * Returns the recording level
	 * @return -1 if no level can be detected
	 */
	public int getLevel();

	/**
	 * Returns current media time or -1 in case of error!
	 */
	public long getMediaTime();
}
