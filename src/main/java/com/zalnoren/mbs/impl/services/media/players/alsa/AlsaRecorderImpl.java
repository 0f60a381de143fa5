/*
 * Drives native ALSA capture through a handle from nInit. record stores the sampling settings and
 * target uri, then starts this object on a pool thread or a daemon thread and waits for run to
 * mark itself running; run passes everything, along with the current size limit, to the blocking
 * nRecord, then reports the outcome and frees the handle. stop and quit both end the capture and
 * wait for the thread. handle, sizeLimit, stopCalled and isRunning are shared by callers and the
 * recording thread, and calls on a live handle other than nRecord run under
 * GlobalLock.global_lock, shared with the player.
 */
package com.zalnoren.mbs.impl.services.media.players.alsa;

import com.zalnoren.mbs.services.media.EventPlugin;
import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

/**
 * Implementation of AlsaRecorder/EventPlugin interfaces
 */
public class AlsaRecorderImpl implements AlsaRecorder, EventPlugin, Runnable {
	/**
	 * Wait limit in milliseconds, polled in 100 ms steps, so the default 5000 means at most 50
	 * sleeps while waiting for the recording thread.
	 */
	private static final int TIMEOUT = Integer.parseInt(System.getProperty("media.alsarecorder.stop.timeout", "5000"));

	static {
		System.loadLibrary("arecord");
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
	 * Id of the current recording
	 */
	private volatile int handle = 0;
	
	/**
	 * Recording level
	 */
	private int level;

	/**
	 * Sampling rate
	 */
	private int rate;

	/**
	 * Number of bits to sample
	 */
	private int bits;

	/**
	 * Number of sample channels
	 */
	private int channels;

	/**
	 * Endianess
	 */
	private boolean endian;

	/**
	 * Sign
	 */
	private boolean signed;

	/**
	 * Maximum size of the audio sample to be captured
	 */
	private volatile int sizeLimit = Integer.MAX_VALUE - 1;
	
	/**
	 * Uri where the recorded data is stored
	 */
	private String uri;
	
	/**
	 * Indicates whether stop was called during the recording
	 */
	volatile boolean stopCalled;
	
	/**
	 * Indicates whether recorder is running i.e. thread is allocated
	 */
	volatile boolean isRunning;

	public AlsaRecorderImpl(Log log) {
		if (log == null) {
			throw new NullPointerException("Log is null");
		}
		this.log = log;
	}
	
	//////////////////////////////
	// AlsaRecorder implementation
	//////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	public boolean record(String pcmDev, int rate, int bits, int channels, boolean endian, boolean signed, int level, String uri, ThreadPoolManager threadPool) {
		log.info("[AlsaRecorderImpl] record() / dev=" + pcmDev + ", rate=" + rate + ", bits=" + bits + ", channels=" + channels + ", endian=" + endian + ", signed=" + signed + ", level=" + level + ", uri=" + uri);
		// The lock is held through the start wait, so quit, setSizeLimit and getLevel calls that
		// reach the lock block until the thread has started or the wait has expired.
		synchronized (GlobalLock.global_lock) {
			stopCalled = false;
			handle = nInit(pcmDev);
			if (handle == 0) {
				log.error("[AlsaRecorderImpl] Init failed", null);
				return false;
			}
			// The settings are kept in fields because run reads them on the recording thread, not
			// from these arguments.
			this.rate = rate;
			this.bits = bits;
			this.channels = channels;
			this.endian = endian;
			this.signed = signed;
			this.level = level;
			this.uri = uri;
			String threadName = "ALSA-Recorder-" + handle;
			if (threadPool != null) {
				threadPool.execute(this, threadName);
			} else {
				Thread thread = new Thread(this, threadName);
				thread.setDaemon(true);
				thread.start();
			}
			// we have to wait for the thread to start otherwise we might
			// finish before it has even started
			try {
				int i = 0;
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
		// Unlike the player there is no pause: stopping always ends the capture and frees the
		// handle.
		return quit();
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
				nStop(handle);
			}
		}

		// after stop request we have to see the thread finishes
		try {
			int i = 0;
			// The wait is outside the lock because run needs that lock to free the handle before
			// it clears isRunning.
			while (isRunning && i < TIMEOUT/100) {
				Thread.sleep(100);
				i++;
			}
		} catch (InterruptedException ex) {
			// interrupted ?
		}
		
		// True only if run reset stopCalled within the timeout; after 50 unsuccessful polls at the
		// default the flag stays set and false is returned.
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
				log.error("[AlsaRecorderImpl] Get media time failed with error: " + ret, null);
				return -1L;
			}
			
			return ret;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int setSizeLimit(int size) {
		// When idle the value is only stored and is used by the next nRecord, so setting 1000
		// before record caps that capture at 1000.
		if (!isRunning) {
			sizeLimit = size;
			
			return sizeLimit;
		}
		
		synchronized(GlobalLock.global_lock) {
			if (handle == 0) {
				sizeLimit = size;
				
				return sizeLimit;
			}
			
			size = nSetSizeLimit(handle, size);
			// A zero or negative native result is returned as is and not stored, leaving the
			// previous limit in place.
			if (size <= 0) {
				return size;
			}
		}
		sizeLimit = size;
		
		return sizeLimit;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLevel() {
		if (!isRunning) {
			return -1;
		}
		
		synchronized(GlobalLock.global_lock) {
			if (handle == 0) {
				return -1;
			}
			
			// Gives -1 when no capture is active; otherwise returns the native level unchanged.
			return nGetLevel(handle);
		}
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
		
		try {
			isRunning = true;
			// Blocks until the capture ends; sizeLimit is read once here, so later changes go
			// through nSetSizeLimit.
			ret = nRecord(handle, rate, bits, channels, endian, signed, level, sizeLimit, uri);
			if (ret != 0) {
				String msg = "[AlsaRecorderImpl] Recording failed with error: " + ret; 
				log.error(msg, null);
				if (eventSender != null) {
					eventSender.sendEvent("playerError", msg);
				}
			}
		} finally {
			// End of media is reported only for a clean finish that quit did not request, and this
			// is checked before the flag is reset below.
			if (eventSender != null && !stopCalled && ret == 0) {
				eventSender.sendEvent("playerEndOfMedia", null);
				Thread.yield();
			}

			synchronized (GlobalLock.global_lock) {
				nDeinit(handle);
				handle = 0;
				stopCalled = false;
			}

			// Cleared last, after the handle is freed, which is what record and quit poll for.
			isRunning = false;
		}
	}

	//
	// Native methods
	//
	private native int nInit(String pcmDev);
	private native int nDeinit(int handle);
	private native int nRecord(int handle, int rate, int bits, int channels, boolean endian, boolean signed, int level, int sizeLimit, String uri);
	private native int nStop(int handle);
	private native int nGetMediaTime(int handle);
	private native int nSetSizeLimit(int handle, int size);
	private native int nGetLevel(int handle);
}
