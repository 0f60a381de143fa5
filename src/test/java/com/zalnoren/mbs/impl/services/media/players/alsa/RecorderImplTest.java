/*
 * Tests capture through RecorderImpl, which reads IN. Before each test IN is filled with 160000
 * bytes, which in this locator's format of 4 byte frames at 16000 Hz is 2.5 s. Each test records
 * to files beside IN and checks the events, media time, size limits, level readings and the rules
 * of RecordControl. The recorded bytes are compared with IN directly, so the test expects capture
 * to pass the input bytes through unchanged.
 */
package com.zalnoren.mbs.impl.services.media.players.alsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.control.RecordControl;
import com.zalnoren.mbs.services.media.control.SoundPressureControl;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Jobs of the recorder on the stand-in sound card
 */
public class RecorderImplTest extends AlsaTestSupport {
	/**
	 * 16000 frames of 4 bytes give 64000 bytes a second.
	 */
	private static final String LOCATOR = "capture://audio?rate=16000&bits=16&channels=2&endian=little&signed=signed&pcm_dev=standin";

	private RecordControl recordControl(RecorderImpl recorder) {
		return (RecordControl) recorder.getControl(RecordControl.class.getName());
	}

	private int level(RecorderImpl recorder) {
		return ((SoundPressureControl) recorder.getControl(SoundPressureControl.class.getName())).getLevel();
	}

	private static File target(String name) {
		return new File(IN.getParentFile(), name);
	}

	@Test
	public void recordsInAskedFormatUntilStopped() throws Exception {
		// With level=off, getLevel must return -1.
		RecorderImpl recorder = create(new RecorderImpl(), LOCATOR + "&level=off");
		File file = target("record.raw");
		recorder.start();
		RecordControl control = recordControl(recorder);
		control.setRecordLocation("file://" + file);
		control.startRecord();
		// The recorder is already started, so startRecord sends playerRecordStarted synchronously.
		assertTrue(events.contains("playerRecordStarted"));
		Thread.sleep(500);
		long first = recorder.getMediaTime();
		Thread.sleep(500);
		assertTrue(recorder.getMediaTime() > first);
		assertEquals(-1L, recorder.getDuration());
		assertEquals(-1, level(recorder));
		control.stopRecord();
		control.commit();
		assertTrue(events.contains("playerRecordStopped"));
		byte[] recorded = Files.readAllBytes(file.toPath());
		// 16000 frames of 4 bytes a second
		assertTrue(recorded.length > 32000 && recorded.length < 128000);
		// The recording must equal the start of IN, so it has to begin with the first captured
		// byte.
		assertArrayEquals(Arrays.copyOf(Files.readAllBytes(IN.toPath()), recorded.length), recorded);
		recorder.close();
	}

	@Test
	public void sizeLimitEndsRecordingBeforeAndDuringCapture() throws Exception {
		RecorderImpl recorder = create(new RecorderImpl(), LOCATOR);
		recorder.realize();
		RecordControl control = recordControl(recorder);
		control.setRecordLocation("file://" + target("limit1.raw"));
		// The location and limit are set before start, so the limit of 3000 applies from the first
		// captured byte.
		control.startRecord();
		assertEquals(3000, control.setRecordSizeLimit(3000));
		recorder.start();
		assertTrue(awaitEvent("playerEndOfMedia", 3000));
		assertEquals(3000L, target("limit1.raw").length());
		control.commit();
		// The events are cleared so that the next wait sees a new end of media rather than the
		// first one.
		events.clear();
		// A large limit lets the second recording keep going until the limit is lowered during
		// capture.
		control.setRecordSizeLimit(Integer.MAX_VALUE - 1);
		control.setRecordLocation("file://" + target("limit2.raw"));
		control.startRecord();
		Thread.sleep(300);
		// After 300 ms about 19200 bytes are written, below 70000, and IN holds 160000 bytes. The
		// recording must therefore stop at exactly 70000.
		control.setRecordSizeLimit(70000);
		assertTrue(awaitEvent("playerEndOfMedia", 3000));
		assertEquals(70000L, target("limit2.raw").length());
		recorder.close();
	}

	@Test
	public void levelGivesPeakWithMaxPeak() throws Exception {
		RecorderImpl recorder = create(new RecorderImpl(), LOCATOR + "&level=max_peak");
		recorder.start();
		RecordControl control = recordControl(recorder);
		control.setRecordLocation("file://" + target("level.raw"));
		control.startRecord();
		Thread.sleep(500);
		// the input's peak is 8192 in the first channel
		int level = level(recorder);
		// The bounds allow some slack around the 8192 peak.
		assertTrue("level " + level, level > 7000 && level < 9000);
		// deallocating ends the recording, after which the controls still answer
		recorder.deallocate();
		control.stopRecord();
		// After deallocate, stopRecord does not throw and the level falls back to -1.
		assertEquals(-1, level(recorder));
		recorder.close();
	}

	@Test
	public void recordControlRules() throws Exception {
		// The unknown device is not noticed at creation. It only matters at start.
		RecorderImpl recorder = create(new RecorderImpl(), "capture://audio?pcm_dev=nosuch");
		RecordControl control = recordControl(recorder);
		// startRecord and commit both throw until a record location is set.
		assertThrows(IllegalStateException.class, () -> control.startRecord());
		assertThrows(IllegalStateException.class, () -> control.commit());
		assertThrows(MediaException.class, () -> control.setRecordLocation("/no/protocol.raw"));
		assertThrows(IllegalArgumentException.class, () -> control.setRecordSizeLimit(0));
		control.setRecordLocation("file://" + target("error.raw"));
		control.startRecord();
		// The location cannot change while a recording is started.
		assertThrows(IllegalStateException.class, () -> control.setRecordLocation("file:///other.raw"));
		recorder.start();
		// Unlike the player, the recorder's start does not throw on an unknown device. It reports
		// playerRecordError synchronously instead.
		assertTrue(events.contains("playerRecordError"));
		recorder.close();
	}
}
