/*
 * Exercises import and export of Bible data through the real activities under Robolectric: the
 * launcher opens the Bible list, whose context and bar menus reach Manage data and the Tools
 * preferences, and those start ImportActivity or ExportActivity. File pickers are answered with
 * files in the cache directory, spinners are set by SpinnerItem id, a warning dialog is accepted
 * when it shows, and each outcome is read from the last toast and from the Bible databases. Before
 * each test two Bibles are imported and the first is given bookmarks, a note and a tag. One test
 * drives ImportExportRequest directly and observes service 2's responses; the static warned flag
 * is shared state that runImport writes.
 */
package sk.sysara.matej.bible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.widget.support.SpinnerItem;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.data.Tag;
import sk.sysara.matej.bible.core.data.TagManager;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.core.localservices.ImportExportRequest;
import sk.sysara.matej.bible.core.localservices.ImportExportResponse;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.db.model.Bookmark;
import sk.sysara.matej.bible.db.model.Note;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.db.model.Verse;
import sk.sysara.matej.bible.gui.BibleListActivity;
import sk.sysara.matej.bible.gui.BibleMappingListActivity;
import sk.sysara.matej.bible.gui.BibleViewActivity;
import sk.sysara.matej.bible.gui.ExportActivity;
import sk.sysara.matej.bible.gui.ImportActivity;
import sk.sysara.matej.bible.gui.ManageBibleDataActivity;
import sk.sysara.matej.bible.gui.support.MappingAdapter;

/**
 * Jobs of a Bible's data: Manage data, the import options, preferences, backup and recovery, cross
 * references, run from the launcher on Bibles loaded through the app's own import.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTransferJobsTest {

	private static final int MANAGE_DATA_ID = 6; // BibleListActivity's context menu item "Manage data"
	private static final int PREFERENCES_ID = 10; // BibleListActivity's bar menu item "Preferences"
	/**
	 * SKIP is the collision action id that keeps existing data; the other action ids appear as
	 * literals with their meaning noted where used.
	 */
	private static final int SKIP = 1;

	/** Whether the last import warned that its file comes from another Bible. */
	private static boolean warned;
	/**
	 * Both are set anew by loadBibles before each test.
	 */
	private BibleInfo tiny;
	private BibleInfo other;

	/** Tiny KJV (a title and a note of its own) gets two bookmarks, a note in the middle of 1:1 and a tag on Gn 1:1 and John 1:1. */
	@Before
	public void loadBibles() throws Exception {
		TestSupport.acceptTerms();
		tiny = TestSupport.importBible("bibles/tiny.xml");
		other = TestSupport.importBible("bibles/other.xml");
		BibleDbHelper db = db(tiny);
		// These two bookmark positions are the ones the imports are later checked against.
		db.getBookmarkDao().create(new Bookmark("b1", "d1", pos(1, 1, 2), new Date()));
		db.getBookmarkDao().create(new Bookmark("b2", null, pos(2, 1, 1), new Date()));
		// The 16 is the note's index in the text of verse 1:1, as the notes mode test traces.
		db.getNoteDao().create(new Note(1, 1, 1, 16, (short) 0, "mid", 0xff0000ff));
		Bible bible = db.getBibleDao().queryForAll().get(0);
		TagManager tags = bible.getTagManager();
		// createNewTag returns the new tag's id, and getLongBlocks turns that id into the block
		// array that verses store for their tags.
		long[] love = tags.getLongBlocks(new int[] {tags.createNewTag("love", "", 0xff00ff00)});
		// createNewTag changed the tag manager held in the Bible row, so that row is updated
		// before verses refer to the tag.
		db.getBibleDao().update(bible);
		// Book 3 is John, which has no place in the Other Bible, so exports from Tiny always carry
		// something foreign.
		for (int position : new int[] {pos(1, 1, 1), pos(3, 1, 1)}) {
			Verse verse = db.getVerseDao().queryForId(position);
			verse.setTagBlocks(love);
			db.getVerseDao().update(verse);
		}
	}

	@Test
	public void manageDataShowsCountsExportsImportsAndDeletesEachKind() throws Exception {
		ManageBibleDataActivity source = manage(tiny);
		// The counts are titles, bookmarks and notes; Tiny's own title and note add to the
		// bookmarks and note made in loadBibles.
		assertEquals("Tiny KJV 1 2 2 Created tags: 1   Free tags: 127", details(source));
		File bible = exported(source, R.id.buttonExportBible);
		// Exporting the Bible writes a byte-for-byte copy of its database file.
		assertArrayEquals(Files.readAllBytes(new File(path(tiny)).toPath()), Files.readAllBytes(bible.toPath()));

		ManageBibleDataActivity target = manage(other);
		assertEquals("Other Bible 0 0 0 Created tags: 0   Free tags: 128", details(target));
		int[][] buttons = {{R.id.buttonExportTitles, R.id.buttonImportTitles}, {R.id.buttonExportBookmarks, R.id.buttonImportBookmarks},
				{R.id.buttonExportNotes, R.id.buttonImportNotes}, {R.id.buttonExportTags, R.id.buttonImportTags}};
		for (int[] button : buttons) {
			// Each kind is exported from Tiny and imported into Other; importInto answers the
			// warning and returns the toast.
			assertEquals(string(R.string.import_success_msg), importInto(target, button[1], exported(source, button[0])));
			assertTrue(warned); // the files come from a Bible with other books
		}
		// John 1:1 and its tag have no place in the Other Bible
		assertEquals("Other Bible 1 2 2 Created tags: 1   Free tags: 127", details(target));
		assertEquals(Arrays.asList(pos(1, 1, 2), pos(2, 1, 1)), bookmarks(other));
		// Genesis 1:1 keeps the love tag in the Other Bible.
		assertEquals(Arrays.asList("love"), tags(other, pos(1, 1, 1)));

		for (int button : new int[] {R.id.buttonDeleteTitles, R.id.buttonDeleteBookmarks, R.id.buttonDeleteNotes, R.id.buttonDeleteTags}) {
			// Each delete asks for confirmation; its positive button is pressed and the task
			// waited for before the next.
			target.findViewById(button).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.waitForTasks();
		}
		assertEquals("Other Bible 0 0 0 Created tags: 0   Free tags: 128", details(target));
		// Deleting tags also clears them from the verses, not only from the tag list.
		assertEquals(Collections.emptyList(), tags(other, pos(1, 1, 1)));
	}

	@Test
	public void importCollisionActionsSkipAddUpdateMergeAndOverride() throws Exception {
		ManageBibleDataActivity manage = manage(tiny);
		// Exports are taken first and Tiny is changed afterwards, so every import meets colliding
		// rows with different content.
		File titles = exported(manage, R.id.buttonExportTitles), bookmarks = exported(manage, R.id.buttonExportBookmarks);
		File notes = exported(manage, R.id.buttonExportNotes), tags = exported(manage, R.id.buttonExportTags);
		BibleDbHelper db = db(tiny);
		// Titles are keyed by position, as queryForId with a position below shows.
		db.getTitleDao().update(new Title("Changed", pos(1, 1, 1)));
		db.getNoteDao().updateRaw("UPDATE note SET text = ? WHERE text = ?", "mine", "mid");
		Bible bible = db.getBibleDao().queryForAll().get(0);
		// Only the tag's colour changes; its id and name stay, so the import matches it.
		bible.getTagManager().updateTag(bible.getTagManager().getActiveTags().get(0).getIdTag(), "love", "", 0xffff0000);
		db.getBibleDao().update(bible);

		int collision = R.id.spinnerCollisionAction;
		// Skip leaves the two bookmarks; action 0 adds the same two again, giving four.
		importInto(manage, R.id.buttonImportBookmarks, bookmarks, collision, SKIP);
		assertEquals("2", text(manage, R.id.textViewBookmarksDetail));
		importInto(manage, R.id.buttonImportBookmarks, bookmarks, collision, 0); // import anyway
		assertEquals("4", text(manage, R.id.textViewBookmarksDetail));

		importInto(manage, R.id.buttonImportTitles, titles, collision, SKIP);
		// Skip leaves the changed title.
		assertEquals("Changed", db.getTitleDao().queryForId(pos(1, 1, 1)).getText());
		importInto(manage, R.id.buttonImportTitles, titles, collision, 2); // update
		// Update restores the exported title text.
		assertEquals("The Creation", db.getTitleDao().queryForId(pos(1, 1, 1)).getText());

		importInto(manage, R.id.buttonImportNotes, notes, collision, SKIP);
		// Skip keeps only the local note at 1:1.
		assertEquals(Arrays.asList("mine"), notes(tiny, pos(1, 1, 1)));
		importInto(manage, R.id.buttonImportNotes, notes, collision, 4); // merge
		// Merge keeps the local note and adds the imported one after it in note order.
		assertEquals(Arrays.asList("mine", "mid"), notes(tiny, pos(1, 1, 1)));
		importInto(manage, R.id.buttonImportNotes, notes, collision, 3); // override
		// Override replaces the local note with the imported one.
		assertEquals(Arrays.asList("mid"), notes(tiny, pos(1, 1, 1)));

		importInto(manage, R.id.buttonImportTags, tags, collision, SKIP);
		// Skip keeps the changed colour; update brings back the exported one.
		assertEquals(0xffff0000, tagColor(tiny));
		importInto(manage, R.id.buttonImportTags, tags, collision, 2); // update
		assertEquals(0xff00ff00, tagColor(tiny));
		// Update changed the existing tag and did not create a second one.
		assertEquals("Created tags: 1   Free tags: 127", text(manage, R.id.textViewTagsDetail));
		// Source and target are the same Bible, so the last import gave no warning.
		assertFalse(warned);
	}

	/** Mapping strategy into a Bible whose books have other names and no numbers: BookMappingTool's alignment fills the mapping. */
	@Test
	public void mappingStrategyFillsClearsAndConfirmsTheBookMapping() throws Exception {
		BibleInfo renamed = TestSupport.importBible("transfer/renamed.xml");
		File bookmarks = exported(manage(tiny), R.id.buttonExportBookmarks);
		ManageBibleDataActivity manage = manage(renamed);
		manage.findViewById(R.id.buttonImportBookmarks).performClick();
		// Starts ImportActivity from the intent that Manage data queued.
		Activity importer = TestSupport.startNext(manage);
		pick(importer, bookmarks);
		// choose finds the spinner item whose id is the mapping strategy.
		choose(importer, R.id.spinnerImportStrategy, ImportActivity.IMPORT_STRATEGY_MAPPING);

		Map<Integer, Integer> books = new HashMap<>();
		// The expected mapping sends each of books 1 to 3 to the same number.
		for (int book = 1; book <= 3; book++) books.put(book, book);
		// Two rounds: the first confirms a cleared mapping, the second clears it and fills it
		// again automatically before confirming.
		for (boolean clear : new boolean[] {true, false}) {
			importer.findViewById(R.id.buttonImport).performClick();
			// Kept so the mapping screen's result can be handed back to the importer.
			Intent intent = shadowOf(importer).peekNextStartedActivity();
			BibleMappingListActivity mapping = (BibleMappingListActivity) TestSupport.startNext(importer);
			// The mapping screen opens already filled by the alignment.
			assertEquals(books, mapping(mapping));
			barMenu(mapping, Menu.FIRST); // clear
			assertEquals(Collections.emptyMap(), mapping(mapping));
			if (!clear) {
				barMenu(mapping, Menu.FIRST + 1); // automatic fill
				assertEquals(books, mapping(mapping));
			}
			mapping.findViewById(R.id.buttonConfirm).performClick();
			// Reset so the toast checked is the one from this import.
			ShadowToast.reset();
			// The mapping result is delivered by hand; the importer then runs the import itself.
			shadowOf(importer).receiveResult(intent, shadowOf(mapping).getResultCode(), shadowOf(mapping).getResultIntent());
			TestSupport.waitForTasks();
			assertEquals(string(R.string.import_success_msg), ShadowToast.getTextOfLatestToast());
			// with the mapping cleared no book has a place to go
			assertEquals(clear ? Collections.emptyList() : Arrays.asList(pos(1, 1, 2), pos(2, 1, 1)), bookmarks(renamed));
		}
	}

	@Test
	public void notesImportPlacesANoteInAnotherVerseTextByEachMode() throws Exception {
		File notes = exported(manage(tiny), R.id.buttonExportNotes);
		ManageBibleDataActivity manage = manage(other);
		List<Integer> indexes = new ArrayList<>();
		for (int mode = 0; mode <= 4; mode++) { // identity, word, sub-sentence, sentence, verse end
			// Override (3) replaces the previous round's note each time, so exactly one mid note
			// is there to read.
			importInto(manage, R.id.buttonImportNotes, notes, R.id.spinnerCollisionAction, 3, R.id.spinnerImportMode, mode);
			// Traced: identity keeps 16; word mode counts three words in, giving 13, right after
			// "At the start "; sub-sentence and sentence give 42, before the full stop; verse end
			// gives 43, the text's length.
			indexes.add(db(other).getNoteDao().queryForEq("text", "mid").get(0).getIndex());
		}
		// "In the beginning| God ..." (16 of 54) into "At the start God made the sky and the land." (43)
		assertEquals(Arrays.asList(16, 13, 42, 42, 43), indexes);
		// Other ends with two notes, mid and the note on 1:2, since override leaves no duplicates.
		assertEquals("2", text(manage, R.id.textViewNotesDetail));
	}

	@Test
	public void importRefusesFilesOfTheWrongKind() throws Exception {
		ManageBibleDataActivity manage = manage(tiny);
		File titles = exported(manage, R.id.buttonExportTitles);
		String wrong = string(R.string.import_wrong_format_file);
		// the task finds a title where a bookmark should be and rolls back
		assertEquals(wrong, importInto(manage, R.id.buttonImportBookmarks, titles));
		// The rollback leaves Tiny's two bookmarks in place.
		assertEquals("2", text(manage, R.id.textViewBookmarksDetail));
		// no export at all: refused before the task, by either strategy
		File xml = TestSupport.resourceFile("bibles/tiny.xml", "tiny.xml");
		assertEquals(wrong, importInto(manage, R.id.buttonImportNotes, xml));
		assertEquals(wrong, importInto(manage, R.id.buttonImportTags, xml, R.id.spinnerImportStrategy, ImportActivity.IMPORT_STRATEGY_MAPPING));
		// A path that was never written gives the missing-file message.
		assertEquals(string(R.string.import_file_does_not_exists), importInto(manage, R.id.buttonImportTitles, file("gone.titles")));
		// No refused import changed any count.
		assertEquals("Tiny KJV 1 2 2 Created tags: 1   Free tags: 127", details(manage));
	}

	/** One export and its import back through ImportExportAsyncTask, started and observed as BibleApplication does. */
	@Test
	public void taskExportsNotesAndImportsThemIntoAnotherBible() throws Exception {
		List<ImportExportResponse> responses = new ArrayList<>();
		// Observing service 2 collects every response the import and export task publishes.
		TestSupport.app().addObserver(2, response -> responses.add((ImportExportResponse) response));
		File notes = file("n.notes");
		// Mode 15 ends with the export message and mode 14 with the import message.
		assertEquals(R.string.export_success_msg, run(15, path(tiny), notes, responses));
		assertEquals(R.string.import_success_msg, run(14, path(other), notes, responses));
		assertEquals(Arrays.asList("mid"), notes(other, pos(1, 1, 1)));
		assertEquals(Arrays.asList("a note"), notes(other, pos(1, 1, 2)));
		// A Bible path with no database file is reported as an unavailable destination.
		assertEquals(R.string.import_destination_bible_unavailable, run(14, path(other) + ".gone", notes, responses));
	}

	@Test
	public void preferencesExportAndImportByEachMode() throws Exception {
		String[] keys = {string(R.string.pref_key_body_textcolor), string(R.string.pref_key_body_textsize),
				string(R.string.pref_key_titles_read_only), string(R.string.pref_key_show_notes)};
		// Values are ints and booleans only, matching what put can write.
		Object[] saved = {0xff123456, 21, true, false};
		Object[] changed = {0xff654321, 9, false, true};
		put(keys, saved);
		PreferenceActivity tools = tools();
		File file = file("p.preferences");
		// clickPreference starts the export screen and pick answers its file picker.
		assertEquals(string(R.string.export_success_msg), pick(clickPreference(tools, R.string.pref_export_preferences), file));
		// import mode and which of colour, text, behavioural and appearance-only keys come back
		int[][] modes = {{0, 1, 1, 1, 1}, {4, 0, 0, 1, 0}, {1, 1, 1, 0, 1}, {2, 1, 0, 0, 0}, {3, 0, 1, 0, 0}, {5, 0, 0, 0, 0}};
		// Each row is a mode id and then one flag per key, in key order; for example {4,0,0,1,0}
		// restores only titles_read_only.
		for (int[] mode : modes) {
			// Each round starts from the changed values, so a restored key shows its saved value.
			put(keys, changed);
			Activity importer = clickPreference(tools, R.string.pref_import_preferences);
			pick(importer, file);
			choose(importer, R.id.spinnerImportMode, mode[0]);
			assertEquals(string(R.string.import_success_msg), runImport(importer));
			Map<String, ?> now = PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).getAll();
			for (int k = 0; k < keys.length; k++) {
				assertEquals("mode " + mode[0] + " " + keys[k], mode[k + 1] == 1 ? saved[k] : changed[k], now.get(keys[k]));
			}
		}
		// a file holding objects of classes that no preference has is refused
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(new HashMap<>(Collections.singletonMap("x", new URI("x:y"))));
		}
		Activity importer = clickPreference(tools, R.string.pref_import_preferences);
		pick(importer, file);
		assertEquals(string(R.string.import_wrong_format_file), runImport(importer));
	}

	@Test
	public void backupAndRecoveryRestoreBiblesAndTheirData() throws Exception {
		PreferenceActivity tools = tools();
		File backup = file("all.backup");
		// The backup is a zip; its entry names are read with Commons Compress in stored order.
		assertEquals(string(R.string.backup_success_msg), pick(clickPreference(tools, R.string.title_data_backup), backup));
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = ZipFile.builder().setFile(backup).get()) {
			zip.getEntries().asIterator().forEachRemaining(entry -> entries.add(entry.getName()));
		}
		// Expected order: an info entry, the app and cross-reference databases, then each Bible
		// database in import order.
		assertEquals(Arrays.asList("info", "app_data.db", "cross_references.db", tiny.getDbName(), other.getDbName()), entries);

		// a zip without the backup's info is refused and leaves the Bibles as they are
		File notBackup = file("other.backup");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(notBackup))) {
			zip.putNextEntry(new ZipEntry(tiny.getDbName()));
			zip.write(Files.readAllBytes(new File(path(tiny)).toPath()));
		}
		assertEquals(string(R.string.import_wrong_format_file), recover(tools, notBackup));
		// The refused recovery keeps both BibleInfo rows.
		assertEquals(2, TestSupport.app().getAppDbHelper().getBibleInfoDao().countOf());

		// data lost after the backup: Tiny's bookmarks and the whole Other Bible
		db(tiny).getBookmarkDao().deleteBuilder().delete();
		// The cached helper for the Bible is closed before its file is deleted.
		TestSupport.app().closeBibleDbHelper(path(other));
		assertTrue(new File(path(other)).delete());
		// Removing the BibleInfo row as well makes the Other Bible wholly gone, not just its file.
		TestSupport.app().getAppDbHelper().getBibleInfoDao().delete(other);

		assertEquals(string(R.string.recovery_success_msg), recover(tools, backup));
		// A fresh Bible list must show both Bibles again.
		ListAdapter bibles = ((ListView) bibleList().findViewById(android.R.id.list)).getAdapter();
		assertEquals(2, bibles.getCount());
		assertEquals(2, db(tiny).getBookmarkDao().countOf());
		// The Other Bible's verse table is restored with its seven verses.
		assertEquals(7, db(other).getVerseDao().countOf());
	}

	/** The cross-reference import and export that no setting opens, started with their intents. */
	@Test
	public void crossReferencesImportFromXmlAndDatabaseAndExport() throws Exception {
		File shipped = file("shipped.refs"), refs = file("all.refs");
		// The export is a SQLite database, which describeRefs reads.
		assertEquals(string(R.string.export_success_msg), exportRefs(shipped));
		assertEquals("Sample KJV references: 18", describeRefs(shipped)); // shipped in the assets, installed at the first start

		File xml = TestSupport.resourceFile("transfer/refs.xml", "refs.xml");
		// Importing the XML replaces the system: the next export holds only its two references.
		assertEquals(string(R.string.import_success_msg), importRefs(xml));
		assertEquals(string(R.string.export_success_msg), exportRefs(refs));
		assertEquals("Tiny refs: 2", describeRefs(refs));

		// an XML file whose CROSSREFERENCES never closes is refused and the system stays
		File broken = file("broken.xml");
		String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		// The file is cut before the closing tag, so the XML ends early.
		Files.write(broken.toPath(), text.substring(0, text.indexOf("</CROSSREFERENCES>")).getBytes("UTF-8"));
		assertEquals(string(R.string.import_wrong_format_file), importRefs(broken));
		// A fresh export shows that the previous system was kept.
		assertEquals(string(R.string.export_success_msg), exportRefs(refs));
		assertEquals("Tiny refs: 2", describeRefs(refs));

		// an exported database imports back as a database file
		assertEquals(string(R.string.import_success_msg), importRefs(shipped));
		assertEquals(string(R.string.export_success_msg), exportRefs(refs));
		assertEquals("Sample KJV references: 18", describeRefs(refs));

		// with the system removed (as the Components screen does) there is nothing to export, and the document goes
		TestSupport.app().getBibleNavigator().cleanUpCrossReferenceSystem();
		assertTrue(TestSupport.app().getDatabasePath("cross_references.db").delete());
		assertEquals(string(R.string.export_missing_resources), exportRefs(refs));
		// A failed export removes the document it was given, here the file left by the previous
		// export.
		assertFalse(refs.exists());
	}

	@Test
	public void exportEndsWhenThePickerIsCancelledOrAnotherTaskRuns() throws Exception {
		ManageBibleDataActivity manage = manage(tiny);
		manage.findViewById(R.id.buttonExportTitles).performClick();
		Activity export = TestSupport.startNext(manage);
		// Cancelling the picker finishes the export screen without starting service 2.
		shadowOf(export).receiveResult(shadowOf(export).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(export.isFinishing());
		assertFalse(TestSupport.app().isRunningService(2));

		manage.findViewById(R.id.buttonExportNotes).performClick();
		export = TestSupport.startNext(manage);
		// A request started directly holds the service, so the export that the picker would start
		// is refused.
		ImportExportRequest running = new ImportExportRequest();
		running.setMode(3);
		running.setBibleDbPath(path(tiny));
		running.setFileUri(Uri.fromFile(file("running.bible")));
		assertTrue(TestSupport.app().startService(running));
		File document = file("made.notes");
		assertTrue(document.createNewFile());
		ShadowToast.reset();
		// The document already exists, as a picker would have created it; the refused export
		// deletes it again.
		shadowOf(export).receiveResult(shadowOf(export).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
		assertEquals(string(R.string.cannot_start_operation), ShadowToast.getTextOfLatestToast());
		assertFalse(document.exists());
		assertTrue(export.isFinishing());
		TestSupport.waitForTasks();
		// The request that held the service still runs to its end and writes its file.
		assertTrue(file("running.bible").length() > 0);
	}

	// ---- steps

	private static BibleDbHelper db(BibleInfo bible) {
		return TestSupport.app().getBibleDbHelper(path(bible));
	}

	private static String path(BibleInfo bible) {
		// BibleDbUtil derives the database file path from the BibleInfo.
		return new BibleDbUtil().getDbPath(bible);
	}

	private static int pos(int book, int chapter, int verse) {
		// Packs book, chapter and verse into the one int used as a verse's id.
		return Position.convertToInt(book, chapter, verse);
	}

	private static File file(String name) {
		// Every file the tests write lives in the app's cache directory.
		return new File(TestSupport.app().getCacheDir(), name);
	}

	private static String string(int id) {
		return TestSupport.app().getString(id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The Bible's name and the titles, bookmarks, notes and tags that Manage data shows. */
	private static String details(ManageBibleDataActivity manage) {
		// Joined with spaces, so one string compares all five fields at once.
		return text(manage, R.id.textViewBibleDetail) + " " + text(manage, R.id.textViewTitlesDetail) + " " + text(manage, R.id.textViewBookmarksDetail)
				+ " " + text(manage, R.id.textViewNotesDetail) + " " + text(manage, R.id.textViewTagsDetail);
	}

	private static List<Integer> bookmarks(BibleInfo bible) throws Exception {
		List<Integer> positions = new ArrayList<>();
		// Ordered by position, so the result does not depend on insert order.
		for (Bookmark bookmark : db(bible).getBookmarkDao().queryBuilder().orderBy("position", true).query()) positions.add(bookmark.getPosition());
		return positions;
	}

	private static List<String> notes(BibleInfo bible, int position) throws Exception {
		List<String> texts = new ArrayList<>();
		// Ordered by the notes' order column, so merge's placement after the local note shows.
		for (Note note : db(bible).getNoteDao().queryBuilder().orderBy("order", true).where().eq("position", position).query()) texts.add(note.getText());
		return texts;
	}

	private static Map<Integer, Integer> mapping(BibleMappingListActivity activity) {
		// Reads the mapping the adapter currently holds, before anything is confirmed.
		return ((MappingAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter()).getMapping();
	}

	private static List<String> tags(BibleInfo bible, int position) throws Exception {
		TagManager manager = db(bible).getBibleDao().queryForAll().get(0).getTagManager();
		List<String> names = new ArrayList<>();
		// The Bible's tag manager decodes the verse's tag blocks into the tags set on it.
		for (Tag tag : manager.getActiveTags(db(bible).getVerseDao().queryForId(position).getTagBlocks())) names.add(tag.getName());
		return names;
	}

	private static int tagColor(BibleInfo bible) throws Exception {
		// Reads the first active tag, which is enough when a Bible has just one.
		return db(bible).getBibleDao().queryForAll().get(0).getTagManager().getActiveTags().get(0).getColor();
	}

	/** The launcher, then the Bible list that it opens. */
	private static BibleListActivity bibleList() throws Exception {
		return (BibleListActivity) TestSupport.startNext(TestSupport.start(BibleViewActivity.class, new Intent(Intent.ACTION_MAIN)));
	}

	/** "Manage data" of the Bible's row in the Bible list's context menu. */
	private static ManageBibleDataActivity manage(BibleInfo bible) throws Exception {
		BibleListActivity list = bibleList();
		ListAdapter adapter = ((ListView) list.findViewById(android.R.id.list)).getAdapter();
		int row = 0;
		while (((BibleInfo) adapter.getItem(row)).getId() != bible.getId()) row++;
		// A bare RoboMenuItem has no menu info, so a subclass supplies the row position that the
		// activity reads.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row, row);
		list.onContextItemSelected(new RoboMenuItem(MANAGE_DATA_ID) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		return (ManageBibleDataActivity) TestSupport.startNext(list);
	}

	/** The Tools screen: the Bible list's Preferences, then Tools. */
	private static PreferenceActivity tools() throws Exception {
		BibleListActivity list = bibleList();
		barMenu(list, PREFERENCES_ID);
		// Tools is a preference in the Preferences screen that opens another PreferenceActivity.
		return (PreferenceActivity) clickPreference((PreferenceActivity) TestSupport.startNext(list), R.string.pref_tools_title);
	}

	private static void barMenu(BaseActivity activity, int id) {
		activity.onBarMenuItemSelected(TestSupport.barMenu(activity).findItem(id));
	}

	/** Taps the preference with the title in the screen's list and starts what it opens. */
	private static Activity clickPreference(PreferenceActivity screen, int title) throws Exception {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Category headers are skipped; every other item is a Preference compared by its
			// title.
			if (!(item instanceof PreferenceCategory) && string(title).equals(String.valueOf(((Preference) item).getTitle()))) {
				// Clicking the list row runs the preference's click, which starts the next screen.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return TestSupport.startNext(screen);
			}
		}
		throw new AssertionError("no preference " + string(title));
	}

	/** Answers the file picker that the activity started with the file, lets the work end and returns the last toast. */
	private static String pick(Activity activity, File file) {
		ShadowToast.reset();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		// A file URI is returned as the picked document.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		TestSupport.waitForTasks();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Chooses spinner items by their ids: pairs of spinner view id and item id. */
	private static void choose(Activity activity, int... choices) {
		for (int i = 0; i < choices.length; i += 2) {
			Spinner spinner = (Spinner) activity.findViewById(choices[i]);
			int position = 0;
			while (((SpinnerItem) spinner.getItemAtPosition(position)).getId() != choices[i + 1]) position++;
			spinner.setSelection(position);
		}
	}

	/** Taps Import, answers yes to the warning about another Bible's file if it shows, and returns the last toast. */
	private static String runImport(Activity importer) {
		ShadowToast.reset();
		importer.findViewById(R.id.buttonImport).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A ProgressDialog is also an AlertDialog, so it is excluded: only a showing warning
		// counts.
		warned = dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
		// Yes goes on with the import.
		if (warned) ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitForTasks();
		return ShadowToast.getTextOfLatestToast();
	}

	/** An export of Manage data into a new file. */
	private static File exported(ManageBibleDataActivity manage, int button) throws Exception {
		File file = file("export" + button);
		manage.findViewById(button).performClick();
		// The export screen's picker is answered with the new file, and the export must succeed.
		assertEquals(string(R.string.export_success_msg), pick(TestSupport.startNext(manage), file));
		return file;
	}

	/** An import of Manage data with the file and the spinner choices; the screen gets the result back. */
	private static String importInto(ManageBibleDataActivity manage, int button, File file, int... choices) throws Exception {
		manage.findViewById(button).performClick();
		// Peeked so the importer's result can go back to Manage data, which then shows updated
		// counts.
		Intent intent = shadowOf(manage).peekNextStartedActivity();
		Activity importer = TestSupport.startNext(manage);
		pick(importer, file);
		choose(importer, choices);
		String toast = runImport(importer);
		// Finishing makes the importer's result ready to hand back.
		importer.finish();
		shadowOf(manage).receiveResult(intent, shadowOf(importer).getResultCode(), shadowOf(importer).getResultIntent());
		return toast;
	}

	private static String recover(PreferenceActivity tools, File backup) throws Exception {
		Activity importer = clickPreference(tools, R.string.title_data_recovery);
		pick(importer, backup);
		return runImport(importer);
	}

	private static String importRefs(File file) {
		Intent intent = new Intent(TestSupport.app(), ImportActivity.class).putExtra(ImportActivity.KEY_ACTIVITY_MODE, ImportActivity.MODE_IMPORT_CROSS_REFERENCES);
		Activity importer = TestSupport.start(ImportActivity.class, intent);
		pick(importer, file);
		return runImport(importer);
	}

	private static String exportRefs(File file) {
		Intent intent = new Intent(TestSupport.app(), ExportActivity.class).putExtra(ExportActivity.KEY_ACTIVITY_MODE, ExportActivity.MODE_EXPORT_CROSS_REFERENCES);
		return pick(TestSupport.start(ExportActivity.class, intent), file);
	}

	/** The name of an exported cross-reference system and its number of references. */
	private static String describeRefs(File refs) {
		// The export is a SQLite file opened read-only; the system's name and its reference count
		// are read from it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(refs.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor info = db.rawQuery("SELECT name FROM crossReferenceInfo", null); Cursor count = db.rawQuery("SELECT count(*) FROM crossReference", null)) {
			info.moveToFirst();
			count.moveToFirst();
			return info.getString(0) + ": " + count.getInt(0);
		} finally {
			// Closed in finally, after the try has closed both cursors.
			db.close();
		}
	}

	private static void put(String[] keys, Object[] values) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit();
		for (int i = 0; i < keys.length; i++) {
			// Only booleans and ints are written; any other value fails the cast.
			if (values[i] instanceof Boolean) editor.putBoolean(keys[i], (Boolean) values[i]);
			else editor.putInt(keys[i], (Integer) values[i]);
		}
		// commit writes at once, so the screens opened next read these values.
		editor.commit();
	}

	/** Starts the request as ImportActivity and ExportActivity do; a second one is refused while it runs. */
	private static int run(int mode, String bibleDbPath, File file, List<ImportExportResponse> responses) {
		ImportExportRequest request = new ImportExportRequest();
		request.setMode(mode);
		request.setBibleDbPath(bibleDbPath);
		request.setFileUri(Uri.fromFile(file));
		request.setCollisionAction(SKIP);
		// startService returns whether the request was accepted.
		assertTrue(TestSupport.app().startService(request));
		assertFalse(TestSupport.app().startService(request));
		TestSupport.waitForTasks();
		// Only the last response is checked; it must be Finished and carry the result message id.
		ImportExportResponse last = responses.get(responses.size() - 1);
		assertEquals(Subject.StateService.Finished, last.getServiceState());
		return last.getMessage();
	}
}
