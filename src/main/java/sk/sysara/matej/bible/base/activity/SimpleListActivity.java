/*
 * Shows a list of up to three-text entries passed in through the launching Intent, and lets the
 * user only view them, pick one, or pick several, then returns a boolean selection array as the
 * activity result. onCreate reads mode, flags, row layout and entries from the Intent, builds
 * SimpleItem wrappers and hands them to SimpleListAdapter, which filters and highlights rows
 * against the text typed into the title-bar filter field. Selection state lives in each
 * SimpleItem's selected field and is shared by the click handlers, the check-all box, the confirm
 * button and onSaveInstanceState, which keeps it over recreation. An optional title description
 * and a context menu are also driven by Intent extras.
 */
package sk.sysara.matej.bible.base.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.utilities.HighlightableAdpater;
import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.base.widget.IconableMultiAutoCompleteTextView;
import sk.sysara.matej.bible.base.widget.support.Textual;

public class SimpleListActivity extends BaseListActivity {

	/**
	 * Parameter for Setting title to Intent.
	 */
	public static final String KEY_TITLE = "key_title";
	/**
	 * Parameter for Setting resource ID of title to Intent.
	 */
	public static final String KEY_TITLE_RES_ID = "key_title_res_id";
	/**
	 * Parameter for Setting title description to Intent.
	 */
	public static final String KEY_TITLE_DESC = "key_title_desc";
	/**
	 * Parameter for Setting resource ID of title description to Intent.
	 */
	public static final String KEY_TITLE_DESC_RES_ID = "key_title_desc_res_id";
	/**
	 * Parameter for Setting array of entries to Intent. Must be
	 * an array of {@link Item}
	 */
	public static final String KEY_ITEMS = "key_items";
	/**
	 * Parameter for Setting mode of selecting entries to Intent. Must be one of
	 * {@link #MODE_VIEW}, {@link #MODE_SINGLE_CHOICE} or
	 * {@link #MODE_MULTI_CHOICE}
	 */
	public static final String KEY_MODE = "key_mode";// integer - MODE_...
	/**
	 * Required extra; onCreate throws if it is missing, and its value prefixes preference keys
	 * through key() so separate callers keep separate settings.
	 */
	public static final String KEY_ACTIVITY_IDENTIFIER = "key_activity_identifier";
	/**
	 * Bit set built from the FLAG_ constants; when absent, the default combination in the flags
	 * field is kept.
	 */
	public static final String KEY_FLAGS = "key_flags";// flags for look and behavior
	public static final String KEY_ROW_RES_ID = "key_row_res_id";// resource id 
	// for row view
	/**
	 * Parameter for Setting string resource IDs (int[]) of items presented in
	 * the context menu to Intent.
	 */
	public static final String KEY_CONTEXT_ITEMS_FOR_SINGLE_SELECTION = "key_context_items_for_single_selection";// context
	// menu
	// items
	/**
	 * Parameter for Setting boolean array of default selection to Intent.
	 */
	public static final String KEY_ITEMS_SELECTION = "key_items_selection";
	/**
	 * Key for the filter text stored in the saved instance state, together with KEY_SHOW_FILTER,
	 * so the filter field is restored after recreation.
	 */
	private static final String KEY_FILTER_TEXT = "key_filter_text";// search
	// key
	private static final String KEY_SHOW_FILTER = "key_show_filter";// show
	// filter
	/**
	 * Parameter for getting clicked item from context menu from parameters
	 * returning by setResult method (It is type of Integer).
	 */
	public static final String KEY_SELECTED_BY_CONTEXT_ITEM = "key_selected_by_context_item";
	/**
	 * Preference sub-key for whether the title description is shown; stored per activityIdentifier
	 * through key().
	 */
	public static final String KEY_VISIBLE_TITLE_DESC="key_visible_title_desc";

	// flags:
	/**
	 * Flag FLAG_NO_TITLE_BAR is for setting whether it's needed to show title
	 * bar or not. Bit number 0
	 */
	public static final int FLAG_NO_TITLE_BAR = 1;
	/**
	 * Flag FLAG_FILTER_ENABLED is for setting whether it's needed to show
	 * filter for searching text. Bit number 1
	 */
	public static final int FLAG_FILTER_ENABLED = 2;
	/**
	 * Flag FLAG_SCROLL_TO_SELECTED_ROW is for setting whether it's needed to scroll
	 * to the first selected row or not. Bit number 2
	 */
	public static final int FLAG_SCROLL_TO_SELECTED_ROW = 4;
	/**
	 * Flag FLAG_SELECTED_ROW_SHADED is for setting whether it's needed to
	 * shade selected row or not. Bit number 3
	 */
	public static final int FLAG_SELECTED_ROW_SHADED = 8;
	/**
	 * Flag FLAG_SHOW_CHECKBOX is for setting whether it's needed to show
	 * checkboxes for multiselect or not. Bit number 4
	 */
	public static final int FLAG_SHOW_CHECKBOX = 16;
	/**
	 * Flag FLAG_SELECT_ONE_AND_MORE is for setting whether multiselect needs at
	 * least one selected entry to be OK. Bit number 5
	 */
	public static final int FLAG_SELECT_ONE_AND_MORE = 32;
	/**
	 * Flag FLAG_SHOW_VIEW_ANYWAY is for setting whether column will be shown
	 * even if its text is null. Bit number 6
	 */
	public static final int FLAG_SHOW_VIEW_ANYWAY = 64;

	// modes
	/**
	 * Mode MODE_VIEW is only for viewing entries, entry cannot be selected
	 */
	public static final int MODE_VIEW = 0;
	/**
	 * Mode MODE_SINGLE_CHOICE is for viewing entries, and selecting one among
	 * them.
	 */
	public static final int MODE_SINGLE_CHOICE = 1;
	/**
	 * Mode MODE_MULTI_CHOICE is for viewing entries, and selecting more entries
	 * among them.
	 */
	public static final int MODE_MULTI_CHOICE = 2;

	/**
	 * Wrappers around the Intent's entries in their original order; null when the Intent carries
	 * no KEY_ITEMS, in which case no adapter is created.
	 */
	private List<SimpleItem> items;
	private SimpleListAdapter adapter;


	/**
	 * Replaced in onCreate by the Intent extra; getStringExtra returns null when the extra is
	 * missing, which onCreate turns into an IllegalArgumentException.
	 */
	private String activityIdentifier = "";
	private int mode = MODE_VIEW;
	/**
	 * Default flags are 2 | 4 | 8 = 14: filter shown, scroll to the first selected row, selected
	 * rows shaded.
	 */
	private int flags = FLAG_FILTER_ENABLED | FLAG_SCROLL_TO_SELECTED_ROW
			| FLAG_SELECTED_ROW_SHADED;
	private int rowResId = R.layout.simple_list_row;

	private TextView textViewTitleDesc;
	private View separatorTitleDesc;
	/**
	 * True only when the Intent carried a title description; gates both the description views and
	 * the custom title-click behavior.
	 */
	private boolean enabledTitleDesc;

	/**
	 * Builds an Item per index from up to three parallel arrays, where a null array yields null
	 * for that text in every Item.
	 */
	public static Item[] createItems(String[] text1, String[] text2,
			String[] text3) {
		// length stays -1 until a non-null array is seen, so each later array is compared only
		// against one already seen; e.g. lengths 3, 3, 2 pass the second check and fail the third.
		int length = -1;
		if (text1 != null) {
			length = text1.length;
		}
		if (text2 != null) {
			if (text2.length != length && length != -1) {
				throw new IllegalArgumentException(
						"Arguments texts1, texts2 and texts3 must have same length.");

			}
			length = text2.length;
		}
		if (text3 != null) {
			if (text3.length != length && length != -1) {
				throw new IllegalArgumentException(
						"Arguments texts1, texts2 and texts3 must have same length.");

			}
			length = text3.length;
		}
		Item[] res = new Item[length];
		for (int i = 0; i < length; i++) {
            res[i] = new Item(text1 != null ? text1[i] : null,
                              text2 != null ? text2[i] : null,
                              text3 != null ? text3[i] : null);
        }
		return res;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout and custom title view must be in place before any findViewById or
		// findViewByIdInTitleView calls below.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_list_layout);

		setCustomTitleView(R.layout.filter_check_all_bar);

		// find special parameter
		if (getIntent() != null) {
			activityIdentifier = getIntent().getStringExtra(
					KEY_ACTIVITY_IDENTIFIER);
			mode = getIntent().getIntExtra(KEY_MODE, MODE_VIEW);
			flags = getIntent().getIntExtra(KEY_FLAGS, flags);
			rowResId = getIntent().getIntExtra(KEY_ROW_RES_ID, rowResId);
			// Flags are validated only on first creation; a recreated activity reads the same
			// Intent, which already passed.
			if (savedInstanceState == null) {
				validateFlags();
			}
		}
		// Also reached when the extra was never set, because getStringExtra returned null above.
		if(activityIdentifier==null){
			throw new IllegalArgumentException("Param 'activityIdentifier' must be defined.");
		}

		// set title
		setTitleBarVisible(!has(flags, FLAG_NO_TITLE_BAR));

		// set events
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickOnItem(position,null);
			}
		});

		// set check-all button
		checkBoxCheckAll = (CheckBox) findViewByIdInTitleView(R.id.checkBoxAll);
		// The check-all box only makes sense when rows carry checkboxes, which validateFlags
		// limits to multi-choice mode.
		if (mode == MODE_MULTI_CHOICE && has(flags, FLAG_SHOW_CHECKBOX)) {
			checkBoxCheckAll.setVisibility(View.VISIBLE);
			checkBoxCheckAll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v instanceof CheckBox) {
						// Selects or clears every entry, including ones hidden by the filter,
						// since setAllSelected walks getAllItems.
						adapter.setAllSelected(((CheckBox) v).isChecked());
					}
				}
			});
		} else {
			checkBoxCheckAll.setVisibility(View.GONE);
		}

		// set filter and button
		View buttonFilter = findViewByIdInTitleView(R.id.buttonFilter);
		buttonFilter.setVisibility(has(flags, FLAG_FILTER_ENABLED) ? View.VISIBLE
				: View.GONE);
		buttonFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button toggles the filter: opening it shows the field and keyboard,
				// closing it clears the text first so the list is unfiltered again.
				if (!showFilter) {
					showFilterWithKeyboard();
				} else {
					// set empty search
					filterEditText.setText("");

					hideFilterWithKeyboard();
				}
			}
		});
		filterButton = (ImageView)findViewByIdInTitleView(R.id.buttonFilter);
		filterEditText = (IconableMultiAutoCompleteTextView)findViewByIdInTitleView(R.id.editTextFilter);
		filterEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Suggestions start after a single character, and the space tokenizer lets each word of
		// the search get its own completion.
		filterEditText.setThreshold(1);
		filterEditText
				.setTokenizer(new IconableMultiAutoCompleteTextView.SpaceTokenizer());
		filterEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Restoring the saved filter text below fires this listener before the adapter
				// exists, hence the null check.
				if (adapter != null) {
					adapter.getFilter().filter(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				SearchMatcher.searchExpressionSyntaxHighlight(s, SearchMatcher.EXPRESSION_MODE_WORDS_AND);
			}
		});

		// set Confirm button visible if multiselect mode is set
		Button buttonConfirm = (Button) findViewById(R.id.buttonConfirm);
		// Single-choice mode confirms directly on click, and view mode returns nothing, so only
		// multi-choice needs the button.
		if (mode == MODE_MULTI_CHOICE) {
			buttonConfirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With FLAG_SELECT_ONE_AND_MORE an empty selection is refused with a toast and
					// the activity stays open.
					if (has(flags, FLAG_SELECT_ONE_AND_MORE)
							&& adapter.isNoneSelected()) {
						Toast.makeText(SimpleListActivity.this,
								R.string.simple_list_select_some_item,
								Toast.LENGTH_SHORT).show();
					} else {
						confirmSelection(null);
					}
				}
			});
		} else {
			buttonConfirm.setVisibility(View.GONE);
		}

		// set values from parameter
		if (savedInstanceState == null) {
			hideFilter();
		} else {
			// filter
			showFilter = savedInstanceState.getBoolean(KEY_SHOW_FILTER, false);
			// Filter text is restored before the adapter is created so the adapter starts with the
			// same filter.
			String filterText = (savedInstanceState.containsKey(KEY_FILTER_TEXT) ? savedInstanceState
					.getString(KEY_FILTER_TEXT) : "");
			filterEditText.setText(filterText);

			// show
			if (showFilter) {
				showFilter();
			} else {
				hideFilter();
			}
		}

		Intent intent = getIntent();
		if (intent != null) {
			// set custom title
			if(intent.hasExtra(KEY_TITLE_RES_ID)){
				setTitle(intent.getIntExtra(KEY_TITLE_RES_ID, 0));
			} else {
				setTitle(intent.getStringExtra(KEY_TITLE));
			}
			// set title description
			enabledTitleDesc = intent.getStringExtra("key_title_description")!=null;
			if(enabledTitleDesc){
				textViewTitleDesc = (TextView)findViewById(R.id.textViewTitleDesc);
				separatorTitleDesc = findViewById(R.id.separatorTitleDesc);
				textViewTitleDesc.setMovementMethod(new ScrollingMovementMethod());
				textViewTitleDesc.setText(intent.getStringExtra("key_title_description"));
				setVisibleTitleDesc(getPreferences(MODE_PRIVATE).getBoolean(key(KEY_VISIBLE_TITLE_DESC), getResources().getBoolean(R.bool.visible_contextual_verse)));
			}
			// set data
			items = createSimpleItems(
					intent.getParcelableArrayExtra(KEY_ITEMS),
					savedInstanceState == null ? intent
							.getBooleanArrayExtra(KEY_ITEMS_SELECTION)
							: savedInstanceState
									.getBooleanArray(KEY_ITEMS_SELECTION));
			if (items != null) {
				// create adapter
				adapter = new SimpleListAdapter(this, items, showFilter ? filterEditText.getEditableText() : "") {

					@Override
					protected void onFinishFiltering(CharSequence filter) {
						refreshEmptyMsgVisibility();
					}

				};
				getListView().setAdapter(adapter);

				// update values
				filterEditText.setCompletionDataTextual(items);
				updateCheckBoxAll();
				refreshEmptyMsgVisibility();
				// Scrolling happens only on first creation and only if some visible entry is
				// selected.
				if (has(flags, FLAG_SCROLL_TO_SELECTED_ROW)
						&& savedInstanceState == null
						&& adapter.getFirstVisibleSelected() >= 0) {
					// Runs once now and again after the list is laid out, because getHeight() is 0
					// before layout and the row would be placed at the top instead of one third
					// down.
					performSelectItem.run();
					getListView().post(performSelectItem);
				}
			}

			// set context menu
			if (intent.getIntArrayExtra(KEY_CONTEXT_ITEMS_FOR_SINGLE_SELECTION) != null) {
				registerForContextMenu(getListView());
			}
		}
	}

	@Override
	protected boolean onTitleClick() {
		if(enabledTitleDesc){
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			boolean visible = !prefs.getBoolean(key(KEY_VISIBLE_TITLE_DESC), getResources().getBoolean(R.bool.visible_contextual_verse));
			prefs.edit().putBoolean(key(KEY_VISIBLE_TITLE_DESC), visible).apply();
			setVisibleTitleDesc(visible);
			return true;
		} else {
			return super.onTitleClick();
		}
	}

	private void setVisibleTitleDesc(boolean v){
		textViewTitleDesc.setVisibility(v ? View.VISIBLE : View.GONE);
		separatorTitleDesc.setVisibility(!v ? View.GONE : View.VISIBLE);
	}

	/**
	 * contextItemId is non-null only when called from the context menu and is forwarded to the
	 * result in single-choice mode.
	 */
	private void clickOnItem(int position, Integer contextItemId) {
		if (mode == MODE_SINGLE_CHOICE || mode == MODE_MULTI_CHOICE) {
			if (mode == MODE_SINGLE_CHOICE) {
				adapter.setAllSelected(false);
			}
			// Multi-choice toggles the entry; single-choice first clears everything, and the "||
			// mode == MODE_SINGLE_CHOICE" term forces the tapped entry to true, so tapping an
			// already chosen entry still selects it.
			adapter.getItem(position).selected = (!adapter.getItem(position).selected) || mode == MODE_SINGLE_CHOICE;
			adapter.notifyDataSetChanged();
			updateCheckBoxAll();
		}
		// View mode changes nothing; single-choice finishes immediately with the one chosen entry.
		if (mode == MODE_SINGLE_CHOICE) {
			confirmSelection(contextItemId);
		}
	}

	/**
	 * Checkbox and at-least-one flags are allowed only in multi-choice mode; e.g. flags 2 | 16 =
	 * 18 with MODE_VIEW throws.
	 */
	private void validateFlags() throws IllegalArgumentException {
		if (mode != MODE_MULTI_CHOICE) {
			if (has(flags, FLAG_SELECT_ONE_AND_MORE)) {
				throw new IllegalArgumentException();
			}
			if (has(flags, FLAG_SHOW_CHECKBOX)) {
				throw new IllegalArgumentException();
			}
		}
	}
	/**
	 * e.g. identifier "books" gives "books_key_visible_title_desc".
	 */
	private String key(String subKey){
		return activityIdentifier+"_"+subKey;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (getIntent() != null) {
			int[] contextItems = getIntent().getIntArrayExtra(
					KEY_CONTEXT_ITEMS_FOR_SINGLE_SELECTION);
			if (contextItems != null) {
				for (int i = 0; i < contextItems.length; i++) {
					// Each string resource ID serves both as the menu item ID and as its title,
					// with its array index as the order.
					menu.add(Menu.NONE, contextItems[i], i, contextItems[i]);
                }
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo acm = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		if (getIntent() != null) {
			int[] contextItems = getIntent().getIntArrayExtra(
					KEY_CONTEXT_ITEMS_FOR_SINGLE_SELECTION);
			if (contextItems != null) {
				// Only IDs listed in the Intent are handled here; anything else goes to the
				// superclass.
				for (int id : contextItems) {
					if (id == item.getItemId()) {
						// In multi-choice mode this only toggles the row without finishing; in
						// view mode nothing changes, yet the item is still reported as handled.
						clickOnItem(acm.position, id );
						return true;
					}
                }
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The result carries selection for all entries in their original order, not only those passing
	 * the filter, so the caller can index it with the positions of the array it sent.
	 */
	private void confirmSelection(Integer contextItemId) {
		Intent data = new Intent();

		// set if context item was selected
		if (contextItemId != null) {
			data.putExtra(KEY_SELECTED_BY_CONTEXT_ITEM, contextItemId);
		}
		data.putExtra(KEY_ITEMS_SELECTION, adapter.getSelection());
		setActivityResult(RESULT_OK, data);
		finish();
	}

	private void hideFilterWithKeyboard() {
		hideFilter();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
	}

	/**
	 * Only hides the field; callers that want the list unfiltered clear the text first.
	 */
	private void hideFilter() {
		showFilter = false;

		filterEditText.setVisibility(View.GONE);
		filterButton.setImageResource(R.drawable.ic_action_filter);
	}

	private void showFilterWithKeyboard() {
		showFilter();
		// Focus is requested before showSoftInput so the keyboard attaches to the filter field.
		filterEditText.requestFocus();
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(filterEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void showFilter() {
		showFilter = true;

		filterEditText.setVisibility(View.VISIBLE);
        filterButton.setImageResource(R.drawable.ic_action_cancel);
	}

	private void updateCheckBoxAll() {
		checkBoxCheckAll.setChecked(adapter.isAllSelected());
	}

	@Override
	public void onBackPressed() {
		// First Back closes and clears an open filter; only a second Back leaves the activity.
		if (showFilter) {
			filterEditText.setText("");
			hideFilterWithKeyboard();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key as the Intent extra; onCreate reads it back from the bundle
		// when recreated.
		outState.putBooleanArray(KEY_ITEMS_SELECTION, adapter.getSelection());
		outState.putBoolean(KEY_SHOW_FILTER, showFilter);
		outState.putString(KEY_FILTER_TEXT, filterEditText.getEditableText()
				.toString());
	}

	/**
	 * Scrolls so the first selected visible row sits one third of the list's height from the top.
	 */
	private final Runnable performSelectItem = new Runnable() {

		@Override
		public void run() {
			int position = (adapter != null ? adapter.getFirstVisibleSelected() : -1);
			if (position >= 0) {
				getListView().setSelectionFromTop(position,
						getListView().getHeight() / 3);
			}

		}
	};

	private List<SimpleItem> createSimpleItems(Parcelable[] items,
			boolean[] selection) {
		if (items == null) {
			return null;
		} else {
			// A missing selection, or one whose length differs from the entries, is replaced by
			// all false; e.g. 5 entries with a 4-element array start with nothing selected.
			if (selection == null || selection.length != items.length) {
				selection = new boolean[items.length];
			}
			List<SimpleItem> simpleItems = new ArrayList<SimpleItem>(
					items.length);
			for (int i = 0; i < items.length; i++) {
				// The index becomes the SimpleItem id, so adapter IDs and the returned selection
				// follow the Intent's array order.
				simpleItems.add(new SimpleItem(i, (Item) items[i], selection[i]));
			}
			return simpleItems;
		}
	}

	private boolean showFilter = false;
	private IconableMultiAutoCompleteTextView filterEditText = null;
	private ImageView filterButton;
	private CheckBox checkBoxCheckAll;

	/**
	 * True when any bit of flag is set in flags; e.g. has(14, 8) is true and has(14, 16) is false.
	 */
	private boolean has(int flags, int flag) {
		return (flags & flag) != 0;
	}

	/**
	 * Wraps an Item with its original index and its mutable selection state.
	 */
	private class SimpleItem implements Textual {
		private final int id;
		private final Item item;
		private boolean selected;

		private SimpleItem(int id, Item item, boolean selected) {
			this.id = id;
			this.item = item;
			this.selected = selected;
		}

		@Override
		public Set<String> getWords(
				sk.sysara.matej.bible.base.widget.support.Textual.Case caseOfText) {
			// Case values other than LOWER and UPPER keep the text as it is.
			String s = item.toString();
			switch (caseOfText) {
			case LOWER:
				s = s.toLowerCase();
				break;
			case UPPER:
				s = s.toUpperCase();
				break;
			}
			// Splits on runs of whitespace and the listed punctuation, and the set drops repeats;
			// e.g. "Genesis (Gen)" in LOWER gives {"genesis", "gen"}.
			return new HashSet<String>(Arrays.asList(s.split("[\\s\\.,?!;:\\(\\)]+")));
		}
	}

	/**
	 * Holds row views found once in initialPopulateView and kept in the view's tag; text fields
	 * stay null when the row layout lacks that ID.
	 */
	private static class ViewHolder {
		public TextView tv1;
		public TextView tv2;
		public TextView tv3;
		public CheckBox checkBox;
	}

	private class SimpleListAdapter
			extends
			HighlightableAdpater<SimpleItem, SearchMatcher, SearchMatcher> {

		/**
		 * Resolved once per adapter and reused for every row's highlighting.
		 */
		private final int highlightColor;

		public SimpleListAdapter(Context context, List<SimpleItem> items,
				CharSequence filter) {
			super(context,rowResId, items, filter);
			highlightColor = context.getResources().getColor(
					R.color.color_filter_highlight);
		}

		@Override
		protected View initialPopulateView(int position, SimpleItem data,
				View view, ViewGroup parent) {
			ViewHolder vh = new ViewHolder();
			// Checkbox rows wrap the inflated row in a horizontal layout; adding it at index 0
			// with weight 1 puts the row before the checkbox and lets it take the remaining width.
			if (mode == MODE_MULTI_CHOICE && has(flags, FLAG_SHOW_CHECKBOX)) {
				LinearLayout layout = (LinearLayout) (((LayoutInflater) getContext()
						.getSystemService("layout_inflater")).inflate(
						R.layout.simple_list_row_check, null, false));
				layout.addView(view, 0,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				vh.checkBox = (CheckBox) layout.findViewById(R.id.checkBox);
				view = layout;
			}
			vh.tv1 = (TextView) view.findViewById(R.id.text1);
			vh.tv2 = (TextView) view.findViewById(R.id.text2);
			vh.tv3 = (TextView) view.findViewById(R.id.text3);
			// The tag goes on the outer view that is returned, so populateView and highlightViews
			// find the holder on wrapped rows too.
			view.setTag(vh);
			return view;
		}

		@Override
		protected View populateView(int position, SimpleItem data, View view,
				ViewGroup parent) {
			// BG
			view.setBackground(new ColorDrawable((data.selected && has(flags,
					FLAG_SELECTED_ROW_SHADED)) ? Color.argb(25, 255, 255, 255)
					: Color.argb(0, 0, 0, 0)));
			// Text
			ViewHolder vh = (ViewHolder) view.getTag();
			if (vh.tv1 != null) {
				vh.tv1.setText(data.item.text1);
				// A null text hides its view unless FLAG_SHOW_VIEW_ANYWAY keeps it visible and
				// empty.
				vh.tv1
						.setVisibility((data.item.text1 != null || has(flags,
								FLAG_SHOW_VIEW_ANYWAY)) ? View.VISIBLE
								: View.GONE);
			}
			if (vh.tv2 != null) {
				vh.tv2.setText(data.item.text2);
				vh.tv2
						.setVisibility((data.item.text2 != null || has(flags,
								FLAG_SHOW_VIEW_ANYWAY)) ? View.VISIBLE
								: View.GONE);
			}
			if (vh.tv3 != null) {
				vh.tv3.setText(data.item.text3);
				vh.tv3
						.setVisibility((data.item.text3 != null || has(flags,
								FLAG_SHOW_VIEW_ANYWAY)) ? View.VISIBLE
								: View.GONE);
			}
			// Value
			if (vh.checkBox != null) {
				vh.checkBox.setChecked(data.selected);
			}
			return view;
		}

		@Override
		protected void highlightViews(int position, SimpleItem data, View view,
				ViewGroup parent, CharSequence filter, SearchMatcher highlighter) {
			ViewHolder vh = (ViewHolder) view.getTag();
			highlighter.highlightSearchedWords(vh.tv1, highlightColor, null);
			highlighter.highlightSearchedWords(vh.tv2, highlightColor, null);
			highlighter.highlightSearchedWords(vh.tv3, highlightColor, null);
		}

		@Override
		protected SearchMatcher createHighlightHelper(CharSequence filter) {
			// Highlighting reuses the filter's matcher settings, so the words highlighted are the
			// words that matched.
			return createFilterHelper(filter);
		}

		@Override
		protected int getIdFor(SimpleItem data) {
			// Returns the entry's original index, or -1 for null.
			return data == null ? -1 : data.id;
		}

		@Override
		protected boolean filterItem(SimpleItem item, CharSequence filter,
				SearchMatcher helper) {
			// Matches against the entry's joined texts from Item.toString, so a word in any of the
			// three texts counts.
			return helper.match(item.item.toString());
		}

		@Override
		protected SearchMatcher createFilterHelper(CharSequence filter) {
			// Words-and mode with letter case and diacritics ignored.
			return new SearchMatcher(filter.toString(), SearchMatcher.EXPRESSION_MODE_WORDS_AND, SearchMatcher.EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC, false);
		}

		/**
		 * Walks adapter positions through getCount and getItem, so the result is a position valid
		 * for setSelectionFromTop, or -1 when no visible entry is selected.
		 */
		private int getFirstVisibleSelected() {
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).selected) {
					return i;
                }
			}
			return -1;
		}

		/**
		 * Unlike getFirstVisibleSelected, this walks getAllItems, so hidden entries keep their
		 * slot in the array.
		 */
		private boolean[] getSelection() {
			if (getAllItems() == null) {
				return null;
			} else {
				boolean[] selection = new boolean[getAllItems().size()];
				for (int i = 0; i < selection.length; i++) {
					selection[i] = getAllItems().get(i).selected;
                }
				return selection;
			}
		}

		/**
		 * An empty list counts as all selected, and isNoneSelected also returns true for it.
		 */
		private boolean isAllSelected() {
			for (SimpleItem item : getAllItems()) {
				if (!item.selected) {
					return false;
                }
			}
			return true;
		}

		private void setAllSelected(boolean value) {
			for (SimpleItem item : getAllItems()) {
				item.selected = value;
            }
			// Refreshes rows so checkboxes and shading reflect the change.
			notifyDataSetChanged();
		}

		private boolean isNoneSelected() {
			for (SimpleItem item : getAllItems()) {
				if (item.selected) {
					return false;
                }
			}
			return true;
		}

	}

	/**
	 * Parcelable entry passed in the KEY_ITEMS extra; any of its three texts may be null.
	 */
	public static class Item implements Parcelable {

		private String text1;
		private String text2;
		private String text3;

		public Item(String text1, String text2, String text3) {
			super();
			this.text1 = text1;
			this.text2 = text2;
			this.text3 = text3;
		}

		/**
		 * Reads the texts in the same order writeToParcel writes them; changing one order without
		 * the other swaps the fields.
		 */
		public Item(Parcel in) {
			super();
			this.text1 = in.readString();
			this.text2 = in.readString();
			this.text3 = in.readString();
		}

		public String getText1() {
			return text1;
		}

		public void setText1(String text1) {
			this.text1 = text1;
		}

		public String getText2() {
			return text2;
		}

		public void setText2(String text2) {
			this.text2 = text2;
		}

		public String getText3() {
			return text3;
		}

		public void setText3(String text3) {
			this.text3 = text3;
		}

		@Override
		public String toString() {
			// Joins non-null texts with single spaces and trims; e.g. ("Genesis", null, "50")
			// gives "Genesis 50", and all null gives an empty string.
			StringBuilder sb = new StringBuilder();
			if (text1 != null) {
				sb.append(text1).append(" ");
			}
			if (text2 != null) {
				sb.append(text2).append(" ");
			}
			if (text3 != null) {
				sb.append(text3);
			}
			return sb.toString().trim();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(text1);
			dest.writeString(text2);
			dest.writeString(text3);
		}

		/**
		 * Lets getParcelableArrayExtra rebuild Item instances from the Intent.
		 */
		public static final Parcelable.Creator<Item> CREATOR = new Creator<Item>() {

			@Override
			public Item createFromParcel(Parcel source) {
				return new Item(source);
			}

			@Override
			public Item[] newArray(int size) {
				return new Item[size];
			}
		};

	}
}
