package com.zalnoren.mbs.impl.services.media.players.alsa;

import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.control.RecordControl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of the RecordControl
 */
class AlsaRecordControl implements RecordControl {
	/**
	 * Record stream from method {@link RecordControl#setRecordStream(OutputStream)}
	 * */
	private OutputStream stream;
	
	/**
	 * Content locator from method {@link RecordControl#setRecordLocation(String)}
	 * */
	private String locator;

	/**
	 * The owner of the record control.
	 * Used for access to logger and the recording itself
	 * */
	private RecorderImpl player;
	
	/**
	 * Indicates whether record is requested for this player i.e.
	 * record is not paused
	 * @see AlsaRecordControl#startRecord()
	 * */
	private boolean recordRequested;

	/**
	 * Constructor
	 * 
	 * @param player The owner of the record control.
	 * */
	public AlsaRecordControl(RecorderImpl player) {
		this.player = player;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized void setRecordStream(OutputStream stream) {
		if (player == null) {
			return ;
		}

		// Changing the target mid-recording is refused; stopRecord or commit must clear the
		// request first.
		if (recordRequested) {
			throw new IllegalStateException("startRecord has been called and commit has not been called");
		}
		
		if (locator != null) {
			throw new IllegalStateException("setRecordLocation has been called and commit has not been called");
		}
		
		if (stream == null) { 
			throw new IllegalArgumentException("null stream specified");
		}
		
		locator = null;
		this.stream = stream;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void setRecordLocation(String locator) throws IOException, MediaException {
		if (player == null) {
			return ;
		}

		if (recordRequested) {
			throw new IllegalStateException("startRecord has been called and commit has not been called");
		}
		
		if (stream != null) {
			throw new IllegalStateException("setRecordStream has been called and commit has not been called");
		}
		
		if(locator == null) {
			throw new IllegalArgumentException("null locator specified");
		}
		
		int proto_ind = locator.indexOf("://");
		if (proto_ind < 0) {
			throw new MediaException("Invalid locator " + locator);
		}
		
		this.stream = null;
		this.locator = locator;
		player.log().debug("[AlsaRecordControl] setRecordLocation() / locator=" + locator, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void startRecord() throws IllegalStateException {
		if (player == null) {
			return ;
		}

		if (locator == null && stream == null) {
			throw new IllegalStateException("setRecordLocation or setRecordStream should be called before calling startRecord");
		}
		// A repeated startRecord leaves the request as it is instead of starting the recorder
		// twice.
		if (recordRequested) {
			return;
		}
		recordRequested = true;
		player.log().debug("[AlsaRecordControl] startRecord()", null);
		// only a record location can be passed on to the recorder
		int proto_ind = locator == null ? -1 : locator.indexOf("://");
	
		// A stream target only sets the flag here, because no path exists to pass to the recorder.
		if (proto_ind != -1) {
			player.startRecord(locator.substring(proto_ind + 3));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void stopRecord() {
		if (player == null) {
			return ;
		}

		if (!recordRequested) {
			return ;
		}
		
		recordRequested = false;
		player.log().debug("[AlsaRecordControl] stopRecord()", null);
		player.stopRecord();
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void commit() throws IOException {
		if (player == null) {
			return ;
		}
		
		if (locator == null && stream == null) {
			throw new IllegalStateException("setRecordLocation or setRecordStream should be called before calling commit");
		}
		if (recordRequested) {
			stopRecord();
		}
		locator = null;
		stream = null;
		player.log().debug("[AlsaRecordControl] commit()", null);
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void reset() throws IOException {
		if (player == null) {
			return ;
		}

		if (recordRequested) {
			stopRecord();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized int setRecordSizeLimit(int size) throws MediaException {
		if (player == null) {
			return 0;
		}
		
		// Zero and negative limits are rejected before reaching the recorder, whose own results
		// are checked below.
		if (size <= 0) {
			throw new IllegalArgumentException("Invalid record size limit");
		}

		size = player.setRecordSizeLimit(size);
		player.log().debug("[AlsaRecordControl] setRecordSizeLimit() / size=" + size, null);
		// The recorder returning 0 while recording is requested ends that recording through
		// commit, which also clears the target.
		if (size == 0) {
			// TODO: raise an exception?
			if (recordRequested) {
				try {
					commit();
				} catch (IOException ex) {
					// ignore this as the user has requested size limit 0 so
					// likely it knows what it signed up for
				}
			}
		} else if (size < 0) {
			player.log().error("Set record size limit failed with: " + size, null);
			throw new MediaException("Can not set record size limit");
		}
		
		return size;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getContentType() {
		return player.getContentType();
	}

	/**
	 * Starts recording if it has been requested
	 */
	synchronized void playerStarted() {
		// Re-issues a pending location request when the owner starts, covering a startRecord made
		// before it was running.
		if (recordRequested && locator != null) {
			int proto_ind = locator.indexOf("://");
			if (proto_ind != -1) {
				player.startRecord(locator.substring(proto_ind + 3));
			}
		}
	}
	
	/**
	 * Stops the recording.
	 */
	synchronized void playerStopped() {
		// Stops the recorder without clearing recordRequested, so a later playerStarted can resume
		// the same request.
		player.stopRecord();
	}
}
