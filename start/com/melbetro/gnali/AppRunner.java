package com.melbetro.gnali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app the way Android does, on Robolectric: the main looper runs the app's own timers,
 * background tasks run on their threads, and each activity the app starts is created, shown and
 * resumed in turn; a finished activity hands its result back to the one that started it. The start
 * command (Launcher) and the tests drive the app through it, against the stub server.
 */
public class AppRunner {
	private static StubServer server;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Intent> requests = new ArrayList<>();
	private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Whether step() also runs the services the app starts (the start command); tests call runServices() where they need it. */
	public boolean withServices = false;
	public final List<String> shown = new ArrayList<>();
	public boolean print = false;

	/** The stand-in server on 19700 (TCP) and 19780 (web), started once for the JVM. */
	public static StubServer server() throws java.io.IOException {
		if (server == null) server = StubServer.start(StubServer.TCP_PORT, StubServer.HTTP_PORT);
		return server;
	}

	/** Points the app at the stub, writing the two CONFIG rows that the app's own test-server switch writes. */
	public static void useTestServer() throws java.io.IOException {
		server();
		new ConfigStore(RuntimeEnvironment.getApplication()).upsertRows(new String[] {"SVRIP", "SVRPORT"}, new String[] {"test.server.example", Integer.toString(StubServer.TCP_PORT)});
	}

	/** Starts a screen as the launcher or another app would. */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null) intent = new Intent();
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		Activity parent = current();
		ActivityController<? extends Activity> below = parent != null && !parent.isFinishing() ? top() : null;
		if (below != null) below.pause();
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		// The screen below stops when the new one covers it, and stays paused under a translucent one (as the store's purchase screen is).
		TypedArray theme = controller.get().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
		if (below != null && !theme.getBoolean(0, false) && stopped.add(below)) below.stop();
		theme.recycle();
		stack.add(controller);
		requests.add(intent);
		report(controller.get());
		return controller.get();
	}

	public Activity current() {
		return stack.isEmpty() ? null : top().get();
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	/** Hands each service start of the app to its service, one instance per class, as Android does. Returns whether there was one. */
	public boolean runServices() {
		Application app = RuntimeEnvironment.getApplication();
		boolean ran = false;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ran = true) {
			ResolveInfo info = app.getPackageManager().resolveService(i, 0);
			String name = (i.getComponent() != null ? i.getComponent().getClassName() : info == null ? null : info.serviceInfo.name);
			if (name == null) continue;
			ServiceController<? extends Service> service = services.get(name);
			try {
				if (service == null) services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
			}
			catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			service.withIntent(i).startCommand(0, services.size());
		}
		return ran;
	}

	/** The running instance of a service the app started. */
	public <T extends Service> T service(Class<T> cls) {
		return cls.cast(services.get(cls.getName()).get());
	}

	/** One step of the device: timers due in the next 50 ms, screens started, screens finished. */
	public boolean step() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		if (withServices && runServices()) return true;
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			try {
				launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			}
			catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			return true;
		}
		if (!stack.isEmpty() && current().isFinishing()) {
			ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
			Intent request = requests.remove(requests.size() - 1);
			if (!stopped.remove(done)) done.pause().stop();
			done.destroy();
			if (stack.isEmpty()) return true;
			Activity parent = current();
			if (!parent.isFinishing()) {
				shadowOf(parent).receiveResult(request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
				if (stopped.remove(top())) top().restart();
				top().resume();
				report(parent);
			}
			return true;
		}
		Thread.sleep(10);
		return false;
	}

	/** Runs the device until the condition holds, or fails after maxMillis of real time. */
	public void until(BooleanSupplier condition, long maxMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + maxMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; on " + describe(current()));
			step();
		}
	}

	/** Runs the device until it shows an activity of the class. */
	public <T extends Activity> T until(Class<T> cls) throws InterruptedException {
		until(() -> cls.isInstance(current()) && !current().isFinishing(), 15000);
		return cls.cast(current());
	}

	/** Runs the device until nothing has happened for quietMillis: the app waits for a person. */
	public void settle(long quietMillis, long maxMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + maxMillis, quiet = System.currentTimeMillis();
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < quietMillis) {
			if (step()) quiet = System.currentTimeMillis();
		}
	}

	private void report(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		String text = describe(activity);
		shown.add(text);
		if (print) System.out.println("SCREEN " + text);
	}

	/** The activity's class and its visible texts, with those of a dialog that shows over it. */
	public static String describe(Activity activity) {
		if (activity == null) return "(none)";
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(':');
		texts(activity.getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), sb.append(" | dialog:"));
		if (ShadowToast.getTextOfLatestToast() != null) sb.append(" | toast: ").append(ShadowToast.getTextOfLatestToast());
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) sb.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), sb);
		}
	}

	/** Draws the current screen into a PNG file. */
	public void savePicture(File file) throws Exception {
		View view = current().getWindow().getDecorView();
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
