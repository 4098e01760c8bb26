// The host's part: the start command. Starts the replacement server and the app from its launcher activity under
// Robolectric, runs the steps of the file in -Dsteps (one a line, see README) and prints each screen the app shows;
// with -Dshots=<folder> it also writes a PNG of each screen.
package host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import replacementserver.ReplacementServer;

import com.fenverex.timr.teamtracking.StartActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceGeocoder.class, DevicePendingIntent.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void run() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			Device device = new Device().server(server.port());
			String shots = System.getProperty("shots");
			List<String> steps = new ArrayList<String>();
			String file = System.getProperty("steps");
			if (file != null && file.length() > 0) {
				steps = Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
			}
			device.launch(StartActivity.class);
			show(device, shots, 0, "start");
			int n = 0;
			for (String step : steps) {
				step = step.trim();
				if (step.length() == 0 || step.startsWith("#")) {
					continue;
				}
				run(device, step);
				show(device, shots, ++n, step);
			}
		} finally {
			server.stop();
		}
	}

	private static void run(Device device, String step) throws Exception {
		String verb = step.split(" ")[0];
		String arg = step.substring(verb.length()).trim();
		String[] pair = arg.split(" = ", 2);
		if (verb.equals("tap")) {
			device.tap(arg);
		} else if (verb.equals("touch")) {
			device.touch(arg);
		} else if (verb.equals("type")) {
			device.type(pair[0], pair.length > 1 ? pair[1] : "");
		} else if (verb.equals("select")) {
			device.select(pair[0], pair[1]);
		} else if (verb.equals("menu")) {
			device.menu(arg);
		} else if (verb.equals("tab")) {
			device.tab(arg);
		} else if (verb.equals("back")) {
			device.back();
		} else if (verb.equals("minute")) {
			device.minute();
		} else if (verb.equals("network") || verb.equals("gps")) {
			if (verb.equals("gps")) {
				device.gps(arg.equals("on"));
			} else {
				device.network(arg.equals("on"));
			}
		} else if (verb.equals("widget")) {
			device.widget(Class.forName(device.app.getPackageName() + "." + arg).asSubclass(android.appwidget.AppWidgetProvider.class));
		} else if (verb.equals("press")) {
			device.press(device.widgets.get(device.widgets.size() - 1), arg);
		} else if (verb.equals("pick")) {
			device.pick(arg);
		} else if (verb.equals("shake")) {
			device.shake();
		} else if (verb.equals("notification")) {
			device.notification();
		} else if (verb.equals("position")) {
			String[] p = arg.split(" ", 3);
			device.position(Double.parseDouble(p[0]), Double.parseDouble(p[1]), p.length > 2 ? p[2] : null);
		} else {
			throw new IllegalArgumentException("unknown step: " + step);
		}
	}

	private static void show(Device device, String shots, int n, String step) throws Exception {
		System.out.println("> " + step);
		System.out.print(device.screen());
		if (shots != null && shots.length() > 0) {
			new File(shots).mkdirs();
			device.png(new File(shots, String.format("%02d.png", n)));
		}
	}
}
