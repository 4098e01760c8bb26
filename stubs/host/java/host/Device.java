// The host's part, what a device and its user would do: runs the app's activities under Robolectric, follows the
// activities the app starts, waits for its background work, taps, types, picks and describes the screen.
package host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class Device {

	public final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Activities covered by a newer one: paused and stopped until it finishes. */
	private final List<ActivityController<? extends Activity>> covered = new ArrayList<ActivityController<? extends Activity>>();
	/** The intents the device had no activity of the app for (store links, mail choosers, system settings). */
	public final List<Intent> outside = new ArrayList<Intent>();
	private int toastsSeen;
	private int outsideSeen;
	/** The app's AsyncTasks not yet through; a task posts its result to the main looper before it leaves this count. */
	private static final java.util.concurrent.atomic.AtomicInteger tasks = new java.util.concurrent.atomic.AtomicInteger();

	public Device() {
		AsyncTask.setDefaultExecutor(r -> {
			tasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					r.run();
				} finally {
					tasks.decrementAndGet();
				}
			});
		});
	}

	/** Points the app at the server through its own settings, as a user would in the advanced settings. */
	public Device server(int port) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useEnterpriseSettings", true)
				.putString("host", "127.0.0.1:" + port).putBoolean("secure", false).commit();
		return this;
	}

	/** The network on or off, as the device's connectivity reports it. */
	public Device network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on && cm.getActiveNetworkInfo() != null) {
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
		return this;
	}

	private NetworkInfo network;

	public Device gps(boolean on) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		return this;
	}

	/** Shakes the device: after a while at rest the accelerometer jumps to three times gravity and back. */
	public Device shake() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		float g = SensorManager.GRAVITY_EARTH;
		for (float z : new float[] {g, g, g, g, g, g, g, g, g, g, 3 * g, g}) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] {0, 0, z}).build());
		}
		return settle();
	}

	/** The home screen's widgets of the app, in the order they were placed. */
	public final List<Integer> widgets = new ArrayList<Integer>();

	/**
	 * Places a widget of the provider as a launcher does: binds it with the initial layout of its appwidget-provider
	 * XML (the provider is enabled and updated), then opens the configure activity the XML names, if any.
	 */
	public int widget(Class<? extends android.appwidget.AppWidgetProvider> provider) throws Exception {
		android.content.pm.ActivityInfo info = app.getPackageManager().getReceiverInfo(new android.content.ComponentName(app, provider), android.content.pm.PackageManager.GET_META_DATA);
		android.content.res.XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (xml.next() != android.content.res.XmlResourceParser.START_TAG) {
		}
		String ns = "http://schemas.android.com/apk/res/android";
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, xml.getAttributeResourceValue(ns, "initialLayout", 0));
		widgets.add(id);
		if (xml.getAttributeValue(ns, "configure") != null) {
			push(new Intent().setClassName(app, xml.getAttributeValue(ns, "configure")).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		}
		settle();
		return id;
	}

	/** Taps a view of a placed widget: the launcher sends the PendingIntent the widget set on it. */
	public Device press(int widget, String id) {
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
		return settle();
	}

	/** The app's own threads (the widgets' data, pause and resume threads) still at work. */
	private boolean threads() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && t.getClass().getName().startsWith(app.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/** Sets the picker of the showing date or time dialog to "yyyy-MM-dd" or "HH:mm" (then tap OK). */
	public Device pick(String value) {
		String[] p = value.split("[-:]");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof android.app.DatePickerDialog) {
			((android.app.DatePickerDialog) dialog).updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
		} else {
			((android.app.TimePickerDialog) dialog).updateTime(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
		}
		return settle();
	}

	/** Taps the app's notification in the status bar. */
	public Device notification() throws PendingIntent.CanceledException {
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentIntent.send();
		return settle();
	}

	/** GPS on, and the place the device is at with the address its geocoder finds there. */
	public Device position(double latitude, double longitude, String address) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		DeviceGeocoder.latitude = latitude;
		DeviceGeocoder.longitude = longitude;
		DeviceGeocoder.address = address;
		return this;
	}

	public Device launch(Intent intent) {
		push(intent);
		return settle();
	}

	private void push(Intent intent) {
		if (!stack.isEmpty() && !activity().isFinishing() && !covered.contains(stack.get(stack.size() - 1))) {
			covered.add(stack.get(stack.size() - 1).pause().stop());
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent);
		stack.add(c.setup());
	}

	public <T extends Activity> T launch(Class<T> cls) {
		launch(new Intent(app, cls));
		return cls.cast(activity());
	}

	public Activity activity() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper and waits for the app's background tasks until both are quiet; follows started activities. */
	public Device settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric hands out the newest start first; the activities are stacked in the order they were started.
			List<Intent> started = new ArrayList<Intent>();
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
				started.add(0, next);
			}
			boolean pushed = false;
			for (Intent next : started) {
				if (next.getComponent() != null) {
					dropFinished();
					push(next);
					pushed = true;
				} else {
					outside.add(next);
				}
			}
			if (pushed) {
				continue;
			}
			dropFinished();
			if (!stack.isEmpty() && covered.remove(stack.get(stack.size() - 1))) {
				stack.get(stack.size() - 1).restart().resume();
				continue;
			}
			if (tasks.get() == 0 && !threads() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
				break;
			}
			SystemClock.sleep(10);
		}
		dropFinished();
		return this;
	}

	private void dropFinished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				stack.remove(i);
				(covered.remove(c) ? c : c.pause().stop()).destroy();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The top window: the newest showing dialog, else the activity's. */
	private View top() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i).getWindow().getDecorView();
			}
		}
		return activity().getWindow().getDecorView();
	}

	public View find(String idOrText) {
		View root = top();
		int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
		if (id == 0) {
			id = app.getResources().getIdentifier(idOrText, "id", "android");
		}
		View v = id != 0 ? root.findViewById(id) : null;
		if (v == null && findText(root, idOrText) == null && scrollTo(root, idOrText)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return v != null ? v : findText(root, idOrText);
	}

	/** Scrolls a list of the window to the row that shows the text when that row is off the screen. */
	private static boolean scrollTo(View v, String text) {
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getCount(); i++) {
				if (findText(list.getAdapter().getView(i, null, list), text) != null) {
					list.setSelection(i);
					return true;
				}
			}
		} else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (scrollTo(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = findText(g.getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private View need(String idOrText) {
		View v = find(idOrText);
		if (v == null) {
			throw new IllegalArgumentException("no view " + idOrText + " on " + activity().getClass().getSimpleName());
		}
		return v;
	}

	/** Taps a view, or the list row that holds it. */
	public Device tap(String idOrText) {
		View v = need(idOrText);
		for (View c = v; c != null && c.getParent() instanceof View; c = (View) c.getParent()) {
			if (c.getParent() instanceof AdapterView && !(c.getParent() instanceof Spinner)) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int position = list.getPositionForView(c);
				list.performItemClick(c, position, list.getItemIdAtPosition(position));
				return settle();
			}
			if (c.isClickable() || c == v && !(v.getParent() instanceof View)) {
				c.performClick();
				return settle();
			}
		}
		v.performClick();
		return settle();
	}

	/** Touches a view, as a finger that goes down and up on it. */
	public Device touch(String idOrText) {
		View v = need(idOrText);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		return settle();
	}

	public Device type(String idOrText, String text) {
		EditText e = (EditText) need(idOrText);
		e.requestFocus();
		e.setText(text);
		return settle();
	}

	/** Picks the row of a spinner that shows the given text. */
	public Device select(String spinnerId, String text) {
		Spinner s = (Spinner) need(spinnerId);
		for (int i = 0; i < s.getCount(); i++) {
			View row = s.getAdapter().getView(i, null, s);
			if (findText(row, text) != null || text.equals(String.valueOf(s.getItemAtPosition(i)))) {
				s.setSelection(i);
				return settle();
			}
		}
		throw new IllegalArgumentException("no row " + text + " in " + spinnerId);
	}

	private RoboMenu menu() {
		RoboMenu menu = new RoboMenu(activity());
		activity().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	public Device menu(String idOrTitle) {
		RoboMenu menu = menu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			String name = item.getItemId() >>> 24 != 0x7f ? "" : app.getResources().getResourceEntryName(item.getItemId());
			if (name.equals(idOrTitle) || idOrTitle.contentEquals(item.getTitle())) {
				activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				return settle();
			}
		}
		throw new IllegalArgumentException("no menu item " + idOrTitle);
	}

	public Device tab(String text) {
		ActionBar bar = ((SherlockFragmentActivity) activity()).getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			if (text.contentEquals(bar.getTabAt(i).getText())) {
				bar.getTabAt(i).select();
				return settle();
			}
		}
		throw new IllegalArgumentException("no tab " + text);
	}

	public Device back() {
		Dialog dialog = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				dialog = d;
			}
		}
		if (dialog != null) {
			// the key goes through the dialog's key listener, as on a device
			dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
			dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		} else {
			Activity a = activity();
			a.onBackPressed();
			if (a.isFinishing()) {
				// The platform's onBackPressed ends in finish(), which the app may override; Robolectric's skips it.
				shadowOf(a).resetIsFinishing();
				a.finish();
			}
		}
		return settle();
	}

	/** Lets a minute pass: the clock moves on and the minute tick reaches the app. */
	public Device minute() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// the alarms due within the minute go off (the app sets them by the wall clock)
		ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.triggerAtTime <= System.currentTimeMillis() + 60000) {
				alarms.fireAlarm(alarm);
			}
		}
		return settle();
	}

	/** The texts of the toasts shown since the last call. */
	public List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
		for (int i = toastsSeen; i < shown.size(); i++) {
			texts.add(String.valueOf((Object) org.robolectric.util.ReflectionHelpers.getField(shadowOf(shown.get(i)), "text")));
		}
		toastsSeen = shown.size();
		return texts;
	}

	/** A text picture of what the screen shows. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity a = activity();
		if (a == null) {
			return "== (the app is closed)\n";
		}
		out.append("== ").append(a.getClass().getSimpleName());
		if (a instanceof SherlockFragmentActivity) {
			ActionBar bar = ((SherlockFragmentActivity) a).getSupportActionBar();
			out.append(" | ").append(bar.getTitle());
			for (int i = 0; i < bar.getTabCount(); i++) {
				out.append(bar.getSelectedNavigationIndex() == i ? " [*" : " [").append(bar.getTabAt(i).getText()).append(']');
			}
		} else {
			out.append(" | ").append(a.getTitle());
		}
		out.append('\n');
		describe(a.getWindow().getDecorView(), out, "  ");
		RoboMenu menu = menu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				out.append("  menu: ").append(menu.getItem(i).getTitle()).append('\n');
			}
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				out.append("  dialog:");
				if (d instanceof AlertDialog) {
					CharSequence title = shadowOf((AlertDialog) d).getTitle();
					out.append(' ').append(title == null ? "" : title);
				}
				out.append('\n');
				describe(d.getWindow().getDecorView(), out, "    ");
			}
		}
		for (String t : toasts()) {
			out.append("  toast: ").append(t).append('\n');
		}
		for (; outsideSeen < outside.size(); outsideSeen++) {
			out.append("  started: ").append(outside.get(outsideSeen).getAction()).append(' ').append(outside.get(outsideSeen).toUri(0)).append('\n');
		}
		for (int w : widgets) {
			out.append("  widget ").append(w).append(":\n");
			describeWidget(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(w), out);
		}
		for (android.app.Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			out.append("  notification: ").append(shadowOf(n).getContentTitle()).append(" | ").append(shadowOf(n).getContentText()).append('\n');
		}
		return out.toString();
	}

	private void describe(View v, StringBuilder out, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? app.getResources().getResourceEntryName(v.getId()) + " " : "";
		if (v instanceof Spinner) {
			Spinner s = (Spinner) v;
			View row = s.getSelectedView();
			out.append(indent).append("spinner ").append(id).append(": ").append(row == null ? "-" : texts(row)).append('\n');
			return;
		}
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			out.append(indent).append("list ").append(id).append(list.getCount()).append(" rows\n");
			for (int i = 0; i < list.getCount(); i++) {
				out.append(indent).append("  - ").append(texts(list.getAdapter().getView(i, null, list))).append('\n');
			}
			return;
		}
		if (v instanceof CompoundButton) {
			out.append(indent).append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ").append(id).append(((TextView) v).getText()).append('\n');
		} else if (v instanceof EditText) {
			out.append(indent).append("field ").append(id).append("= ").append(((EditText) v).getText()).append('\n');
		} else if (v instanceof android.widget.Button) {
			out.append(indent).append("(").append(((TextView) v).getText()).append(") ").append(id).append(v.isEnabled() ? "" : "disabled").append('\n');
		} else if (v instanceof TextView && ((TextView) v).length() > 0) {
			out.append(indent).append(id).append(((TextView) v).getText()).append('\n');
		} else if (v instanceof ImageView && v.isClickable()) {
			out.append(indent).append("(image) ").append(id).append(v.isEnabled() ? "" : "disabled").append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				describe(g.getChildAt(i), out, indent);
			}
		}
	}

	/** The shown texts and pictures of a widget. */
	private void describeWidget(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? app.getResources().getResourceEntryName(v.getId()) + " " : "";
		if (v instanceof TextView && ((TextView) v).length() > 0) {
			out.append("    ").append(id).append(((TextView) v).getText()).append('\n');
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
			out.append("    ").append(id).append("(").append(res > 0 ? app.getResources().getResourceEntryName(res) : "image").append(")\n");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describeWidget(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static String texts(View v) {
		if (v instanceof TextView) {
			return String.valueOf(((TextView) v).getText());
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = texts(g.getChildAt(i));
				if (t.length() > 0) {
					b.append(b.length() > 0 ? " | " : "").append(t);
				}
			}
		}
		return b.toString();
	}

	/** Writes a PNG of the screen. */
	public void png(File file) throws Exception {
		if (activity() == null) {
			return;
		}
		View root = top().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
