/*
 * Tests drive PlayerImpl through the life cycle of AbstractPlayer, using WAV files written by
 * wav() and events collected by the inherited sender, and compare what reaches OUT with the
 * samples that were written. The timing checks depend on 8000 frames a second, so samples(8000) is
 * one second of audio. Besides playback, the tests cover pausing, media time, duration, controls
 * and start failures.
 */
package com.zalnoren.mbs.impl.services.media.players.alsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.control.RecordControl;
import com.zalnoren.mbs.services.media.control.SourceControl;
import com.zalnoren.mbs.services.media.control.VolumeControl;
import com.zalnoren.util.ref.Log;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * Jobs of the player on the stand-in sound card
 */
public class PlayerImplTest extends AlsaTestSupport {

	@Test
	public void playsWavToEndOfMedia() throws Exception {
		// 8000 frames make 16000 bytes, which is one second at 8 kHz mono 16 bit.
		byte[] samples = samples(8000);
		PlayerImpl player = create(new PlayerImpl(), "file://" + wav(samples) + "?pcm_dev=standin");
		long begin = System.currentTimeMillis();
		player.start();
		assertTrue(awaitEvent("playerEndOfMedia", 5000));
		// The one second clip must take at least 700 ms, so playback has to run at about real time
		// rather than copying the file at once.
		assertTrue(System.currentTimeMillis() - begin >= 700);
		// OUT must hold the data chunk byte for byte, without the 44 byte WAV header.
		assertArrayEquals(samples, Files.readAllBytes(OUT.toPath()));
	}

	@Test
	public void stopPausesAndStartResumes() throws Exception {
		byte[] samples = samples(16000);
		// There is no pcm_dev parameter here, yet the output is still expected in OUT.
		PlayerImpl player = create(new PlayerImpl(), "file://" + wav(samples));
		player.start();
		// 16000 frames last two seconds, so waiting for 300 ms leaves most of the clip still to
		// play.
		while (player.getMediaTime() < 300) {
			Thread.sleep(50);
		}
		player.stop();
		// The 300 ms pause lets the media time settle before it is read. After that it must not
		// change for the next 500 ms.
		Thread.sleep(300);
		long paused = player.getMediaTime();
		assertTrue(paused > 0);
		Thread.sleep(500);
		assertEquals(paused, player.getMediaTime());
		player.start();
		Thread.sleep(600);
		assertTrue(player.getMediaTime() > paused);
		assertTrue(awaitEvent("playerEndOfMedia", 5000));
		// The full clip must still arrive, so start has to resume where stop left off, without
		// restarting or skipping.
		assertArrayEquals(samples, Files.readAllBytes(OUT.toPath()));
	}

	@Test
	public void closeAndDeallocateEndPlaybackWithoutEndOfMedia() throws Exception {
		PlayerImpl player = create(new PlayerImpl(), "file://" + wav(samples(8000)));
		player.start();
		Thread.sleep(300);
		player.deallocate();
		// 100 is the unrealized state, and a deallocated player reports media time -1.
		assertEquals(100, player.getPlayerState());
		assertEquals(-1L, player.getMediaTime());
		// start goes through realize and prefetch again, so the player works again after
		// deallocate.
		player.start();
		Thread.sleep(300);
		player.close();
		// close sends playerClosed synchronously, so the test checks for it without waiting.
		assertTrue(events.contains("playerClosed"));
		// 1.5 s is longer than the one second clip, so a late end of media would have arrived by
		// then.
		assertFalse(awaitEvent("playerEndOfMedia", 1500));
		// quit on the engine while its event sender is still set
		AlsaPlayerImpl engine = new AlsaPlayerImpl(new Log());
		engine.setEventSender(sender);
		assertTrue(engine.play(wav(samples(8000)).getPath(), null, null));
		Thread.sleep(300);
		assertTrue(engine.quit());
		assertFalse(awaitEvent("playerEndOfMedia", 1500));
	}

	@Test
	public void durationAndSetMediaTime() throws Exception {
		PlayerImpl player = create(new PlayerImpl(), "file://" + wav(samples(12000)) + "?pcm_dev=standin");
		player.realize();
		// 12000 frames at 8000 a second give 1.5 s, which is 1500 ms.
		assertEquals(1500L, player.getDuration());
		// Once realized, seeking to 0 succeeds but 5 throws. After start, even 0 throws.
		assertEquals(0L, player.setMediaTime(0));
		assertThrows(MediaException.class, () -> player.setMediaTime(5));
		player.start();
		assertThrows(MediaException.class, () -> player.setMediaTime(0));
		player.close();
	}

	@Test
	public void controls() throws Exception {
		// The controls are read without realizing, so the file need not exist.
		PlayerImpl player = create(new PlayerImpl(), "file:///none.wav");
		// The player itself serves as its SourceControl.
		assertSame(player, player.getControl(SourceControl.class.getName()));
		assertNotNull(player.getControl(VolumeControl.class.getName()));
		assertNotNull(player.getControl(AdvancedMixerControl.class.getName()));
		assertEquals(3, player.getSourceControls().length);
		assertThrows(MediaException.class, () -> player.setSource(null, "audio/x-wav"));
		Control[] recorderControls = create(new RecorderImpl(), "capture://audio").getSourceControls();
		assertTrue(recorderControls[0] instanceof RecordControl);
	}

	@Test
	public void startFailures() throws Exception {
		// Both a locator without a scheme and an unknown pcm_dev throw from start itself.
		assertThrows(MediaException.class, () -> create(new PlayerImpl(), "/no/protocol.wav").start());
		File wav = wav(samples(800));
		assertThrows(MediaException.class, () -> create(new PlayerImpl(), "file://" + wav + "?pcm_dev=nosuch").start());
		// A missing file does not throw. It shows up later as a playerError event.
		create(new PlayerImpl(), "file:///no/such.wav").start();
		assertTrue(awaitEvent("playerError", 2000));
	}
}
