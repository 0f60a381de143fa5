/*
 * Adapts AlsaPlayerImpl to the AbstractPlayer life cycle. Realizing creates the native player,
 * prefetching registers this object as its event sender, starting parses the locator into a file
 * path and an optional playback device, stopping pauses, and deallocating quits and drops the
 * player. Volume and mixer controls come from MixerFactory for the channel set by a system
 * property. A "playerClosed" event also resets the state and releases the native player before it
 * is forwarded.
 */
package com.zalnoren.mbs.impl.services.media.players.alsa;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.control.SourceControl;
import com.zalnoren.mbs.services.media.control.VolumeControl;
import com.zalnoren.mbs.services.media.protocol.DataSource;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;

import java.io.InputStream;

/**
 * Implements MonolithicPlayer based on Alsa
 */
public class PlayerImpl extends AbstractPlayer implements MonolithicPlayer {
	
	/** Volume channel name **/
	public static final String MIXER_CHANNEL = System.getProperty("media.alsaplayer.volume.channel", "PCM");
	
	
	/**
	 * Alsa player implementation
	 */
	private AlsaPlayerImpl player;
	
	/**
	 *The volume control
	 */
	private VolumeControl volumeControl;
	
	/**
	 * prefix for the pcm playback device
	 */
	private static final String PCM_DEV_FMT = "?pcm_dev=";

	protected void doRealize() throws MediaException {
		log().setDebug(Boolean.getBoolean("media.alsaplayer.debug"));
		log().setPrintOnConsole(Boolean.getBoolean("media.alsaplayer.console"));
		player = new AlsaPlayerImpl(log());
	}

	protected boolean doPrefetch() throws MediaException {
		// Events from the playback thread, such as playerEndOfMedia, come back through this
		// object's sendEvent.
		player.setEventSender(this);
		
		// The return value comes from the autostart system property, false unless that property is
		// set to "true".
		return Boolean.getBoolean("media.alsaplayer.autostart");
	}

	protected void doDeallocate() {
		if (player != null) {
			// The sender is removed before quit, so the ending playback thread sends no events to
			// a deallocated player.
			player.setEventSender(null);
			player.quit(); // stop() won't do
			player = null;
		}
		volumeControl = null;
	}

	protected void doClose() {
		doDeallocate();
	}

	protected void doStart() throws MediaException {
		int proto_ind = locator.indexOf("://");
		if (proto_ind == -1) {
			throw new MediaException("Missing player protocol! - " + locator);
		}
		
		// retrieve the playback device setting
		String uri = locator.substring(proto_ind + 3);
		String pcm_dev = null;
		int opt_index = uri.indexOf(PCM_DEV_FMT);
		if (opt_index != -1) {
			pcm_dev = uri.substring(opt_index + PCM_DEV_FMT.length(), uri.length());
			uri = uri.substring(0, opt_index);
		}
		
		if (log().getDebug()) {
			log().debug("[PlayerImpl] doStart (uri: '" + uri + "', pcm_dev:'" + pcm_dev + "')", null);
		}
		// On a paused session the native player resumes and ignores this uri and device.
		if (!player.play(uri, pcm_dev, getThreadPoolManager())) {
			throw new MediaException("Could not start player for (" + uri + ", dev:" + pcm_dev + ")");
		}
	}

	protected void doStop() throws MediaException {
		// Throws also when no playback thread is running, since stop then returns false.
		if (!player.stop()) {
			throw new MediaException("Could not stop player");
		}
	}

	protected synchronized Control doGetControl(String type) {
		if (SourceControl.class.getName().equals(type)) {
			return this;
		}
		
		// check if volume control is supported
		if (MIXER_CHANNEL != null) {
			if (VolumeControl.class.getName().equals(type)) {
				if (volumeControl == null) {
					volumeControl = MixerFactory.getVolumeControl(MIXER_CHANNEL);
				}
				
				return volumeControl;
			}	
			if (AdvancedMixerControl.class.getName().equals(type)) {
				return MixerFactory.getMixerControl();
			}
		}
		
		return null;
	}
	
	public final Control[] getSourceControls() {
		// The array holds three entries only when a channel name is set and MixerFactory supplies
		// a mixer; otherwise only this source control.
		boolean addVol = null != MIXER_CHANNEL && null != MixerFactory.getMixerControl();
		
		Control[] ret = new Control[addVol ? 3 : 1];
		ret[0] = this;
		
		if (addVol) {
			ret[1] = doGetControl(AdvancedMixerControl.class.getName());
			ret[2] = doGetControl(VolumeControl.class.getName());
		}
		
		return ret;
	}

	protected long doGetDuration() {
		// player has not been realized/created as yet
		if (player == null) {
			return -1L;
		}

		// The path keeps any "?pcm_dev=" option, which getDuration cuts off at the "?".
		int proto_ind = locator.indexOf("://");
		if (proto_ind == -1) {
			return -1L;
		}

		// get the duration of the current playback
		return player.getDuration(locator.substring(proto_ind + 3));
	}

	protected long doGetMediaTime() {
		// player has not been realized/created as yet
		if (player == null) {
			return -1L;
		}

		return player.getMediaTime();
	}

	protected long doSetMediaTime(long now) throws MediaException {
		// Only a request for time zero is accepted, and only while state is below 400; every other
		// call throws.
		if (now == 0 && state < 400) {
			return 0;
		}
		throw new MediaException("This method is not supported by the player");
	}

	public void setSource(DataSource source) throws MediaException {
		throw new MediaException("This method is not supported by the player");
	}

	public void setSource(InputStream stream, String type) throws MediaException {
		throw new MediaException("This method is not supported by the player");
	}
	
	@Override
	public void sendEvent(String evt, Object data) {
		// Closing resets state to 0 and releases the native player; the second release in doClose
		// finds the player already null and only clears volumeControl.
		if (state != 0 && "playerClosed".equals(evt)) {
			// make sure the player goes to the initial state and
			// releases the native player
			state = 0;
			doDeallocate();
			doClose();
		}
		
		super.sendEvent(evt, data);
	}
}
