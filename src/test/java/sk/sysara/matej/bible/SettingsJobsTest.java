/*
 * Exercises themes, the settings screens, preference reset, the user guide and About under
 * Robolectric, by clicking preference rows and bar menu items and starting whatever each click
 * opens. Checks look both at the default shared preferences and at the reader's views, such as
 * background colour, verse text spans and bar visibility. open and click find and press preference
 * rows, fromMenu builds and chooses a bar menu item, and returnResult hands a child's result back
 * to its parent; startNext launches the next screen. Theme assets are read as serialized maps, so
 * expected colours come from the same files the app uses.
 */
package sk.sysara.matej.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import sk.sysara.matej.bible.base.BasePreferenceActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.menu.BasePopupMenu;
import sk.sysara.matej.bible.base.utilities.ColorUtils;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BiblePreferencesUtil;
import sk.sysara.matej.bible.core.CrossReferenceSystem;
import sk.sysara.matej.bible.gui.AboutActivity;
import sk.sysara.matej.bible.gui.BibleViewActivity;
import sk.sysara.matej.bible.gui.ThemesListActivity;
import sk.sysara.matej.bible.gui.WebActivity;
import sk.sysara.matej.bible.gui.preferences.BiblePreferencesActivity;
import sk.sysara.matej.bible.gui.preferences.ControlsPreferencesActivity;
import sk.sysara.matej.bible.gui.preferences.UIPreferencesActivity;

/** Themes, the settings screens, reset, the user guide and About, run as a user would from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Asset path of the default theme, which first start and reset both apply.
	 */
	private static final String DARK = "themes/000d_Dark.preferences";
	private static final String LIGHT = "themes/001_Light.preferences";

	@Test
	public void themeChosenFromTheReaderColoursItAndTheCompactBarToggles() throws Exception {
		BibleViewActivity reader = openReader();
		Activity themes = fromMenu(reader, 14);
		ListView list = (ListView) themes.findViewById(android.R.id.list);
		// Theme rows begin with a bullet and two no-break spaces before the name; row 1 is the
		// Light theme.
		assertEquals("\u2022\u00A0\u00A0Light", AppStartTest.texts(list.getAdapter().getView(1, null, list)).get(0));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		TestSupport.waitForTasks();
		assertEquals(LIGHT, prefs().getString("apply_colors", null));
		int lightBackground = (Integer) themeFile(LIGHT).get("body_backgroundcolor");
		// The reader is expected to take its background from the body_backgroundcolor stored in
		// the Light theme file.
		assertEquals(lightBackground, ((ColorDrawable) reader.findViewById(R.id.mainLinearLayout).getBackground()).getColor());

		View compact = themes.findViewById(R.id.linearLayoutCompactView);
		// Each click on the compact row toggles the checkbox and the reader's top bar: the first
		// hides it (GONE), the second shows it again.
		compact.performClick();
		TestSupport.waitForTasks();
		assertTrue(((CheckBox) themes.findViewById(R.id.checkBox)).isChecked());
		assertEquals(View.GONE, reader.findViewById(R.id.topLayout).getVisibility());
		compact.performClick();
		TestSupport.waitForTasks();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.topLayout).getVisibility());
	}

	@Test
	public void firstStartAppliesTheDefaultThemeAndEnablesCrossReferences() throws Exception {
		// BibleApplication's first start ran before the test.
		assertEquals(DARK, prefs().getString("apply_colors", null));
		assertEquals(themeFile(DARK).get("body_textcolor"), prefs().getInt("body_textcolor", 0));
		assertTrue(prefs().getBoolean("component_cross_reference_system_is_enabled", false));
		assertTrue(app().getBibleNavigator().hasCrossReferenceSystem());
	}

	@Test
	public void everySettingsScreenOpensThroughItsIntent() throws Exception {
		BibleViewActivity reader = openReader();
		List<String> screens = new ArrayList<>();
		// Expected order is depth first: a screen is listed, then the screens it opens, then its
		// next sibling; each entry has the first key found on that screen, or "-" when none has a
		// key.
		walk(fromMenu(reader, 3), screens);
		assertEquals(Arrays.asList("ApplicationPreferencesActivity fullscreen_mode",
				"UserInterfacePreferencesActivity categ_chapter_area",
				"NavigatorBarPreferencesActivity navigator_bar_compact", "UIPreferencesActivity navigator_textsize",
				"UIPreferencesActivity tabs_textsize", "ChapterAreaPreferencesActivity body_textsize",
				"UIPreferencesActivity body_parallel_bibles_only_tabs", "UIPreferencesActivity show_titles",
				"UIPreferencesActivity show_notes", "UIPreferencesActivity show_tags_text", "UIPreferencesActivity show_refs_text",
				"ColorThemePreferencesActivity apply_colors", "ComponentsPreferencesActivity component_titles_is_enabled",
				"ToolsPreferencesActivity import_preferences", "UserGuidePreferencesActivity -", "AboutActivity"), screens);
		// Clicking the Bible name in the reader starts a screen whose bar menu item 10 opens the
		// Bible preferences.
		views(reader.getWindow().getDecorView(), TextView.class).stream().filter(t -> "Tiny KJV".contentEquals(t.getText())).findFirst().get().performClick();
		assertTrue(fromMenu(TestSupport.startNext(reader), 10) instanceof BiblePreferencesActivity);
	}

	@Test
	public void gradientIsSetInGradientActivityAndShownInTheNavigatorBar() throws Exception {
		BibleViewActivity reader = openReader();
		PreferenceActivity main = fromMenu(reader, 3);
		PreferenceActivity bar = open(open(main, "User interface"), "Navigator bar");
		Activity gradient = open(bar, "navigator_bar_gradient");
		gradient.findViewById(R.id.buttonNavColor).performClick();
		Activity picker = TestSupport.startNext(gradient);
		// The first seek bar set to 0x80 makes the colour 0xFF800000, which is what the gradient
		// stores.
		views(picker.findViewById(R.id.color_picker), SeekBar.class).get(0).setProgress(0x80);
		picker.findViewById(R.id.confirm_color).performClick();
		returnResult(gradient, picker);
		// Raising the intensity by one gives 101, stored as is and shown as the alpha of the
		// header's second layer: 101 is 0x65, hence 0x65800000.
		gradient.findViewById(R.id.I_plus_1).performClick();
		gradient.findViewById(R.id.confirm_color).performClick();
		returnResult(bar, gradient);
		TestSupport.waitForTasks();
		assertEquals(0xFF800000, prefs().getInt("navigator_bar_gradient_color", 0));
		assertEquals(101, prefs().getInt("navigator_bar_gradient_intensity", 0));
		LayerDrawable header = (LayerDrawable) reader.findViewById(R.id.topLayout).getBackground();
		assertEquals(0x65800000, ((ColorDrawable) header.getDrawable(1)).getColor());

		// The colour theme screen has its own handler: it stores a full result, and refuses one that lacks a value.
		PreferenceActivity theme = open(main, "Colour theme");
		// Lowering the intensity by one from 101 brings it back to 100.
		gradient = open(theme, "navigator_bar_gradient");
		gradient.findViewById(R.id.I_minus_1).performClick();
		gradient.findViewById(R.id.confirm_color).performClick();
		returnResult(theme, gradient);
		assertEquals(100, prefs().getInt("navigator_bar_gradient_intensity", 0));
		shadowOf(theme).receiveResult(gradient.getIntent(), Activity.RESULT_OK, new Intent().putExtra("key_intensity_value", 7));
		assertEquals(100, prefs().getInt("navigator_bar_gradient_intensity", 0));
	}

	@Test
	public void colourIsChangedInTheEditorAndCopiedAndPasted() throws Exception {
		BibleViewActivity reader = openReader();
		PreferenceActivity theme = open(fromMenu(reader, 3), "Colour theme");
		Activity editor = open(theme, "body_textcolor");
		// Setting the first seek bar to 0x12 makes 0x12 the red part of the stored text colour,
		// and the reader's verse span must use that colour.
		views(editor.findViewById(R.id.color_picker), SeekBar.class).get(0).setProgress(0x12);
		editor.findViewById(R.id.confirm_color).performClick();
		TestSupport.waitForTasks();
		int colour = prefs().getInt("body_textcolor", 0);
		assertEquals(0x12, Color.red(colour));
		assertEquals(colour, verseSpan(reader, 1).getTextColor().getDefaultColor());

		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		// With plain text on the clipboard, a colour row offers only Copy.
		clipboard.setText("no colour");
		assertEquals(Arrays.asList("Copy"), contextMenu(theme, "navigator_bar_textcolor", null));
		contextMenu(theme, "navigator_bar_textcolor", "Copy");
		// Copying writes the colour as #AARRGGBB; pasting that text into another colour row stores
		// it as 0xFFFFFFFF.
		assertEquals("#FFFFFFFF", clipboard.getText().toString());
		contextMenu(theme, "navigator_bar_line_bottom_color", "Paste");
		assertEquals(0xFFFFFFFF, prefs().getInt("navigator_bar_line_bottom_color", 0));
	}

	@Test
	public void componentsTurnOffAndOnAgain() throws Exception {
		BibleViewActivity reader = openReader();
		PreferenceActivity main = fromMenu(reader, 3);
		PreferenceActivity ui = open(main, "User interface");
		PreferenceActivity components = open(main, "Components");
		String[] keys = {"component_titles_is_enabled", "component_notes_is_enabled", "component_bookmarks_is_enabled", "component_tags_is_enabled",
				"component_cross_reference_system_is_enabled"};
		// Clicking a checkbox row toggles it, so one pass turns every component off and the second
		// pass turns them all on again.
		for (String key : keys) open(components, key);
		for (String key : keys) assertFalse(key, prefs().getBoolean(key, true));
		assertFalse(readerTexts(reader).contains("The Creation"));
		BaseMenu menu = preparedMenu(reader);
		// With the components off, the reader's menu items 23 and 2 are hidden and the related
		// categories leave the UI screen.
		assertFalse(menu.findItem(23).isVisible() || menu.findItem(2).isVisible());
		assertNull(ui.findPreference("categ_notes"));
		assertNull(ui.findPreference("categ_refs"));
		for (String key : keys) open(components, key);
		for (String key : keys) assertTrue(key, prefs().getBoolean(key, false));
		assertTrue(readerTexts(reader).contains("The Creation"));
		assertTrue(preparedMenu(reader).findItem(2).isVisible());
		assertNotNull(ui.findPreference("categ_refs"));
		// The cross-reference entry tells what the loaded system is.
		CrossReferenceSystem.Info info = app().getBibleNavigator().getCrossReferenceSystemInfo();
		assertTrue(components.findPreference("component_cross_reference_system_is_enabled").getSummary().toString()
				.startsWith("Name: " + info.systemName + "\nNumber of references: " + info.numberReferences + "\nDatabase size: "));
	}

	@Test
	public void changedSettingsChangeTheReader() throws Exception {
		BibleViewActivity reader = openReader();
		PreferenceActivity main = fromMenu(reader, 3);
		PreferenceActivity ui = open(main, "User interface");
		PreferenceActivity area = open(ui, "Chapter area");
		enterText(area, "body_textsize", "30");
		assertEquals(30, verseSpan(reader, 1).getTextSize());
		// 500 is above the accepted range, so the stored size is asserted to be 80.
		enterText(area, "body_textsize", "500");
		assertEquals(80, prefs().getInt("body_textsize", 0));

		// Toggling show_titles off removes the section title from the reader's rows.
		open(open(ui, "categ_titles"), "show_titles");
		assertFalse(readerTexts(reader).contains("The Creation"));
		open(open(main, "Application"), "fullscreen_mode");
		// The fullscreen setting is applied to the reader's window flags.
		assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void resetPreferencesAppliesTheDefaultThemeAgain() throws Exception {
		PreferenceActivity main = TestSupport.start(BiblePreferencesActivity.class, new Intent());
		// apply_colors opens a list dialog rather than a screen; row 1 applies the Light theme.
		open(open(main, "Colour theme"), "apply_colors");
		ListView themes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		themes.performItemClick(themes.getAdapter().getView(1, null, themes), 1, 1);
		TestSupport.waitForTasks();
		assertEquals(themeFile(LIGHT).get("body_backgroundcolor"), prefs().getInt("body_backgroundcolor", 0));
		// A non-default text size is written so the reset can be seen to restore the resource
		// default.
		prefs().edit().putInt("body_textsize", 40).commit();

		open(main, "reset_preferences");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitForTasks();
		assertEquals(DARK, prefs().getString("apply_colors", null));
		assertEquals(themeFile(DARK).get("body_backgroundcolor"), prefs().getInt("body_backgroundcolor", 0));
		assertEquals(app().getResources().getInteger(R.integer.pref_value_body_textsize), prefs().getInt("body_textsize", 0));
	}

	@Test
	public void userGuidePagesOpenInWebActivity() throws Exception {
		PreferenceActivity guide = open(TestSupport.start(BiblePreferencesActivity.class, new Intent()), "User guide");
		ListAdapter pages = guide.getListView().getAdapter();
		// The guide has 12 pages; each row must open a WebActivity titled like the row.
		assertEquals(12, pages.getCount());
		for (int i = 0; i < pages.getCount(); i++) {
			WebActivity page = click(guide, i);
			assertEquals(((Preference) pages.getItem(i)).getTitle(), page.getTitle());
			String url = webView(page).getLastLoadedUrl();
			// Opening the asset that the URL points at fails the test with an exception if that
			// page is absent from the assets.
			app().getAssets().open(url.replace("file:///android_asset/", "")).close();
		}
	}

	@Test
	public void aboutShowsTheTerms() throws Exception {
		Activity about = open(TestSupport.start(BiblePreferencesActivity.class, new Intent()), "About");
		// The first button of About opens the terms.
		views(about.getWindow().getDecorView(), Button.class).get(0).performClick();
		WebActivity terms = (WebActivity) TestSupport.startNext(about);
		assertEquals("Terms and conditions", terms.getTitle());
		String html = webView(terms).getLastLoadData().data;
		assertTrue(html.contains("Version 3.1.7"));
		// No unfilled ${...} placeholder may remain in the terms HTML.
		assertFalse(html.contains("${"));
	}

	@Test
	public void controlsScreenOpensAndFollowsTheTitlesComponent() throws Exception {
		PreferenceActivity controls = TestSupport.start(ControlsPreferencesActivity.class, new Intent());
		assertNotNull(controls.findPreference("chapter_button_shortcut"));
		assertNotNull(controls.findPreference("categ_navigator_titles"));
		prefs().edit().putBoolean("component_titles_is_enabled", false).commit();
		TestSupport.waitForTasks();
		// The controls screen drops the titles category once the component is turned off in the
		// preferences, after the queued work runs.
		assertNull(controls.findPreference("categ_navigator_titles"));
	}

	@Test
	public void resourcesLoadThroughTheCodeThatUsesThem() throws Exception {
		// Defaults of every kind: integer, float parsed from a string, bool, colour and string.
		Map<String, Object> defaults = new BiblePreferencesUtil(app()).getPreferenceKeys(BiblePreferencesUtil.PREFS.ALL);
		assertTrue(defaults.get("body_textsize") instanceof Integer);
		assertTrue(defaults.get("body_titles_textsize_ratio") instanceof Float);
		assertTrue(defaults.get("show_titles") instanceof Boolean);
		assertEquals(app().getResources().getColor(R.color.pref_value_body_textcolor), defaults.get("body_textcolor"));
		assertTrue(Arrays.asList("left", "center", "right").contains(defaults.get("titles_text_alignment")));
		try {
			// 99 is no known type, so an IllegalArgumentException is required.
			new BiblePreferencesUtil(app()).getPreferenceKeys(99);
			fail("an unknown type was accepted");
		} catch (IllegalArgumentException expected) {
		}

		// Summaries are format strings filled by the preference classes.
		Intent bar = new Intent().putExtra(app().getString(R.string.intent_key_id_pref_res), app().getResources().getInteger(R.integer.id_xml_preferences_ui_navigator_bar));
		PreferenceActivity screen = TestSupport.start(UIPreferencesActivity.class, bar);
		// Each summary fills its format string with the preference's current value.
		assertEquals("Current value: Medium", screen.findPreference("navigator_format").getSummary());
		assertEquals("Current value: " + ColorUtils.colorToString(prefs().getInt("navigator_bar_backgroundcolor", 0), false),
				screen.findPreference("navigator_bar_backgroundcolor").getSummary());
		assertTrue(screen.findPreference("navigator_bar_textsize").getSummary().toString().matches("Current value: \\d+"));
		// An id that names no screen leaves the screen empty.
		Intent unknown = new Intent().putExtra(app().getString(R.string.intent_key_id_pref_res), -5);
		// An id that names no preference XML leaves the screen without a PreferenceScreen.
		assertNull(TestSupport.start(UIPreferencesActivity.class, unknown).getPreferenceScreen());

		// The translucent app theme of the manifest, with the screen's slide animation.
		ThemesListActivity themes = TestSupport.start(ThemesListActivity.class, new Intent());
		TypedArray theme = themes.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
		assertTrue(theme.getBoolean(0, false));
		theme.recycle();
		themes.finish();
		// Finishing starts the slide_in_left animation as the enter transition.
		assertEquals(R.anim.slide_in_left, shadowOf(themes).getPendingTransitionEnterAnimationResourceId());
	}

	private static BibleApplication app() {
		return TestSupport.app();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** The reader from the launcher, with tiny.xml imported and chosen in the Bible list it opens. */
	private static BibleViewActivity openReader() throws Exception {
		TestSupport.acceptTerms();
		TestSupport.importBible("bibles/tiny.xml");
		// Started as from the launcher; the reader opens the Bible list, and row 0 chooses the
		// imported Bible.
		BibleViewActivity reader = TestSupport.start(BibleViewActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity list = TestSupport.startNext(reader);
		ListView bibles = (ListView) list.findViewById(android.R.id.list);
		bibles.performItemClick(bibles.getAdapter().getView(0, null, bibles), 0, 0);
		// The list's result has to reach the reader before it shows that Bible.
		returnResult(reader, list);
		TestSupport.waitForTasks();
		return reader;
	}

	private static void returnResult(Activity parent, Activity child) {
		// The child's own start intent goes with the result, so the parent matches it to the
		// request it made.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static BaseMenu preparedMenu(BibleViewActivity reader) {
		// The menu as TestSupport builds and prepares it for the reader, so each item's visibility
		// reflects the current settings.
		return TestSupport.barMenu(reader);
	}

	/** Chooses an item of the activity's bar menu, as its popup does, and starts the activity it opens. */
	@SuppressWarnings("unchecked")
	private static <A extends Activity> A fromMenu(Activity activity, int id) throws Exception {
		// The menu is built through reflection on the activity's own class, since onCreateBarMenu
		// and onBarMenuItemSelected are called by name; both must be public there.
		BaseMenu menu = new BasePopupMenu(activity).getMenu();
		activity.getClass().getMethod("onCreateBarMenu", BaseMenu.class).invoke(activity, menu);
		activity.getClass().getMethod("onBarMenuItemSelected", BaseMenu.Item.class).invoke(activity, menu.findItem(id));
		// The chosen item must start an activity, which startNext then launches.
		return (A) TestSupport.startNext(activity);
	}

	/** Clicks the row of a preference (by key, else by title) and starts what it opens, if anything. */
	private static <A extends Activity> A open(PreferenceActivity screen, String keyOrTitle) throws Exception {
		ListAdapter rows = screen.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Preference row = (Preference) rows.getItem(i);
			// Categories are skipped; a row matches on its key, or on its title when it has no
			// key. When nothing matches, an AssertionError names the missing row.
			if (!(row instanceof PreferenceCategory) && keyOrTitle.equals(row.getKey() != null ? row.getKey() : row.getTitle())) return click(screen, i);
		}
		throw new AssertionError("no row " + keyOrTitle);
	}

	@SuppressWarnings("unchecked")
	private static <A extends Activity> A click(PreferenceActivity screen, int position) throws Exception {
		ListView list = screen.getListView();
		// The row's view is built from the adapter and clicked as if tapped; any dialog or start
		// request follows from that click.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		TestSupport.waitForTasks();
		// peek leaves the started intent in the queue for startNext to launch; when the click
		// starts nothing, null is returned.
		return shadowOf(screen).peekNextStartedActivity() != null ? (A) TestSupport.startNext(screen) : null;
	}

	/** Opens every settings screen (and About) that the rows' intents start, depth first, noting each with its first key. */
	private static void walk(PreferenceActivity screen, List<String> out) throws Exception {
		ListAdapter rows = screen.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Intent intent = ((Preference) rows.getItem(i)).getIntent();
			// A row without an intent maps to Object, which fails the check below, so it is
			// skipped; only About and BasePreferenceActivity subclasses are opened.
			Class<?> target = intent == null ? Object.class : Class.forName(intent.getComponent().getClassName());
			if (target != AboutActivity.class && !BasePreferenceActivity.class.isAssignableFrom(target)) continue;
			Activity child = click(screen, i);
			// A screen that is no preference screen, such as About, is noted by its name only and
			// not walked.
			if (!(child instanceof PreferenceActivity)) {
				out.add(child.getClass().getSimpleName());
				continue;
			}
			ListAdapter childRows = ((PreferenceActivity) child).getListView().getAdapter();
			String key = "-";
			// Takes the first row that has a key; "-" stays when no row has one.
			for (int k = 0; key.equals("-") && k < childRows.getCount(); k++) {
				if (((Preference) childRows.getItem(k)).getKey() != null) key = ((Preference) childRows.getItem(k)).getKey();
			}
			out.add(child.getClass().getSimpleName() + " " + key);
			walk((PreferenceActivity) child, out);
		}
	}

	/** Types into an edit-text preference's dialog and confirms it. */
	private static void enterText(PreferenceActivity screen, String key, String text) throws Exception {
		open(screen, key);
		((EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitForTasks();
	}

	/** Long-presses a row and chooses the context item with the given title (null: none); returns the titles offered. */
	private static List<String> contextMenu(PreferenceActivity screen, String key, String choice) {
		ListView list = screen.getListView();
		int position = 0;
		while (!key.equals(((Preference) list.getAdapter().getItem(position)).getKey())) position++;
		// Selecting scrolls the row into view, and the 100 ms idle lets the list lay it out before
		// the child is looked up relative to the first visible position.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			titles.add(items.getAdapter().getItem(i).toString());
			// Every title is collected, and a title equal to the choice is clicked; a null choice
			// clicks nothing.
			if (titles.get(i).equals(choice)) items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		}
		// The dialog is dismissed in every case, so the next getLatestDialog returns whatever
		// opens after it.
		dialog.dismiss();
		TestSupport.waitForTasks();
		return titles;
	}

	/** The span that styles the verse text of the reader's row. */
	private static TextAppearanceSpan verseSpan(BibleViewActivity reader, int row) {
		ListView list = (ListView) reader.findViewById(android.R.id.list);
		Spanned text = (Spanned) ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.textViewVerse)).getText();
		// The first TextAppearanceSpan on the row's verse text is the one checked for colour and
		// size.
		return text.getSpans(0, text.length(), TextAppearanceSpan.class)[0];
	}

	private static List<String> readerTexts(BibleViewActivity reader) {
		ListView list = (ListView) reader.findViewById(android.R.id.list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.addAll(AppStartTest.texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	/** The views of a type in a view tree, in order. */
	private static <V extends View> List<V> views(View view, Class<V> type) {
		List<V> out = new ArrayList<>();
		if (type.isInstance(view)) out.add(type.cast(view));
		// Depth-first preorder: the view itself, then each child's subtree in child order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i), type));
		return out;
	}

	private static ShadowWebView webView(Activity activity) {
		// The first WebView in the activity's tree, as its Robolectric shadow, which records what
		// was loaded into it.
		return shadowOf(views(activity.getWindow().getDecorView(), WebView.class).get(0));
	}

	/** A theme asset as the app reads it: a serialized map of preference values. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> themeFile(String path) throws Exception {
		// The asset is a Java-serialized map; try-with-resources closes the stream once it has
		// been read.
		try (ObjectInputStream in = new ObjectInputStream(app().getAssets().open(path))) {
			return (Map<String, Object>) in.readObject();
		}
	}
}
