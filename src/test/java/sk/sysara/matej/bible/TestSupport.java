package sk.sysara.matej.bible;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import sk.sysara.matej.bible.base.AppFolder;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.menu.BasePopupMenu;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.localservices.LoadBibleRequest;
import sk.sysara.matej.bible.db.model.BibleInfo;

/** Shared steps of the tests: the app, its background work, Bibles loaded through the app's own import. */
public final class TestSupport {

	private TestSupport() {
	}

	public static BibleApplication app() {
		return (BibleApplication) RuntimeEnvironment.getApplication();
	}

	/** Lets the app's AsyncTasks finish and the main looper run what they post, until all is quiet. */
	public static void waitForTasks() {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) BibleApplication.THREAD_POOL_EXECUTOR;
		// Idle workers end at once, so a new task always starts a thread that counts as busy until it ends or waits.
		executor.setKeepAliveTime(1, java.util.concurrent.TimeUnit.NANOSECONDS);
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 3) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = !executor.getQueue().isEmpty() || workerBusy();
			quiet = busy ? 0 : quiet + 1;
			if (System.currentTimeMillis() > end) {
				for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
					if (e.getKey().getName().startsWith("AppAsyncTask")) System.err.println(e.getKey() + java.util.Arrays.toString(e.getValue()).replace(", ", "\n  "));
				}
				throw new AssertionError("background work did not end");
			}
			try {
				Thread.sleep(busy ? 20 : 5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * A worker of the app's pool is busy unless it waits for a request of the navigator's chapter
	 * and titles loaders, whose queues and working flags tell whether a request is pending.
	 */
	private static boolean workerBusy() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (!e.getKey().getName().startsWith("AppAsyncTask")) continue;
			String stack = java.util.Arrays.toString(e.getValue());
			Thread.State state = e.getKey().getState();
			boolean waiting = (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING)
					&& stack.contains("ArrayBlockingQueue.take");
			if (!waiting) return true;
		}
		for (String loader : new String[] {"chapterLoader", "titlesLoader"}) {
			Object task = ReflectionHelpers.getField(app().getBibleNavigator(), loader);
			if (task != null && ((Boolean) ReflectionHelpers.getField(task, "working")
					|| !((java.util.Collection<?>) ReflectionHelpers.getField(task, "queue")).isEmpty())) return true;
		}
		return false;
	}

	/** Copies a test resource to a file of the app's cache and returns it. */
	public static File resourceFile(String resource, String fileName) throws IOException {
		File file = new File(app().getCacheDir(), fileName);
		try (InputStream in = TestSupport.class.getResourceAsStream("/" + resource)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	public static void acceptTerms() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(app().getString(R.string.pref_key_accept_terms_and_conditions), true)
				.putBoolean(app().getString(R.string.pref_key_initialized_theme), true).apply();
	}

	/** Loads a Bible file through the app's own import service into the app's first folder. */
	public static BibleInfo importBible(String resource) throws Exception {
		File file = resourceFile(resource, new File(resource).getName());
		LoadBibleRequest request = new LoadBibleRequest(0);
		request.setSourceUriBible(Uri.fromFile(file));
		request.setAppFolder(AppFolder.getAppFolders(app()).get(0));
		if (!app().startService(request)) throw new AssertionError("load service did not start");
		waitForTasks();
		List<BibleInfo> bibles = app().getAppDbHelper().getBibleInfoDao().queryForAll();
		return bibles.get(bibles.size() - 1);
	}

	/** The activity's bar menu, built and prepared as its menu button does. */
	public static BaseMenu barMenu(BaseActivity activity) {
		BaseMenu menu = new BasePopupMenu(activity).getMenu();
		activity.onCreateBarMenu(menu);
		activity.onPrepareBarMenu(menu);
		return menu;
	}

	/** Starts an activity as the app does and lets it settle. */
	public static <A extends Activity> A start(Class<A> type, Intent intent) {
		ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
		waitForTasks();
		return controller.get();
	}

	/** The next activity that the given one started, built from its intent and started. */
	public static Activity startNext(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) throw new AssertionError("no activity was started");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return start(type, next);
	}

	/**
	 * On a device, Activity.showDialog creates a managed dialog before onPrepareDialog; Robolectric's
	 * showDialog does not, so a dialog's views and buttons are not there yet when it is prepared. The device's
	 * own showDialog runs here instead.
	 */
	@Implements(android.app.Activity.class)
	public static class DeviceDialogs extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(ActivityDialogs.class, real).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(ActivityDialogs.class, real).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(ActivityDialogs.class, real).removeDialog(id);
		}
	}

	@ForType(android.app.Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
