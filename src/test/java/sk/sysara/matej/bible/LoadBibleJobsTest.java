/*
 * Drives LoadActivity the way a user would: the Bible list's menu opens it, a file comes back as
 * the system picker's answer, the import button runs, and the list takes the screen's result and
 * refills. Input files are either test resources or files built in the cache folder: a zip of two
 * Bibles, a gzipped XML, or a copy of an installed database. The tests then check the summary
 * text, the chosen Bibles, the destination folder, override prompts, messages and stored book
 * names. openLoad keeps the intent that started LoadActivity in toLoad, so importAndReturn must
 * follow an openLoad on the same list.
 */
package sk.sysara.matej.bible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.sysara.matej.bible.BibleListJobsTest.IMPORT_BIBLE_ID;
import static sk.sysara.matej.bible.BibleListJobsTest.barMenuItem;
import static sk.sysara.matej.bible.BibleListJobsTest.bibles;
import static sk.sysara.matej.bible.BibleListJobsTest.button;
import static sk.sysara.matej.bible.BibleListJobsTest.dialogTexts;
import static sk.sysara.matej.bible.BibleListJobsTest.launch;
import static sk.sysara.matej.bible.BibleListJobsTest.listView;
import static sk.sysara.matej.bible.BibleListJobsTest.listWith;
import static sk.sysara.matej.bible.BibleListJobsTest.row;
import static sk.sysara.matej.bible.TestSupport.app;
import static sk.sysara.matej.bible.TestSupport.waitForTasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.sysara.matej.bible.base.AppFolder;
import sk.sysara.matej.bible.base.activity.SimpleListActivity;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.gui.BibleListActivity;
import sk.sysara.matej.bible.gui.LoadActivity;

/** Importing Bibles from files through LoadActivity, opened from the Bible list's menu. */
@RunWith(RobolectricTestRunner.class)
public class LoadBibleJobsTest {

	@Test
	public void importsChosenBiblesOfAZipIntoTheChosenFolder() throws Exception {
		BibleListActivity list = listWith();
		LoadActivity load = openLoad(list);
		File zip = new File(app().getCacheDir(), "two.zip");
		// Both entries sit under a bibles/ folder inside the zip, under the same paths as the
		// resources copied into them.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] {"tiny.xml", "other.xml"}) {
				out.putNextEntry(new ZipEntry("bibles/" + name));
				copy("bibles/" + name, out);
			}
		}
		pick(load, zip);
		// The count reads selected/found, so (2/2) shows that both Bibles of the zip start out
		// chosen.
		assertTrue(fileContent(load).startsWith(app().getString(R.string.file_content_selected_bibles) + " (2/2)"));

		load.findViewById(R.id.buttonSelection).performClick();
		Intent toSelection = shadowOf(load).getNextStartedActivity();
		SimpleListActivity selection = launch(SimpleListActivity.class, toSelection).get();
		assertEquals(List.of("Tiny KJV", "Other Bible"), List.of(row(selection, 0).get(0), row(selection, 1).get(0)));
		// The chooser opens with both rows checked, so these two clicks uncheck both, and the
		// confirm below is refused.
		BibleListJobsTest.clickRow(selection, 0);
		BibleListJobsTest.clickRow(selection, 1);
		selection.findViewById(R.id.buttonConfirm).performClick(); // none is selected: refused
		assertEquals(app().getString(R.string.simple_list_select_some_item), ShadowToast.getTextOfLatestToast());
		assertFalse(selection.isFinishing());
		BibleListJobsTest.clickRow(selection, 0);
		selection.findViewById(R.id.buttonConfirm).performClick();
		// The chooser is not run through a real back stack, so its result code and data are handed
		// to LoadActivity here.
		shadowOf(load).receiveResult(toSelection, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
		assertTrue(fileContent(load).endsWith("(1/2):\n- Tiny KJV"));

		Spinner folders = (Spinner) load.findViewById(R.id.spinnerDestLocation);
		// The spinner offers one entry per app folder.
		assertEquals(AppFolder.getAppFolders(app()).size(), folders.getCount());
		folders.setSelection(1);
		// The wait lets any background work started by the new selection finish before the import
		// reads it.
		waitForTasks();
		importAndReturn(list, load, R.string.importing_bible_successful);
		assertEquals(1, listView(list).getCount());
		// The fourth text of a list row tells where the Bible is stored; with folder 1 chosen, it
		// starts with the internal memory label.
		assertTrue(row(list, 0).get(3).startsWith(app().getString(R.string.location_internal_memory)));
		// the chosen folder is kept for the next import
		assertEquals(1, ((Spinner) openLoad(list).findViewById(R.id.spinnerDestLocation)).getSelectedItemPosition());
	}

	@Test
	public void importsXmlAndGzippedXmlAndClosesWhenThePickerIsCancelled() throws Exception {
		BibleListActivity list = listWith();
		LoadActivity load = openLoad(list);
		load.findViewById(R.id.buttonImportBible).performClick(); // no file yet
		// Importing with no file picked is refused with a toast, and the screen stays open.
		assertEquals(app().getString(R.string.msg_select_source_file), ShadowToast.getTextOfLatestToast());
		pick(load, TestSupport.resourceFile("bibles/tiny.xml", "tiny.xml"));
		importAndReturn(list, load, R.string.importing_bible_successful);

		// A gzip-compressed copy of other.xml checks that compressed XML imports like plain XML.
		File gz = new File(app().getCacheDir(), "other.xml.gz");
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			copy("bibles/other.xml", out);
		}
		// A new LoadActivity is opened, because importAndReturn left the previous one through
		// onBackPressed.
		load = openLoad(list);
		pick(load, gz);
		assertTrue(fileContent(load).endsWith(":\n- Other Bible"));
		importAndReturn(list, load, R.string.importing_bible_successful);
		assertEquals(List.of("Tiny KJV", "Other Bible"), List.of(row(list, 0).get(0), row(list, 1).get(0)));
		// Texts 1 and 2 of the second row hold the language and the description, and the
		// description is shown with a leading tab.
		assertEquals(List.of("SK", "\tA second test bible"), row(list, 1).subList(1, 3));

		load = openLoad(list); // the picker opens at once; cancelling it with no file closes the screen
		// The picker that opened on its own is answered with RESULT_CANCELED and no data.
		shadowOf(load).receiveResult(shadowOf(load).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(load.isFinishing());
	}

	@Test
	public void readyBibleOfAnInstalledNameIsSkippedOrOverridden() throws Exception {
		BibleListActivity list = listWith("bibles/tiny.xml");
		BibleInfo installed = bibles().get(0);
		// The installed database is found through its stored path and copied as a .bible file, so
		// the import sees a ready Bible whose name is already installed.
		File installedFile = new File(new BibleDbUtil().getDbPath(installed));
		File ready = new File(app().getCacheDir(), "tiny.bible");
		Files.copy(installedFile.toPath(), ready.toPath());

		LoadActivity load = openLoad(list);
		pick(load, ready);
		assertTrue(fileContent(load).endsWith(":\n- Tiny KJV"));
		load.findViewById(R.id.buttonImportBible).performClick();
		assertTrue(dialogTexts().contains(app().getString(R.string.msg_override_for_bible_singular) + "\n\n- Tiny KJV"));
		// Declining the override leaves the installed database as the only one.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of(installed.getDbName()), dbNames());

		load.findViewById(R.id.buttonImportBible).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.importing_bible_successful), ShadowToast.getTextOfLatestToast());
		BibleInfo imported = bibles().get(0);
		// Overriding stores the Bible under a new database name, and the old file is deleted.
		assertEquals(List.of("000002.db"), dbNames());
		assertEquals(List.of("Tiny KJV", "ENG", "Three-book test bible"), List.of(imported.getName(), imported.getLanguage(), imported.getDescription()));
		assertFalse(installedFile.exists());
		// The new database holds the 9 verses of the copied one.
		assertEquals(9, app().getBibleDbHelper(new BibleDbUtil().getDbPath(imported)).getVerseDao().countOf());
	}

	@Test
	public void brokenFileShowsItsMessageAndLeavesNothing() throws Exception {
		BibleListActivity list = listWith();
		LoadActivity load = openLoad(list);
		pick(load, TestSupport.resourceFile("bibles/broken.xml", "broken.xml"));
		importAndReturn(list, load, R.string.importing_bible_exception);
		assertEquals(0, listView(list).getCount());
		// Folder 0 is the default destination and must hold nothing after the failed import;
		// File.list returns null when the folder does not exist, so both cases pass.
		String[] left = AppFolder.getAppFolders(app()).get(0).getFolder().list();
		assertTrue(left == null || left.length == 0);
	}

	@Test
	public void bookNamesMissingFromTheFileAreTakenFromKjv() throws Exception {
		BibleListActivity list = listWith();
		LoadActivity load = openLoad(list);
		pick(load, TestSupport.resourceFile("bibles/nonames.xml", "nonames.xml"));
		assertTrue(fileContent(load).endsWith(":\n- Nameless Bible"));
		importAndReturn(list, load, R.string.importing_bible_successful);
		BibleMap map = bibleMap(bibles().get(0));
		// The file gives no book names, so names and short names come from the KJV for the three
		// books it holds; verse counts are read at indices 1, 2 and 3.
		assertArrayEquals(new String[] {"2 John", "3 John", "Jude"}, map.getBookNames());
		assertArrayEquals(new String[] {"2John", "3John", "Jude"}, map.getBookShortNames());
		assertEquals(List.of(13, 14, 25), List.of(map.getCountVerseInBook(1), map.getCountVerseInBook(2), map.getCountVerseInBook(3)));
	}

	@Test
	public void missingShortNamesAreTakenFromKjvOnlyWhenMostNamesMatch() throws Exception {
		TestSupport.acceptTerms();
		// Both book names in named.xml are known to the KJV, so their KJV short names are used.
		assertArrayEquals(new String[] {"Gen", "Exod"}, bibleMap(TestSupport.importBible("bibles/named.xml")).getBookShortNames());
		// one name of three is unknown to the KJV (over a fifth): the full names stay as short names
		assertArrayEquals(new String[] {"Genesis", "Exodus", "Tobit"}, bibleMap(TestSupport.importBible("bibles/apocrypha.xml")).getBookShortNames());
	}

	// ---- shared steps

	private Intent toLoad;

	/** LoadActivity as the list's menu opens it; the first time, its hint dialog is confirmed. */
	private LoadActivity openLoad(BibleListActivity list) {
		// Choosing the import item makes the list start LoadActivity, and that intent is kept in
		// toLoad for importAndReturn.
		barMenuItem(list, IMPORT_BIBLE_ID);
		toLoad = shadowOf(list).getNextStartedActivity();
		LoadActivity load = launch(LoadActivity.class, toLoad).get();
		// The text check confirms only the hint dialog, and later opens show no hint, so they
		// leave the latest dialog alone.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& dialogTexts().contains(app().getString(R.string.how_to_get_file_title))) {
			button(DialogInterface.BUTTON_POSITIVE);
		}
		return load;
	}

	/** Chooses a file as the system picker would answer the app's ACTION_OPEN_DOCUMENT. */
	private static void pick(LoadActivity load, File file) {
		Intent picker = shadowOf(load).getNextStartedActivity();
		// LoadActivity may start the picker on its own when opened; if it has not, the choose
		// button starts it.
		if (picker == null) {
			load.findViewById(R.id.buttonChooseBible).performClick();
			picker = shadowOf(load).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		shadowOf(load).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The wait lets the work started by the picked file finish before the caller checks the
		// summary.
		waitForTasks();
	}

	/** Imports, checks the message, and goes back to the list, which refills. */
	private void importAndReturn(BibleListActivity list, LoadActivity load, int message) {
		load.findViewById(R.id.buttonImportBible).performClick();
		// The progress dialog is taken right after the click, before the tasks run, so it can be
		// checked to be gone once they finish.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitForTasks();
		assertFalse(progress.isShowing());
		assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast());
		// Back finishes LoadActivity, and its result goes to the list through the request openLoad
		// kept, which makes the list refill.
		load.onBackPressed();
		shadowOf(list).receiveResult(toLoad, shadowOf(load).getResultCode(), shadowOf(load).getResultIntent());
	}

	private static String fileContent(LoadActivity load) {
		return ((TextView) load.findViewById(R.id.textViewFileContent)).getText().toString();
	}

	private static void copy(String resource, OutputStream out) throws Exception {
		// The leading slash makes the name resolve from the classpath root, not from this class's
		// package.
		try (InputStream in = LoadBibleJobsTest.class.getResourceAsStream("/" + resource)) {
			in.transferTo(out);
		}
	}

	private static BibleMap bibleMap(BibleInfo bible) throws Exception {
		// Opens the Bible's own database and reads the map of its first Bible row.
		return app().getBibleDbHelper(new BibleDbUtil().getDbPath(bible)).getBibleDao().queryForAll().get(0).getBibleMap();
	}

	private static List<String> dbNames() throws Exception {
		// Database names, in the order bibles() returns them.
		return bibles().stream().map(BibleInfo::getDbName).toList();
	}
}
