/*
 * Wraps an ALSA capture engine, AlsaRecorderImpl, as a media player that only records. The
 * lifecycle hooks inherited from AbstractPlayer create, wire up and release that engine. The
 * package-private methods startRecord, stopRecord, setRecordSizeLimit and getLevel pass recording
 * requests on to it. startRecord reads the capture format from the player locator's parameters,
 * falling back to system-property defaults. The recording and meter flags are shared by start,
 * stop and getLevel, so a level is reported only while a recording runs that asked for one.
 * Duration is unknown, and seeking or replacing the source is refused.
 */
package com.zalnoren.mbs.impl.services.media.players.alsa;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.control.RecordControl;
import com.zalnoren.mbs.services.media.control.SoundPressureControl;
import com.zalnoren.mbs.services.media.control.SourceControl;
import com.zalnoren.mbs.services.media.control.VolumeControl;
import com.zalnoren.mbs.services.media.protocol.DataSource;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.mbs.services.media.util.Util;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;

import java.io.InputStream;

/**
 * Alsa audio recorder (record only)
 * 
 */
public class RecorderImpl extends AbstractPlayer implements MonolithicPlayer {

	/** Locator parameter for the sampling rate. */
	private static final String S_RATE = "rate";
	/** Locator parameter for the sampling bits. */
	private static final String S_BITS = "bits";
	/** Locator parameter for the number of channels. */
	private static final String S_CHANNELS = "channels";
	/** Locator parameter for the endianess format. */
	private static final String S_ENDIAN = "endian";
	/**
	 * Matched case-insensitively: any other endian value gives false, and an absent one gives
	 * true.
	 */
	private static final String S_ENDIAN_LITTLE = "little";
	/** Locator parameter for the signed format. */
	private static final String S_SIGN = "signed";
	/**
	 * Any other signed value gives false, and an absent one also gives false.
	 */
	private static final String S_SIGN_SIGNED = "signed";
	/**
	 * The level value's index in {off, max_peak} becomes the level passed to the recorder: 0 or 1,
	 * and 0 when absent or unknown.
	 */
	private static final String S_LEVEL = "level";
	private static final String S_LEVEL_OFF = "off";
	private static final String S_LEVEL_MAX_PEAK = "max_peak";

	/**
	 * Passed on unparsed, and null when the locator lacks it.
	 */
	private static final String S_PCM_DEV = "pcm_dev";

	/** Default recorder rate -> from system property, default 8000 */
	private static final int DEFAULT_RATE = Integer.parseInt(System.getProperty("media.alsarecorder.default.rate",
			"8000"));
	/** Default recorder bits -> from system property, default 8 */
	private static final int DEFAULT_BITS = Integer.parseInt(System.getProperty("media.alsarecorder.default.bits", "8"));
	/** The mixer channel to use as volume control -> "Mic" */
	public static final String MIXER_CHANNEL = System.getProperty("media.alsarecorder.volume.channel", "Mic");

	/** Base recorder implementation */
	private AlsaRecorderImpl recorder;

	/**
	 * RecordControl implementation
	 * 
	 * @see #doGetControl(String)
	 * @see #startRecord(String)
	 * @see #stopRecord()
	 * @see #setRecordSizeLimit(int)
	 * @see #getLevel()
	 */
	private AlsaRecordControl recordControl;

	/**
	 * Volume control of the mixer channel
	 * 
	 * @see MixerFactory#getVolumeControl(String)
	 */
	private VolumeControl volumeControl;

	/**
	 * SoundPressureControl implementation
	 * 
	 * @see #doGetControl(String)
	 */
	private AlsaSoundPressureControl meterControl;

	/** Flag whether this player is currently recording. */
	private boolean recording;

	/** Flag whether this player includes a meter to compute sound preasure */
	private boolean meter;

	/**
	 * Logging flags are set before the engine is built, because the engine is given the same log.
	 */
	protected void doRealize() throws MediaException {
		log().setDebug(Boolean.getBoolean("media.alsarecorder.debug"));
		log().setPrintOnConsole(Boolean.getBoolean("media.alsarecorder.console"));
		recorder = new AlsaRecorderImpl(log());
	}

	/**
	 * Autostart is enabled by the System property "media.alsarecorder.autostart" (false by default).
	 */
	protected boolean doPrefetch() throws MediaException {
		// Registers this player so engine events reach sendEvent below; the return value only
		// reflects the autostart property.
		recorder.setEventSender(this);
		return Boolean.getBoolean("media.alsarecorder.autostart");
	}

	/**
	 * The null check lets this run more than once, as doClose and sendEvent both call it; the
	 * record and meter controls are kept, while a recording ends with the engine.
	 */
	protected void doDeallocate() {
		if (recorder != null) {
			recorder.setEventSender(null);
			recorder.quit();
			recorder = null;
		}
		recording = false;
		meter = false;
		// Release resources!
		volumeControl = null;
	}

	protected void doClose() {
		doDeallocate();
	}

	/**
	 * Only checks that the locator has a protocol part; capture itself does not begin until
	 * startRecord.
	 */
	protected void doStart() throws MediaException {
		final int proto_ind = locator.indexOf("://");
		if (proto_ind == -1) {
			throw new MediaException("Missing player protocol! - " + locator);
		}
	}

	protected void doPostStart() {
		if (recordControl != null) {
			recordControl.playerStarted();
		}
	}

	protected void doStop() throws MediaException {
		if (recordControl != null) {
			recordControl.playerStopped();
		}
	}

	/**
	 * Returned controls:
	 * 
	 * @see RecordControl
	 * @see SourceControl
	 * @see SoundPressureControl
	 * @see {@link AdvancedMixerControl} (provided from MIXER_CHANNEL check)
	 * @see {@link VolumeControl} (provided from MIXER_CHANNEL check)
	 */
	protected synchronized Control doGetControl(final String type) {
		// Synchronized so lazily created controls are built once and shared, while the advanced
		// mixer control is fetched from the factory on every call.
		if (SourceControl.class.getName().equals(type)) {
			return this;
		} else if (RecordControl.class.getName().equals(type)) {
			if (recordControl == null) {
				recordControl = new AlsaRecordControl(this);
			}
			return recordControl;
		} else if (SoundPressureControl.class.getName().equals(type)) {
			if (meterControl == null) {
				meterControl = new AlsaSoundPressureControl(this);
			}
			return meterControl;
		} else if (MIXER_CHANNEL != null) {
			if (VolumeControl.class.getName().equals(type)) {
				if (volumeControl == null) {
					volumeControl = MixerFactory.getVolumeControl(MIXER_CHANNEL);
				}
				return volumeControl;
			} else if (AdvancedMixerControl.class.getName().equals(type)) {
				return MixerFactory.getMixerControl();
			}
		}

		// Not existing or supported!
		return null;
	}

	public final Control[] getSourceControls() {
		// With a mixer channel and a mixer available, the array holds the record, mixer and volume
		// controls (length 3), otherwise only the record control (length 1).
		final boolean addVol = null != MIXER_CHANNEL && null != MixerFactory.getMixerControl();
		final Control[] ret = new Control[addVol ? 3 : 1];

		ret[0] = doGetControl(RecordControl.class.getName());

		if (addVol) {
			ret[1] = doGetControl(AdvancedMixerControl.class.getName());
			ret[2] = doGetControl(VolumeControl.class.getName());
		}
		return ret;
	}

	protected long doGetDuration() {
		// Cannot know how many are going to be recorded!
		return -1L;
	}

	protected long doGetMediaTime() {
		if (recorder == null) {
			return -1L;
		}
		return recorder.getMediaTime();
	}

	protected long doSetMediaTime(final long now) throws MediaException {
		throw new MediaException("This method is not supported by the player");
	}

	public void setSource(final DataSource source) throws MediaException {
		throw new MediaException("This method is not supported by the player");
	}

	public void setSource(final InputStream stream, final String type) throws MediaException {
		throw new MediaException("This method is not supported by the player");
	}

	@Override
	public void sendEvent(final String evt, final Object data) {
		// Resetting state to 0 first makes a repeated playerClosed skip the cleanup, while the
		// event is still forwarded to the base class.
		if (state != 0) {
			if ("playerClosed".equals(evt)) {
				// Release everything!
				state = 0;
				doDeallocate();
				doClose();
			}
		}
		super.sendEvent(evt, data);
	}

	/**
	 * Format parameters come from the player's own locator field, while the argument is only
	 * passed to the engine; for example, rate=16000 and level=max_peak give rate 16000, bits
	 * DEFAULT_BITS, 1 channel, little endian, unsigned, level 1 and meter on.
	 */
	void startRecord(final String locator) throws IllegalStateException {
		log().debug("[RecorderImpl] startRecord() / locator=" + this.locator + ", state=" + getPlayerState(), null);
		int rate, bits, chan, level;
		boolean endian, signed;
		// 400 is the started state
		if (getPlayerState() == 400) {
			rate = getIntArg(this.locator, S_RATE, DEFAULT_RATE);
			bits = getIntArg(this.locator, S_BITS, DEFAULT_BITS);
			chan = getIntArg(this.locator, S_CHANNELS, 1);
			endian = getBooleanArg(this.locator, S_ENDIAN, S_ENDIAN_LITTLE, true);
			signed = getBooleanArg(this.locator, S_SIGN, S_SIGN_SIGNED, false);
			level = getStringArg(this.locator, S_LEVEL, new String[] { S_LEVEL_OFF, S_LEVEL_MAX_PEAK }, 0);
			final String pcm_dev = Util.getUriParameter(S_PCM_DEV, this.locator);
			if (recorder.record(pcm_dev, rate, bits, chan, endian, signed, level, locator, getThreadPoolManager())) {
				recording = true;
				if (level > 0) {
					meter = true;
				}
				sendEvent("playerRecordStarted", new Long(-1L));
			} else {
				sendEvent("playerRecordError", "Can't start recording");
			}
		}
	}

	/**
	 * Returns the index of the first reference string equal to the value ignoring case, or def if
	 * the value is absent or matches none.
	 */
	private static final int getStringArg(final String uri, final String key, final String[] ref, final int def) {
		final String value = Util.getUriParameter(key, uri);
		if (value == null) {
			return def;
		}
		for (int i = 0; i < ref.length; ++i) {
			if (value.equalsIgnoreCase(ref[i])) {
				return i;
			}
		}
		return def;
	}

	/**
	 * A non-numeric value is ignored silently, so rate=abc falls back to def.
	 */
	private static final int getIntArg(final String uri, final String key, final int def) {
		int ret = def;
		final String value = Util.getUriParameter(key, uri);
		if (value != null) {
			try {
				ret = Integer.parseInt(value);
			} catch (final NumberFormatException ex) {
			}
		}
		return ret;
	}

	/**
	 * Any present value other than ref gives false rather than def.
	 */
	private static final boolean getBooleanArg(final String uri, final String key, final String ref, final boolean def) {
		final String value = Util.getUriParameter(key, uri);
		if (value == null) {
			return def;
		}
		return value.equalsIgnoreCase(ref);
	}

	/**
	 * Does nothing unless a recording started successfully, and clears both flags after sending
	 * the stop event.
	 */
	void stopRecord() {
		if (recording) {
			recorder.stop();
			sendEvent("playerRecordStopped", new Long(-1L));
			recording = false;
			meter = false;
		}
	}

	/**
	 * Needs the engine created in doRealize, since recorder is null after doDeallocate.
	 */
	int setRecordSizeLimit(final int size) {
		return recorder.setSizeLimit(size);
	}

	/**
	 * Returns -1 unless the current recording was started with a level mode above off.
	 */
	int getLevel() {
		if (!meter) {
			return -1;
		}
		return recorder.getLevel();
	}
}
