/*
 * Plain stand-in for the host's mixer device: one volume control per channel name and one advanced
 * mixer control, none of which drives a device.
 */
package com.zalnoren.mbs.services.media.util.mixer;

import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.control.VolumeControl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the mixer's controls
 */
public final class MixerFactory {
	private static final Map<String, VolumeControl> VOLUME_CONTROLS = new ConcurrentHashMap<>();

	private static final AdvancedMixerControl MIXER_CONTROL = new AdvancedMixerControl() {
	};

	public static VolumeControl getVolumeControl(String channel) {
		return VOLUME_CONTROLS.computeIfAbsent(channel, name -> new VolumeControl() {
		});
	}

	public static AdvancedMixerControl getMixerControl() {
		return MIXER_CONTROL;
	}
}
