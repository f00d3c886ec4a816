/*
 * Drives the reader screen through its bar menu, context menus and long presses, after TestSupport
 * imports Bibles and the Tiny KJV is opened from the list the launcher asks for. Each child screen
 * the reader starts is launched by hand from its recorded intent and driven. returnResult then
 * passes the child's result back and waits for background tasks; most helpers end with the same
 * wait, so the next assertion sees settled views. Context menus are read as AlertDialogs whose
 * titles are collected, so a test can pick an item and also check what was offered. Shortcut codes
 * are written straight into the default shared preferences before each long press.
 */
package sk.sysara.matej.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.activity.SimpleListActivity;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.ParallelBibles;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.gui.BibleListActivity;
import sk.sysara.matej.bible.gui.BibleViewActivity;
import sk.sysara.matej.bible.gui.CompareBibleActivity;
import sk.sysara.matej.bible.gui.ImportActivity;
import sk.sysara.matej.bible.gui.NavigatorListActivity;
import sk.sysara.matej.bible.gui.TitleListActivity;
import sk.sysara.matej.bible.gui.widget.NavigatorBarView;

/**
 * More jobs of the reader screen (parallel texts, comparison, cross references, verse selection,
 * long-press shortcuts), run from the launcher on Bibles loaded through the app's own import.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.DeviceDialogs.class)
public class ReaderExtrasJobsTest {

	@Test
	public void parallelTextsAreAddedChangedMovedCollapsedAndRemoved() throws Exception {
		BibleViewActivity reader = openReader("bibles/tiny.xml", "bibles/other.xml", "extras/third.xml");
		ViewGroup bar = (ViewGroup) reader.findViewById(R.id.parallelBiblesBarLayout);
		// The bar item starts a Bible chooser, which choose answers.
		barMenu(reader, 13);
		choose(reader, "Other Bible");
		button(DialogInterface.BUTTON_POSITIVE); // the one-time parallel text info
		assertEquals(Arrays.asList("Other Bible"), AppStartTest.texts(bar));
		// The Other Bible's verse now shows among the reader's rows.
		assertTrue(rows(reader).contains("\tAt the start God made the sky and the land."));

		menu(bar.getChildAt(1), R.string.menu_pt_change_bible);
		choose(reader, "Third Bible");
		menu(bar.getChildAt(1), R.string.menu_pt_add_text);
		choose(reader, "Other Bible");
		assertEquals(Arrays.asList("Third Bible", "Other Bible"), AppStartTest.texts(bar));
		// every installed Bible is in use: no Bible is offered to change to or add
		assertEquals(Arrays.asList("Move left", "Remove parallel text"), menu(bar.getChildAt(2), R.string.menu_pt_move_left));
		// Moving the second text left swaps the two entries on the bar.
		assertEquals(Arrays.asList("Other Bible", "Third Bible"), AppStartTest.texts(bar));
		menu(bar.getChildAt(1), R.string.menu_pt_move_right);
		assertEquals(Arrays.asList("Third Bible", "Other Bible"), AppStartTest.texts(bar));
		// Pressing the same bar item while texts exist hides the bar, and the next press brings it
		// back before the book change.
		barMenu(reader, 13);
		assertEquals(View.GONE, bar.getVisibility());
		barMenu(reader, 13);

		goToBook(reader, 2); // John: the Other Bible has no such book, its text collapses to a counter
		assertEquals(Arrays.asList("Third Bible", "1"), AppStartTest.texts(bar));
		// The last child is the counter, and clicking it expands the collapsed text again.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		assertEquals(Arrays.asList("Third Bible", "Other Bible"), AppStartTest.texts(bar));
		// Clicking the collapsed text's own entry collapses it back to the counter.
		bar.getChildAt(2).performClick();
		assertEquals(Arrays.asList("Third Bible", "1"), AppStartTest.texts(bar));
		menu(bar.getChildAt(1), R.string.menu_pt_remove_text);
		menu(bar.getChildAt(bar.getChildCount() - 1), R.string.menu_pt_remove_text); // removes the empty texts
		assertEquals(View.GONE, bar.getVisibility());
		// With no parallel text left, the navigator's parallel state is switched off too.
		assertFalse(TestSupport.app().getBibleNavigator().getParallelBibles().isEnabled());
	}

	@Test
	public void parallelTextShowsEveryVersePastTheEndOfTheMainChapter() throws Exception {
		BibleViewActivity reader = openReader("bibles/tiny.xml", "bibles/longer.xml");
		barMenu(reader, 13);
		choose(reader, "Longer Bible");
		button(DialogInterface.BUTTON_POSITIVE);
		goToBook(reader, 1); // Exodus 1: two verses in the Tiny KJV, four in the Longer Bible
		// Verses 3 and 4 have no main verse beside them, so they are joined into the row of verse
		// 2, one per line.
		assertEquals("\t2.  Second verse.\n\t3.  Third verse.\n\t4.  Fourth verse.", rows(reader).get(3));
	}

	@Test
	public void parallelTextsComeBackInTheirOrderOnTheNextStart() throws Exception {
		BibleViewActivity reader = openReader("bibles/tiny.xml", "bibles/other.xml");
		barMenu(reader, 13);
		choose(reader, "Other Bible");
		// Moving the only parallel text left puts it before the main Bible, so the main Bible's
		// position becomes 1.
		menu(((ViewGroup) reader.findViewById(R.id.parallelBiblesBarLayout)).getChildAt(1), R.string.menu_pt_move_left);
		assertEquals("\tAt the start God made the sky and the land.", rows(reader).get(1)); // before the main text

		// A new BibleNavigator on the same app rebuilds the parallel texts from what was stored,
		// as the next start would.
		ParallelBibles restored = new BibleNavigator(TestSupport.app()).getParallelBibles();
		assertTrue(restored.isEnabled());
		assertEquals(1, restored.getCount());
		assertEquals(1, restored.getMainBiblePosition());
		assertEquals("Other Bible", restored.getParallelBible(0).getBi().getName());
	}

	@Test
	public void verseIsComparedAcrossTheChosenBibles() throws Exception {
		BibleViewActivity reader = openReader("bibles/tiny.xml", "bibles/other.xml", "extras/third.xml");
		// Row 1 is Genesis 1:2, as the comparison title confirms.
		menu(row(reader, 1), R.string.menu_compare_bibles);
		Intent request = shadowOf(reader).getNextStartedActivity();
		CompareBibleActivity compare = TestSupport.start(CompareBibleActivity.class, request);
		ListView list = (ListView) compare.findViewById(android.R.id.list);
		assertEquals("Genesis 1 : 2", compare.getTitle().toString());
		assertEquals(Arrays.asList("\tAnd the earth was without form, and void.", "\tUnd die Erde war wüst und leer.", "\tThe land was empty."),
				verseTexts(list));

		compare.findViewByIdInTitleView(R.id.buttonBibles).performClick();
		choose(compare, "Tiny KJV", "Third Bible"); // the Bible being read stays in, as the original
		assertEquals(Arrays.asList("\tAnd the earth was without form, and void.", "\tThe land was empty."), verseTexts(list));
		// Unchecking a Bible in the chooser is stored as its comparable flag in the app database.
		assertFalse(TestSupport.app().getAppDbHelper().getBibleInfoDao().queryForEq("name", "Third Bible").get(0).isComparable());

		// Opening the second comparison row in a new tab switches the reader to that row's Bible,
		// in a second tab.
		menu(list.getChildAt(1), R.string.open_in_new_tab);
		returnResult(reader, request, compare);
		assertEquals("Other Bible", TestSupport.app().getBibleNavigator().getBibleInfo().getName());
		assertEquals(2, TestSupport.app().getBibleNavigator().tabManager.getCount());
		assertTrue(rows(reader).contains("\t2.  The land was empty."));
	}

	@Test
	public void crossReferencesOfAVerseOpenInTheSameOrANewTab() throws Exception {
		BibleViewActivity reader = openReader("bibles/tiny.xml");
		BibleNavigator navigator = TestSupport.app().getBibleNavigator();
		assertEquals("Sample KJV references", navigator.getCrossReferenceSystemInfo().systemName); // the asset, copied on first start
		// The references of verse 1 are appended to its text in brackets; rows() turns their
		// non-breaking spaces into plain spaces.
		assertEquals("\t1.  In the beginning God created the heaven and the earth.  [John 1: 1] [Gen 2: 1]", rows(reader).get(1));
		// Genesis 1:2 refers only to a Psalm, which this Bible lacks
		assertFalse(menu(row(reader, 1), 0).contains(reader.getString(R.string.menu_cross_references)));

		menu(row(reader, 0), R.string.menu_cross_references);
		Intent request = shadowOf(reader).getNextStartedActivity();
		Activity refs = TestSupport.start(SimpleListActivity.class, request);
		ListView list = (ListView) refs.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("John 1 : 1", "\tIn the beginning was the Word, and the Word was with God.",
				"Genesis 2 : 1", "\tThus the heavens and the earth were finished."), AppStartTest.texts(list));
		// Each child holds a reference and its verse, so child 1 is Genesis 2:1, and clicking it
		// moves the same tab to chapter 2.
		list.performItemClick(list.getChildAt(1), 1, 0);
		returnResult(reader, request, refs);
		assertEquals(2, navigator.getBibleInfo().getActualPositionObj().getChapter());
		assertEquals(1, navigator.tabManager.getCount());

		menu(row(reader, 0), R.string.menu_cross_references); // Genesis 2:1 -> Genesis 1:1
		request = shadowOf(reader).getNextStartedActivity();
		refs = TestSupport.start(SimpleListActivity.class, request);
		// Child 0 is Genesis 1:1; opening it in a new tab makes two tabs and shows the tab bar.
		menu(((ListView) refs.findViewById(android.R.id.list)).getChildAt(0), R.string.open_in_new_tab);
		returnResult(reader, request, refs);
		assertEquals(2, navigator.tabManager.getCount());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.tabsLayout).getVisibility());
		// The new tab shows chapter 1 again, with its title first.
		assertEquals("The Creation", rows(reader).get(0));
	}

	@Test
	public void selectedIntervalIsCopiedAndSharedWithTheChosenOptions() throws Exception {
		BibleViewActivity selection = openSelection();
		// no interval is started yet, so none can be finished
		assertEquals(Arrays.asList("Start selection here"), menu(row(selection, 2), R.string.menu_start_interval));
		// Together with the verse chosen when selection mode opened, this interval makes the copy
		// below span Genesis 1:1-3 as one range.
		menu(row(selection, 1), R.string.menu_finish_interval);

		barMenu(selection, 19);
		// The copy dialog is confirmed with its current options, which put the reference after the
		// text.
		button(DialogInterface.BUTTON_POSITIVE);
		String verses = "    1. In the beginning God created the heaven and the earth.    2. And the earth was without form, and void."
				+ "    3. And God said, Let there be light: and there was light.";
		assertEquals(verses + " (Gen 1: 1-3)", clipboard(selection));

		barMenu(selection, 15);
		// For sharing, the reference is dropped and the source line is added instead.
		check(R.id.checkBoxReferences, false);
		check(R.id.checkBoxSource, true);
		button(DialogInterface.BUTTON_POSITIVE);
		// The started activity is a chooser that carries the ACTION_SEND intent in EXTRA_INTENT.
		Intent share = shadowOf(selection).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(verses + "\n\n[Source: Tiny KJV]", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void copiedSelectionSplitsIntoIntervalsAndTheDialogKeepsTheLastOptions() throws Exception {
		BibleViewActivity selection = openSelection();
		ListView list = (ListView) selection.findViewById(android.R.id.list);
		// Clicking row 2 adds Genesis 1:3 to the selected 1:1 and leaves 1:2 out, so there are two
		// intervals.
		list.performItemClick(list.getChildAt(2), 2, 0);
		barMenu(selection, 19);
		// With the verse text unchecked, only references are copied, one line per interval.
		check(R.id.checkBoxText, false);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Gen 1: 1\nGen 1: 3", clipboard(selection));

		barMenu(selection, 15); // the share dialog starts with the options last used
		assertFalse(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkBoxText)).isChecked());
		button(DialogInterface.BUTTON_NEGATIVE);
		// Clicking both selected rows again deselects them.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(2), 2, 0);
		assertFalse(TestSupport.barMenu(selection).findItem(19).isEnabled()); // nothing is selected any more
	}

	@Test
	public void longPressShortcutsOfTheTitleAndChapterButtons() throws Exception {
		BibleViewActivity reader = openReader("bibles/tiny.xml", "bibles/other.xml");
		View chapter = reader.findViewById(R.id.buttonPositionSelection);
		assertFalse(chapter.performLongClick()); // no shortcut is set at first
		assertTrue(shortcut(reader, "status_bar"));
		// The status_bar shortcut toggles FLAG_FULLSCREEN on the window.
		assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(shortcut(reader, "navigator_bar_compact"));
		assertEquals(View.GONE, reader.findViewById(R.id.topLayout).getVisibility());
		assertTrue(shortcut(reader, "navigator_format"));
		// The navigator_format shortcut changes the chapter button's format on each long press.
		assertEquals(Arrays.asList("Genesis", "1: ?-? /3"), AppStartTest.texts(chapter));
		assertTrue(chapter.performLongClick());
		assertTrue(chapter.performLongClick());
		assertEquals(Arrays.asList("Genesis", "1 /3"), AppStartTest.texts(chapter)); // large, small, medium again
		assertTrue(shortcut(reader, "titles"));
		assertEquals(TitleListActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertFalse(shortcut(reader, "parallel_text")); // no parallel text has been added yet
		barMenu(reader, 13);
		choose(reader, "Other Bible");
		// Once a parallel text exists, the parallel_text shortcut turns parallel texts off.
		assertTrue(chapter.performLongClick());
		assertFalse(TestSupport.app().getBibleNavigator().getParallelBibles().isEnabled());

		// The title button reads its own preference key, and the same status_bar code now turns
		// fullscreen back off.
		PreferenceManager.getDefaultSharedPreferences(reader).edit().putString("title_button_shortcut", "status_bar").commit();
		// The navigator bar is the first child of the custom title view, and the first child of
		// its first child is the button that is long-pressed.
		NavigatorBarView navigatorBar = (NavigatorBarView) ((ViewGroup) reader.getWindow().getDecorView().findViewById(R.id.customTitleView)).getChildAt(0);
		assertTrue(((ViewGroup) navigatorBar.getChildAt(0)).getChildAt(0).performLongClick()); // the Bible's name
		assertEquals(0, reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void crossReferenceImportReplacesTheSystemOnlyWithAWellFormedFile() throws Exception {
		TestSupport.acceptTerms();
		BibleNavigator navigator = TestSupport.app().getBibleNavigator();
		importCrossReferences(TestSupport.resourceFile("extras/cross_references.xml", "cross_references.xml"));
		assertEquals("The import is finished.", ShadowToast.getTextOfLatestToast());
		// The count of references comes from the imported cross_references.xml.
		assertEquals(18, navigator.getCrossReferenceSystemInfo().numberReferences);

		// a Bible map without the section of references
		File broken = new File(TestSupport.app().getCacheDir(), "broken.xml");
		Files.write(broken.toPath(), ("<CROSSREFERENCESYSTEM><BIBLEMAP><BE key=\"1x\" value=\"1\"/><BE key=\"1x1\" value=\"1\"/>"
				+ "<BE key=\"1x1x1\" value=\"2\"/></BIBLEMAP></CROSSREFERENCESYSTEM>").getBytes("UTF-8"));
		importCrossReferences(broken);
		// The refused file leaves the earlier system name and its 18 references as they were.
		assertEquals(TestSupport.app().getString(R.string.import_wrong_format_file), ShadowToast.getTextOfLatestToast());
		assertEquals("Sample KJV references", navigator.getCrossReferenceSystemInfo().systemName);
		assertEquals(18, navigator.getCrossReferenceSystemInfo().numberReferences);
	}

	// ---- shared steps

	/** Imports the Bibles through the app, starts the launcher and opens the Tiny KJV from the Bible list it shows. */
	private static BibleViewActivity openReader(String... bibles) throws Exception {
		// Each file is imported before the reader starts, so the Bible list it asks for already
		// holds them.
		TestSupport.acceptTerms();
		for (String bible : bibles) TestSupport.importBible(bible);
		BibleViewActivity reader = TestSupport.start(BibleViewActivity.class, new Intent(Intent.ACTION_MAIN));
		// On this start the reader asks for a Bible by starting the Bible list, and its request is
		// answered here.
		Intent request = shadowOf(reader).getNextStartedActivity();
		Activity list = TestSupport.start(BibleListActivity.class, request);
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// The rows are searched by name, not position, and every row named Tiny KJV is clicked.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (((BibleInfo) rows.getAdapter().getItem(i)).getName().equals("Tiny KJV")) rows.performItemClick(rows.getChildAt(i), i, 0);
		}
		returnResult(reader, request, list);
		return reader;
	}

	/** The reader in selection mode, started from the verse menu's "Select" on Genesis 1:1. */
	private static BibleViewActivity openSelection() throws Exception {
		BibleViewActivity reader = openReader("bibles/tiny.xml");
		// Row 0's verse menu offers Select, which starts a second BibleViewActivity in selection
		// mode.
		menu(row(reader, 0), R.string.menu_select);
		return TestSupport.start(BibleViewActivity.class, shadowOf(reader).getNextStartedActivity());
	}

	/** Hands a finished child's result back to the activity that started it. */
	private static void returnResult(Activity parent, Intent request, Activity child) {
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// The wait lets the parent finish any work the result started before the next assertion.
		TestSupport.waitForTasks();
	}

	private static View row(Activity activity, int index) {
		return ((ListView) activity.findViewById(android.R.id.list)).getChildAt(index);
	}

	/** The texts of the shown rows, with the non-breaking spaces of the references as plain spaces. */
	private static List<String> rows(Activity activity) {
		List<String> out = new ArrayList<>();
		// The texts of all children are flattened into one list, so an index counts texts and need
		// not match a row position.
		for (String text : AppStartTest.texts(activity.findViewById(android.R.id.list))) out.add(text.replace('\u00a0', ' '));
		return out;
	}

	/** The verse texts of the comparison list (the fourth text of each row). */
	private static List<String> verseTexts(ListView list) {
		List<String> out = new ArrayList<>();
		// get(3) throws if a row has fewer than four texts.
		for (int i = 0; i < list.getChildCount(); i++) out.add(AppStartTest.texts(list.getChildAt(i)).get(3));
		return out;
	}

	private static void barMenu(BaseActivity activity, int id) {
		// The item is looked up in the bar menu that TestSupport builds and passed straight to
		// onBarMenuItemSelected, without clicking any view.
		activity.onBarMenuItemSelected(TestSupport.barMenu(activity).findItem(id));
		TestSupport.waitForTasks();
	}

	/** Long-presses a view and picks the context menu item with the given title (none for 0); returns the titles offered. */
	private static List<String> menu(View view, int title) {
		// The long press must be consumed, or the test fails before any dialog is read.
		assertTrue(view.performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
		// Title 0 only lists the offered items; otherwise the item whose title matches the string
		// resource is clicked, and indexOf gives -1 when it is not offered.
		if (title == 0) menu.dismiss();
		else items.performItemClick(null, titles.indexOf(view.getContext().getString(title)), 0);
		TestSupport.waitForTasks();
		return titles;
	}

	/** Toggles the named rows of the list that the activity started, confirms a multiple choice and hands the result back. */
	private static void choose(Activity from, String... names) {
		Intent request = shadowOf(from).getNextStartedActivity();
		Activity chooser = TestSupport.start(SimpleListActivity.class, request);
		ListView list = (ListView) chooser.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row is clicked, which toggles it, when any of its texts equals one of the names.
			if (!Collections.disjoint(AppStartTest.texts(list.getChildAt(i)), Arrays.asList(names))) list.performItemClick(list.getChildAt(i), i, 0);
		}
		View confirm = chooser.findViewById(R.id.buttonConfirm);
		// Confirm is pressed only when it is shown; otherwise the row clicks alone give the
		// answer.
		if (confirm.getVisibility() == View.VISIBLE) confirm.performClick();
		returnResult(from, request, chooser);
	}

	private static void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		TestSupport.waitForTasks();
	}

	private static void check(int checkBox, boolean checked) {
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(checkBox)).setChecked(checked);
	}

	private static String clipboard(Activity activity) {
		// Reads the text that the copy action put on the system clipboard.
		return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	/** Opens the navigator from the chapter button and picks the first chapter of a book. */
	private static void goToBook(BibleViewActivity reader, int book) {
		reader.findViewById(R.id.buttonPositionSelection).performClick();
		Intent request = shadowOf(reader).getNextStartedActivity();
		Activity navigator = TestSupport.start(NavigatorListActivity.class, request);
		ListView books = (ListView) navigator.findViewById(R.id.bookList);
		// The book index is its row position in bookList, and the first chapter row is always
		// picked.
		books.performItemClick(books.getChildAt(book), book, 0);
		ListView chapters = (ListView) navigator.findViewById(R.id.chapterList);
		chapters.performItemClick(chapters.getChildAt(0), 0, 0);
		returnResult(reader, request, navigator);
	}

	/** Sets the chapter button's shortcut, as the application preferences store it, and long-presses the button. */
	private static boolean shortcut(BibleViewActivity reader, String code) {
		// commit writes synchronously, so the long press below reads the new code.
		PreferenceManager.getDefaultSharedPreferences(reader).edit().putString("chapter_button_shortcut", code).commit();
		boolean consumed = reader.findViewById(R.id.buttonPositionSelection).performLongClick();
		TestSupport.waitForTasks();
		return consumed;
	}

	/** Imports a cross-reference file through ImportActivity (mode 7), answering its file picker. */
	private static void importCrossReferences(File file) {
		ImportActivity activity = TestSupport.start(ImportActivity.class, new Intent().putExtra("key_import_mode", 7));
		// ImportActivity starts its file picker on creation, so the next started intent is that
		// picker, answered with the file's Uri.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		activity.findViewById(R.id.buttonImport).performClick();
		// The wait lets the import started by the button finish, so its toast can be read.
		TestSupport.waitForTasks();
	}
}
