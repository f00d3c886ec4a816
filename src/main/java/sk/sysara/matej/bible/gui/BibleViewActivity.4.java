package sk.sysara.matej.bible.gui;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.utilities.ColorUtils;
import sk.sysara.matej.bible.base.widget.LineView;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.ParallelBibles;

/**
 * The activity responsible for viewing bible chapter.
 */
public class BibleViewActivity extends BaseListActivity {

    /**
     * Parsed from the navigator format preference strings "large", "medium" and "small".
     */
    private enum NavigatorFormat {
        LARGE, MEDIUM, SMALL
    }

    private BibleNavigator navigator;
    private VerseArrayAdapter adapter;

    /**
     * When true, a change of the only-tabs mode forces a full list reload instead of an adapter
     * refresh.
     */
    private boolean showFilter = false;

    private NavigatorFormat navigatorFormat = NavigatorFormat.LARGE;

    // SharedPreferences
    private SharedPreferences preferences;

    /**
     * A single instance whose fields are overwritten in place by the load methods. It is never
     * replaced.
     */
    private LoadedPreferences loadedPreferences = new LoadedPreferences();

    /**
     * Holds the raw shortcut string. Loading it changes only this field, not any view.
     */
    private String buttonChapterShortcut;

    private View headerView;

    private View buttonChapterSelection;

    private TextView tvBookSelection;

    private TextView tvChapterSelection;

    private View footerView;

    private TextView textViewEmpty;

    @Override
    protected void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);
        // Reacts only to keys this activity uses. Each branch reloads just the affected group, and
        // key is dereferenced, so it must not be null.
        if (key.equals(getString(R.string.pref_key_navigator_format))) {
            // NavigatorFormat
            loadPreferencesNavigatorFormat();
            // The title is rebuilt only after navigatorFormat has been reloaded, since it is
            // derived from that format.
            updateTitle();
        }
        else if (key.equals(getString(R.string.pref_key_navigator_bar_textsize)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_textstyle)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_textcolor)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_backgroundcolor)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_selection_backgroundcolor)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_gradient_color)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_gradient_intensity)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_line_bottom_color))) {
            loadPreferencesForNavigatorBar();
        }
        else if (key.equals(getString(R.string.pref_key_navigator_bar_compact))) {
            // Compact mode is read from the preferences field, not from the callback argument.
            final boolean compactNavBar = preferences.getBoolean(getString(R.string.pref_key_navigator_bar_compact),
                    getResources().getBoolean(R.bool.pref_value_navigator_bar_compact));
            setCompactNavBar(compactNavBar);
        }
        else if (key.equals(getString(R.string.pref_key_body_textsize)) ||
                key.equals(getString(R.string.pref_key_body_textstyle)) ||
                key.equals(getString(R.string.pref_key_body_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_backgroundcolor)) ||
                key.equals(getString(R.string.pref_key_body_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_selection_backgroundcolor)) ||
                key.equals(getString(R.string.pref_key_show_notes)) ||
                key.equals(getString(R.string.pref_key_body_notes_color_composition)) ||
                key.equals(getString(R.string.pref_key_body_notes_folding)) ||
                key.equals(getString(R.string.pref_key_body_notes_textsize_ratio)) ||
                key.equals(getString(R.string.pref_key_body_notes_textstyle)) ||
                key.equals(getString(R.string.pref_key_body_notes_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_notes_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_show_refs_text)) ||
                key.equals(getString(R.string.pref_key_body_refs_expandable)) ||
                key.equals(getString(R.string.pref_key_body_refs_max_shown)) ||
                key.equals(getString(R.string.pref_key_body_refs_textsize_ratio)) ||
                key.equals(getString(R.string.pref_key_body_refs_expanded_textsize_ratio)) ||
                key.equals(getString(R.string.pref_key_body_refs_textstyle)) ||
                key.equals(getString(R.string.pref_key_body_refs_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_refs_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_show_tags_text)) ||
                key.equals(getString(R.string.pref_key_body_tags_textsize_ratio)) ||
                key.equals(getString(R.string.pref_key_body_tags_textstyle)) ||
                key.equals(getString(R.string.pref_key_body_tags_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_tags_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_tags_color_composition)) ||
                key.equals(getString(R.string.pref_key_body_titles_textsize_ratio)) ||
                key.equals(getString(R.string.pref_key_body_titles_textstyle)) ||
                key.equals(getString(R.string.pref_key_body_titles_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_titles_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_show_titles)) ||
                key.equals(getString(R.string.pref_key_titles_text_alignment)) ||
                key.equals(getString(R.string.pref_key_body_parallel_text_textsize_ratio)) ||
                key.equals(getString(R.string.pref_key_body_parallel_text_column_width_ratio)) ||
                key.equals(getString(R.string.pref_key_body_parallel_text_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_parallel_text_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_parallel_text_textstyle))) {
            // Body settings also affect the scroll buttons and the parallel bible bar, so both are
            // refreshed along with the cached values.
            loadPreferencesForBody();
            actualizeScrollButtons();
            updateParallelBibleBar();
            // The adapter is null until list data is first set, so the redraw is skipped in that
            // case.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if (key.equals(getString(R.string.pref_key_tabs_textsize)) ||
                key.equals(getString(R.string.pref_key_tabs_bar_width))) {
            loadPreferencesForTabs();
        }
        else if (key.equals(getString(R.string.pref_key_body_parallel_bibles_only_tabs))) {
            // The value is read from the prefs passed to the callback, with the boolean resource
            // as default when it is absent.
            final boolean onlyTabs = prefs.getBoolean(key, getResources().getBoolean(R.bool.pref_value_body_parallel_bibles_only_tabs));
            // navigator must be non-null whenever this key changes, as it is dereferenced without
            // a check.
            final ParallelBibles parallelBibles = navigator.getParallelBibles();

            // update only when the mode of working with parallel bibles changes
            if (parallelBibles.isOnlyTabsMode() != onlyTabs) {
                parallelBibles.setOnlyTabsMode(onlyTabs);
                // With no bible open, only the mode flag and the title are updated. The list is
                // left alone.
                if (navigator.isOpenBible()) {

                    // parallel texts shown, filter shown or empty adapter -> we need to reload the list
                    if (parallelBibles.isEnabled() && !parallelBibles.isOnlyTabsMode() || showFilter || isEmptyAdapter()) {
                        // The list is emptied before being refilled from the actual chapter, so
                        // the refill is never skipped as a no-op update of the same data.
                        setEmptyAdapterForList(); // force update
                        setListDataAndLastPosition(navigator.getActualChapter());
                    }
                    else {
                        // normal state -> we can use adapter update
                        if (!isEmptyAdapter()) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
                // The title is rebuilt whenever the mode changes, whether or not a bible is open.
                updateTitle();
            }
        }
        else if (key.equals(getString(R.string.pref_key_body_show_scroll_button))) {
            loadPreferencesForScrollButton();
        }
        else if (key.equals(getString(R.string.pref_key_zooming_bible))) {
            loadPreferencesForMultitouchZooming();
        }
        else if (key.equals(getString(R.string.pref_key_titles_read_only))) {
            loadPreferenceForReadOnlyTitles();
        }
        else if (key.equals(getString(R.string.pref_key_component_titles_is_enabled)) ||
                key.equals(getString(R.string.pref_key_component_bookmarks_is_enabled)) ||
                key.equals(getString(R.string.pref_key_component_notes_is_enabled)) ||
                key.equals(getString(R.string.pref_key_component_tags_is_enabled)) ||
                key.equals(getString(R.string.pref_key_component_cross_reference_system_is_enabled))) {
            loadPreferencesForComponents();
            // Component toggles change what each verse row shows, so the rows are redrawn when an
            // adapter exists.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if (key.equals(getString(R.string.pref_key_chapter_button_shortcut))) {
            loadPreferencesForShortcuts();
        }
    }

    /**
     * Calls all of the load preferences for this {@link BibleViewActivity}
     */
    private void loadPreferences() {
        // Load first NavigatorFormat
        loadPreferencesNavigatorFormat();

        // Common preferences for body
        loadPreferencesForBody();

        // Common preferences for NavigatorBar
        loadPreferencesForNavigatorBar();

        // Common preferences for Tabs
        loadPreferencesForTabs();

        // Common preference for ScrollButton
        loadPreferencesForScrollButton();

        // Multitouch zooming
        loadPreferencesForMultitouchZooming();

        // load Titles Read Only preference
        loadPreferenceForReadOnlyTitles();

        // loading preferences for components
        loadPreferencesForComponents();

        // loading preferences for button's shortcuts
        loadPreferencesForShortcuts();
    }

    /**
     * Loads preferences for buttons with chapter shortcuts
     */
    private void loadPreferencesForShortcuts() {
        // Stores the string as read, with the resource default when the key is absent.
        buttonChapterShortcut = preferences.getString(getString(R.string.pref_key_chapter_button_shortcut),
                            getString(R.string.pref_value_chapter_button_shortcut));
    }

    /**
     * Loads preference regarding the format of the navigator for this Bible
     * (chapter) View.
     */
    private void loadPreferencesNavigatorFormat() {
        // The stored string selects one of the NavigatorFormat values, and anything unrecognised
        // falls back to LARGE.
        final String navigatorFormatString = preferences.getString(getString(R.string.pref_key_navigator_format),
                getString(R.string.pref_value_navigator_format));
        // Matching ignores case, so "Large" and "LARGE" both select LARGE.
        if (navigatorFormatString.equalsIgnoreCase("large")) {
            navigatorFormat = NavigatorFormat.LARGE;
        }
        else if (navigatorFormatString.equalsIgnoreCase("medium")) {
            navigatorFormat = NavigatorFormat.MEDIUM;
        }
        else if (navigatorFormatString.equalsIgnoreCase("small")) {
            navigatorFormat = NavigatorFormat.SMALL;
        }
        else {
            navigatorFormat = NavigatorFormat.LARGE; // default
        }
    }

    /**
     * Updates {@link #loadedPreferences} for Body (the chapter verses) appereance.
     */
    private void loadPreferencesForBody() {
        // The body text size is in sp, as it is applied with COMPLEX_UNIT_SP to the offsets and
        // the empty-list text.
        loadedPreferences.bodyTextSize = preferences.getInt(getString(R.string.pref_key_body_textsize), getResources()
                .getInteger(R.integer.pref_value_body_textsize));

        // Ratio defaults are parsed from string resources, so each of those resources must hold a
        // valid float or parseFloat throws NumberFormatException.
        loadedPreferences.bodyTitlesTextSizeRatio = preferences.getFloat((getString(R.string.pref_key_body_titles_textsize_ratio)), Float
                .parseFloat(getString(R.string.pref_value_body_titles_textsize_ratio)));
        loadedPreferences.bodyNotesTextSizeRatio = preferences.getFloat((getString(R.string.pref_key_body_notes_textsize_ratio)), Float
                .parseFloat(getString(R.string.pref_value_body_notes_textsize_ratio)));
        loadedPreferences.bodyRefsTextSizeRatio = preferences.getFloat((getString(R.string.pref_key_body_refs_textsize_ratio)), Float
                .parseFloat(getString(R.string.pref_value_body_refs_textsize_ratio)));
        loadedPreferences.bodyRefsExpandedTextSizeRatio = preferences.getFloat((getString(R.string.pref_key_body_refs_expanded_textsize_ratio)), Float
                .parseFloat(getString(R.string.pref_value_body_refs_expanded_textsize_ratio)));
        loadedPreferences.bodyTagsTextSizeRatio = preferences.getFloat((getString(R.string.pref_key_body_tags_textsize_ratio)), Float
                .parseFloat(getString(R.string.pref_value_body_tags_textsize_ratio)));

        loadedPreferences.bodyParallelTextTextSizeRatio = preferences.getFloat(
                (getString(R.string.pref_key_body_parallel_text_textsize_ratio)), Float.parseFloat(getString(R.string.pref_value_body_parallel_text_textsize_ratio)));
        loadedPreferences.bodyParallelTextColumnWidthRatio = preferences.getFloat(
                (getString(R.string.pref_key_body_parallel_text_column_width_ratio)), Float.parseFloat(getString(R.string.pref_value_body_parallel_text_column_width_ratio)));

        loadedPreferences.bodyShowTitles = preferences.getBoolean(getString(R.string.pref_key_show_titles), getResources().getBoolean(
                R.bool.pref_value_show_titles));

        loadedPreferences.bodyShowNotes = preferences.getBoolean(getString(R.string.pref_key_show_notes), getResources().getBoolean(
                R.bool.pref_value_show_notes));

        loadedPreferences.bodyShowRefsText = preferences.getBoolean(getString(R.string.pref_key_show_refs_text),
                getResources().getBoolean(R.bool.pref_value_show_refs_text));

        loadedPreferences.bodyRefsMaxShown = preferences.getInt(getString(R.string.pref_key_body_refs_max_shown),
                getResources().getInteger(R.integer.pref_value_body_refs_max_shown));

        loadedPreferences.bodyRefsExpandable = preferences.getBoolean(getString(R.string.pref_key_body_refs_expandable),
                getResources().getBoolean(R.bool.pref_value_body_refs_expandable));

        loadedPreferences.bodyNotesFolding = preferences.getBoolean(getString(R.string.pref_key_body_notes_folding),
                getResources().getBoolean(R.bool.pref_value_body_notes_folding));

        loadedPreferences.bodyNotesColorComposition = preferences.getBoolean(getString(R.string.pref_key_body_notes_color_composition),
                getResources().getBoolean(R.bool.pref_value_body_notes_color_composition));

        loadedPreferences.bodyShowTagsText = preferences.getBoolean(getString(R.string.pref_key_show_tags_text),
                getResources().getBoolean(R.bool.pref_value_show_tags_text));

        loadedPreferences.bodyTagsColorComposition = preferences.getBoolean(getString(R.string.pref_key_body_tags_color_composition),
                getResources().getBoolean(R.bool.pref_value_body_tags_color_composition));

        // loading values String - stored in XMLs
        loadedPreferences.bodyTextStyle = loadTextStylePref(R.string.pref_key_body_textstyle, R.string.pref_value_body_textstyle);
        loadedPreferences.bodyTitlesTextStyle = loadTextStylePref(R.string.pref_key_body_titles_textstyle, R.string.pref_value_body_titles_textstyle);
        loadedPreferences.bodyNotesTextStyle = loadTextStylePref(R.string.pref_key_body_notes_textstyle, R.string.pref_value_body_notes_textstyle);

        // The references style must be loaded before the expanded style is derived from it. NORMAL
        // becomes BOLD, ITALIC becomes BOLD_ITALIC, and the bold styles stay as they are.
        loadedPreferences.bodyRefsTextStyle = loadTextStylePref(R.string.pref_key_body_refs_textstyle, R.string.pref_value_body_refs_textstyle);
        // expanded references use the bold variant of the references style
        loadedPreferences.bodyRefsExpandedTextStyle = loadedPreferences.bodyRefsTextStyle == Typeface.NORMAL ? Typeface.BOLD
                : loadedPreferences.bodyRefsTextStyle == Typeface.ITALIC ? Typeface.BOLD_ITALIC : loadedPreferences.bodyRefsTextStyle;

        loadedPreferences.bodyTagsTextStyle = loadTextStylePref(R.string.pref_key_body_tags_textstyle, R.string.pref_value_body_tags_textstyle);
        loadedPreferences.bodyParallelTextTextStyle = loadTextStylePref(R.string.pref_key_body_parallel_text_textstyle, R.string.pref_value_body_parallel_text_textstyle);

        final String titlesAlignment = preferences.getString(getString(R.string.pref_key_titles_text_alignment),
                getString(R.string.pref_value_titles_text_alignment));
        // Matching ignores case. A value other than right, center or left leaves
        // bodyTitlesAlignment holding whatever it held before.
        if (titlesAlignment.equalsIgnoreCase("right")) {
            loadedPreferences.bodyTitlesAlignment = Gravity.RIGHT;
        }
        else if (titlesAlignment.equalsIgnoreCase("center")) {
            loadedPreferences.bodyTitlesAlignment = Gravity.CENTER;
        }
        else if (titlesAlignment.equalsIgnoreCase("left")) {
            loadedPreferences.bodyTitlesAlignment = Gravity.LEFT;
        }


        // loading values hex - stored in XMLs
        loadedPreferences.bodyTextColor = preferences.getInt(getString(R.string.pref_key_body_textcolor), getResources()
                .getColor(R.color.pref_value_body_textcolor));
        loadedPreferences.bodyTextColorSel = preferences.getInt(getString(R.string.pref_key_body_selection_textcolor), getResources().getColor(
                R.color.pref_value_body_selection_textcolor));
        // The background colour is stored as an int and applied below to the main layout and the
        // footer.
        loadedPreferences.bodyBgColor = preferences.getInt(getString(R.string.pref_key_body_backgroundcolor), getResources().getColor(R.color.pref_value_body_backgroundcolor));
        loadedPreferences.bodyBgColorSel = preferences.getInt(getString(R.string.pref_key_body_selection_backgroundcolor), getResources().getColor(
                R.color.pref_value_body_selection_backgroundcolor));

        loadedPreferences.bodyNotesTextColor = preferences.getInt(getString(R.string.pref_key_body_notes_textcolor), getResources().getColor(
                R.color.pref_value_body_notes_textcolor));
        loadedPreferences.bodyNotesTextColorSel = preferences.getInt(getString(R.string.pref_key_body_notes_selection_textcolor), getResources().getColor(
                R.color.pref_value_body_notes_selection_textcolor));

        loadedPreferences.bodyRefsTextColor = preferences.getInt(getString(R.string.pref_key_body_refs_textcolor), getResources().getColor(
                R.color.pref_value_body_refs_textcolor));
        loadedPreferences.bodyRefsTextColorSel = preferences.getInt(getString(R.string.pref_key_body_refs_selection_textcolor), getResources().getColor(
                R.color.pref_value_body_refs_selection_textcolor));

        loadedPreferences.bodyTagsTextColor = preferences.getInt(getString(R.string.pref_key_body_tags_textcolor), getResources().getColor(
                R.color.pref_value_body_tags_textcolor));
        loadedPreferences.bodyTagsTextColorSel = preferences.getInt(getString(R.string.pref_key_body_tags_selection_textcolor), getResources().getColor(
                R.color.pref_value_body_tags_selection_textcolor));
        loadedPreferences.bodyTitlesTextColor = preferences.getInt(getString(R.string.pref_key_body_titles_textcolor), getResources().getColor(
                R.color.pref_value_body_titles_textcolor));
        loadedPreferences.bodyTitlesTextColorSel = preferences.getInt(getString(R.string.pref_key_body_titles_selection_textcolor), getResources().getColor(
                R.color.pref_value_body_titles_selection_textcolor));
        loadedPreferences.bodyParallelTextTextColor = preferences.getInt(getString(R.string.pref_key_body_parallel_text_textcolor), getResources()
                .getColor(R.color.pref_value_body_parallel_text_textcolor));
        loadedPreferences.bodyParallelTextTextColorSel = preferences.getInt(getString(R.string.pref_key_body_parallel_text_selection_textcolor), getResources()
                .getColor(R.color.pref_value_body_parallel_text_selection_textcolor));

        // accommodate first item offset based on text size of body paragraph
        loadedPreferences.firstItemOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, loadedPreferences.bodyTextSize * 1.5f, getResources()
                .getDisplayMetrics());
        // Offsets are the body text size in sp scaled and converted to pixels, then truncated by
        // the cast. For example, 20 sp at a scaled density of 2 gives a first offset of 30 sp = 60
        // px and a last offset of 16 sp = 32 px.
        loadedPreferences.lastItemOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, loadedPreferences.bodyTextSize * 0.8f, getResources()
                .getDisplayMetrics());

        // Setting background
        findViewById(R.id.mainLinearLayout).setBackgroundColor(loadedPreferences.bodyBgColor);
        // This method writes to views, so footerView and textViewEmpty must already be bound
        // before any body preference is loaded.
        footerView.setBackgroundColor(loadedPreferences.bodyBgColor);

        textViewEmpty.setTextColor(loadedPreferences.bodyTextColor);
        textViewEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, loadedPreferences.bodyTextSize);
    }

    /**
     * Maps the stored style string under keyRes, defaulting to the string resource valueRes, to a
     * Typeface style constant.
     */
    private int loadTextStylePref(int keyRes, int valueRes) {
        final String value = preferences.getString(getString(keyRes), getString(valueRes));
        if (value.equalsIgnoreCase("normal")) {
            return Typeface.NORMAL;
        }
        else if (value.equalsIgnoreCase("bold")) {
            return Typeface.BOLD;
        }
        else if (value.equalsIgnoreCase("italic")) {
            return Typeface.ITALIC;
        }
        else if (value.equalsIgnoreCase("bold-italic")) {
            return Typeface.BOLD_ITALIC;
        }
        // Matching ignores case, and any unrecognised style string yields NORMAL.
        return Typeface.NORMAL;
    }

    /**
     * Updates {@link #loadedPreferences} for the navigator bar.
     */
    private void loadPreferencesForNavigatorBar() {
        // The navigator bar text size comes from an integer preference, with the integer resource
        // as default.
        loadedPreferences.navBarTextSize = preferences.getInt(getString(R.string.pref_key_navigator_bar_textsize), getResources().getInteger(
                R.integer.pref_value_navigator_bar_textsize));

        final String textStyle = preferences.getString(getString(R.string.pref_key_navigator_bar_textstyle),
                getString(R.string.pref_value_navigator_bar_textstyle));
        // Unknown strings fall back to BOLD here, while loadTextStylePref falls back to NORMAL, so
        // the navigator bar and the body have different defaults.
        loadedPreferences.navBarTextStyle = textStyle.equalsIgnoreCase("normal") ? Typeface.NORMAL : textStyle.equalsIgnoreCase("bold") ? Typeface.BOLD
                : textStyle.equalsIgnoreCase("italic") ? Typeface.ITALIC : textStyle.equalsIgnoreCase("bold-italic") ? Typeface.BOLD_ITALIC : Typeface.BOLD;

        loadedPreferences.navBarTextColor = preferences.getInt(getString(R.string.pref_key_navigator_bar_textcolor), getResources().getColor(
                R.color.pref_value_navigator_bar_textcolor));
        loadedPreferences.navBarTextColorSel = preferences.getInt(getString(R.string.pref_key_navigator_bar_selection_textcolor), getResources().getColor(
                R.color.pref_value_navigator_bar_selection_textcolor));
        loadedPreferences.navBarBgColor = preferences.getInt(getString(R.string.pref_key_navigator_bar_backgroundcolor), getResources().getColor(
                R.color.pref_value_navigator_bar_backgroundcolor));
        loadedPreferences.navBarBgColorSel = preferences.getInt(getString(R.string.pref_key_navigator_bar_selection_backgroundcolor), getResources().getColor(
                R.color.pref_value_navigator_bar_selection_backgroundcolor));
        loadedPreferences.navBarGradientColor = preferences.getInt(getString(R.string.pref_key_navigator_bar_gradient_color), getResources().getColor(
                R.color.pref_value_navigator_bar_gradient_color));
        loadedPreferences.navBarGradientIntensity = preferences.getInt(getString(R.string.pref_key_navigator_bar_gradient_intensity), getResources()
                .getInteger(R.integer.pref_value_navigator_bar_gradient_intensity));

        loadedPreferences.navBarLineColor = preferences.getInt(getString(R.string.pref_key_navigator_bar_line_bottom_color), getResources().getColor(
                R.color.pref_value_navigator_bar_line_bottom_color));

        // Setting background of the navigator bar
        final Drawable[] drawables = new Drawable[2];
        drawables[0] = new ColorDrawable(loadedPreferences.navBarBgColor);
        // LayerDrawable draws later layers on top, so the gradient colour with its alpha set from
        // the intensity is painted over the plain background colour.
        drawables[1] = new ColorDrawable(ColorUtils.updateAlpha(loadedPreferences.navBarGradientColor, loadedPreferences.navBarGradientIntensity));
        final Drawable background = new LayerDrawable(drawables);
        // headerView, buttonChapterSelection, tvBookSelection and tvChapterSelection must be bound
        // before this runs, because the bar is restyled on every reload.
        headerView.setBackground(background);

        // Setting preferences for navigation bar
        setPreferencesForNavBar(buttonChapterSelection, tvBookSelection, tvChapterSelection, (LineView) findViewById(R.id.navigatorLineBottom),
                loadedPreferences);

        // The compact setting is reapplied on every navigator bar reload, so changing any bar
        // colour or text setting also reapplies compact mode.
        boolean compactNavBar = preferences.getBoolean(getString(R.string.pref_key_navigator_bar_compact),
                getResources().getBoolean(R.bool.pref_value_navigator_bar_compact));
        setCompactNavBar(compactNavBar);
    }
}
