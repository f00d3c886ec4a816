/*
 * Runs the Bible list's user jobs end to end under Robolectric: each test launches the reader with
 * ACTION_MAIN, takes the intent it starts toward BibleListActivity, drives the list through
 * dialogs, context menus and the bar menu, and hands results back to the reader by hand.
 * Activities are held in ActivityControllers so the reader can be paused, stopped, restarted and
 * resumed around its child, and waitForTasks runs after each step so background work has finished
 * before anything is asserted. Bibles come in through TestSupport.importBible and are checked
 * through the app database's BibleInfo rows, their files and the list's rows.
 */
package sk.sysara.matej.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.sysara.matej.bible.TestSupport.app;
import static sk.sysara.matej.bible.TestSupport.waitForTasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import sk.sysara.matej.bible.base.AppFolder;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.gui.BibleListActivity;
import sk.sysara.matej.bible.gui.BibleViewActivity;
import sk.sysara.matej.bible.gui.EditBibleActivity;
import sk.sysara.matej.bible.gui.ThemesListActivity;

/** Jobs of the Bible list: first start, listing and opening, editing, deleting and moving Bibles. */
@RunWith(RobolectricTestRunner.class)
public class BibleListJobsTest {

	// Bar menu ids that BibleListActivity adds
	static final int IMPORT_BIBLE_ID = 8;
	private static final int MOVE_ALL_ID = 9;
	private static final int DELETE_ALL_ID = 11;

	/**
	 * On first launch the reader stores a default theme before any terms are accepted; the theme
	 * asset is then read back to check that its values, not just its name, were applied.
	 */
	@Test
	public void firstStartAcceptsTermsAppliesDefaultThemeAndOffersThemes() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		ActivityController<BibleViewActivity> reader = launch(BibleViewActivity.class, new Intent(Intent.ACTION_MAIN));
		String theme = prefs.getString(app().getString(R.string.pref_key_apply_colors), null);
		assertEquals("themes/000d_Dark.preferences", theme);
		// The theme asset is a Java-serialized map from preference keys to values, so one entry
		// compared with the stored preferences shows the theme was copied in.
		try (ObjectInputStream in = new ObjectInputStream(app().getAssets().open(theme))) {
			Object notesColor = ((Map<?, ?>) in.readObject()).get("body_notes_textcolor");
			assertEquals(notesColor, prefs.getAll().get("body_notes_textcolor"));
		}

		Intent toList = started(reader);
		// The flag makes backing out of the list close the app, which
		// decliningTheTermsLeavesTheApp relies on.
		assertTrue(toList.getBooleanExtra(BibleListActivity.KEY_ON_CANCEL_EXIT_APP, false));
		BibleListActivity list = launch(BibleListActivity.class, toList).get();
		// On a first start the terms dialog is the latest dialog, so its positive button accepts
		// them.
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean(app().getString(R.string.pref_key_accept_terms_and_conditions), false));
		// Accepting keeps the list open; declining finishes it.
		assertFalse(list.isFinishing());

		barMenuItem(list, IMPORT_BIBLE_ID);
		// getNextStartedActivity consumes the import intent; a cancelled result is returned, yet
		// the next row click finds the new Bible, so the list refreshes on any result.
		Intent toLoad = shadowOf(list).getNextStartedActivity();
		TestSupport.importBible("bibles/tiny.xml"); // as LoadActivity does (see LoadBibleJobsTest)
		shadowOf(list).receiveResult(toLoad, Activity.RESULT_CANCELED, null);
		clickRow(list, 0);
		// returnTo restarts the reader and delivers the list's result, which carries the chosen
		// Bible's database name.
		returnTo(reader, toList, list);
		// The first text in the reader's window is the Bible name on its title bar.
		assertEquals("Tiny KJV", texts(reader).get(0));
		// Robolectric runs delayed posts on the main looper only when its clock is advanced, so
		// idling two seconds lets the theme dialog appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the dialog waits for the chapter, then a second
		assertTrue(dialogTexts().contains(app().getString(R.string.dialog_init_theme_title)));
		button(DialogInterface.BUTTON_POSITIVE);
		Intent toThemes = started(reader);
		assertEquals(ThemesListActivity.class.getName(), toThemes.getComponent().getClassName());
		assertEquals(2, listView(launch(ThemesListActivity.class, toThemes).get()).getCount());
	}

	/**
	 * Declining finishes the list, and once its result reaches the reader the reader finishes too,
	 * so the whole app closes.
	 */
	@Test
	public void decliningTheTermsLeavesTheApp() throws Exception {
		ActivityController<BibleViewActivity> reader = launch(BibleViewActivity.class, new Intent(Intent.ACTION_MAIN));
		Intent toList = started(reader);
		BibleListActivity list = launch(BibleListActivity.class, toList).get();
		button(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(list.isFinishing());
		returnTo(reader, toList, list);
		assertTrue(reader.get().isFinishing());
	}

	@Test
	public void readerWithoutBibleSendsToTheListAndLeavesWhenNoneIsChosen() throws Exception {
		// With the terms already accepted the list opens without any dialog, as the next assertion
		// requires.
		TestSupport.acceptTerms();
		ActivityController<BibleViewActivity> reader = launch(BibleViewActivity.class, new Intent(Intent.ACTION_MAIN));
		Intent toList = started(reader);
		BibleListActivity list = launch(BibleListActivity.class, toList).get();
		assertNull(ShadowDialog.getLatestDialog());
		// With no Bible imported the list's empty view is the one shown.
		assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());
		// Back without choosing a row; the reader still has no Bible, so it finishes.
		list.onBackPressed();
		returnTo(reader, toList, list);
		assertTrue(reader.get().isFinishing());
	}

	@Test
	public void listShowsTheBiblesAndOpensOneInTheReader() throws Exception {
		TestSupport.acceptTerms();
		TestSupport.importBible("bibles/tiny.xml");
		BibleInfo other = TestSupport.importBible("bibles/other.xml");
		ActivityController<BibleViewActivity> reader = launch(BibleViewActivity.class, new Intent(Intent.ACTION_MAIN));
		Intent toList = started(reader); // no Bible is open yet
		BibleListActivity list = launch(BibleListActivity.class, toList).get();
		clickRow(list, 0);
		returnTo(reader, toList, list);
		assertEquals("Tiny KJV", texts(reader).get(0));
		// Tapping the name on the reader's title bar opens the list again, now told which Bible is
		// open.
		withText(reader.get().getWindow().getDecorView(), "Tiny KJV").performClick(); // the Bible button of the title bar
		toList = started(reader);
		// The first imported Bible's database file is named 000001.db.
		assertEquals("000001.db", toList.getStringExtra(BibleListActivity.KEY_OPEN_BIBLE_NAME));
		list = launch(BibleListActivity.class, toList).get();

		// The fourth row text is the folder label, a colon and then the size; only the prefix is
		// checked because the size depends on the file.
		String size = app().getString(R.string.location_system_memory) + ": ";
		assertTrue(row(list, 0).get(3), row(list, 0).get(3).startsWith(size));
		// A row shows name, language, and the description indented with a tab.
		assertEquals(List.of("Tiny KJV", "ENG", "\tThree-book test bible"), row(list, 0).subList(0, 3));
		assertEquals("Other Bible", row(list, 1).get(0));
		clickRow(list, 1);
		// Clicking a row sets the list's result to the chosen Bible's database name before it
		// finishes.
		assertEquals(other.getDbName(), shadowOf(list).getResultIntent().getStringExtra(BibleListActivity.KEY_OPEN_BIBLE_NAME));
		returnTo(reader, toList, list);
		assertEquals("Other Bible", texts(reader).get(0));
	}

	@Test
	public void editsNameDescriptionAndLanguage() throws Exception {
		BibleListActivity list = listWith("bibles/tiny.xml");
		contextItem(list, 0, R.string.menu_edit);
		Intent toEdit = shadowOf(list).getNextStartedActivity();
		// The edit screen is started from the intent that the list queued for it.
		EditBibleActivity edit = TestSupport.start(EditBibleActivity.class, toEdit);
		assertEquals("Tiny KJV", ((EditText) edit.findViewById(R.id.edittext_name)).getText().toString());
		((EditText) edit.findViewById(R.id.edittext_name)).setText("Tiny Bible");
		((EditText) edit.findViewById(R.id.edittext_description)).setText("  "); // blank is stored as none
		((EditText) edit.findViewById(R.id.edittext_language)).setText(" SK ");
		edit.findViewById(R.id.confirm).performClick();
		// Confirming finishes the edit screen; Robolectric does not deliver its result, so it is
		// handed to the list by hand.
		assertTrue(edit.isFinishing());
		shadowOf(list).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// The row shows the new name and the language with its surrounding spaces trimmed.
		assertEquals(List.of("Tiny Bible", "SK"), row(list, 0).subList(0, 2));
		BibleInfo edited = bibles().get(0);
		assertNull(edited.getDescription());
		// The new name also reaches the Bible row stored inside the Bible's own database file.
		assertEquals("Tiny Bible", app().getBibleDbHelper(new BibleDbUtil().getDbPath(edited)).getBibleDao().queryForAll().get(0).getName());
	}

	@Test
	public void deletesOneBibleThenAll() throws Exception {
		// Tiny is imported twice, so two rows share a name and must be told apart by their files.
		BibleListActivity list = listWith("bibles/tiny.xml", "bibles/other.xml", "bibles/tiny.xml");
		List<File> files = bibleFiles(); // Tiny KJV, Other Bible, Tiny KJV; listed by language: Tiny, Tiny, Other
		contextItem(list, 0, R.string.menu_delete);
		// The confirmation quotes the Bible's name; answering No leaves all three rows.
		assertTrue(dialogTexts().contains(app().getString(R.string.msg_delete_for_bible) + " \"Tiny KJV\"?"));
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, listView(list).getCount());
		contextItem(list, 0, R.string.menu_delete);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Tiny KJV", "Other Bible"), List.of(row(list, 0).get(0), row(list, 1).get(0)));
		// Only the first file in database order is gone: although rows are shown by language, row
		// 0 was the first Tiny import.
		assertEquals(List.of(false, true, true), List.of(files.get(0).exists(), files.get(1).exists(), files.get(2).exists()));

		barMenuItem(list, DELETE_ALL_ID);
		button(DialogInterface.BUTTON_POSITIVE);
		// Delete all empties the list, removes the remaining files and BibleInfo rows, and
		// disables its own menu item.
		assertEquals(0, listView(list).getCount());
		assertFalse(files.get(1).exists() || files.get(2).exists());
		assertTrue(bibles().isEmpty());
		assertFalse(menu(list).findItem(DELETE_ALL_ID).isEnabled());
	}

	@Test
	public void movesOneBibleThenAllBetweenFolders() throws Exception {
		BibleListActivity list = listWith("bibles/tiny.xml", "bibles/other.xml");
		// Both Bibles start in the first folder, so the single choice offered for a move is the
		// second folder.
		List<AppFolder> folders = AppFolder.getAppFolders(app());
		List<File> files = bibleFiles();
		contextItem(list, 0, R.string.menu_move);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, choice.getListView().getCount()); // the Bible's own folder is not offered
		shadowOf(choice.getListView()).performItemClick(0);
		// Moving removes the file at the Bible's old path.
		assertFalse(files.get(0).exists());
		assertEquals(List.of(folders.get(1).getPath(), folders.get(0).getPath()), folderPaths());
		// Rows label the second folder as internal memory, while the first folder's rows read
		// system memory.
		assertTrue(row(list, 0).get(3).startsWith(app().getString(R.string.location_internal_memory)));

		barMenuItem(list, MOVE_ALL_ID);
		choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// With the Bibles now split between folders, move all offers both.
		assertEquals(2, choice.getListView().getCount());
		// Item 1 is the second folder, so only the Other Bible actually moves.
		shadowOf(choice.getListView()).performItemClick(1);
		assertEquals(List.of(folders.get(1).getPath(), folders.get(1).getPath()), folderPaths());
		for (File file : bibleFiles()) assertTrue(file.exists());
		// files was taken before any move, so index 1 is the Other Bible's old path in the first
		// folder.
		assertFalse(files.get(1).exists());
		// with every Bible in one folder, moving all is still offered: the other folder remains
		assertTrue(menu(list).findItem(MOVE_ALL_ID).isEnabled());
	}

	// ---- shared steps

	/** The list that the reader opens when no Bible is open, with the given Bibles imported first. */
	static BibleListActivity listWith(String... resources) throws Exception {
		// Terms are accepted first so the list opens without the terms dialog.
		TestSupport.acceptTerms();
		for (String resource : resources) TestSupport.importBible(resource);
		// The reader has no open Bible, so it starts the list, and that intent launches it.
		return launch(BibleListActivity.class, started(launch(BibleViewActivity.class, new Intent(Intent.ACTION_MAIN)))).get();
	}

	static <A extends Activity> ActivityController<A> launch(Class<A> type, Intent intent) {
		// setup takes the activity through create, start, post-create, resume and visible;
		// waitForTasks then lets background work started in those callbacks finish.
		ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
		waitForTasks();
		return controller;
	}

	/** The activity that the given one started; the starter goes to the background. */
	static Intent started(ActivityController<? extends Activity> from) {
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		// Pausing and stopping the starter puts it behind the child as Android would, which makes
		// the restart in returnTo a valid lifecycle step.
		from.pause().stop();
		return next;
	}

	/** Hands a finished child's result back to its caller, which comes to the front again. */
	static void returnTo(ActivityController<? extends Activity> caller, Intent started, Activity child) {
		// The order restart, result, resume follows Android, which delivers onActivityResult
		// before onResume.
		caller.restart();
		shadowOf(caller.get()).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		caller.resume();
		waitForTasks();
	}

	static void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Lets any work the click started finish before the caller asserts.
		waitForTasks();
	}

	static BaseMenu menu(BaseActivity activity) {
		return TestSupport.barMenu(activity);
	}

	static void barMenuItem(BaseActivity activity, int id) {
		BaseMenu.Item item = menu(activity).findItem(id);
		// Asserting isEnabled first makes a disabled item fail the test instead of being run.
		assertTrue(item.isEnabled());
		activity.onBarMenuItemSelected(item);
	}

	/** Long-presses a row and picks the context menu item with the given title. */
	static void contextItem(BibleListActivity list, int position, int title) {
		ListView listView = listView(list);
		// Robolectric presents the context menu as an AlertDialog, so its items are read from that
		// dialog's list.
		assertTrue(listView.showContextMenuForChild(listView.getChildAt(position)));
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by title text, so their order in the menu does not matter.
			if (items.getAdapter().getItem(i).toString().equals(app().getString(title))) {
				shadowOf(items).performItemClick(i);
				waitForTasks();
				return;
			}
		}
		// Reached only when no item has the title.
		throw new AssertionError("no context item " + app().getString(title));
	}

	static ListView listView(Activity list) {
		return (ListView) list.findViewById(android.R.id.list);
	}

	static void clickRow(Activity list, int position) {
		shadowOf(listView(list)).performItemClick(position);
		waitForTasks();
	}

	/** The texts of a row: name, language, description, folder and size. */
	static List<String> row(Activity list, int position) {
		ListView listView = listView(list);
		// A fresh row view is built from the adapter, so rows can be read even when they are not
		// laid out on screen.
		return texts(listView.getAdapter().getView(position, null, listView));
	}

	/** The first view showing the text (the reader's title bar has no ids). */
	static View withText(View view, String text) {
		// Depth-first in child order; the first match wins, and null means no view shows the text.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	static List<String> texts(ActivityController<? extends Activity> controller) {
		return texts(controller.get().getWindow().getDecorView());
	}

	static List<String> texts(View view) {
		// Shares AppStartTest's visibility-aware collection of texts.
		return AppStartTest.texts(view);
	}

	static List<String> dialogTexts() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	static List<BibleInfo> bibles() throws Exception {
		// Rows in queryForAll order, which the tests here rely on being import order.
		return app().getAppDbHelper().getBibleInfoDao().queryForAll();
	}

	private static List<File> bibleFiles() throws Exception {
		// Paths are computed when called, so a list taken before a delete or move keeps the old
		// paths.
		return bibles().stream().map(bible -> new File(new BibleDbUtil().getDbPath(bible))).toList();
	}

	private static List<String> folderPaths() throws Exception {
		// Each Bible's data folder path, in the same order as bibles().
		return bibles().stream().map(BibleInfo::getDataFolderPath).toList();
	}
}
