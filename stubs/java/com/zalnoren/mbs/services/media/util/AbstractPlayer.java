/*
 * Replacement for the host framework's player base: keeps what the host hands in (locator,
 * content type, thread pool, listener), runs the life cycle closed (0), unrealized (100),
 * realized (200), prefetched (300), started (400) through the do... hooks, and passes every event
 * on to the listener.
 */
package com.zalnoren.mbs.services.media.util;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

/**
 * Base of the players
 */
public abstract class AbstractPlayer implements EventSender {
	/**
	 * Locator of the media
	 */
	protected String locator;

	/**
	 * Life cycle state: 0 closed, 100 unrealized, 200 realized, 300 prefetched, 400 started
	 */
	protected volatile int state = 100;

	private final Log log = new Log();

	private String contentType;

	private ThreadPoolManager threadPool;

	/**
	 * Receiver of this player's events, set by the host
	 */
	private volatile EventSender listener;

	/**
	 * Hands in what the host gives each player
	 */
	public void init(String locator, String contentType, ThreadPoolManager threadPool, EventSender listener) {
		this.locator = locator;
		this.contentType = contentType;
		this.threadPool = threadPool;
		this.listener = listener;
	}

	public Log log() {
		return log;
	}

	public ThreadPoolManager getThreadPoolManager() {
		return threadPool;
	}

	public int getPlayerState() {
		return state;
	}

	public String getContentType() {
		return contentType;
	}

	public void sendEvent(String evt, Object data) {
		EventSender receiver = listener;
		if (receiver != null) {
			receiver.sendEvent(evt, data);
		}
	}

	public synchronized void realize() throws MediaException {
		if (state < 200) {
			doRealize();
			state = 200;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state < 300) {
			boolean autostart = doPrefetch();
			state = 300;
			if (autostart) {
				start();
			}
		}
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state < 400) {
			doStart();
			state = 400;
			doPostStart();
		}
	}

	public synchronized void stop() throws MediaException {
		if (state == 400) {
			doStop();
			state = 300;
		}
	}

	public synchronized void deallocate() {
		if (state > 100) {
			doDeallocate();
			state = 100;
		}
	}

	/**
	 * Sends "playerClosed" while the state is still set, so that the player can release itself
	 */
	public synchronized void close() {
		if (state != 0) {
			sendEvent("playerClosed", null);
			state = 0;
		}
	}

	public Control getControl(String type) {
		return doGetControl(type);
	}

	public long getDuration() {
		return doGetDuration();
	}

	public long getMediaTime() {
		return doGetMediaTime();
	}

	public long setMediaTime(long now) throws MediaException {
		return doSetMediaTime(now);
	}

	protected abstract void doRealize() throws MediaException;

	/**
	 * @return true to start at once
	 */
	protected abstract boolean doPrefetch() throws MediaException;

	protected abstract void doStart() throws MediaException;

	/**
	 * Runs once the state is started
	 */
	protected void doPostStart() {
	}

	protected abstract void doStop() throws MediaException;

	protected abstract void doDeallocate();

	protected abstract Control doGetControl(String type);

	protected abstract long doGetDuration();

	protected abstract long doGetMediaTime();

	protected abstract long doSetMediaTime(long now) throws MediaException;
}
