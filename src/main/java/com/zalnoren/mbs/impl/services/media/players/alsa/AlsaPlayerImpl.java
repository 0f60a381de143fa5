/*
 * Drives native ALSA playback through a handle from nInit. play opens the device and hands this
 * object to a pool thread or a daemon thread, whose run blocks in nPlay until playback ends, then
 * frees the handle and reports the outcome through the event sender. stop pauses and a later play
 * on a live handle resumes, while quit asks the native side to stop and waits for run to finish.
 * handle, stopCalled and isRunning are shared by callers and the playback thread, and all native
 * calls except nPlay and nGetDuration run under GlobalLock.global_lock, which the recorder also
 * uses.
 */
package com.zalnoren.mbs.impl.services.media.players.alsa;

import com.zalnoren.mbs.services.media.EventPlugin;
import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

/**
 * Implementation of AlsaPlayer/EventPlugin interfaces
 */
public class AlsaPlayerImpl implements AlsaPlayer, EventPlugin, Runnable {
	/**
	 * Wait limit in milliseconds for the playback thread to start or finish, polled in 100 ms
	 * steps, so the default 5000 allows at most 50 sleeps.
	 */
	private static final int TIMEOUT = Integer.parseInt(System.getProperty("media.alsaplayer.stop.timeout", "5000"));

	static {
		System.loadLibrary("aplay");
	}
	
	/**
	 * Logger
	 */
	private final Log log;
	
	/**
	 * Event sender
	 */
	private EventSender eventSender;

	/**
	 * Id of the current playback
	 */
	private volatile int handle = 0;
	
	/**
	 * Uri of the current playback
	 */
	private String uri;
	
	/**
	 * Indicates whether stop was called during the playback
	 */
	volatile boolean stopCalled;
	
	/**
	 * Indicates whether player is running i.e. thread is allocated
	 */
	volatile boolean isRunning;

	public AlsaPlayerImpl(Log log) {
		if (log == null) {
			throw new NullPointerException("Log is null");
		}
		this.log = log;
	}

	////////////////////////////
	// AlsaPlayer implementation
	////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	public boolean play(String uri, String pcmDev, ThreadPoolManager threadPool) {
		synchronized (GlobalLock.global_lock) {
			// A non-zero handle means a paused session is still open, so it is resumed with
			// nContinue and the uri and pcmDev arguments are ignored.
			if (handle != 0) {
				if (log.getDebug()) {
					log.debug("[AlsaPlayerImpl] Play resumed from pause", null);
				}
				int ret = nContinue(handle);
				if (ret != 0) {
					log.error("[AlsaPlayerImpl] Continue failed with error: " + ret, null);
					return false;
				}
			
				return true;
			}

			stopCalled = false;
			handle = nInit(pcmDev);
			if (handle == 0) {
				log.error("[AlsaPlayerImpl] Init failed", null);
				return false;
			}
			this.uri = uri;
			String threadName = "ALSA-Player-" + handle;
			if (log.getDebug()) {
				log.debug("[AlsaPlayerImpl] Init done, starting playback thread " + threadName + " for uri "+ uri+" dev:"+ pcmDev, null);
			}
			if (threadPool != null) {
				threadPool.execute(this, threadName);
			} else {
				Thread thread = new Thread(this, threadName);
				thread.setDaemon(true); // the thread should not prevent vm's shutdown
				thread.start();
			}
			// we have to wait for the thread to start otherwise we might
			// finish before it has even started
			try {
				int i = 0;
				// Returns once run has set isRunning, or after the timeout; with the default that
				// is 50 polls, after which false is returned.
				while (!isRunning && i < TIMEOUT/100) {
					Thread.sleep(100);
					i++;
				}
			} catch (InterruptedException ex) {
				// interrupted ?
			}
			
			return isRunning;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean stop() {
		if (!isRunning) {
			return false;
		}
		synchronized(GlobalLock.global_lock) {
			if (handle == 0) {
				return false;
			}

			// Pausing keeps the handle and thread alive, which is what lets a later play resume
			// through nContinue.
			int ret = nPause(handle);
			if (ret != 0) {
				log.error("[AlsaPlayerImpl] Pause failed with error: " + ret, null);
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean quit() {
		if (!isRunning) {
			return !stopCalled;
		}

		synchronized (GlobalLock.global_lock) {
			if (handle != 0) {
				stopCalled = true;
				// The wait below runs outside the lock because run's cleanup needs that lock
				// before it can clear isRunning.
				nStop(handle);
			}
		}
	
		// after stop request we have to see the thread finishes
		try {
			int i = 0;
			while (isRunning && i < TIMEOUT / 100) {
				Thread.sleep(100);
				i++;
			}
		} catch (InterruptedException ex) {
			// interrupted ?
		}
		
		// True only if run reset stopCalled within the timeout; if the thread is still running
		// after the last poll the flag stays set and false is returned.
		return !stopCalled;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getMediaTime() {
		if (!isRunning) {
			return -1L;
		}
		
		synchronized(GlobalLock.global_lock) {
			if (handle == 0) {
				return -1L;
			}

			long ret = nGetMediaTime(handle);
			if (ret < 0) {
				log.error("[AlsaPlayerImpl] Get media time failed with error: " + ret, null);
				return -1L;
			}
			
			return ret;
		}
	}
	
	public long getDuration(String uri) {
		String fileName = uri;
		// Cuts off any query part, so "/m/a.wav?pcm_dev=x" is measured as "/m/a.wav".
		int index = uri.indexOf('?');
		if (index != -1) {
			fileName = uri.substring(0, index);
			if (log.getDebug()) {
				log.debug("[AlsaPlayerImpl] getDuration() Fixed uri path: " + fileName, null);			
			}
		}
		
		return nGetDuration(fileName);
	}

	//////////////////////
	//EventPlugin methods
	//////////////////////

	public void setEventSender(EventSender eventSender) {
		this.eventSender = eventSender;
	}

	/////////////////////
	// Runnable methods
	/////////////////////

	public final void run() {
		int ret = -1;
		String event = null;
		String message = null;
		try {
			isRunning = true;
			// Blocks for the whole playback, pauses included; 0 counts as success and any other
			// value is reported as playerError.
			ret = nPlay(handle, uri);
			if (ret != 0) {
				message = "[AlsaPlayerImpl] Playback failed with error: " + ret;
				event = "playerError";
				log.error(message, null);
			}
		} catch (Throwable t) {
			event = "playerError";
			message = t.toString();
		} finally {
			if (log.getDebug()) {
				log.debug("[AlsaPlayerImpl] Playback stopped, closing handle", null);
			}

			// Freeing and zeroing the handle under the lock means methods that check handle under
			// the same lock see either the live handle or 0.
			synchronized (GlobalLock.global_lock) {
				nDeinit(handle);
				handle = 0;
				if (!stopCalled && ret == 0) {
					event = "playerEndOfMedia";
				}
				stopCalled = false;
			}

			isRunning = false;
			
			// The event goes out after the lock is released and isRunning is cleared, so the
			// listener does not hold up other users of the shared lock.
			if (event != null && eventSender != null) {
				eventSender.sendEvent(event, message);
				Thread.yield();
			}
		}
	}

	//
	// Native methods
	//
	private native int nInit(String pcmDev);
	private native int nDeinit(int handle);
	private native int nPlay(int handle, String uri);
	private native int nContinue(int handle);
	private native int nPause(int handle);
	private native int nStop(int handle);
	private native int nGetMediaTime(int handle);
	private native int nGetDuration(String fileName);
}
