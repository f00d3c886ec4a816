/*
 * Robolectric tests drive the reader, title list and bookmark list through their menus, dialogs
 * and child screens. They check both what the lists show and what is stored. Each step starts a
 * child screen with TestSupport.startNext, acts on it, then calls back to hand the child's result
 * to its parent and wait for background work. The parent only reacts once back has run, so the
 * calls must keep that order. Stored titles and bookmarks are read back as strings, so one
 * assertEquals can compare a whole list.
 */
package sk.sysara.matej.bible.gui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.TestSupport;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.BookmarkSystem;
import sk.sysara.matej.bible.core.BookmarkSystem.BibleBookmark;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.db.model.Title;

/**
 * Titles and bookmarks, run from the reader's menus on a Bible imported
 * through the app (Genesis 1:1 "The Creation", Genesis 2:1 "The Seventh Day", Exodus 1:1 "Israel in
 * Egypt"). The steps here are shared with {@link NotesTagsJobsTest}.
 */
@RunWith(RobolectricTestRunner.class)
public class TitlesBookmarksJobsTest {

	// ---- shared steps ------------------------------------------------------------------------

	/** Accepts the terms, imports the test Bible and opens it from the Bible list, as on a first start. */
	static BibleViewActivity reader() throws Exception {
		// Every test starts here, because later steps expect a selected Bible and the navigator to
		// point at its database.
		TestSupport.acceptTerms();
		TestSupport.importBible("data/titled.xml");
		BibleViewActivity reader = TestSupport.start(BibleViewActivity.class, new Intent(Intent.ACTION_MAIN));
		// On this first start the reader opens the Bible list by itself; picking row 0 selects the
		// only imported Bible, and back delivers that choice to the reader.
		Activity bibles = TestSupport.startNext(reader);
		shadowOf(list(bibles)).performItemClick(0);
		back(reader, bibles);
		return reader;
	}

	static BibleNavigator navigator() {
		return TestSupport.app().getBibleNavigator();
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** Hands the finished child's result to the parent, as the system does. */
	static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The child's own starting intent is passed so the shadow can find the request code the
		// parent used for it; the result code and data are then the child's.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		TestSupport.waitForTasks();
	}

	/** Long-presses a row and picks the context menu item with the id from the menu the screen builds. */
	static void context(ListView list, int position, int itemId) {
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible one; for example, position 5 with row 3 first on screen gives child 2.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		// The context menu appears as an AlertDialog whose list items are the MenuItems, so the
		// wanted id is searched by item rather than by index.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				items.performItemClick(null, i, 0);
				TestSupport.waitForTasks();
				return;
			}
		}
		fail("no context menu item " + itemId);
	}

	/** Picks an item of the bar menu that the screen builds; it must be shown and enabled. */
	static void bar(BaseActivity activity, int itemId) {
		BaseMenu.Item item = TestSupport.barMenu(activity).findItem(itemId);
		// Picking a hidden or disabled item would test a path a user cannot reach, so such an item
		// fails here.
		assertTrue(item.isVisible() && item.isEnabled());
		activity.onBarMenuItemSelected(item);
		TestSupport.waitForTasks();
	}

	static void clickDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		TestSupport.waitForTasks();
	}

	static void type(Activity activity, int viewId, String text) {
		((EditText) activity.findViewById(viewId)).setText(text);
	}

	/** The texts of the items the list shows. */
	static List<String> items(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Bookmarks are listed by name; any other item, such as a title, by its string form.
			out.add(item instanceof BibleBookmark ? ((BibleBookmark) item).getBookmark().getName() : String.valueOf(item));
		}
		return out;
	}

	/** Types into the filter bar of a list screen; the adapter filters on its own thread, so the list is awaited. */
	static void filter(BaseActivity screen, String text, List<String> expected) throws InterruptedException {
		EditText field = (EditText) screen.findViewByIdInTitleView(R.id.editTextFilter);
		// The field is only toggled when hidden, so an already open filter is reused rather than
		// closed.
		if (field.getVisibility() != View.VISIBLE) screen.findViewByIdInTitleView(R.id.buttonFilter).performClick();
		field.setText(text);
		// Polls for up to five seconds, idling the main looper every 10 ms so the filter's posted
		// result is applied. It returns at the first match; otherwise the assertion below reports
		// the last list, with the typed text as its message.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
			if (items(list(screen)).equals(expected)) return;
		}
		assertEquals(text, expected, items(list(screen)));
	}

	static List<String> storedTitles() throws Exception {
		List<String> out = new ArrayList<>();
		for (Title title : TestSupport.app().getBibleDbHelper(navigator().getDbPath()).getTitleDao().queryForAll()) {
			// Each title reads as book:chapter:verse then text; for example, Genesis 2:1 gives
			// "1:2:1 The Seventh Day", in the order queryForAll returns.
			out.add(Position.extractBook(title.getPosition()) + ":" + Position.extractChapter(title.getPosition()) + ":"
					+ Position.extractVerse(title.getPosition()) + " " + title.getText());
		}
		return out;
	}

	/** Puts a bookmark at a verse from the reader's context menu and names it. */
	static void putBookmark(BibleViewActivity reader, int row, String name, String description) throws Exception {
		// Context item 5 on a verse row opens the bookmark list for putting a bookmark at that
		// verse.
		context(list(reader), row, 5);
		BookMarkListActivity put = (BookMarkListActivity) TestSupport.startNext(reader);
		// When bookmarks exist, the list shows them first and the new-bookmark button leads to the
		// edit screen; with none, the edit screen comes next directly.
		if (list(put).getAdapter().getCount() > 0) put.findViewByIdInTitleView(R.id.buttonNewBookmark).performClick();
		Activity edit = TestSupport.startNext(put);
		type(edit, R.id.edittext_name, name);
		type(edit, R.id.edittext_description, description);
		edit.findViewById(R.id.confirm).performClick();
		// Results are handed back innermost first: edit to list, then list to reader.
		back(put, edit);
		back(reader, put);
	}

	static List<String> storedBookmarks() throws Exception {
		List<String> out = new ArrayList<>();
		for (BibleBookmark b : new BookmarkSystem(TestSupport.app()).loadAllBookmarks()) {
			// An empty description is stored as null and prints as "null", which the assertions
			// below expect.
			out.add(b.getReferenceString() + " " + b.getBookmark().getName() + " " + b.getBookmark().getDescription());
		}
		return out;
	}

	// ---- titles ---------------------------------------------------------------------------

	@Test
	public void titlesAddRenameDeleteAtAVerseThenListPickBookJumpAndDeleteAll() throws Exception {
		BibleViewActivity reader = reader();
		// Context item 24 on row 1 (Genesis 1:2, which has no title) opens the edit screen for a
		// new title.
		context(list(reader), 1, 24);
		Activity edit = TestSupport.startNext(reader);
		edit.findViewById(R.id.confirm).performClick();
		// An empty title keeps the edit screen open and shows a toast instead.
		assertFalse("an empty title is refused", edit.isFinishing());
		assertEquals(reader.getString(R.string.alert_fill_title_text), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.editText, "Formless");
		edit.findViewById(R.id.confirm).performClick();
		back(reader, edit);
		// Context item 26 on row 0 edits the existing title, so the field starts with its text.
		context(list(reader), 0, 26);
		edit = TestSupport.startNext(reader);
		assertEquals("The Creation", ((EditText) edit.findViewById(R.id.editText)).getText().toString());
		type(edit, R.id.editText, "Creation");
		edit.findViewById(R.id.confirm).performClick();
		back(reader, edit);
		assertEquals(asList("1:1:1 Creation", "1:1:2 Formless", "1:2:1 The Seventh Day", "2:1:1 Israel in Egypt"), storedTitles());
		// Context item 25 on row 1 deletes that title once the dialog is confirmed.
		context(list(reader), 1, 25);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(asList("1:1:1 Creation", "1:2:1 The Seventh Day", "2:1:1 Israel in Egypt"), storedTitles());

		// Bar item 23 opens the title list, which shows only the current book's titles: two in
		// Genesis.
		bar(reader, 23);
		TitleListActivity titles = (TitleListActivity) TestSupport.startNext(reader);
		assertEquals(asList("Creation", "The Seventh Day"), items(list(titles)));
		// Picks Exodus (row 1), then Genesis (row 0) back again; after each pick the list shows
		// only that book's titles.
		for (int book : new int[] {1, 0}) {
			titles.findViewByIdInTitleView(R.id.textViewTitle).performClick();
			Activity picker = TestSupport.startNext(titles);
			shadowOf(list(picker)).performItemClick(book);
			back(titles, picker);
			if (book == 1) assertEquals(asList("Israel in Egypt"), items(list(titles)));
		}
		assertEquals("Genesis", ((TextView) titles.findViewByIdInTitleView(R.id.textViewTitle)).getText().toString());
		// Picking the second title closes the list and moves the reader to its verse, 1:2:1.
		shadowOf(list(titles)).performItemClick(1);
		back(reader, titles);
		assertEquals(Position.convertToInt(1, 2, 1), navigator().getBibleInfo().getActualPosition());

		bar(reader, 23);
		titles = (TitleListActivity) TestSupport.startNext(reader);
		// Bar item 4 deletes every title after confirmation, both from the database and from the
		// list.
		bar(titles, 4);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(asList(), storedTitles());
		assertEquals(asList(), items(list(titles)));
	}

	/** The list filter keeps the items that hold every word of the text, in any order, ignoring case and accents. */
	@Test
	public void titleFilterKeepsItemsWithEveryWordIgnoringCaseAndAccents() throws Exception {
		BibleViewActivity reader = reader();
		bar(reader, 23);
		TitleListActivity titles = (TitleListActivity) TestSupport.startNext(reader);
		// "DAY the" matches "The Seventh Day" although the word order and case differ.
		filter(titles, "DAY the", asList("The Seventh Day"));
		// The accent in "creátion" is ignored.
		filter(titles, "creátion", asList("The Creation"));
		// No title holds both words, so the list is empty and its empty view shows.
		filter(titles, "the night", asList());
		assertEquals(View.VISIBLE, titles.findViewById(android.R.id.empty).getVisibility());
		// After the filter button is clicked again, an empty filter shows both titles again.
		titles.findViewByIdInTitleView(R.id.buttonFilter).performClick();
		filter(titles, "", asList("The Creation", "The Seventh Day"));
	}

	// ---- bookmarks ------------------------------------------------------------------------

	@Test
	public void bookmarksPutAtVersesThenSortEachWayAndFilter() throws Exception {
		BibleViewActivity reader = reader();
		putBookmark(reader, 2, "Light", "first day");
		// The pauses give each bookmark a later moment; the sixth sort lists them newest first,
		// which relies on that.
		Thread.sleep(5);
		putBookmark(reader, 0, "Void", "");
		Thread.sleep(5);
		putBookmark(reader, 1, "Earth", "");
		assertEquals(asList("Genesis 1 : 3 Light first day", "Genesis 1 : 1 Void null", "Genesis 1 : 2 Earth null"),
				storedBookmarks());

		bar(reader, 2);
		BookMarkListActivity bookmarks = (BookMarkListActivity) TestSupport.startNext(reader);
		List<List<String>> orders = new ArrayList<>();
		for (int sort = 0; sort < 6; sort++) {
			// Bar item 6 opens the sort dialog; each loop picks the next of its six rows and
			// records the resulting order.
			bar(bookmarks, 6);
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, sort, 0);
			orders.add(items(list(bookmarks)));
		}
		List<String> byName = asList("Earth", "Light", "Void");
		List<String> byReference = asList("Void", "Earth", "Light");
		// Sorts 0, 1 and 3 order by name; 2 and 4 by reference; 5 reverses the order the bookmarks
		// were put in.
		assertEquals(asList(byName, byName, byReference, byName, byReference, asList("Earth", "Void", "Light")), orders);
		// "first" appears only in Light's description, so the filter matches descriptions as well
		// as names.
		filter(bookmarks, "first", asList("Light"));
		shadowOf(list(bookmarks)).performItemClick(0);
		back(reader, bookmarks);
		assertEquals(Position.convertToInt(1, 1, 3), navigator().getBibleInfo().getActualPosition());
	}

	@Test
	public void bookmarksOpenRenameDeleteAndDeleteAll() throws Exception {
		BibleViewActivity reader = reader();
		putBookmark(reader, 0, "Void", "");
		putBookmark(reader, 2, "Light", "");
		bar(reader, 2);
		BookMarkListActivity bookmarks = (BookMarkListActivity) TestSupport.startNext(reader);
		// Context item 2 opens the edit screen for the bookmark in row 1, with its name filled in.
		context(list(bookmarks), 1, 2);
		Activity edit = TestSupport.startNext(bookmarks);
		assertEquals("Void", ((EditText) edit.findViewById(R.id.edittext_name)).getText().toString());
		type(edit, R.id.edittext_name, "Darkness");
		edit.findViewById(R.id.confirm).performClick();
		back(bookmarks, edit);
		assertEquals(asList("Darkness", "Light"), items(list(bookmarks)));
		// Context item 3 deletes the first row (Darkness) after confirmation, leaving only Light
		// stored.
		context(list(bookmarks), 0, 3);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(asList("Genesis 1 : 3 Light null"), storedBookmarks());
		// Context item 7 closes the list and opens the bookmark's verse in a second tab.
		context(list(bookmarks), 0, 7);
		back(reader, bookmarks);
		assertEquals(2, navigator().tabManager.getCount());

		bar(reader, 2);
		bookmarks = (BookMarkListActivity) TestSupport.startNext(reader);
		// Bar item 5 deletes every bookmark after confirmation.
		bar(bookmarks, 5);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(asList(), storedBookmarks());
		assertEquals(asList(), items(list(bookmarks)));
	}

	/**
	 * A bookmark stored and read back through BookmarkSystem; picking an existing bookmark
	 * when putting one moves it within its Bible, keeping its name; an unknown Bible is refused.
	 */
	@Test
	public void bookmarkSystemStoresMovesAndRefusesAnUnknownBible() throws Exception {
		BibleViewActivity reader = reader();
		putBookmark(reader, 0, "Void", "dark");
		// Puts again at row 2 (verse 3), but picks the existing bookmark instead of making one, so
		// Void moves there and keeps its name and description.
		context(list(reader), 2, 5);
		BookMarkListActivity put = (BookMarkListActivity) TestSupport.startNext(reader);
		shadowOf(list(put)).performItemClick(0);
		back(reader, put);
		assertEquals(asList("Genesis 1 : 3 Void dark"), storedBookmarks());
		BookmarkSystem system = new BookmarkSystem(TestSupport.app());
		try {
			// A Bible the app does not know throws IllegalStateException, and the stored count
			// stays at one.
			system.createBookmark("missing.bible", "x", null, Position.convertToInt(1, 1, 1));
			fail("a bookmark in an unknown Bible was created");
		} catch (IllegalStateException expected) {
			assertEquals(1, system.loadAllBookmarks().size());
		}
	}
}
