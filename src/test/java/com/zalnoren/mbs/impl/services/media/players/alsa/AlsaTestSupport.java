package com.zalnoren.mbs.impl.services.media.players.alsa;

import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.junit.Before;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the players to the replacement framework as the host does, on the stand-in sound card
 * whose played samples go to $ALSA_STANDIN_OUT and whose capture reads $ALSA_STANDIN_IN.
 */
public abstract class AlsaTestSupport {
	static final ThreadPoolManager POOL = new ThreadPoolManager();
	static final File OUT = new File(System.getenv("ALSA_STANDIN_OUT"));
	static final File IN = new File(System.getenv("ALSA_STANDIN_IN"));

	/** Events of the players of the current test */
	final List<String> events = new ArrayList<>();

	@Before
	public void writeCaptureInput() throws Exception {
		// 10 s of a 16 bit sine at a quarter of full scale
		Files.write(IN.toPath(), samples(80000));
	}

	/** Adds each event to events */
	final EventSender sender = (event, data) -> {
		synchronized (events) {
			events.add(event);
			events.notifyAll();
		}
	};

	<T extends AbstractPlayer> T create(T player, String locator) {
		player.init(locator, "audio/x-wav", POOL, sender);
		return player;
	}

	boolean awaitEvent(String event, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (events) {
			while (!events.contains(event) && System.currentTimeMillis() < end) {
				events.wait(50);
			}
			return events.contains(event);
		}
	}

	/** 8 kHz mono 16 bit samples */
	static byte[] samples(int frames) {
		ByteBuffer data = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < frames; i++) {
			data.putShort((short) (8192 * Math.sin(i * 2 * Math.PI * 400 / 8000)));
		}
		return data.array();
	}

	/** Writes a WAV file of the given samples */
	static File wav(byte[] samples) throws Exception {
		ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		head.put("RIFF".getBytes()).putInt(36 + samples.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(samples.length);
		File file = File.createTempFile("alsa-test", ".wav");
		file.deleteOnExit();
		Files.write(file.toPath(), head.array());
		Files.write(file.toPath(), samples, java.nio.file.StandardOpenOption.APPEND);
		return file;
	}
}
