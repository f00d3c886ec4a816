/*
 * Robolectric tests that drive the reader screen as a user would and read back what its rows show.
 * Most tests import a Bible through TestSupport, start the reader with a launcher intent and pick
 * the Bible from the list screen it opens. Child screens are reached with follow, which starts the
 * next intent the parent recorded. back hands a finished child's result to its parent and, for the
 * reader, waits until the list shows a chapter again. Chapter loading, filtering and tab changes
 * finish on other threads or in posted main-looper work, so every check first runs waitForTasks,
 * await, settle or settleTabs.
 */
package sk.sysara.matej.bible.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.TestSupport;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.ReferenceMatcher;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.gui.widget.NavigatorBarView;

/** The reader screen's jobs (chapter, navigation, gestures, filter, tabs), run from the launcher on a Bible loaded through the app's import. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

	@Test
	public void readChapterWithTitlesNotesTagsAndCrossReferences() throws Exception {
		// The preference flags are set before the reader starts, and launch then expects the Bible
		// list to be the next activity started.
		TestSupport.acceptTerms();
		TestSupport.importBible("bibles/tiny.xml");
		// cross references through the app's own import (as the components preferences start it), standing in for
		// the database that first start copies
		ImportActivity importer = TestSupport.start(ImportActivity.class, new Intent(TestSupport.app(), ImportActivity.class).putExtra("key_import_mode", 7));
		// The refs file is copied into the app's cache so it can be handed to the importer as a
		// file URI.
		Uri refs = Uri.fromFile(TestSupport.resourceFile("reader/refs.xml", "refs.xml"));
		// The importer starts an activity of its own first; this answers that request with
		// RESULT_OK and the refs file as the result's data.
		shadowOf(importer).receiveResult(shadowOf(importer).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(refs));
		// The import runs in the app's background pool, so the test waits for it before launching.
		importer.findViewById(R.id.buttonImport).performClick();
		TestSupport.waitForTasks();
		BibleViewActivity reader = launch();
		// a tag for verse 2: verse menu "Tags", a new tag, check it, save
		contextItem(reader, 8, 1);
		// Context item 8 on row 1 (verse 2) opens the tag selection screen, and its bar item 1
		// opens the tag form.
		TagSelectionListActivity tags = follow(reader, TagSelectionListActivity.class);
		barMenu(tags, 1);
		TagCreateActivity creator = follow(tags, TagCreateActivity.class);
		((TextView) creator.findViewById(R.id.edittext_name)).setText("Love");
		creator.findViewById(R.id.confirm).performClick();
		back(tags, creator);
		ListView tagList = (ListView) tags.findViewById(android.R.id.list);
		// With only "Love" created, row 0 is that tag, and clicking it checks it before saving.
		tagList.performItemClick(tagList.getChildAt(0), 0, 0);
		tags.findViewById(R.id.buttonSave).performClick();
		back(reader, tags);

		// rows lists a visible title as its own entry ahead of its verse, so entry 0 is the title
		// and entries 1 to 3 are verses 1 to 3.
		List<String> shown = rows(reader);
		assertEquals("The Creation", shown.get(0));
		// Verse 1 carries two cross references, shown after the text as abbreviated book, chapter
		// and verse or verse range.
		assertTrue(shown.get(1), shown.get(1).matches("\t1\\. +In the beginning .* \\[Exod 1: 1\\] \\[Gen 2: 1-2\\]"));
		assertTrue(shown.get(2), shown.get(2).endsWith("without form, and void. [note] [Love]"));
		assertTrue(shown.get(3), shown.get(3).endsWith("there was light.  [Exod 1: 2]"));
		// the imported note and the tag made without a colour have none of their own: the theme's colours show
		TextView verse2 = (TextView) ((ListView) reader.findViewById(android.R.id.list)).getChildAt(1).findViewById(R.id.textViewVerse);
		// With no colour of its own, a mark's TextAppearanceSpan uses the theme's colours, which
		// are read straight from the default preferences.
		assertEquals(prefs().getInt("body_notes_textcolor", 0), markColour(verse2, "[note]", false));
		assertEquals(prefs().getInt("body_notes_selection_textcolor", 0), markColour(verse2, "[note]", true));
		assertEquals(prefs().getInt("body_tags_textcolor", 0), markColour(verse2, "[Love]", false));

		// as the preferences say: no titles, notes unfolded
		prefs().edit().putBoolean("show_titles", false).putBoolean("body_notes_folding", false).commit();
		// An empty text matches any row, so this only waits until the reloaded list shows rows
		// again.
		settle(reader, "");
		shown = rows(reader);
		// With titles off, the first entry is verse 1 itself, and the unfolded note shows its text
		// instead of the short marker.
		assertTrue(shown.get(0), shown.get(0).startsWith("\t1."));
		assertTrue(shown.get(1), shown.get(1).contains("void. [a note] [Love]"));
	}

	@Test
	public void goToBookAndChapterOrTypedReference() throws Exception {
		BibleViewActivity reader = openReader("bibles/tiny.xml");
		NavigatorListActivity navigator = openNavigator(reader);
		// Book position 1 is Exodus in the tiny Bible, and chapter position 0 is its chapter 1.
		click((ListView) navigator.findViewById(R.id.bookList), 1);
		click((ListView) navigator.findViewById(R.id.chapterList), 0);
		back(reader, navigator);
		assertTrue(rows(reader).get(0).contains("Now these are the names"));
		assertEquals("Exodus", ((TextView) reader.findViewById(R.id.buttonBookSelection)).getText().toString());

		navigator = openNavigator(reader);
		TextView reference = (TextView) navigator.findViewById(R.id.editTextReference);
		reference.setText("xyz");
		// IME_ACTION_GO acts as the keyboard's Go key, which runs the typed reference.
		reference.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertFalse("no match leaves the navigator open", navigator.isFinishing());
		reference.setText("jn 1 2");
		ListView matches = (ListView) navigator.findViewById(R.id.referenceList);
		assertEquals(View.VISIBLE, matches.getVisibility());
		// The last match of "jn 1 2" is book 3 (John in this Bible), chapter 1, verse 2.
		assertEquals(new Position(3, 1, 2), matches.getAdapter().getItem(matches.getAdapter().getCount() - 1));
		reference.onEditorAction(EditorInfo.IME_ACTION_GO);
		back(reader, navigator);
		assertTrue("John 1 from verse 2", rows(reader).get(0).startsWith("\t2.  The same was in the beginning"));
		// The navigator keeps the position as one int in the Bible's info, so the stored value is
		// compared through asInt.
		assertEquals(new Position(3, 1, 2).asInt(), TestSupport.app().getBibleNavigator().getBibleInfo().getActualPosition());

		// a pinch in the navigator stores its text size; the older two-list picker still opens and returns a chapter
		navigator = openNavigator(reader);
		// Fingers 40 px apart spread to 120 px apart, which enlarges the text and stores the new
		// size.
		pinch(navigator.findViewById(R.id.bookList), 20, 60);
		assertTrue(prefs().getInt("navigator_textsize", 0) > 18);
		NavigatorDualListActivity dual = TestSupport.start(NavigatorDualListActivity.class, new Intent(reader, NavigatorDualListActivity.class));
		ListView dualBooks = (ListView) dual.findViewById(R.id.bookList);
		float size = ((TextView) dualBooks.getChildAt(0).findViewById(R.id.textItem)).getTextSize();
		// The shown text size is in pixels, and dividing by scaledDensity turns it back into the
		// sp value stored under navigator_textsize.
		assertEquals(prefs().getInt("navigator_textsize", 0), size / dual.getResources().getDisplayMetrics().scaledDensity, 0.01);
		click(dualBooks, 0);
		click((ListView) dual.findViewById(R.id.chapterList), 1);
		assertEquals(Activity.RESULT_OK, shadowOf(dual).getResultCode());
		assertEquals(1, shadowOf(dual).getResultIntent().getIntExtra(NavigatorDualListActivity.KEY_SELECTED_BOOK, 0));
		// Positions 0 and 1 return book 1 and chapter 2, so the picker's result extras count from
		// one.
		assertEquals(2, shadowOf(dual).getResultIntent().getIntExtra(NavigatorDualListActivity.KEY_SELECTED_CHAPTER, 0));
	}

	@Test
	public void swipeChaptersPinchZoomAndFastScroll() throws Exception {
		BibleViewActivity reader = openReader("reader/long.xml");
		ListView list = (ListView) reader.findViewById(android.R.id.list);
		// A swipe from 90% to 10% of the width moves to the next chapter; the swipe back at 585
		// returns to chapter 1.
		swipe(reader, list, 0.9f, 0.1f);
		assertTrue(rows(reader).get(0).startsWith("\t1.  The second chapter."));
		swipe(reader, list, 0.1f, 0.9f);
		assertTrue(rows(reader).get(0).startsWith("\t1.  Verse 1 "));

		float before = textSize(list);
		pinch(list, 20, 60);
		assertTrue(textSize(list) > before);
		assertTrue(prefs().getInt("body_textsize", 0) > 18);

		View up = reader.findViewById(R.id.ImageButtonFastScrollUp);
		View down = reader.findViewById(R.id.ImageButtonFastScrollDown);
		// The fling needs real elapsed time, so the main looper is then stepped one task at a
		// time, up to 20, until the button shows.
		list.fling(4000);
		Thread.sleep(250); // the down button shows once a fling has gone on for 200 ms
		for (int i = 0; i < 20 && down.getVisibility() != View.VISIBLE; i++) shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, down.getVisibility());
		assertEquals(View.INVISIBLE, up.getVisibility());
		down.performClick();
		TestSupport.waitForTasks();
		assertEquals(View.INVISIBLE, down.getVisibility());
		// The long chapter's last row is at position 59, so the down button has scrolled it to the
		// top.
		assertEquals("the last verse is at the top", 59, list.getFirstVisiblePosition());
		up.performClick();
		TestSupport.waitForTasks();
		assertEquals(0, list.getFirstVisiblePosition());
	}

	@Test
	public void filterHighlightsMatchesAndBackClosesItThenLeaves() throws Exception {
		BibleViewActivity reader = openReader("bibles/tiny.xml");
		// The bar is looked up by its type because the test needs its listener and filter field,
		// not a view id.
		NavigatorBarView bar = find(reader.getWindow().getDecorView(), NavigatorBarView.class);
		bar.getOnNavigatorBarClickListener().onClick(bar, NavigatorBarView.BUTTON_FILTER);
		assertEquals(View.VISIBLE, bar.getEditTextFilter().getVisibility());
		bar.getEditTextFilter().setText("light");
		// The filter works off the main thread, so the test waits for the list to shrink to one
		// row instead of checking at once.
		await(() -> rows(reader).size() == 1);
		assertTrue(rows(reader).get(0).startsWith("\t3."));
		Spanned verse = (Spanned) ((TextView) ((ListView) reader.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.textViewVerse)).getText();
		BackgroundColorSpan[] marks = verse.getSpans(0, verse.length(), BackgroundColorSpan.class);
		// Each occurrence of "light" in verse 3 gets its own background span, and both spans cover
		// exactly that word.
		assertEquals(2, marks.length);
		for (BackgroundColorSpan mark : marks) assertEquals("light", verse.subSequence(verse.getSpanStart(mark), verse.getSpanEnd(mark)).toString());

		// The first back press only closes the filter and restores all four rows; the second one
		// leaves the reader.
		reader.onBackPressed();
		await(() -> rows(reader).size() == 4);
		assertEquals(View.GONE, bar.getEditTextFilter().getVisibility());
		assertEquals("", bar.getEditTextFilter().getText().toString());
		assertFalse(reader.isFinishing());
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void tabsShowNewCloseReorderAndCustomise() throws Exception {
		BibleViewActivity reader = openReader("bibles/tiny.xml");
		// The tab manager is reached through the navigator's field so counts and the opened tab
		// can be checked without the screen.
		BibleNavigator.TabManager tabs = TestSupport.app().getBibleNavigator().tabManager;
		View tabBar = reader.findViewById(R.id.tabsLayout);
		ListView tabList = (ListView) reader.findViewById(R.id.tabsList);
		assertEquals(View.GONE, tabBar.getVisibility());
		// A long press on the menu button shows the tab bar and stores that choice in the reader's
		// own preferences.
		reader.getWindow().getDecorView().findViewById(R.id.buttonMenu).performLongClick();
		assertEquals(View.VISIBLE, tabBar.getVisibility());
		assertTrue(reader.getPreferences(Context.MODE_PRIVATE).getBoolean("key_show_tabs", false));

		// Each new tab starts at the current chapter and the swipe moves it on, giving tabs at
		// Genesis 1, Genesis 2 and Exodus 1.
		reader.findViewById(R.id.buttonNewTab).performClick();
		swipe(reader, (ListView) reader.findViewById(android.R.id.list), 0.9f, 0.1f);
		reader.findViewById(R.id.buttonNewTab).performClick();
		swipe(reader, (ListView) reader.findViewById(android.R.id.list), 0.9f, 0.1f);
		settleTabs();
		assertEquals("[Gen 1, 1, Gen 2, 1, Exod 1, 1]", tabTexts(tabList));
		assertEquals(2, tabs.getOpenedTabId());

		// drag the first tab onto the second
		View first = tabList.getChildAt(0), second = tabList.getChildAt(1);
		// The touch goes down at the middle of the first tab and is held past the long-press
		// timeout so a drag starts, then moves and lifts just below the second tab's middle.
		float x = tabList.getWidth() / 2f;
		MotionEvent down = touch(tabList, MotionEvent.ACTION_DOWN, 0, x, (first.getTop() + first.getBottom()) / 2f);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 50));
		touch(tabList, MotionEvent.ACTION_MOVE, down.getDownTime(), x, (second.getTop() + second.getBottom()) / 2f + 2);
		touch(tabList, MotionEvent.ACTION_UP, down.getDownTime(), x, (second.getTop() + second.getBottom()) / 2f + 2);
		settleTabs();
		assertEquals("[Gen 2, 1, Gen 1, 1, Exod 1, 1]", tabTexts(tabList));

		// open a tab by a tap, close the opened one, then all plain tabs but the opened one
		click(tabList, 0);
		// After the first tab (now Genesis 2) is opened, closing it shows the tab that was opened
		// before it.
		settle(reader, "");
		assertTrue(rows(reader).get(0).contains("Thus the heavens"));
		reader.findViewById(R.id.buttonCloseTab).performClick();
		settle(reader, "");
		settleTabs();
		assertEquals("[Gen 1, 1, Exod 1, 1]", tabTexts(tabList));
		assertTrue("the tab opened before it is shown", rows(reader).get(0).contains("Now these are the names"));
		// A long press on close removes every plain tab except the opened one, leaving only Exodus
		// 1.
		reader.findViewById(R.id.buttonCloseTab).performLongClick();
		settleTabs();
		assertEquals("[Exod 1, 1]", tabTexts(tabList));

		// a customised tab: long press on "new tab", pick a background, confirm
		reader.findViewById(R.id.buttonNewTab).performLongClick();
		// The first SeekBar under the background picker is taken as the red channel, and progress
		// 200 gives a red component of 200.
		TabCreateActivity creator = follow(reader, TabCreateActivity.class);
		SeekBar red = find(creator.findViewById(R.id.colorPickerBackground), SeekBar.class);
		red.setProgress(200);
		creator.findViewById(R.id.confirm).performClick();
		back(reader, creator);
		settleTabs();
		assertEquals(2, tabs.getCount());
		assertEquals(200, android.graphics.Color.red(tabs.getOpenedTab().getCustomization().getBackgroundColor()));
		// closing it asks first: "no" keeps it, "yes" closes it
		reader.findViewById(R.id.buttonCloseTab).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button keeps the customised tab, so the count stays at 2 until the positive
		// button at the next step.
		settleTabs();
		assertEquals(2, tabs.getCount());
		reader.findViewById(R.id.buttonCloseTab).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settleTabs();
		assertEquals(1, tabs.getCount());
		// The plain tab left after closing has no customisation.
		assertNull(tabs.getOpenedTab().getCustomization());

		// the menu item "Tabs" hides the bar; closing the last plain tab hides it too
		assertTrue(barMenu(reader, 12));
		// Bar item 12 toggles the tab bar; calling it again shows the bar, and closing the only
		// plain tab hides it while the tab stays.
		assertEquals(View.GONE, tabBar.getVisibility());
		barMenu(reader, 12);
		reader.findViewById(R.id.buttonCloseTab).performClick();
		assertEquals(View.GONE, tabBar.getVisibility());
		assertEquals(1, tabs.getCount());
	}

	@Test
	public void typedReferenceReadsBookChapterAndVerse() throws Exception {
		// The Bible is set straight on the navigator so the matcher can use its book map without
		// any screen.
		TestSupport.app().getBibleNavigator().setNewBible(TestSupport.importBible("bibles/tiny.xml").getDbName());
		// The current position is Exodus 1:1, which a reference without a book name falls back on.
		ReferenceMatcher matcher = new ReferenceMatcher(TestSupport.app().getBibleNavigator().getBibleMap(), new Position(2, 1, 1));
		assertEquals(new Position(3, 1, 2), matcher.findReference("John 1:2"));
		assertEquals(new Position(1, 2, 1), matcher.findReference("gen2"));
		assertEquals("a bare chapter and verse take the current book", new Position(2, 1, 2), matcher.findReference("1 2"));
		// The tiny Genesis has two chapters, so chapter 9 verse 9 is clamped to its last chapter
		// and verse.
		assertEquals("numbers beyond the book are clamped", new Position(1, 2, 2), matcher.findReference("Gen 9 9"));
		// Text of spaces only and unknown words both give null, not a position.
		assertNull(matcher.findReference("   "));
		assertNull(matcher.findReference("xyz"));
	}

	// ---- steps ----

	/** Loads a Bible, starts the app from its launcher and opens the Bible from the Bible list it shows. */
	private static BibleViewActivity openReader(String bible) throws Exception {
		TestSupport.acceptTerms();
		TestSupport.importBible(bible);
		return launch();
	}

	private static BibleViewActivity launch() {
		// An ACTION_MAIN intent starts the reader as the launcher does, and the reader starts the
		// Bible list first.
		BibleViewActivity reader = TestSupport.start(BibleViewActivity.class, new Intent(Intent.ACTION_MAIN));
		BibleListActivity list = follow(reader, BibleListActivity.class);
		click((ListView) list.findViewById(android.R.id.list), 0);
		back(reader, list);
		return reader;
	}

	private static NavigatorListActivity openNavigator(BibleViewActivity reader) {
		reader.findViewById(R.id.buttonPositionSelection).performClick();
		return follow(reader, NavigatorListActivity.class);
	}

	/** The activity that the given one started, started from that intent. */
	private static <A extends Activity> A follow(Activity from, Class<A> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// The child is started with the very intent the parent recorded, which back needs to match
		// the result to its request.
		return TestSupport.start(type, next);
	}

	/** Hands the finished child's result back to the activity that started it. */
	private static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The child's own intent identifies the request, so the result reaches the parent as if
		// the child had returned it on a device.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Only the reader reloads its chapter after a result, so only it is waited for.
		if (parent instanceof BibleViewActivity) settle((BibleViewActivity) parent, "");
	}

	/** Waits until the reader's list shows a chapter (the chapter loader posts it) with a row that contains the text. */
	private static void settle(BibleViewActivity reader, String text) {
		// An empty text is contained in every row, so settle(reader, "") waits until the list has
		// any row at all.
		await(() -> rows(reader).stream().anyMatch(row -> row.contains(text)));
	}

	/** Lets the app's work (background tasks, the list filter's thread, layout) go on until the condition holds. */
	private static void await(BooleanSupplier condition) {
		// Up to 200 rounds, each running background tasks, 20 ms of main-looper time and a 10 ms
		// real sleep for threads outside the pool; if the condition never holds, the test fails
		// instead of hanging.
		for (int i = 0; i < 200; i++) {
			TestSupport.waitForTasks();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			SystemClock.sleep(10);
		}
		throw new AssertionError("the screen did not settle");
	}

	private static void settleTabs() {
		TestSupport.waitForTasks();
		// The 600 ms of looper time runs main-thread work the tab bar posts with a delay after a
		// change.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
	}

	/** Titles and verse texts of the rows the reader shows. */
	private static List<String> rows(BibleViewActivity reader) {
		ListView list = (ListView) reader.findViewById(android.R.id.list);
		List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.textViewTitle);
			TextView verse = (TextView) list.getChildAt(i).findViewById(R.id.textViewVerse);
			// A row may carry a hidden title; only a visible one is listed, ahead of its verse
			// text.
			if (title != null && title.getVisibility() == View.VISIBLE) out.add(title.getText().toString());
			// Verse text uses non-breaking spaces, which are turned into plain spaces so the
			// checks can use ordinary strings.
			if (verse != null) out.add(verse.getText().toString().replace('\u00a0', ' '));
		}
		return out;
	}

	/** The colour, normal or pressed, that a verse's spans give the mark (a note or tag in brackets). */
	static int markColour(TextView verse, String mark, boolean pressed) {
		Spanned text = (Spanned) verse.getText();
		// One past the index of the mark is the first character inside its bracket, where the
		// mark's own span lies.
		int at = text.toString().indexOf(mark) + 1;
		android.content.res.ColorStateList colours = text.getSpans(at, at + 1, android.text.style.TextAppearanceSpan.class)[0].getTextColor();
		// The pressed colour is looked up with state_pressed and a fallback of 0; otherwise the
		// list's default colour is returned.
		return pressed ? colours.getColorForState(new int[] {android.R.attr.state_pressed}, 0) : colours.getDefaultColor();
	}

	private static String tabTexts(ListView tabList) {
		List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < tabList.getChildCount(); i++) out.add(((TextView) tabList.getChildAt(i).findViewById(R.id.textViewPosition)).getText().toString().replace('\u00a0', ' '));
		return out.toString();
	}

	private static float textSize(ListView list) {
		Spanned text = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.textViewVerse)).getText();
		// The first TextAppearanceSpan of the first visible verse gives the body text size in
		// pixels.
		return text.getSpans(0, text.length(), android.text.style.TextAppearanceSpan.class)[0].getTextSize();
	}

	private static void click(ListView list, int position) {
		// The child index is the position minus the first visible one; the position is passed as
		// the id too.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	/** Selects an item of the bar menu through the activity's own handlers. */
	private static boolean barMenu(BaseActivity activity, int id) {
		// The menu is built and prepared as the bar's button does, then the item with the given id
		// goes to the activity's own handler.
		return activity.onBarMenuItemSelected(TestSupport.barMenu(activity).findItem(id));
	}

	/** Selects an item of a verse's context menu. */
	private static void contextItem(BibleViewActivity reader, int id, int position) {
		ListView list = (ListView) reader.findViewById(android.R.id.list);
		// The menu info is built by hand from the row's view and position, since no real context
		// menu is opened.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
		// The anonymous item returns that info, which the reader reads to tell which verse the
		// item acts on.
		reader.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	private static <V extends View> V find(View root, Class<V> type) {
		// The search is depth first with the root checked first, so the first match in layout
		// order wins and null means none.
		if (type.isInstance(root)) return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			V found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** A horizontal swipe across a third of the list's height, as fractions of its width. */
	private static void swipe(BibleViewActivity reader, View view, float from, float to) {
		// The swipe stays at one third of the height and passes through the midpoint, so it reads
		// as a horizontal move.
		float y = view.getHeight() / 3f;
		long downTime = touch(view, MotionEvent.ACTION_DOWN, 0, view.getWidth() * from, y).getDownTime();
		touch(view, MotionEvent.ACTION_MOVE, downTime, view.getWidth() * (from + to) / 2, y);
		touch(view, MotionEvent.ACTION_UP, downTime, view.getWidth() * to, y);
		settle(reader, "");
	}

	/** Two fingers that move apart from the given half distance to the other, then lift. */
	private static void pinch(View view, float fromHalf, float toHalf) {
		float cx = view.getWidth() / 2f, y = view.getHeight() / 3f;
		long downTime = touch(view, MotionEvent.ACTION_DOWN, 0, cx - fromHalf, y).getDownTime();
		// The pointer index goes into the action's upper bits, so this marks the second finger's
		// down and up events.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// With fromHalf 20 and toHalf 60 the fingers start at cx - 20 and cx + 20 and end at cx -
		// 60 and cx + 60.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | second, downTime, cx - fromHalf, y, cx + fromHalf, y);
		touch(view, MotionEvent.ACTION_MOVE, downTime, cx - toHalf, y, cx + toHalf, y);
		touch(view, MotionEvent.ACTION_POINTER_UP | second, downTime, cx - toHalf, y, cx + toHalf, y);
		touch(view, MotionEvent.ACTION_UP, downTime, cx - toHalf, y);
		TestSupport.waitForTasks();
	}

	/** Dispatches a touch event with one pointer per x, y pair; a downTime of 0 starts a gesture now. */
	private static MotionEvent touch(View view, int action, long downTime, float... xy) {
		long now = SystemClock.uptimeMillis();
		// Every two values are one pointer's x and y, so {x1, y1, x2, y2} gives two pointers with
		// ids 0 and 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Every event of a gesture carries the down event's time, which callers take from the
		// returned first event.
		MotionEvent event = MotionEvent.obtain(downTime == 0 ? now : downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		return event;
	}
}
