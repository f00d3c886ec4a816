/*
 * Runs the app's module download end to end under Robolectric. Each test builds a catalogue in a
 * temporary folder, serves it with ModuleServer, then walks from the reader to the Bible list, on
 * to the download screen and back. openDownload and nextList fill the reader, list, toList and
 * toLoad fields, which open, backToList and the restore test later reuse, so openDownload must run
 * first. Results pass between screens by finishing one activity and handing its result code and
 * intent to the activity that started it.
 */
package sk.sysara.matej.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.sysara.matej.bible.TestSupport.app;
import static sk.sysara.matej.bible.TestSupport.waitForTasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import downloads.ModuleServer;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.gui.BibleListActivity;
import sk.sysara.matej.bible.gui.BibleViewActivity;
import sk.sysara.matej.bible.gui.LoadModuleActivity;

/** Module download from the Bible list, against the stand-in server on the proxy port of surefire's argLine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.DeviceDialogs.class)
public class DownloadJobsTest {

	/** BibleListActivity's bar menu id of "Download Bible". */
	private static final int DOWNLOAD_BIBLE_ID = 7;

	/**
	 * Root that the server publishes: each top folder is a language row, and its files are the
	 * modules counted on that row.
	 */
	@Rule
	public final TemporaryFolder modules = new TemporaryFolder();
	/**
	 * Created fresh for each test and stopped after it, so the fixed port is free again for the
	 * next test.
	 */
	private ModuleServer server;
	/**
	 * Kept as a controller so the reader can be paused, restarted and handed the list's result
	 * like a real back stack.
	 */
	private ActivityController<BibleViewActivity> reader;
	private ActivityController<BibleListActivity> list;
	/**
	 * The intent that started the list, used as the request key when the list's result is
	 * delivered to the reader.
	 */
	private Intent toList;
	/**
	 * Reused both to deliver the download screen's result and to rebuild that screen in the
	 * restore test.
	 */
	private Intent toLoad;

	@Before
	public void startServer() throws Exception {
		File english = modules.newFolder("English");
		copy("bibles/tiny.xml", new File(english, "tiny.xml"));
		// The zip holds other.xml, so the catalogue has one plain and one zipped module and both
		// download paths are run.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(english, "other.zip")))) {
			zip.putNextEntry(new ZipEntry("other.xml"));
			copy("bibles/other.xml", zip);
		}
		server = new ModuleServer(modules.getRoot(), 38123);
		TestSupport.acceptTerms();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void downloadsAnXmlAndAZippedModuleThatOpenInTheReader() throws Exception {
		LoadModuleActivity load = openDownload();
		// Row texts are the folder name, a "Folder" label and the module count, here 2 for
		// tiny.xml and other.zip.
		assertEquals(Arrays.asList("English", "Folder", "2"), row(load, 0));
		clickRow(load, 0);
		// The plain XML row shows its title, while the zipped module only shows its file name
		// without the extension.
		assertEquals("Tiny KJV", row(load, 0).get(0));
		assertEquals("other", row(load, 1).get(0));
		// The description line is indented by four non-breaking spaces.
		assertTrue(download(load, 0).containsAll(Arrays.asList("Tiny KJV", "Description\n\u00A0\u00A0\u00A0\u00A0Three-book test bible")));
		assertEquals(app().getString(R.string.downloading_bible_successful), ShadowToast.getTextOfLatestToast());
		download(load, 1);
		assertEquals(app().getString(R.string.downloading_bible_successful), ShadowToast.getTextOfLatestToast());
		// The fourth text of a row changes once its module is on the device.
		assertEquals("Downloaded", row(load, 1).get(3));
		backToList(load);
		assertEquals(Arrays.asList("Tiny KJV", "Other Bible"), names(list.get()));

		assertTrue(open("Other Bible").contains("1.  At the start God made the sky and the land."));
		// Returning to the list through the title bar means the reader starts a new list, which
		// nextList then picks up.
		withText(reader.get().getWindow().getDecorView(), "Other Bible").performClick(); // the Bible button of the title bar
		list = nextList();
		assertTrue(open("Tiny KJV").contains("1.  In the beginning God created the heaven and the earth."));
	}

	@Test
	public void unsupportedAppVersionAndMissingModuleShowTheirMessages() throws Exception {
		// With this file set to "2000:" the screen shows the version message instead of the
		// catalogue.
		File supported = modules.newFile("supportedAppVersion.txt");
		Files.write(supported.toPath(), "2000:".getBytes());
		LoadModuleActivity load = openDownload();
		TextView error = (TextView) load.findViewById(R.id.textViewConError);
		assertEquals(app().getString(R.string.load_module_supported_app_version, "3.1.7"), error.getText().toString());

		Files.write(supported.toPath(), ":1017".getBytes());
		// Tapping the error text loads again, now with ":1017", which the screen accepts.
		error.performClick();
		waitForTasks();
		clickRow(load, 0);
		// Deleting the file after the catalogue is listed makes the download itself fail, giving
		// the IO error toast.
		assertTrue(new File(modules.getRoot(), "English/tiny.xml").delete());
		download(load, 0);
		assertEquals(app().getString(R.string.downloading_bible_io_exception), ShadowToast.getTextOfLatestToast());
		backToList(load);
		assertEquals(Arrays.asList(), names(list.get()));

		// A new visit compares version.txt with the stored list and loads the changed catalogue.
		list.get().onBarMenuItemSelected(menu(list.get()).findItem(DOWNLOAD_BIBLE_ID));
		// The second visit finds the changed folder, whose count drops from 2 to 1.
		load = TestSupport.start(LoadModuleActivity.class, shadowOf(list.get()).getNextStartedActivity());
		assertEquals(Arrays.asList("English", "Folder", "1"), row(load, 0));
	}

	@Test
	public void screenMadeAgainAfterTheProcessEndedListsTheModules() throws Exception {
		openDownload();
		Bundle state = new Bundle();
		// The first instance only supplies saved state; the second is built from that state alone.
		Robolectric.buildActivity(LoadModuleActivity.class, toLoad).setup().saveInstanceState(state);
		// the new process has the saved state, but not the loader that the screen kept
		LoadModuleActivity restored = Robolectric.buildActivity(LoadModuleActivity.class, toLoad).setup(state).get();
		waitForTasks();
		assertEquals(Arrays.asList("English", "Folder", "2"), row(restored, 0));
	}

	/** The reader starts the Bible list (no Bible yet), whose menu opens the download screen. */
	private LoadModuleActivity openDownload() throws Exception {
		reader = Robolectric.buildActivity(BibleViewActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		waitForTasks();
		list = nextList();
		list.get().onBarMenuItemSelected(menu(list.get()).findItem(DOWNLOAD_BIBLE_ID));
		toLoad = shadowOf(list.get()).getNextStartedActivity();
		return TestSupport.start(LoadModuleActivity.class, toLoad);
	}

	/** The Bible list that the reader started, the reader stopped behind it. */
	private ActivityController<BibleListActivity> nextList() {
		// The reader is paused and stopped as it would be behind the list it started.
		toList = shadowOf(reader.get()).getNextStartedActivity();
		reader.pause().stop();
		ActivityController<BibleListActivity> started = Robolectric.buildActivity(BibleListActivity.class, toList).setup();
		waitForTasks();
		return started;
	}

	/** Taps the Bible in the list and returns what the reader then shows. */
	private String open(String name) {
		// A tap on a Bible finishes the list with a result rather than starting the reader again.
		clickRow(list.get(), names(list.get()).indexOf(name));
		assertTrue(list.get().isFinishing());
		// The reader must be restarted before it takes the result and resumed afterwards, so that
		// it loads the chosen Bible.
		reader.restart();
		shadowOf(reader.get()).receiveResult(toList, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
		reader.resume();
		waitForTasks();
		List<String> texts = AppStartTest.texts(reader.get().getWindow().getDecorView());
		// The first text of the reader window is the title, which must be the chosen Bible's name.
		assertEquals(name, texts.get(0));
		return String.join("\n", texts);
	}

	private void backToList(LoadModuleActivity load) {
		load.finish();
		// The list receives the download screen's result under toLoad, so it can reload its names.
		shadowOf(list.get()).receiveResult(toLoad, shadowOf(load).getResultCode(), shadowOf(load).getResultIntent());
		waitForTasks();
	}

	private static BaseMenu menu(BaseActivity activity) {
		return TestSupport.barMenu(activity);
	}

	/**
	 * Searches depth first and returns the first TextView whose whole text matches, or null when
	 * none does.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static List<String> names(Activity bibleList) {
		List<String> names = new ArrayList<>();
		// Only the first text of each row is kept, which is the Bible's name.
		for (int i = 0; i < listView(bibleList).getCount(); i++) names.add(row(bibleList, i).get(0));
		return names;
	}

	/** Taps a file row and the confirm dialog's download button; returns what the dialog showed. */
	private static List<String> download(Activity load, int position) {
		clickRow(load, position);
		// The row tap is expected to have opened this confirmation as the latest dialog.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> texts = AppStartTest.texts(confirm.getWindow().getDecorView());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForTasks();
		return texts;
	}

	private static ListView listView(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static void clickRow(Activity activity, int position) {
		// Each tap also waits for background tasks, so the next read sees the loaded rows.
		shadowOf(listView(activity)).performItemClick(position);
		waitForTasks();
	}

	private static List<String> row(Activity activity, int position) {
		ListView listView = listView(activity);
		// A null convertView makes the adapter build a new row each time, so the texts reflect
		// current data.
		return AppStartTest.texts(listView.getAdapter().getView(position, null, listView));
	}

	private static void copy(String resource, File to) throws Exception {
		try (FileOutputStream out = new FileOutputStream(to)) {
			copy(resource, out);
		}
	}

	private static void copy(String resource, java.io.OutputStream out) throws Exception {
		// The leading slash resolves the resource from the classpath root, not this class's
		// package.
		try (InputStream in = DownloadJobsTest.class.getResourceAsStream("/" + resource)) {
			in.transferTo(out);
		}
	}
}
