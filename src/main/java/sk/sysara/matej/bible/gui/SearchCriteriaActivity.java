/*
 * Android screen where the user builds advanced search criteria for the current Bible and returns
 * them to the caller as a Bundle inside the result Intent. onCreate takes the navigator from the
 * application and restores the last criteria from the activity's private preferences when they
 * were saved for the same Bible database; it then wires the spinners, the expression field and the
 * section headers, and onPause writes the criteria back. Each of the four sections (search area,
 * book range, tag filter, expression) has an expanded editor and a collapsed one-line summary,
 * switched by its header or icon and by the expand/collapse bar menu items. Section visibility
 * follows component preferences and what the Bible offers, and startSearching sends neutral values
 * for the search area and tag filter when those sections are not on screen. Tag selection is
 * handed to TagSimpleSelectionListActivity and comes back through onActivityResult.
 */
package sk.sysara.matej.bible.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.base.widget.IconableMultiAutoCompleteTextView;
import sk.sysara.matej.bible.base.widget.support.SpinnerItem;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.data.TagManager;
import sk.sysara.matej.bible.core.localservices.SearchRequest;
import sk.sysara.matej.bible.gui.support.ActivityUtilities;

/**
 * Extends BaseActivity, whose bar menu hooks and shared-preference callback are overridden below.
 */
public class SearchCriteriaActivity extends BaseActivity {

	/**
	 * Request code for the tag selection activity; onActivityResult ignores results with any other
	 * code.
	 */
	private static final int ACTIVITY_SELECT_TAGS    = 0;

	/**
	 * Bar menu item ids, distinct so onBarMenuItemSelected can switch on them; any other id goes
	 * to the superclass.
	 */
	private static final int RESET_FIELDS_ID         = 1;
	private static final int EXPAND_ALL_ID           = 2;
	private static final int COLLAPSE_ALL_ID         = 3;
	private static final int HELP_ID                 = 4;


	/**
	 * Extra under which startSearching puts the criteria Bundle in the result Intent.
	 */
	public static final String KEY_SEARCH_CRITERIA_BUNDLE = "key_search_criteria_bundle";

	/**
	 * These keys serve both as preference keys in onPause/onCreate and as keys inside the returned
	 * criteria Bundle. In the preferences they hold spinner positions, the 0-based from-book index
	 * and the to-book offset; in the Bundle they hold item ids and 1-based book numbers.
	 */
	public static final String KEY_SELECTED_FROM_BOOK    = "key_selected_from_book";
	public static final String KEY_SELECTED_TO_BOOK      = "key_selected_to_book";
	public static final String KEY_TAGS_BLOCKS           = "key_tags_blocks";
	public static final String KEY_TAG_MODE_AND          = "key_tag_mode_and";
	public static final String KEY_BIBLE_DB_NAME_SEARCH_STATE = "key_bible_db_name_search_state";

	/**
	 * Prefix for one preference per tag block, suffixed by the block index (key_tags_block_0,
	 * key_tags_block_1, ...), with the block count stored under KEY_TAGS_BLOCKS_LENGTH.
	 */
	private static final String KEY_TAGS_BLOCK           = "key_tags_block_";
	private static final String KEY_TAGS_BLOCKS_LENGTH   = "key_tags_blocks_length";

	public static final String KEY_SEARCH_EXPRESSION     = "key_search_expression";
	public static final String KEY_SEARCH_EXPRESSION_COMPLETION_DATA  = "key_search_expression_completion_data";
	public static final String KEY_SEARCH_EXPRESSION_MODE        = "key_search_expression_mode";
	public static final String KEY_SEARCH_EXPRESSION_IGNORE      = "key_search_expression_ignore";

	public static final String KEY_SEARCH_AREA = "key_selected_search_area";

	/**
	 * Preference-only keys remembering which sections were expanded.
	 */
	private static final String KEY_SEARCH_AREA_EXPANDED = "key_search_area_expanded";
	private static final String KEY_RANGE_EXPANDED = "key_range_expanded";
	private static final String KEY_TAG_FILTER_EXPANDED = "key_tag_filter_expanded";
	private static final String KEY_SEARCH_EXPRESSION_EXPANDED = "key_search_expression_expanded";

	/**
	 * Dialog id handled by onCreateDialog.
	 */
	private static final int DIALOG_HELP = 1;

	private BibleNavigator navigator;
	private TagManager tagManager;

	private ImageView iconSearchExpression;
	private ImageView iconSearchArea;
	private ImageView iconRange;
	private ImageView iconTagsFilter;

	private TextView textViewSimpleSearcheArea;
	private TextView textViewSimpleRange;
	private TextView textViewSimpleTags;
	private TextView textViewModeTagFilter;
	private TextView textViewSimpleSearchExpression;
	private TextView textViewSimpleSearchExpressionModeAndIgnore;

	private LinearLayout linearLayoutFromTo;
	private LinearLayout linearLayoutExpression;

	private Button buttonChangeMode;
	private Button buttonSelectTags;

	private Spinner spinnerFromBook;
	private Spinner spinnerToBook;
	private Spinner spinnerSearchArea;
	private Spinner spinnerExpressionMode;
	private Spinner spinnerExpressionIgnore;
	private IconableMultiAutoCompleteTextView editTextSearchExpression;

	/**
	 * selectedFromBook is the 0-based index of the first book. selectedToBook is an offset from
	 * it, matching the to-book spinner, which lists only the books from the from-book onward. With
	 * from 2 and offset 3, the range ends at book index 5.
	 */
	private int selectedFromBook = -1;
	private int selectedToBook   = -1;

	/**
	 * Tag manager state seen at creation or at the last refresh; onResume compares against it to
	 * redraw the tag summary.
	 */
	private int tagManagerState;

	/**
	 * Tag selection as blocks of bits, the format exchanged with TagManager and the tag selection
	 * activity.
	 */
	private long[] tagsBlocks;

	/**
	 * true combines tags with AND, false with OR; toggled by buttonChangeMode.
	 */
	private boolean tagModeAnd = true;

	/**
	 * Button labels for the two tag modes, built once in onCreate.
	 */
	private String modeAndString;
	private String modeOrString;

	private boolean searchAreaExpanded = false;
	private boolean rangeExpanded = false;
	private boolean tagFilterExpanded = false;
	private boolean searchExpressionExpanded = false;

	/**
	 * Component switches read from shared preferences. setupVisibilityPartsOfGui reads this
	 * Bundle, so it must be filled before that method runs.
	 */
	private Bundle loadedPreferencesForComponents;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		// The screen needs a navigator with Bible info; otherwise it cancels and closes before any
		// view is set up, so the rest of onCreate can rely on navigator and tagManager.
		navigator = null;

		if (getApplication() instanceof BibleApplication) {
			BibleApplication app = (BibleApplication) getApplication();
			if (
					(app.getBibleNavigator() == null)
					|| (app.getBibleNavigator().getBibleInfo() == null)
					) {
				navigator = null;
			} else {
				navigator = app.getBibleNavigator();
			}
		}

		if (navigator == null) {
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		}

		tagManager = navigator.getTagManager();
		tagManagerState = tagManager.getState();

		setContentView(R.layout.search_layout);

		setTitle(getString(R.string.title_advanced_search));

		//ImageViews
		iconSearchExpression = (ImageView) findViewById(R.id.iconSearchExpression);
		iconSearchArea = (ImageView) findViewById(R.id.iconSearchArea);
		iconRange = (ImageView) findViewById(R.id.iconRange);
		iconTagsFilter = (ImageView) findViewById(R.id.iconTagsFilter);

		//TextViews simple
		textViewSimpleSearcheArea = (TextView) findViewById(R.id.textViewSimpleSearchArea);
		textViewSimpleRange = (TextView) findViewById(R.id.textViewSimpleRange);
		textViewSimpleTags =  (TextView) findViewById(R.id.textViewSimpleTags);
		textViewSimpleSearchExpression =  (TextView) findViewById(R.id.textViewSimpleSearchExpression);
		textViewSimpleSearchExpressionModeAndIgnore =  (TextView) findViewById(R.id.textViewSimpleSearchExpressionModeAndIgnore);

		//LinearLayouts for expanded view
		linearLayoutFromTo = (LinearLayout) findViewById(R.id.linearLayoutFromTo);
		linearLayoutExpression = (LinearLayout) findViewById(R.id.linearLayoutExpression);

		//Buttons

		buttonSelectTags = (Button) findViewById(R.id.buttonSelectTags);
		buttonChangeMode = (Button) findViewById(R.id.buttonChangeMode);

		//TextViews
		textViewModeTagFilter = (TextView) findViewById(R.id.textViewModeTagFilter);

		//Editable
		editTextSearchExpression = (IconableMultiAutoCompleteTextView) findViewById(R.id.editTextSearchExpression);

		//Spinners
		spinnerExpressionMode = ((Spinner) findViewById(R.id.spinnerExpressionMode));
		spinnerExpressionIgnore = ((Spinner) findViewById(R.id.spinnerExpressionIgnore));
		spinnerSearchArea = ((Spinner) findViewById(R.id.spinnerSearchArea));


		// Each SpinnerItem pairs an id, which is what the search receives, with a label. The
		// preferences store spinner positions instead, so the order of these entries must stay in
		// step with the saved positions and with the default positions used below and in reset.
		@SuppressWarnings("unchecked")
		final ArrayAdapter<SpinnerItem> adapterExpressionMode = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item, new SpinnerItem[]{
				new SpinnerItem(SearchMatcher.EXPRESSION_MODE_WORDS_OR, getString(R.string.mode_search_expr_mode_words_or)),
				new SpinnerItem(SearchMatcher.EXPRESSION_MODE_WORDS_AND, getString(R.string.mode_search_expr_mode_words_and)),
				new SpinnerItem(SearchMatcher.EXPRESSION_MODE_WORDS_AND_WITH_ORDER, getString(R.string.mode_search_expr_mode_words_and_with_order)),
				new SpinnerItem(SearchMatcher.EXPRESSION_MODE_STRING, getString(R.string.mode_search_expr_mode_string))
		});

		final ArrayAdapter<SpinnerItem> adapterExpressionIgnore = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item, new SpinnerItem[]{
				new SpinnerItem(SearchMatcher.EXPRESSION_IGNORE_NOTHING, getString(R.string.ignore_search_expr_ignore_nothing)),
				new SpinnerItem(SearchMatcher.EXPRESSION_IGNORE_LETTER_CASE, getString(R.string.ignore_search_expr_ignore_letter_case)),
				new SpinnerItem(SearchMatcher.EXPRESSION_IGNORE_LETTER_DIACRITIC, getString(R.string.ignore_search_expr_ignore_letter_diacritic)),
				new SpinnerItem(SearchMatcher.EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC, getString(R.string.ignore_search_expr_ignore_letter_case_diacritic))
		});

		final ArrayAdapter<SpinnerItem> adapterSearchArea = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item, new SpinnerItem[]{
				new SpinnerItem(SearchRequest.SEARCH_AREA_VERSE_FLAG, getString(R.string.search_area_verses)),
				new SpinnerItem(SearchRequest.SEARCH_AREA_TITLES_FLAG, getString(R.string.search_area_titles)),
				new SpinnerItem(3, getString(R.string.search_area_verses_titles))
		});

		adapterExpressionMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerExpressionMode.setAdapter(adapterExpressionMode);

		adapterExpressionIgnore.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerExpressionIgnore.setAdapter(adapterExpressionIgnore);

		adapterSearchArea.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSearchArea.setAdapter(adapterSearchArea);

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		// The saved range and tag selection are reused only when they were saved for the same
		// Bible database name. Otherwise the range covers the first to the last book, and the tags
		// come from the tag manager's default blocks.
		if (navigator.getBibleInfo().getDbName().compareTo(prefs.getString(KEY_BIBLE_DB_NAME_SEARCH_STATE, "")) == 0) {

			selectedFromBook = prefs.getInt(KEY_SELECTED_FROM_BOOK, 0);
			// With from 0, the default offset length-1 spans all books.
			selectedToBook = prefs.getInt(KEY_SELECTED_TO_BOOK, navigator.getBookNames().length-1);

			// Saved blocks are reused only when their count matches the tag manager's current
			// block count. Each block is ANDed with the mask, which clears bits outside it. A
			// count mismatch falls back to getLongBlocks.
			tagsBlocks = new long[prefs.getInt(KEY_TAGS_BLOCKS_LENGTH, 0)];

			if (tagsBlocks.length == tagManager.getNumberBlocks()) {

				long[] mask = tagManager.getLongMaskForDefragmentation();

				for (int i = 0; i<tagsBlocks.length; i++) {
					tagsBlocks[i] = prefs.getLong(KEY_TAGS_BLOCK+i, 0) & mask[i];
				}

			} else {
				tagsBlocks = tagManager.getLongBlocks();
			}

		} else {
			selectedFromBook = 0;
			selectedToBook = navigator.getBookNames().length-1;
			tagsBlocks = tagManager.getLongBlocks();
		}

		// Tag mode and the three criteria spinners are restored whether or not the database
		// matched.
		tagModeAnd = prefs.getBoolean(KEY_TAG_MODE_AND, true);

		// These values are positions: the defaults pick the second mode entry (words AND) and the
		// fourth ignore entry (case and diacritics).
		spinnerExpressionMode.setSelection(prefs.getInt(KEY_SEARCH_EXPRESSION_MODE, 1));
		spinnerExpressionIgnore.setSelection(prefs.getInt(KEY_SEARCH_EXPRESSION_IGNORE, 3));
		spinnerSearchArea.setSelection(prefs.getInt(KEY_SEARCH_AREA, 0));

		// Plain text without keyboard suggestions, with the cursor placed after the restored text.
		editTextSearchExpression.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editTextSearchExpression.setText(prefs.getString(KEY_SEARCH_EXPRESSION, ""));
		editTextSearchExpression.setSelection(editTextSearchExpression.length());

		// Lets the text wrap onto as many lines as needed instead of scrolling sideways.
		editTextSearchExpression.setHorizontallyScrolling(false);
		editTextSearchExpression.setMaxLines(Integer.MAX_VALUE);

		// The keyboard's search action goes through onSearchRequested, so it runs the same
		// validation and search as the Search button.
		editTextSearchExpression.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH==actionId) {
                	onSearchRequested();
                    return true;
                }
                return false;
            }
        });


		// Completions start after one typed character, and the space tokenizer lets each
		// space-separated word complete on its own.
		editTextSearchExpression.setThreshold(1);
        editTextSearchExpression.setTokenizer(new IconableMultiAutoCompleteTextView.SpaceTokenizer());



        // Completion words come from the launching Intent's string list extra; without an Intent,
        // null is passed.
        editTextSearchExpression.setCompletionDataObjects(getIntent() != null ? getIntent().getStringArrayListExtra(KEY_SEARCH_EXPRESSION_COMPLETION_DATA) : null);

        // The expansion flags must be restored before the setXxxExpanded calls below, which draw
        // each section from them.
        searchAreaExpanded = prefs.getBoolean(KEY_SEARCH_AREA_EXPANDED, false);
		rangeExpanded = prefs.getBoolean(KEY_RANGE_EXPANDED, false);
		tagFilterExpanded = prefs.getBoolean(KEY_TAG_FILTER_EXPANDED, false);
		searchExpressionExpanded = prefs.getBoolean(KEY_SEARCH_EXPRESSION_EXPANDED, false);

		modeAndString = getString(R.string.mode)+": "+getString(R.string.and);
		modeOrString = getString(R.string.mode)+": "+getString(R.string.or);

		buttonChangeMode.setText((tagModeAnd ? modeAndString : modeOrString));

		// setRangeExpanded indexes the book names with selectedFromBook and
		// selectedFromBook+selectedToBook, so both must be valid by this point.
		setSearchAreaExpanded();
		setRangeExpanded();
		setTagFilterExpanded();
		setSearchExpressionExpanded();

		// Shows the restored tag selection, or the undefined label when the formatted text is
		// empty.
		updateTagsView();


		buttonChangeMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the mode and shows the matching label in one step; the collapsed tag
				// summary later copies this button text.
				buttonChangeMode.setText((tagModeAnd = !tagModeAnd) ? modeAndString : modeOrString);
			}
		});

		// Each section header and its icon share one listener, which flips the section's flag and
		// redraws the section.
		View.OnClickListener showHideSearchAreaListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchAreaExpanded = !searchAreaExpanded;
				setSearchAreaExpanded();
			}
		};

		findViewById(R.id.textViewSearchArea).setOnClickListener(showHideSearchAreaListener);
		iconSearchArea.setOnClickListener(showHideSearchAreaListener);


		View.OnClickListener showHideRangeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rangeExpanded = !rangeExpanded;
				setRangeExpanded();
			}
		};

		findViewById(R.id.textViewRange).setOnClickListener(showHideRangeListener);
		iconRange.setOnClickListener(showHideRangeListener);

		View.OnClickListener showHideTagFilterListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tagFilterExpanded = !tagFilterExpanded;
				setTagFilterExpanded();
			}
		};

		findViewById(R.id.textViewTagFilter).setOnClickListener(showHideTagFilterListener);
		iconTagsFilter.setOnClickListener(showHideTagFilterListener);


		View.OnClickListener showHideSearchExpressionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchExpressionExpanded = !searchExpressionExpanded;
				setSearchExpressionExpanded();
			}
		};

		findViewById(R.id.textViewSearchExpression).setOnClickListener(showHideSearchExpressionListener);
		iconSearchExpression.setOnClickListener(showHideSearchExpressionListener);


		// Sends the current blocks to the tag selection screen; the new selection comes back in
		// onActivityResult with request code ACTIVITY_SELECT_TAGS.
		buttonSelectTags.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mySelectTagsIntent = new Intent(SearchCriteriaActivity.this, TagSimpleSelectionListActivity.class);
				mySelectTagsIntent.putExtra(KEY_TAGS_BLOCKS, tagsBlocks);
				startActivityForResult(mySelectTagsIntent, ACTIVITY_SELECT_TAGS);
			}
		});

		findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A search needs something to match: active tags in a tag filter that is shown, or
				// an expression that is not blank after trimming. For example, if tags are
				// selected but the filter section is hidden and the expression is only spaces, the
				// toast appears and no search starts.
				if (!(
						(iconTagsFilter.isShown() && tagManager.getActiveTags(tagsBlocks).size() != 0)
						|| (editTextSearchExpression.getEditableText() != null && editTextSearchExpression.getEditableText().toString().trim().length() != 0)

				)) {
					Toast.makeText(SearchCriteriaActivity.this, getString(R.string.msg_fill_expression), Toast.LENGTH_SHORT).show();
					return;
				}

				// The mode is the selected item's id, not its position.
				int mode = ((SpinnerItem) spinnerExpressionMode.getSelectedItem()).getId();

				//Illegal symbols are checked only in the word modes (0, 1, 2)
				if ((mode == SearchMatcher.EXPRESSION_MODE_WORDS_OR
						|| mode == SearchMatcher.EXPRESSION_MODE_WORDS_AND
						|| mode == SearchMatcher.EXPRESSION_MODE_WORDS_AND_WITH_ORDER)
						&& editTextSearchExpression.getEditableText() != null
						&& SearchMatcher.getIllegalIntervals(editTextSearchExpression.getEditableText().toString()).length>0
				) {
					Toast.makeText(SearchCriteriaActivity.this, getString(R.string.msg_illegal_symbol_bar), Toast.LENGTH_SHORT).show();
					return;
				}

				startSearching();
			}
		});



		//From book and to book
		spinnerFromBook = (Spinner)findViewById(R.id.spinnerFromBook);
		spinnerToBook = (Spinner)findViewById(R.id.spinnerToBook);

		// The from-book spinner lists every book. The to-book spinner gets its adapter only from
		// spinnerFromBookOnItemSelectedMethod, which is reached through the from-book listener and
		// through reset.
		final ArrayAdapter<String> adapterBooks = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, navigator.getBookNames());

		adapterBooks.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFromBook.setAdapter(adapterBooks);
		spinnerFromBook.setSelection(selectedFromBook);


		// Component preferences are loaded, and visibility applied, before the search-area
		// listener is attached, because that listener calls setupVisibilityPartsOfGui, which reads
		// loadedPreferencesForComponents.
		loadPreferences(getSharedPreferences());

		// Changing the search area can hide or show the tag filter, which is offered only for
		// verse searches when the search area is visible.
		spinnerSearchArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setupVisibilityPartsOfGui();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinnerFromBook.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				spinnerFromBookOnItemSelectedMethod(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinnerToBook.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position is an offset from the from-book, because the to-book list starts at
				// that book.
				selectedToBook = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Highlighting is reapplied to the whole text after every edit, using the current mode id.
		editTextSearchExpression.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				SearchMatcher.searchExpressionSyntaxHighlight(s, ((SpinnerItem) spinnerExpressionMode.getSelectedItem()).getId());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// A mode change re-highlights the existing text; the id is read from the item at the newly
		// selected position.
		spinnerExpressionMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SearchMatcher.searchExpressionSyntaxHighlight(editTextSearchExpression.getEditableText(), ((SpinnerItem) spinnerExpressionMode.getItemAtPosition(position)).getId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Packs the criteria into a Bundle, returns it with RESULT_OK and closes. Book numbers become
	 * 1-based, and the to-book becomes absolute: from index 2 with offset 3 sends 3 and 6.
	 */
	private void startSearching() {

		// Hides the soft keyboard before the activity closes.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editTextSearchExpression.getWindowToken(), 0);

		Intent returningIntent = new Intent();



		Bundle bundle = new Bundle();

		// The Bundle carries the navigator's db path under the key that the preferences use for
		// the db name.
		bundle.putString(KEY_BIBLE_DB_NAME_SEARCH_STATE, navigator.getDbPath());
		bundle.putString(KEY_SEARCH_EXPRESSION, editTextSearchExpression.getEditableText().toString());
		bundle.putInt(KEY_SEARCH_EXPRESSION_MODE, ((SpinnerItem) spinnerExpressionMode.getSelectedItem()).getId());
		bundle.putInt(KEY_SEARCH_EXPRESSION_IGNORE, ((SpinnerItem) spinnerExpressionIgnore.getSelectedItem()).getId());
		// When the search area section is not shown, the search covers verses only.
		bundle.putInt(KEY_SEARCH_AREA, iconSearchArea.isShown() ? ((SpinnerItem) spinnerSearchArea.getSelectedItem()).getId() : SearchRequest.SEARCH_AREA_VERSE_FLAG);

		bundle.putInt(KEY_SELECTED_FROM_BOOK, selectedFromBook+1);
		bundle.putInt(KEY_SELECTED_TO_BOOK, selectedFromBook+selectedToBook+1);

		// When the tag filter is not shown, AND mode and the tag manager's default blocks are sent
		// instead of the user's selection.
		if (iconTagsFilter.isShown()) {
			bundle.putBoolean(KEY_TAG_MODE_AND, tagModeAnd);
			bundle.putLongArray(KEY_TAGS_BLOCKS, tagsBlocks);
		} else {
			bundle.putBoolean(KEY_TAG_MODE_AND, true);
			bundle.putLongArray(KEY_TAGS_BLOCKS, tagManager.getLongBlocks());
		}

		returningIntent.putExtra(KEY_SEARCH_CRITERIA_BUNDLE, bundle);

		setActivityResult(RESULT_OK, returningIntent);
		finish();
	}

	/**
	 * Rebuilds the to-book spinner for a new from-book position pos and keeps the same absolute
	 * to-book where possible. The to-book list is books[pos..], and the new offset is old from +
	 * old offset - pos, clamped to 0. With from 2 and offset 3 (book 5), choosing from 4 gives
	 * offset 1, still book 5. Choosing from 7 gives -2, clamped to 0, so the range becomes book 7
	 * alone.
	 */
	private void spinnerFromBookOnItemSelectedMethod(int pos) {

		//Method is used also in Reset Fields therefore is independent from spinnerFromBook.getSelectedItemPosition()

		//Books offered by the to-book spinner start at the selected from-book
		String[] books = navigator.getBookNames();
		String[] toBookNames = new String[navigator.getBookNames().length-pos];
		System.arraycopy(books, pos, toBookNames, 0, navigator.getBookNames().length-pos);
		ArrayAdapter<String> adapterBooks = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, toBookNames);
		adapterBooks.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		int pozicia = selectedToBook+selectedFromBook-pos;
		if (pozicia <0) {
			pozicia = 0;
		}
		spinnerToBook.setAdapter(adapterBooks);
		spinnerToBook.setSelection(pozicia);
		// The fields are updated only after the offset is computed, because the formula needs the
		// old selectedFromBook.
		selectedToBook = pozicia;
		selectedFromBook = pos;
		adapterBooks.notifyDataSetChanged();
	}

	/**
	 * Shows the selected tags as TagManager formats them, or the undefined label when that text is
	 * empty.
	 */
	private void updateTagsView() {
		String s = tagManager.toString(tagsBlocks);
		if (s.length() == 0) {
			s = getString(R.string.undefined);
		}
		textViewSimpleTags.setText(s);
	}


	/**
	 * Collapsed, the section shows the selected area label in quotes; expanded, it shows the
	 * spinner. The icon always offers the opposite action.
	 */
	private void setSearchAreaExpanded() {
		if (!searchAreaExpanded) {
			//Collapsed version
			iconSearchArea.setImageResource(R.drawable.ic_list_expand);
			textViewSimpleSearcheArea.setVisibility(View.VISIBLE);
			textViewSimpleSearcheArea.setText("\""+spinnerSearchArea.getSelectedItem().toString()+"\"");
			spinnerSearchArea.setVisibility(View.GONE);
		} else {
			//Expanded version
			iconSearchArea.setImageResource(R.drawable.ic_list_collapse);
			textViewSimpleSearcheArea.setVisibility(View.GONE);
			spinnerSearchArea.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The collapsed summary quotes the first book and the last book, found at selectedFromBook +
	 * selectedToBook.
	 */
	private void setRangeExpanded() {
		if (!rangeExpanded) {
			//Collapsed version
			iconRange.setImageResource(R.drawable.ic_list_expand);
			textViewSimpleRange.setVisibility(View.VISIBLE);
			textViewSimpleRange.setText("\""+navigator.getBookNames()[selectedFromBook] +"\"  -  \""+navigator.getBookNames()[selectedFromBook+selectedToBook]+"\"");
			linearLayoutFromTo.setVisibility(View.GONE);
		} else {
			//Expanded version
			iconRange.setImageResource(R.drawable.ic_list_collapse);
			textViewSimpleRange.setVisibility(View.GONE);
			linearLayoutFromTo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expanded, the mode and select buttons are shown. Collapsed, they are hidden, and the mode
	 * label appears only when at least one bit is set in any block. OR-ing all blocks finds that;
	 * an empty array leaves 0, which hides the label.
	 */
	private void setTagFilterExpanded() {
		if (tagFilterExpanded) {
			//Expanded version
			iconTagsFilter.setImageResource(R.drawable.ic_list_collapse);
			buttonChangeMode.setVisibility(View.VISIBLE);
			buttonSelectTags.setVisibility(View.VISIBLE);
			textViewModeTagFilter.setVisibility(View.GONE);
		} else {
			//Collapsed version
			iconTagsFilter.setImageResource(R.drawable.ic_list_expand);
			buttonChangeMode.setVisibility(View.GONE);
			buttonSelectTags.setVisibility(View.GONE);
			long allTagBits = 0;
			for (Long block: tagsBlocks) {
				allTagBits |= block;
			}
			if (allTagBits != 0L) {
				textViewModeTagFilter.setVisibility(View.VISIBLE);
				// Copies the button text, so buttonChangeMode must already carry the current mode
				// label.
				textViewModeTagFilter.setText(buttonChangeMode.getText());
			} else {
				textViewModeTagFilter.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The collapsed summary quotes the expression and shows the mode, plus the ignore setting
	 * unless it is ignore-nothing. In word modes each word is quoted on its own, so faith  hope
	 * becomes "faith" ,  "hope".
	 */
	private void setSearchExpressionExpanded() {
		if (!searchExpressionExpanded) {
			//Collapsed version
			iconSearchExpression.setImageResource(R.drawable.ic_list_expand);
			textViewSimpleSearchExpression.setVisibility(View.VISIBLE);
			String s = editTextSearchExpression.getEditableText().toString();
			//Mode 3 searches the whole string, so whitespace alone still counts
			if (s.trim().length() > 0 || (s.length() > 0 &&((SpinnerItem) spinnerExpressionMode.getSelectedItem()).getId() == SearchMatcher.EXPRESSION_MODE_STRING )) {
				s = '"'+(((SpinnerItem) spinnerExpressionMode.getSelectedItem()).getId() == SearchMatcher.EXPRESSION_MODE_STRING ? s :s.trim().replaceAll("\\s+", "\" ,  \""))+'"';
				textViewSimpleSearchExpressionModeAndIgnore.setVisibility(View.VISIBLE);
				textViewSimpleSearchExpressionModeAndIgnore.setText(getString(R.string.mode)+": "+((SpinnerItem) spinnerExpressionMode.getSelectedItem()).getText()+(((SpinnerItem) spinnerExpressionIgnore.getSelectedItem()).getId() == SearchMatcher.EXPRESSION_IGNORE_NOTHING ? "" : "\n"+getString(R.string.ignore)+": "+((SpinnerItem) spinnerExpressionIgnore.getSelectedItem()).getText()));
			} else {
				// With nothing to show, the summary falls back to the undefined label and the mode
				// line is hidden.
				s = getString(R.string.undefined);
				textViewSimpleSearchExpressionModeAndIgnore.setVisibility(View.GONE);

			}
			textViewSimpleSearchExpression.setText(s);
			linearLayoutExpression.setVisibility(View.GONE);
		} else {
			//Expanded version
			iconSearchExpression.setImageResource(R.drawable.ic_list_collapse);
			textViewSimpleSearchExpression.setVisibility(View.GONE);
			textViewSimpleSearchExpressionModeAndIgnore.setVisibility(View.GONE);
			linearLayoutExpression.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the three component switches trigger a reload; any other key goes only to the
	 * superclass.
	 */
	@Override
	protected void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);

		if (
				(key.equals(getString(R.string.pref_key_component_titles_is_enabled)))
				|| (key.equals(getString(R.string.pref_key_component_bookmarks_is_enabled)))
				|| (key.equals(getString(R.string.pref_key_component_tags_is_enabled)))
			) {
			loadPreferencesForComponents(sharedPreferences);
		}
	}

	private void loadPreferences(SharedPreferences prefs) {
		loadPreferencesForComponents(prefs);
	}

	/**
	 * Reads each component switch into a fresh Bundle, falling back to the default from the
	 * boolean resources, then reapplies section visibility.
	 */
	private void loadPreferencesForComponents(SharedPreferences prefs) {

		loadedPreferencesForComponents = new Bundle();

		loadedPreferencesForComponents.putBoolean(
				"preference_component_titles_enabled",
				prefs.getBoolean(
						getString(R.string.pref_key_component_titles_is_enabled),
						getResources().getBoolean(R.bool.pref_value_component_titles_is_enabled)
				)
		);
		loadedPreferencesForComponents.putBoolean(
				"preference_component_bookmarks_enabled",
				prefs.getBoolean(
						getString(R.string.pref_key_component_bookmarks_is_enabled),
						getResources().getBoolean(R.bool.pref_value_component_bookmarks_is_enabled)
						)
			);
		loadedPreferencesForComponents.putBoolean(
				"preference_component_tags_enabled",
				prefs.getBoolean(
						getString(R.string.pref_key_component_tags_is_enabled),
						getResources().getBoolean(R.bool.pref_value_component_tags_is_enabled)
						)
			);

		setupVisibilityPartsOfGui();
	}

	/**
	 * The search area section needs the titles component enabled and a Bible with titles. The tag
	 * filter needs the tags component and at least one active tag, and when the search area is
	 * visible, the selected area must be verses. So with titles visible and the area set to
	 * titles, the tag filter is hidden, and startSearching ignores the tag selection.
	 */
	private void setupVisibilityPartsOfGui() {

		boolean titlesVisible = (loadedPreferencesForComponents.getBoolean("preference_component_titles_enabled") && navigator.hasTitles());

		findViewById(R.id.linearLayoutForSearchArea).setVisibility((titlesVisible ? View.VISIBLE : View.GONE));

		findViewById(R.id.linearLayoutForTagsFilter).setVisibility((
				(loadedPreferencesForComponents.getBoolean("preference_component_tags_enabled") && tagManager.existsActiveTags())
				&&
				(!titlesVisible || ((SpinnerItem) spinnerSearchArea.getSelectedItem()).getId() == SearchRequest.SEARCH_AREA_VERSE_FLAG) //Is search area verses?
				) ? View.VISIBLE : View.GONE);
	}

	/**
	 * The Menu.FIRST offsets set the order of the four bar items.
	 */
	@Override
    public boolean onCreateBarMenu(BaseMenu menu) {
        super.onCreateBarMenu(menu);
    	menu.addItem(EXPAND_ALL_ID, Menu.FIRST, R.string.menu_expand_all).setIcon(R.drawable.ic_action_expand);
    	menu.addItem(COLLAPSE_ALL_ID, Menu.FIRST+2, R.string.menu_collapse_all).setIcon(R.drawable.ic_action_collapse);
    	menu.addItem(RESET_FIELDS_ID, Menu.FIRST+4, R.string.menu_reset).setIcon(R.drawable.ic_action_reset);
    	menu.addItem(HELP_ID, Menu.FIRST+9, R.string.menu_help).setIcon(R.drawable.ic_action_information);
        return true;
    }

	/**
	 * Expand all and collapse all are enabled only when some shown section is in the opposite
	 * state.
	 */
	@Override
    public boolean onPrepareBarMenu(BaseMenu menu) {
        super.onPrepareBarMenu(menu);
        menu.findItem(EXPAND_ALL_ID).setEnabled(canExpand());
        menu.findItem(COLLAPSE_ALL_ID).setEnabled(canCollapse());
        return true;
    }

	/**
	 * isShown is false when the icon or any of its ancestors is not visible, so a section whose
	 * icon is off screen does not count.
	 */
	private boolean canExpand() {
		return (iconSearchArea.isShown() && !searchAreaExpanded) || (iconRange.isShown() && ! rangeExpanded) || (iconTagsFilter.isShown() && !tagFilterExpanded) || (iconSearchExpression.isShown() && !searchExpressionExpanded);
	}

	private boolean canCollapse() {
		return (iconSearchArea.isShown() && searchAreaExpanded) || (iconRange.isShown() && rangeExpanded) || (iconTagsFilter.isShown() && tagFilterExpanded) || (iconSearchExpression.isShown() && searchExpressionExpanded);
	}

	@Override
	public boolean onBarMenuItemSelected(BaseMenu.Item item) {
		int id = item.getId();
		switch (id) {
			case HELP_ID: {
	    		showDialog(DIALOG_HELP);
	            return true;
	    	}
	    	case RESET_FIELDS_ID: {

	    		// Reset restores the same defaults as a first start: the verses area, the default
	    		// tag blocks in AND mode, an empty expression, the default positions 1 and 3, and
	    		// the full book range.
	    		spinnerSearchArea.setSelection(0);
	    		setSearchAreaExpanded();

	    		tagsBlocks = tagManager.getLongBlocks();
		    	tagModeAnd = true;
		    	buttonChangeMode.setText(modeAndString);
		    	setTagFilterExpanded();
		    	updateTagsView();


		    	editTextSearchExpression.setText("");
	    		spinnerExpressionMode.setSelection(1);
	    		spinnerExpressionIgnore.setSelection(3);
	    		setSearchExpressionExpanded();

	    		// Offset from the current from-book position to the last book; with from at 0 it
	    		// is length-1, the full range.
	    		selectedToBook = navigator.getBookNames().length - spinnerFromBook.getSelectedItemPosition() - 1;

	    		// When from is not at 0, selecting 0 reaches spinnerFromBookOnItemSelectedMethod
	    		// through the listener, and with the range collapsed the method is also called
	    		// directly. With selectedFromBook equal to the spinner position, both runs give an
	    		// offset of (length - pos - 1) + pos - 0 = length-1, so the second call changes
	    		// nothing.
	    		if (spinnerFromBook.getSelectedItemPosition() != 0) {
	    			spinnerFromBook.setSelection(0);
	    			if (!rangeExpanded) {
	    				spinnerFromBookOnItemSelectedMethod(0);
	    			}
	    		} else {
	    			// From is already 0, so only the to-book spinner moves to its last entry.
	    			spinnerToBook.setSelection(selectedToBook);
	    		}

	    		// The collapsed range summary is written directly, because setRangeExpanded is not
	    		// called here.
	    		textViewSimpleRange.setText("\""+navigator.getBookNames()[0] +"\"  -  \""+navigator.getBookNames()[navigator.getBookNames().length-1]+"\"");

	    		// Resetting the area to verses can bring back the tag filter.
	    		setupVisibilityPartsOfGui();

	    		return true;
	    	}
	    	// Sets every flag, including those of sections that are currently hidden, then redraws
	    	// each section.
	    	case EXPAND_ALL_ID: {
	    		searchAreaExpanded = true;
	    		rangeExpanded = true;
	    		tagFilterExpanded = true;
	    		searchExpressionExpanded = true;

	    		setSearchAreaExpanded();
				setRangeExpanded();
				setTagFilterExpanded();
				setSearchExpressionExpanded();

	            return true;
	    	}
	    	case COLLAPSE_ALL_ID: {
	    		searchAreaExpanded = false;
	    		rangeExpanded = false;
	    		tagFilterExpanded = false;
	    		searchExpressionExpanded = false;

	    		setSearchAreaExpanded();
				setRangeExpanded();
				setTagFilterExpanded();
				setSearchExpressionExpanded();

	            return true;
	    	}
			default: {
				return super.onBarMenuItemSelected(item);
			}
		}
	}

	/**
	 * Only the help dialog is known; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		   case DIALOG_HELP:
			   dialog = ActivityUtilities.createSearchHelpDialog(this);
			   break;
		   default:
		   	dialog = null;
		}
		return dialog;
	}

	/**
	 * performClick returns true when the button had a click listener to run, so the superclass
	 * search is reached only if the button has none.
	 */
	@Override
	public boolean onSearchRequested() {
		return findViewById(R.id.buttonSearch).performClick() || super.onSearchRequested();
	}

	/**
	 * Only an OK result from the tag selection that carries data replaces the selection; a missing
	 * array falls back to the default blocks.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode != ACTIVITY_SELECT_TAGS) || (resultCode != RESULT_OK) || (data == null)) {
        	return;
        }
        tagsBlocks = data.getLongArrayExtra(KEY_TAGS_BLOCKS);
		if (tagsBlocks == null) {
			tagsBlocks = tagManager.getLongBlocks();
		}
		updateTagsView();
    }

	/**
	 * Saves the criteria in the activity's private preferences for onCreate to restore. These are
	 * the db name that gates reuse, the from index and to offset, the block count and each block,
	 * spinner positions rather than ids, and the expansion flags. apply writes asynchronously.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();

		//General
		editor.putString(KEY_BIBLE_DB_NAME_SEARCH_STATE, navigator.getBibleInfo().getDbName());

		//Range
		editor.putInt(KEY_SELECTED_FROM_BOOK, selectedFromBook);
		editor.putInt(KEY_SELECTED_TO_BOOK, selectedToBook);

		//Tagsfilter
		editor.putInt(KEY_TAGS_BLOCKS_LENGTH, tagsBlocks.length);
		for (int i=0; i<tagsBlocks.length; i++) {
			editor.putLong(KEY_TAGS_BLOCK+i, tagsBlocks[i]);
		}
		editor.putBoolean(KEY_TAG_MODE_AND, tagModeAnd);

		//Search
		editor.putString(KEY_SEARCH_EXPRESSION, editTextSearchExpression.getEditableText().toString());
		editor.putInt(KEY_SEARCH_EXPRESSION_MODE, spinnerExpressionMode.getSelectedItemPosition());
		editor.putInt(KEY_SEARCH_EXPRESSION_IGNORE, spinnerExpressionIgnore.getSelectedItemPosition());

		editor.putInt(KEY_SEARCH_AREA,spinnerSearchArea.getSelectedItemPosition());

		editor.putBoolean(KEY_SEARCH_AREA_EXPANDED, searchAreaExpanded);
		editor.putBoolean(KEY_RANGE_EXPANDED, rangeExpanded);
		editor.putBoolean(KEY_TAG_FILTER_EXPANDED, tagFilterExpanded);
		editor.putBoolean(KEY_SEARCH_EXPRESSION_EXPANDED, searchExpressionExpanded);

		editor.apply();
	}

	/**
	 * Tags may have been changed on another screen while this one was paused, so a different tag
	 * manager state refreshes the tag summary.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		spinnerToBook.refreshDrawableState();

		if (tagManagerState != tagManager.getState()) {
			tagManagerState = tagManager.getState();
			updateTagsView();
		}

	}
}
