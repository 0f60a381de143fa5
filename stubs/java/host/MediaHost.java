/*
 * Example that does the host's part and no more: creates the ALSA player or recorder through the
 * replacement framework, hands it its locator, thread pool and a listener that prints every event,
 * and drives it from commands typed on standard input. Errors are printed, not fatal.
 */
package host;

import com.zalnoren.mbs.impl.services.media.players.alsa.PlayerImpl;
import com.zalnoren.mbs.impl.services.media.players.alsa.RecorderImpl;
import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.control.RecordControl;
import com.zalnoren.mbs.services.media.control.SoundPressureControl;
import com.zalnoren.mbs.services.media.control.SourceControl;
import com.zalnoren.mbs.services.media.control.VolumeControl;
import com.zalnoren.mbs.services.media.protocol.DataSource;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Host of the ALSA player and recorder
 */
public class MediaHost {
	private static final String HELP = String.join("\n",
			"player LOCATOR     new player, e.g. file:///tmp/a.wav?pcm_dev=standin",
			"recorder LOCATOR   new recorder, e.g. capture://audio?rate=8000&bits=16&signed=signed&level=max_peak",
			"realize | prefetch | start | stop | deallocate | close",
			"time | duration | seek MS | controls",
			"location URI | startrecord | stoprecord | commit | reset | limit BYTES | level",
			"wait SECONDS | help | quit");

	public static void main(String[] args) throws Exception {
		ThreadPoolManager threadPool = new ThreadPoolManager();
		AbstractPlayer player = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.println(HELP);
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+", 2);
			String command = words[0];
			String arg = words.length > 1 ? words[1] : null;
			try {
				switch (command) {
				case "player":
				case "recorder":
					player = "player".equals(command) ? new PlayerImpl() : new RecorderImpl();
					player.init(arg, "player".equals(command) ? "audio/x-wav" : "audio/x-raw", threadPool,
							(event, data) -> System.out.println("event " + event + " " + data));
					break;
				case "realize": player.realize(); break;
				case "prefetch": player.prefetch(); break;
				case "start": player.start(); break;
				case "stop": player.stop(); break;
				case "deallocate": player.deallocate(); break;
				case "close": player.close(); break;
				case "time": System.out.println("media time " + player.getMediaTime()); break;
				case "duration": System.out.println("duration " + player.getDuration()); break;
				case "seek": System.out.println("media time " + player.setMediaTime(Long.parseLong(arg))); break;
				case "controls": printControls(player); break;
				case "location": recordControl(player).setRecordLocation(arg); break;
				case "startrecord": recordControl(player).startRecord(); break;
				case "stoprecord": recordControl(player).stopRecord(); break;
				case "commit": recordControl(player).commit(); break;
				case "reset": recordControl(player).reset(); break;
				case "limit": System.out.println("size limit " + recordControl(player).setRecordSizeLimit(Integer.parseInt(arg))); break;
				case "level":
					System.out.println("level " + ((SoundPressureControl) player.getControl(SoundPressureControl.class.getName())).getLevel());
					break;
				case "wait": Thread.sleep((long) (Double.parseDouble(arg) * 1000)); break;
				case "quit": return;
				case "": break;
				default: System.out.println(HELP);
				}
			} catch (Exception ex) {
				System.out.println("error " + ex);
			}
		}
	}

	private static RecordControl recordControl(AbstractPlayer player) {
		return (RecordControl) player.getControl(RecordControl.class.getName());
	}

	private static void printControls(AbstractPlayer player) {
		for (Class<?> type : new Class<?>[] { SourceControl.class, RecordControl.class, SoundPressureControl.class,
				VolumeControl.class, AdvancedMixerControl.class }) {
			Control control = player.getControl(type.getName());
			System.out.println(type.getSimpleName() + " " + (control != null));
		}
		System.out.println("source controls " + ((MonolithicPlayer) player).getSourceControls().length);
		try {
			((MonolithicPlayer) player).setSource((DataSource) null);
		} catch (Exception ex) {
			System.out.println("setSource " + ex);
		}
	}
}
