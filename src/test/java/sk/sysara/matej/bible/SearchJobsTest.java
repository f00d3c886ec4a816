/*
 * Drives the search screens of the app under Robolectric, starting from the reader opened on the
 * imported Tiny Bible, and also calls the search service directly to check which verses each
 * expression, mode and filter finds. The helpers launch, next and back act as a small activity
 * stack. Each started screen's controller, its start intent and its parent are kept in the maps,
 * so a child's result can be handed back to its parent and the lifecycle runs pause, result,
 * resume and then stop and destroy. The service-level tests share the db path, which is set either
 * by useBible or from the navigator.
 */
package sk.sysara.matej.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.data.SearchResult;
import sk.sysara.matej.bible.core.data.Tag;
import sk.sysara.matej.bible.core.data.TagManager;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.core.localservices.SearchRequest;
import sk.sysara.matej.bible.core.localservices.SearchResponse;
import sk.sysara.matej.bible.db.model.Verse;
import sk.sysara.matej.bible.gui.BibleViewActivity;
import sk.sysara.matej.bible.gui.SearchActivity;
import sk.sysara.matej.bible.gui.SearchCriteriaActivity;

/** Quick and advanced search, run from the launcher on the Tiny Bible; then the search rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.DeviceDialogs.class)
public class SearchJobsTest {

	/** Bar menu ids of SearchActivity and of SearchCriteriaActivity (their private constants). */
	private static final int ADVANCED_SEARCH = 1, EXPAND_ALL = 4, COLLAPSE_ALL = 3, HELP = 5, CRITERIA_RESET = 1, CRITERIA_EXPAND_ALL = 2;

	/** Controllers of the started screens, the intent that started each and the screen that started it. */
	private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();
	private final Map<Activity, Intent> intents = new HashMap<>();
	private final Map<Activity, Activity> parents = new HashMap<>();
	/**
	 * Set by openReader; openSearch looks for the search button in this screen's views.
	 */
	private BibleViewActivity reader;
	/**
	 * Path of the imported Bible database that the service tests pass to each SearchRequest.
	 */
	private String db;

	@Test
	public void quickSearchGroupsByBookAndOpensAResult() throws Exception {
		openReader();
		SearchActivity search = openSearch();
		// A bar in the middle of a word is rejected with a toast before any search runs.
		search(search, "a|b");
		assertEquals("The character | is only allowed at the start or the end of a word.", ShadowToast.getTextOfLatestToast());

		search(search, "God");
		ExpandableListView list = (ExpandableListView) search.findViewById(android.R.id.list);
		// Collapsed groups show each book and its count: Genesis 3 and John 2, which gives the 5
		// matches in the title detail.
		assertEquals(Arrays.asList("Genesis", "( 3 )", "John", "( 2 )"), AppStartTest.texts(list));
		assertEquals("Matches\n5", text(search.findViewByIdInTitleView(R.id.textViewSearchDetail)));
		menu(search, EXPAND_ALL);
		// Expanding both groups adds their 3 + 2 verse rows to the 2 group rows, so 7 rows in all.
		assertEquals(7, list.getChildCount());
		assertFalse(menuItem(search, EXPAND_ALL).isEnabled());
		menu(search, COLLAPSE_ALL);
		assertEquals(2, list.getChildCount());

		search.findViewByIdInTitleView(R.id.textViewSearchDetail).performClick();
		assertTrue(texts(ShadowDialog.getLatestDialog()).containsAll(Arrays.asList("\"Verses\"", "\"Genesis\"  -  \"John\"", "\"God\"")));
		menu(search, HELP);
		assertTrue(texts(ShadowDialog.getLatestDialog()).containsAll(Arrays.asList("|", "&bar;", "&space;")));

		// With both groups collapsed, flat row 1 is John; clicking it expands John, so its verses
		// take rows 2 and 3, and row 3 is the second John hit (John 1:2), which the reader then
		// shows.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 3, 0);
		back(search);
		assertTrue(AppStartTest.texts(reader.getWindow().getDecorView()).toString().contains("John, 1 /2, \t2.  The same was in the beginning with God."));

		// The reopened screen keeps John expanded, so row 2 is John 1:1, the verse the new tab is
		// expected to open at.
		search = openSearch();
		list = (ExpandableListView) search.findViewById(android.R.id.list);
		list.showContextMenuForChild(list.getChildAt(2));
		AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Open in new tab"), texts(contextMenu));
		contextMenu.getListView().performItemClick(null, 0, 0);
		back(search);
		BibleNavigator.TabManager tabs = TestSupport.app().getBibleNavigator().tabManager;
		assertEquals(2, tabs.getCount());
		// Positions are built as book, chapter, verse, the order in which found prints them.
		assertEquals(Position.convertToInt(3, 1, 1), tabs.getOpenedTab().getPosition().asInt());
	}

	@Test
	public void advancedSearchWithModesAreaRangeAndTags() throws Exception {
		openReader();
		tag("Light", Position.convertToInt(1, 1, 3), Position.convertToInt(3, 1, 1));
		tag("Creation", Position.convertToInt(1, 1, 1));
		SearchActivity search = openSearch();
		// Expanding every criteria section first lets the test reach the spinners and buttons
		// below.
		BaseActivity criteria = advancedSearch(search);
		menu(criteria, CRITERIA_EXPAND_ALL);
		criteria.findViewById(R.id.buttonSearch).performClick();
		assertEquals("Fill in the search expression.", ShadowToast.getTextOfLatestToast());

		((EditText) criteria.findViewById(R.id.editTextSearchExpression)).setText("Gód LIGHT");
		select(criteria, R.id.spinnerExpressionMode, 0);
		// From-book entry 1 starts the range at Exodus, so the Genesis 1:3 verse tagged Light is
		// left out and only John 1:1 remains.
		select(criteria, R.id.spinnerFromBook, 1);
		criteria.findViewById(R.id.buttonSelectTags).performClick();
		Activity tags = next(criteria);
		ListView tagList = (ListView) tags.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("Creation", "Light"), AppStartTest.texts(tagList));
		// Only "Light" is checked; the change-mode button then switches the tag filter from all
		// tags to any tag, as the detail dialog confirms.
		shadowOf(tagList).performItemClick(1);
		tags.findViewById(R.id.buttonSave).performClick();
		back(tags);
		criteria.findViewById(R.id.buttonChangeMode).performClick();
		criteria.findViewById(R.id.buttonSearch).performClick();
		back(criteria);
		menu(search, EXPAND_ALL);
		ExpandableListView list = (ExpandableListView) search.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("John", "( 1 )", "\t1: 1.  In the beginning was the Word, and the Word was with God. [Light]"), AppStartTest.texts(list));
		// Row 1 is the only verse row under the expanded John group; its first highlight span has
		// to cover "God".
		Spanned verse = (Spanned) ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getText();
		ForegroundColorSpan[] highlights = verse.getSpans(0, verse.length(), ForegroundColorSpan.class);
		assertEquals("God", verse.subSequence(verse.getSpanStart(highlights[0]), verse.getSpanEnd(highlights[0])).toString());
		search.findViewByIdInTitleView(R.id.textViewSearchDetail).performClick();
		assertTrue(texts(ShadowDialog.getLatestDialog()).containsAll(Arrays.asList("\"Exodus\"  -  \"John\"", "Mode: any tag", "[Light]",
				"Mode: Any of the words\nIgnore: Letter case and diacritics", "\"Gód\" ,  \"LIGHT\"")));

		criteria = advancedSearch(search);
		assertEquals("Gód LIGHT", text(criteria.findViewById(R.id.editTextSearchExpression)));
		// The criteria screen reopens with the previous expression, and expand-all is already
		// disabled, so its sections stay expanded.
		assertFalse(menuItem(criteria, CRITERIA_EXPAND_ALL).isEnabled());
		menu(criteria, CRITERIA_RESET);
		// After reset, the screen shows the default criteria: every book, no tags, all words, and
		// case and diacritics ignored.
		assertEquals(Arrays.asList("Advanced search", "Search in", "Verses", "Range", "From", "Genesis", "To", "John", "Tag filter", "Not set",
				"Mode: all tags", "Select tags", "Search expression", "Mode", "All the words", "Ignore", "Letter case and diacritics", "Search"),
				AppStartTest.texts(criteria.getWindow().getDecorView()));
		((EditText) criteria.findViewById(R.id.editTextSearchExpression)).setText("creation");
		select(criteria, R.id.spinnerSearchArea, 1);
		// Search area 1 hides the tag filter, and its results come grouped under "< titles >".
		assertFalse(criteria.findViewById(R.id.linearLayoutForTagsFilter).isShown());
		criteria.findViewById(R.id.buttonSearch).performClick();
		back(criteria);
		assertEquals(Arrays.asList("< titles >", "( 1 )"), AppStartTest.texts(list));

		criteria = advancedSearch(search);
		((EditText) criteria.findViewById(R.id.editTextSearchExpression)).setText("god");
		select(criteria, R.id.spinnerSearchArea, 0);
		// Ignore entry 2 makes the lowercase "god" find nothing, so the list is hidden and the
		// detail reads 0.
		select(criteria, R.id.spinnerExpressionIgnore, 2);
		criteria.findViewById(R.id.buttonSearch).performClick();
		back(criteria);
		assertEquals("Matches\n0", text(search.findViewByIdInTitleView(R.id.textViewSearchDetail)));
		assertFalse(list.isShown());
	}

	@Test
	public void expressionModesAndWildcardsThroughTheService() throws Exception {
		useBible("bibles/tiny.xml");
		// Mode 0 finds verses that contain either word, here only in book 2.
		assertEquals("2: 2.1.1 2.1.2", found("Israel Judah", 0, 3));
		assertEquals("1: 1.1.1 | 2: 2.1.1 | 3: 3.1.1", found("the the the", 1, 3));
		// Bars mark word starts and ends, so book 2 drops out of the result for "the the the".
		assertEquals("1: 1.1.1 | 3: 3.1.1", found("|the| |the| |the|", 1, 3));
		assertEquals("1: 1.1.1 1.2.1", found("earth heaven", 1, 3));
		// Both words occur in the same verses, yet mode 2 finds none of them.
		assertEquals("", found("earth heaven", 2, 3));
		assertEquals("1: 1.1.2 1.1.3 | 3: 3.1.1 3.1.2", found("was the", 1, 3));
		// Mode 3 gives the same single hit as joining the two words with &space; in mode 1 does.
		assertEquals("3: 3.1.1", found("was the", 3, 3));
		assertEquals("3: 3.1.1", found("was&space;the", 1, 3));
	}

	@Test
	public void ignoringCaseAndDiacriticsThroughTheService() throws Exception {
		useBible("search/diacritics.xml");
		assertEquals("1: 1.1.1", found("zem", 1, 0));
		// Ignoring case (1) adds verse 1.1.2 to the exact match of 1.1.1.
		assertEquals("1: 1.1.1 1.1.2", found("zem", 1, 1));
		assertEquals("1: 1.1.1", found("pociatku", 1, 2));
		assertEquals("", found("cierna", 1, 2));
		// "cierna" matches only when case and diacritics are both ignored (3), not with diacritics
		// alone (2).
		assertEquals("1: 1.1.2", found("cierna", 1, 3));
	}

	@Test
	public void areaAndTagFilterThroughTheService() throws Exception {
		openReader();
		db = TestSupport.app().getBibleNavigator().getDbPath();
		tag("Light", Position.convertToInt(1, 1, 3), Position.convertToInt(3, 1, 1));
		tag("Creation", Position.convertToInt(1, 1, 1), Position.convertToInt(1, 1, 3));
		TagManager tags = TestSupport.app().getBibleNavigator().getTagManager();
		// Holds the tag blocks of every active tag, here Light and Creation, for the tag filters
		// below.
		long[] both = tags.getLongBlocks(tags.getActiveTags());
		// Group numbers come out as the result reports them; this area yields a group -1 next to
		// group 1.
		assertEquals("-1: 1.1.1 | 1: 1.1.3", found(new SearchRequest(db, "light creation", 0, 3, 3, 1, 3, null, 0)));
		// With an empty expression, only the tag filter selects verses: AND keeps 1.1.3, the one
		// verse carrying both tags, while OR keeps every verse carrying either tag.
		assertEquals("1: 1.1.3", found(new SearchRequest(db, "", 1, 3, 1, 1, 3, both, SearchRequest.TAG_MODE_AND)));
		assertEquals("1: 1.1.1 1.1.3 | 3: 3.1.1", found(new SearchRequest(db, "", 1, 3, 1, 1, 3, both, SearchRequest.TAG_MODE_OR)));
	}

	@Test
	public void searchNeedsAnOpenBible() {
		// A request with no database path is refused, so no search starts.
		assertFalse(TestSupport.app().startService(new SearchRequest(null, "God", 1, 1)));
		// A screen that finishes in onCreate gets no further lifecycle calls on a device.
		for (Class<? extends Activity> screen : Arrays.asList(SearchActivity.class, SearchCriteriaActivity.class)) {
			Activity activity = Robolectric.buildActivity(screen).create().get();
			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		}
	}

	/** Imports a Bible through the app and searches it in the tests of the search rules. */
	private void useBible(String resource) throws Exception {
		// importBible returns a value that the navigator's bibleDbUtil turns into the database
		// path.
		db = TestSupport.app().getBibleNavigator().bibleDbUtil.getDbPath(TestSupport.importBible(resource));
	}

	/** Verses of all books found by the search service (ignore: 0 nothing, 1 case, 2 diacritics, 3 both). */
	private String found(String expression, int mode, int ignore) {
		// Searches verses only, in books 1 to 3, with no tag filter.
		return found(new SearchRequest(db, expression, mode, ignore, SearchRequest.SEARCH_AREA_VERSE_FLAG, 1, 3, null, 0));
	}

	/** Runs a search through the app's search service, as the search screen does; what it found, as "group: book.chapter.verse ...". */
	private static String found(SearchRequest request) {
		// startService must accept the request; the search then runs as a background task that
		// waitForTasks completes.
		assertTrue(TestSupport.app().startService(request));
		TestSupport.waitForTasks();
		// A one-element array lets the observer lambda hand back the response.
		SearchResponse[] response = new SearchResponse[1];
		// The response is delivered to the observer registered under id 1; the search must have
		// finished before it is read.
		TestSupport.app().notifyObserver(1, r -> response[0] = (SearchResponse) r);
		assertEquals(Subject.StateService.Finished, response[0].getServiceState());
		SearchResult result = response[0].getSearchResult();
		StringBuilder out = new StringBuilder();
		// Each group prints its number, followed by the book.chapter.verse of each item found in
		// it.
		for (int group = 0; group < result.getGroupsNumbers().length; group++) {
			out.append(group > 0 ? " | " : "").append(result.getGroupsNumbers()[group]).append(':');
			for (SearchResult.SearchedItem item : result.getSearchedItems()[group]) {
				Position position = new Position(item.getPosition());
				out.append(' ').append(position.getBook()).append('.').append(position.getChapter()).append('.').append(position.getVerse());
			}
		}
		return out.toString();
	}

	/** The reader with the Tiny Bible, opened from the launcher through the Bible list. */
	private void openReader() throws Exception {
		TestSupport.acceptTerms();
		TestSupport.importBible("bibles/tiny.xml");
		// Launched as from the launcher; the reader then starts the Bible list, where row 0
		// chooses the Tiny Bible, and back delivers that choice as a result.
		reader = launch(BibleViewActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity bibles = next(reader);
		shadowOf((ListView) bibles.findViewById(android.R.id.list)).performItemClick(0);
		back(bibles);
	}

	/** Opens the search screen with the reader's search button; its wildcards help shows on the first visit. */
	private SearchActivity openSearch() throws Exception {
		// Keeping the previous dialog lets the test tell whether opening the screen showed a new
		// one, such as the first-visit wildcards help.
		Dialog before = ShadowDialog.getLatestDialog();
		ArrayList<View> found = new ArrayList<>();
		// The search button is matched through its content description, not its text; the first
		// match is clicked.
		reader.getWindow().getDecorView().findViewsWithText(found, reader.getString(R.string.menu_search_verses), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		SearchActivity search = (SearchActivity) next(reader);
		// Only a newly shown dialog is dismissed, so later calls to getLatestDialog return dialogs
		// opened by the test.
		if (ShadowDialog.getLatestDialog() != before) ShadowDialog.getLatestDialog().dismiss();
		return search;
	}

	/** Opens the advanced search from the search screen's menu. */
	private BaseActivity advancedSearch(SearchActivity search) throws Exception {
		menu(search, ADVANCED_SEARCH);
		return (SearchCriteriaActivity) next(search);
	}

	private static void search(SearchActivity search, String expression) {
		((EditText) search.findViewByIdInTitleView(R.id.editText)).setText(expression);
		search.findViewByIdInTitleView(R.id.buttonSearch).performClick();
		// The search runs as a background task, so the results are only in the list after this
		// wait.
		TestSupport.waitForTasks();
	}

	/** Creates a tag and puts it on the verses at the given positions, as the tag screens do. */
	private static void tag(String name, int... positions) {
		BibleNavigator navigator = TestSupport.app().getBibleNavigator();
		TagManager tags = navigator.getTagManager();
		int id = tags.createNewTag(name, "", Color.RED);
		// The tag must be stored through the navigator before verses refer to it.
		navigator.updateTagManager(tags);
		Set<Integer> set = new HashSet<>();
		for (int position : positions) set.add(position);
		for (Verse verse : navigator.retrieveVerse(set)) {
			List<Tag> verseTags = tags.getActiveTags(verse.getTagBlocks());
			verseTags.add(tags.getActiveTag(id));
			verse.setTagBlocks(tags.getLongBlocks(verseTags));
			assertTrue(navigator.updateVerse(verse));
		}
	}

	private static void select(Activity activity, int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		// Waits so that work queued by the spinner's selection has completed before the next step.
		TestSupport.waitForTasks();
	}

	private <A extends Activity> A launch(Class<A> type, Intent intent) {
		// setup() runs the full create, start and resume sequence; the controller is stored so
		// that next and back can pause and resume this screen later.
		ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
		screens.put(controller.get(), controller);
		TestSupport.waitForTasks();
		return controller.get();
	}

	/** Opens the screen that the given one started, which pauses meanwhile. */
	@SuppressWarnings("unchecked")
	private Activity next(Activity from) throws Exception {
		// Takes the start intent from the shadow's queue; the parent pauses before the child
		// starts, as on a device.
		Intent intent = shadowOf(from).getNextStartedActivity();
		screens.get(from).pause();
		Activity child = launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		// The start intent is kept so that back can return the result against the same request.
		intents.put(child, intent);
		parents.put(child, from);
		return child;
	}

	/** A finished screen hands its result back to the one that started it, which resumes. */
	private void back(Activity child) {
		assertTrue(child.isFinishing());
		Activity parent = parents.get(child);
		// Order: the child pauses, the parent receives the child's result code and data and then
		// resumes, and only then is the child stopped and destroyed.
		screens.get(child).pause();
		shadowOf(parent).receiveResult(intents.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		screens.get(parent).resume();
		screens.get(child).stop().destroy();
		TestSupport.waitForTasks();
	}

	/** The bar menu item with the given id, as the activity builds and prepares it. */
	private static BaseMenu.Item menuItem(BaseActivity activity, int id) {
		return TestSupport.barMenu(activity).findItem(id);
	}

	/** Chooses an enabled bar menu item. */
	private static void menu(BaseActivity activity, int id) {
		// The item must be enabled; choosing a disabled one fails the test.
		BaseMenu.Item item = menuItem(activity, id);
		assertTrue(item.isEnabled());
		activity.onBarMenuItemSelected(item);
		TestSupport.waitForTasks();
	}

	private static List<String> texts(Dialog dialog) {
		// Waits first, since the dialog may be filled in a queued task, and asserts it is showing
		// before its texts are read.
		TestSupport.waitForTasks();
		assertTrue(dialog.isShowing());
		return AppStartTest.texts(dialog.getWindow().getDecorView());
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
