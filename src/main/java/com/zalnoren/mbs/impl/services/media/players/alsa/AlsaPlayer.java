package com.zalnoren.mbs.impl.services.media.players.alsa;

import com.zalnoren.util.threadpool.ThreadPoolManager;

/**
 * Interface to the ALSA player implementation
 */
public interface AlsaPlayer {
	/**
	 * Plays the specified audio file
	 * 
	 * @param uri relative or absolute uri to the media
	 * @param pcmDev name of the alsa pcm playback device
	 * @param threadPool thread pool used for the playback thread, may be null
	 * 
	 * @return true if playing has started
	 */
	public boolean play(String uri, String pcmDev, ThreadPoolManager threadPool);
	
	/**
	 * Stops the playback
	 * 
	 * @return true if playing has stopped
	 */
	public boolean stop();

	/**
	 * Quits the playback
	 * 
	 * @return true if playing has stopped
	 */
	public boolean quit();
	
	/**
	 * Returns current media time or -1 in case of error!
	 */
	public long getMediaTime();
	
	/**
	 * Gets the duration of the media
	 */
	public long getDuration(String uri);
}
