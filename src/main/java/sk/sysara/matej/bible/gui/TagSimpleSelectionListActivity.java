/*
 * Lets the user tick a subset of the active tags in a filterable list and returns that choice,
 * encoded as a long array. The starting selection comes from the intent extra "key_tags_blocks".
 * The activity cancels if that extra is missing or if the application has no navigator with bible
 * info. Row clicks and the check-all box edit selectedTags, and the adapter reads that same list
 * to tick each row. State counters from the navigator and tag manager are taken in onCreate and
 * compared in onResume to rebuild the list after a change. Save encodes selectedTags with
 * getLongBlocks and finishes with RESULT_OK.
 */
package sk.sysara.matej.bible.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.base.widget.IconableMultiAutoCompleteTextView;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.data.Tag;
import sk.sysara.matej.bible.core.data.TagManager;
import sk.sysara.matej.bible.gui.support.TagAdapter;

public class TagSimpleSelectionListActivity extends BaseListActivity {

	/**
	 * Tags currently ticked, shared by the click handlers, the adapter's populateView,
	 * getFirstVisibleSelected and the saved state. The list is decoded from, and encoded back to,
	 * long blocks through the current TagManager.
	 */
	private List<Tag> selectedTags;
	/**
	 * Encoded selection from the caller; it is decoded only on a fresh start, since a restore
	 * reads the saved bundle instead.
	 */
	private long[] tagBlocks;
	private ImageView filterButton;
	private boolean showFilter = false;
	private IconableMultiAutoCompleteTextView filterEditText = null;
	private CheckBox checkBoxCheckAll;
	private TagAdapter tagAdapter;
	private BibleNavigator navigator;
	/**
	 * Snapshot of navigator.getState(), compared in onResume to notice that the navigator changed
	 * while the activity was paused.
	 */
	private int bibleNavigatorState;
	private TagManager tagManager;
	/**
	 * Snapshot of tagManager.getState(), compared in onResume to notice changed tag content.
	 */
	private int tagManagerState;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if (i != null) {
			this.tagBlocks = i.getLongArrayExtra("key_tags_blocks");
		}
		// Covers both a missing intent and a missing extra, and cancels before any view is
		// inflated.
		if (tagBlocks == null) {
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		}
		//get navigator from application
		navigator = null;
		if (getApplication() instanceof BibleApplication) {
			BibleApplication app = (BibleApplication) getApplication();
			// A navigator is accepted only when its bible info is loaded; otherwise the check
			// below cancels the activity.
			if (app.getBibleNavigator() != null && app.getBibleNavigator().getBibleInfo() != null) {
				navigator = app.getBibleNavigator();
			}
		}
		if (this.navigator == null) {
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		}
		this.bibleNavigatorState = navigator.getState();
		this.tagManager = navigator.getTagManager();
		this.tagManagerState = tagManager.getState();

		setContentView(R.layout.tags_verse_layout);
		setCustomTitleView(R.layout.filter_check_all_bar);
		setEmptyText(R.string.no_tags_set);

		findViewByIdInTitleView(R.id.buttonFilter).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!showFilter) showFilterWithKeyboard();
				else {
					// Clearing the text before hiding fires onTextChanged, which resets the
					// adapter filter so the full list shows again.
					filterEditText.setText("");
					hideFilterWithKeyboard();
				}
			}
		});
		filterButton = (ImageView) findViewByIdInTitleView(R.id.buttonFilter);
		setTitle(R.string.title_tags);

		//init filter feature
		filterEditText = (IconableMultiAutoCompleteTextView) findViewByIdInTitleView(R.id.editTextFilter);
		filterEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Completions appear after one typed character, and the space tokenizer completes each
		// space-separated word on its own.
		filterEditText.setThreshold(1);
		filterEditText.setTokenizer(new IconableMultiAutoCompleteTextView.SpaceTokenizer());
		filterEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (tagAdapter != null) {
					// tagAdapter is still null while onCreate restores the filter text, before
					// setListData runs, so that early change is not filtered here.
					tagAdapter.getFilter().filter(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// ignore
			}

			@Override
			public void afterTextChanged(Editable s) {
				SearchMatcher.searchExpressionSyntaxHighlight(s, SearchMatcher.EXPRESSION_MODE_WORDS_AND);
			}
		});

		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
				// click action
				final Tag tag = tagAdapter.getItem(position);

				// Toggles the tapped tag using Tag equality in contains and remove, then redraws
				// the rows and syncs the check-all box.
				if (selectedTags.contains(tag))
					selectedTags.remove(tag);
				else selectedTags.add(tag);
				tagAdapter.notifyDataSetChanged();
				updateCheckBoxAll();
			}
		});

		checkBoxCheckAll = (CheckBox) findViewByIdInTitleView(R.id.checkBoxAll);
		checkBoxCheckAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v instanceof CheckBox) {
					// Checking selects every active tag, including those hidden by the filter;
					// unchecking empties the selection.
					selectedTags.clear();
					if (((CheckBox) v).isChecked()) selectedTags.addAll(tagManager.getActiveTags());
					tagAdapter.notifyDataSetChanged();
				}
			}
		});

		if (savedInstanceState == null) {
			selectedTags = tagManager.getActiveTags(tagBlocks);
			hideFilter();
		} else {
			// On a restore, the selection, filter visibility and filter text come from the keys
			// written in onSaveInstanceState.
			selectedTags = tagManager.getActiveTags(savedInstanceState.getLongArray("key_tags_blocks"));
			showFilter = savedInstanceState.getBoolean("key_show_filter", false);
			filterEditText.setText(savedInstanceState.containsKey("key_filter_text") ? savedInstanceState.getString("key_filter_text") : "");
			if (showFilter) {
				showFilter();
			} else {
				hideFilter();
			}
		}

		// This runs after showFilter is restored, so the new adapter starts with the restored
		// filter text.
		setListData(tagManager.getActiveTags());
		if (savedInstanceState == null) {
			//move the list to 1/3 of its height - the list has to be drawn first
			getListView().post(new Runnable() {

				@Override
				public void run() {
					// Only on a fresh start. The first selected row is placed a third of the list
					// height from the top, e.g. a height of 900 gives 300 px. Posting waits until
					// the list has a height.
					int selected = getFirstVisibleSelected();
					if (selected >= 0) {
						//set list to 1/3 of the screen
						getListView().setSelectionFromTop(selected, getListView().getHeight() / 3);
					}
				}
			});
		}

		Button buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// The result uses the same extra key as the input, so a caller can pass it
				// straight back in.
				i.putExtra("key_tags_blocks", tagManager.getLongBlocks(selectedTags));
				setActivityResult(RESULT_OK, i);
				finish();
			}
		});
		buttonSave.setText(R.string.string_confirm);

		updateCheckBoxAll();
	}

	/**
	 * A null list keeps the previous adapter. Otherwise a new adapter is built each call, with the
	 * current filter text only while the filter is shown, and the autocomplete data is replaced.
	 */
	private void setListData(List<Tag> tags) {
		if (tags == null) return;

		tagAdapter = new TagSelectionAdapter(this, tags,
				(showFilter ? filterEditText.getEditableText() : "")) {

			@Override
			protected void onFinishFiltering(CharSequence f) {
				// Updates the empty message to match the filtered result.
				refreshEmptyMsgVisibility();
			}
		};
		listView.setAdapter(tagAdapter);
		filterEditText.setCompletionDataTextual(tags);
		refreshEmptyMsgVisibility();
	}

	private void hideFilterWithKeyboard() {
		hideFilter();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
	}

	private void hideFilter() {
		showFilter = false;
		filterEditText.setVisibility(View.GONE);
		filterButton.setImageResource(R.drawable.ic_action_filter);
	}

	private void showFilterWithKeyboard() {
		showFilter();
		filterEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(filterEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void showFilter() {
		showFilter = true;
		filterEditText.setVisibility(View.VISIBLE);
		filterButton.setImageResource(R.drawable.ic_action_cancel);
	}

	private void updateCheckBoxAll() {
		// Compares counts only: with 5 active tags and 5 selected, the box is checked.
		checkBoxCheckAll.setChecked(selectedTags.size() == tagManager.getActiveTags().size());
	}

	@Override
	public void onBackPressed() {
		// Back first clears and closes an open filter; only a second back leaves the activity.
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
		// Tags are saved as long blocks, under the keys that onCreate reads on a restore.
		outState.putLongArray("key_tags_blocks", tagManager.getLongBlocks(selectedTags));
		outState.putBoolean("key_show_filter", showFilter);
		outState.putString("key_filter_text", filterEditText.getEditableText().toString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the navigator changed, the selection is encoded with the old tag manager, then
		// decoded by the new one, so ticks carry over. If only the tag content changed, the list
		// is rebuilt, but selectedTags and the check-all box are left as they were.
		if (bibleNavigatorState != navigator.getState()) {
			//navigator can be deleted or instance is different
			long[] blocks = tagManager.getLongBlocks(selectedTags);
			this.tagManager = navigator.getTagManager();
			tagManagerState = tagManager.getState();
			selectedTags = tagManager.getActiveTags(blocks);
			setListData(tagManager.getActiveTags());
			updateCheckBoxAll();
			this.bibleNavigatorState = navigator.getState();
		} else if (tagManagerState != tagManager.getState()) {
			// tag manager can change content
			setListData(tagManager.getActiveTags());
			tagManagerState = tagManager.getState();
		}
	}

	/**
	 * Rows look like TagAdapter's, with a visible checkbox ticked from selectedTags; a row layout
	 * without that checkbox is left unchanged.
	 */
	private class TagSelectionAdapter extends TagAdapter {

		public TagSelectionAdapter(Context context, List<Tag> items,
				CharSequence filterText) {
			super(context, items, filterText);
		}

		@Override
		protected View populateView(int position, Tag item,
				View convertView, ViewGroup parent) {
			View view = super.populateView(position, item, convertView, parent);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxSelectionTag);
			if (checkBox != null) {
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setChecked(selectedTags.contains(item));
			}
			return view;
		}
	}

	/**
	 * Returns the adapter index of the first selected tag in the current, possibly filtered,
	 * order, or -1 when there is no adapter or no match.
	 */
	private int getFirstVisibleSelected() {
		if (tagAdapter != null) {
			for (int i = 0; i < tagAdapter.getCount(); i++) {
				Tag item = tagAdapter.getItem(i);
				if (selectedTags.contains(item)) {
					return i;
				}
			}
		}
		return -1;
	}
}
