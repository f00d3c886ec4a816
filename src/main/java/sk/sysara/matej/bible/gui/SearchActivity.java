/*
 * Activity that runs Bible text searches and shows their results. The user types an expression, or
 * the launching intent supplies a ready criteria bundle. Requests go to a search service started
 * through the application, which acts as a Subject; this activity observes it only between
 * onResume and onPause. Running responses move a progress dialog, and a Finished response newer
 * than timestampUnregistration becomes the current SearchResult. That result is stored on the
 * navigator and drawn into an expandable list grouped by book. Picking a verse returns its
 * position as the activity result and finishes.
 */
package sk.sysara.matej.bible.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.base.widget.IconableMultiAutoCompleteTextView;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.data.SearchResult;
import sk.sysara.matej.bible.core.data.TagManager;
import sk.sysara.matej.bible.core.interfaces.Observer;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.core.localservices.SearchRequest;
import sk.sysara.matej.bible.core.localservices.SearchResponse;
import sk.sysara.matej.bible.core.localservices.ServiceResponse;
import sk.sysara.matej.bible.db.model.Verse;
import sk.sysara.matej.bible.gui.support.ActivityUtilities;

/**
 * Results reach this class only through update(); searchResult survives rotation as the retained
 * non-configuration instance, and timestampUnregistration is restored from the saved Bundle so
 * late responses can still be matched.
 */
public class SearchActivity extends BaseActivity implements Observer{
	
	
	/**
	 * ID to open dialog with information about performed search request 
	 */
	private static final int DIALOG_DETAILS = 2;
	/** ID to open dialog with progress message */
	private static final int DIALOG_PROGRESS = 1;
	
	/** Shown help key */
	private static final String KEY_SHOWN_HELP = "shown_help";
	
	/** 
	 * ID for {@link BaseMenu#addItem(int, int, int)} for menu item to 
	 * collapse all grups from results
	 */
	private static final int COLLAPSE_ALL_ID = 3;
	/** 
	 * ID for {@link BaseMenu#addItem(int, int, int)} for menu item to 
	 * expand all grups from results
	 */
	private static final int EXPAND_ALL_ID = 4;
	/**ID of menu item to show dialog with search information*/
	private static final int DETAILS_RESULT_ID = 2;
	/**ID of menu item to show help dialog of this activity*/
	private static final int HELP_ID = 5;
	/**
	 * Request code for the SearchCriteriaActivity launch; onActivityResult uses it to start a
	 * search from the returned criteria bundle.
	 */
	private static final int ACTIVITY_DO_SEARCH = 0;
	/**ID of menu item to start advanced search*/
	private static final int ADVANCED_SEARCH_ID = 1;
	/** ID for {@link #onCreateContextMenu(ContextMenu, View, ContextMenu.ContextMenuInfo)} to open in new tab */
	private static final int OPEN_IN_NEW_TAB = 6;
	/** ID for dialog with help information */
	private static final int DIALOG_HELP = 3;
	
	/** Keys for {@link Bundle} to save state when rotating or minimalize */
	private static final String KEY_SEARCH_EXPRESSION = "key_search_expression",
		KEY_SEARCH_EXPRESSION_CURSOR = "key_search_expression_cursor",
		KEY_SAVE_TIMESTAMP_STATE = "save_timestamp_state",
		KEY_ENABLED_CANCEL_BUTTON = "enabled_cancel_button",
		KEY_ENABLED_STOP_BUTTON = "enabled_stop_button";
	
	/** Maximum value of the progress dialog indicating 100%*/
	private static final int MAX_PROGRESS = 100;
	
	/** 
	 * Key value that can be used as part of {@link Intent} for getting boolean 
	 * value indicating if searched items are selectable.
	 * The default value is {@link Boolean#FALSE}
	 *  */
	public static final String KEY_SELECTABLE_SEARCHED_ITEM = "key_selectable_searched_item";
	
	/** 
	 * Indicator for predefined bible search criteria used for direct search.
	 * Default is no predefined criteria. 
	 */
	private boolean predefinedCriteria = false, 
		/** Indicator for active mode to select searched item */
		selectableSearchedItem = false;

	private TextView searchDetailTextView;
	private IconableMultiAutoCompleteTextView searchEditText;
	private ExpandableListView expandableListView;
	private ProgressDialog progressDialog;
	
	/**
	 * Set only when the application offers a navigator with bible info; onCreate finishes the
	 * activity otherwise, so most later code uses it without a null check.
	 */
	private BibleNavigator navigator;
	private TagManager tagManager;
	/**
	 * Snapshot of tagManager.getState() from onCreate or the last onResume; a different value on
	 * resume makes the list redraw its tag text.
	 */
	private int tagManagerState;
	/**
	 * Result being shown, or null when no search has run or the last one matched nothing.
	 */
	private SearchResult searchResult;
	/**
	 * Null whenever the list is empty; menu preparation and onPause test it before reading group
	 * state.
	 */
	private SearchedItemsAdapter adapter;
	
	/** Prefixes of book and matches lines in progress message */
	private String stringBook, stringMatches;
	/**
	 * Pixel size of tag text appended to verse rows: 65% of the medium text dimension, cut to an
	 * int; a 20 px dimension gives (int) 13.0 = 13.
	 */
	private int textSizeTags = 0;
	/**
	 * The application as a Subject, or null when it does not implement that interface; most
	 * service calls are skipped when it is null.
	 */
	private Subject bibleApplication;
	/** 
	 * If the receiver is notified about result for own id after timestamp  
	 * of unregistering indicated by this variable
	 */
	private long timestampUnregistration;
	/**
	 * Preference flags read by the adapter for every child row; each load replaces the whole
	 * Bundle rather than editing the old one.
	 */
	private Bundle loadedPreferencesForTags, loadedPreferencesForComponents;
	
	/** 
	 * Indicators if cancel and stop buttons in {@link ProgressDialog} 
	 * are enabled 
	 */
	private boolean enabledStopButton = true, enabledCancelButton = true, 
		/** Indicator if the performed search was an advanced search */
		advancedSearchPerformed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both lookups test the application type instead of casting, so an application of another
		// class leaves the fields null instead of throwing.
		bibleApplication = getApplication() instanceof Subject ? (Subject) getApplication() : null;
		navigator = null;
		if(getApplication() instanceof BibleApplication){
			final BibleApplication app = (BibleApplication) getApplication(); 
			if(app.getBibleNavigator() != null && app.getBibleNavigator().getBibleInfo() != null){
				navigator = app.getBibleNavigator();
			}
		}
		// Without a navigator that has bible info nothing can be searched or named, so the
		// activity reports RESULT_CANCELED and stops before any view is built.
		if(navigator == null){
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		// Applying COMPLEX_UNIT_PX to a value that is already in pixels returns it unchanged, so
		// the result is 0.65 times the resolved dimension.
		textSizeTags = (int)(0.65f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 
				getResources().getDimension(R.dimen.textSizeMedium), getResources().getDisplayMetrics()));
		
		
		// The presence of "key_search_criteria_bundle" switches the activity into predefined mode:
		// the search button, expression field and detail text are hidden and the plain title is
		// shown instead.
		final Intent intent = getIntent();
		// search predefined criteria
		predefinedCriteria = intent != null && intent.hasExtra("key_search_criteria_bundle");
		// selectable item
		selectableSearchedItem = intent != null && intent.getBooleanExtra(KEY_SELECTABLE_SEARCHED_ITEM, false);
		
		tagManager = navigator.getTagManager();
		tagManagerState = tagManager.getState();
		
		setContentView(R.layout.search_result_layout);
		setCustomTitleView(R.layout.search_result_bar);
		
		final View searchButtonView = findViewByIdInTitleView(R.id.buttonSearch);
		searchButtonView.setVisibility(predefinedCriteria ? View.GONE : View.VISIBLE );
		searchButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchActivity.this.onSearchRequested();
			}
		});
		
		findViewByIdInTitleView(R.id.textViewTitle).setVisibility(predefinedCriteria ? View.VISIBLE : View.GONE );
		searchDetailTextView = (TextView) findViewByIdInTitleView(R.id.textViewSearchDetail);
		searchDetailTextView.setVisibility(predefinedCriteria ? View.GONE : View.VISIBLE );
		
		searchDetailTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchActivity.this.onTitleClick();
			}
		});
		searchDetailTextView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return SearchActivity.this.onTitleLongClick();
			}
		});
		
		searchEditText = (IconableMultiAutoCompleteTextView) findViewByIdInTitleView(R.id.editText);
		// Suggestions from the keyboard are turned off; completions come only from the data list
		// passed in the intent.
		searchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchEditText.setVisibility(predefinedCriteria ? View.GONE : View.VISIBLE );
		
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if(EditorInfo.IME_ACTION_SEARCH == actionId){
					SearchActivity.this.onSearchRequested();
					return true;
				}
				return false;
			}
		});
		
		searchEditText.addTextChangedListener(new TextWatcher() {
			

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			
			}

			@Override
			public void afterTextChanged(Editable s) {
				// After every edit the live Editable is handed to SearchMatcher with the
				// ordered-words mode, so any formatting it applies lands on the field's own text.
				SearchMatcher.searchExpressionSyntaxHighlight(s, SearchMatcher.EXPRESSION_MODE_WORDS_AND_WITH_ORDER);
			}
		});
		
		// load recent search string
		searchEditText.setText(getPreferences(MODE_PRIVATE).getString(KEY_SEARCH_EXPRESSION, ""));
		// The expression text is read from private preferences, which onPause writes. Only the
		// cursor comes from the saved Bundle; on a fresh start it goes to the end of the text.
		searchEditText.setSelection(savedInstanceState != null ? 
				savedInstanceState.getInt(KEY_SEARCH_EXPRESSION_CURSOR) : 
				searchEditText.length());
	   
		


		// With a threshold of 1 the completion list opens after a single typed character.
		searchEditText.setThreshold(1);//min characters treshhold
		// set to use space as separator for MultiAutoCompleteTextView when 
		// data are used
		searchEditText.setTokenizer(new IconableMultiAutoCompleteTextView.SpaceTokenizer());
		
		// The same completion list is forwarded to SearchCriteriaActivity by advancedSearch; a
		// null list is passed through unchanged.
		searchEditText.setCompletionDataObjects(intent != null ? 
				intent.getStringArrayListExtra("key_search_expression_completion_data") : 
				null);
		
		
		expandableListView = (ExpandableListView)findViewById(android.R.id.list);
		
		stringBook = getString(R.string.book) + ": ";
		stringMatches = getString(R.string.search_matches) + ": ";
		
		// Must run before loadContent, because the adapter reads both preference bundles while it
		// draws rows.
		loadPreferences(getSharedPreferences());
		
		// The timestamp sets which Finished responses update() accepts. A fresh start uses the
		// current time, so only later responses count. After rotation it keeps the pause time
		// saved in the Bundle, so a search that finished during the rotation is still taken.
		long time = System.currentTimeMillis();
		if(savedInstanceState != null){
			// After a configuration change the result object returned by
			// onRetainNonConfigurationInstance is reused instead of asking the navigator.
			searchResult = (SearchResult) getLastNonConfigurationInstance();
			time = savedInstanceState.getLong(KEY_SAVE_TIMESTAMP_STATE, time);
			enabledCancelButton = savedInstanceState.getBoolean(KEY_ENABLED_CANCEL_BUTTON, true);
			enabledStopButton = savedInstanceState.getBoolean(KEY_ENABLED_STOP_BUTTON, true);
		}else{
			// get search result from navigator only for common search
			searchResult = predefinedCriteria ? null : navigator.getSearchResult();
			
			enabledCancelButton = true;
			enabledStopButton = true;
			
			if(!predefinedCriteria){
				// The help dialog appears once, on the first normal start, and the stored flag
				// prevents it from appearing again. Later starts with no results instead focus the
				// field and ask for the soft keyboard, posted 100 ms later on the view's queue
				// rather than run inside onCreate.
				if(!getPreferences(MODE_PRIVATE).contains(KEY_SHOWN_HELP)){
					showDialog(DIALOG_HELP);
					getPreferences(MODE_PRIVATE).edit().putBoolean(KEY_SHOWN_HELP, true).apply();
				}else if(searchResult == null || searchResult.getCountSearchedItems() == 0){
					searchEditText.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							searchEditText.requestFocus();
							((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
		    						searchEditText, InputMethodManager.SHOW_IMPLICIT);
							
						}
					}, 100);
				}
			}
		}
		timestampUnregistration = time;
		// Draws the restored or shared result; with null it shows a zero match count and hides the
		// list.
		loadContent(searchResult);
		expandableListView.setGroupIndicator(null);
		// Rows open only when something can be returned: always in normal mode, and in predefined
		// mode only when the intent asked for selectable items.
		if(!predefinedCriteria || selectableSearchedItem){
			expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					openPosition(groupPosition, childPosition, false);
					return true;
				}
			});
		}
		expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// When scrolling stops, the first visible flat position is stored in the result;
				// loadContent passes it back to setSelection, so the scroll place survives
				// rotation and reopening.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					if(searchResult != null){
						if(view.getAdapter() != null && view.getFirstVisiblePosition() >= 0){
							searchResult.setPosition(view.getFirstVisiblePosition());
						}
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		registerForContextMenu(expandableListView);
		// A fresh predefined start searches at once. If the bundle is missing or the request is
		// refused, the activity cancels and finishes without showing anything.
		if(savedInstanceState == null && predefinedCriteria && searchResult == null && intent != null){
			if(!startSearching(createSearchRequest(intent.getBundleExtra("key_search_criteria_bundle")), false)){
				setActivityResult(RESULT_CANCELED);
				finish();
			}
		}
	}
	
	@Override
	protected void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// Only the tag-text key and the three component keys matter here; each reloads just its
		// own bundle and redraws visible rows, and other keys are left to the base class.
		if(key.equals(getString(R.string.pref_key_show_tags_text))){
			loadPreferenceForTags(sharedPreferences);
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}else if(key.equals(getString(R.string.pref_key_component_titles_is_enabled)) ||
				key.equals(getString(R.string.pref_key_component_bookmarks_is_enabled)) ||
				key.equals(getString(R.string.pref_key_component_tags_is_enabled))){
			loadPreferencesForComponents(sharedPreferences);
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void loadPreferences(SharedPreferences sharedPreferences){
		loadPreferenceForTags(sharedPreferences);
		loadPreferencesForComponents(sharedPreferences);
	}
	
	private void loadPreferenceForTags(SharedPreferences sharedPreferences){
		loadedPreferencesForTags = new Bundle();
		// Tag text defaults to shown when the preference was never set.
		loadedPreferencesForTags.putBoolean("preference_show_tags_text", 
				sharedPreferences.getBoolean(getString(R.string.pref_key_show_tags_text), true));
	}
	
	private void loadPreferencesForComponents(SharedPreferences sharedPreferences){
		loadedPreferencesForComponents = new Bundle();
		// Each component flag falls back to the matching boolean resource when the preference is
		// absent; the adapter reads "preference_component_tags_enabled" from this bundle.
		loadedPreferencesForComponents.putBoolean("preference_component_titles_enabled", 
				sharedPreferences.getBoolean(getString(R.string.pref_key_component_titles_is_enabled), 
						getResources().getBoolean(R.bool.pref_value_component_titles_is_enabled)));
		loadedPreferencesForComponents.putBoolean("preference_component_bookmarks_enabled", 
				sharedPreferences.getBoolean(getString(R.string.pref_key_component_bookmarks_is_enabled), 
						getResources().getBoolean(R.bool.pref_value_component_bookmarks_is_enabled)));
		loadedPreferencesForComponents.putBoolean("preference_component_tags_enabled", 
				sharedPreferences.getBoolean(getString(R.string.pref_key_component_tags_is_enabled), 
						getResources().getBoolean(R.bool.pref_value_component_tags_is_enabled)));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Tags may have been edited in another screen while this one was paused; a changed state
		// redraws rows so their appended tag text is rebuilt.
		if(tagManagerState != tagManager.getState()){
			tagManagerState = tagManager.getState();
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
		if(bibleApplication != null){
			// Registration is followed by an explicit notify request for this observer, so
			// update() can handle whatever the search service last reported while the activity was
			// paused; update() uses the timestamp to decide whether a Finished response is new.
			bibleApplication.addObserver(BibleApplication.SERVICE_SEARCH, this);
			bibleApplication.notifyObserver(BibleApplication.SERVICE_SEARCH, this);
		}
	}
	
	
	@Override
	protected void onPause() {
		// Recorded before unregistering: any Finished response stamped after this moment counts as
		// new on the next resume or after rotation.
		timestampUnregistration = System.currentTimeMillis();
		if(bibleApplication != null){
			bibleApplication.removeObserver(BibleApplication.SERVICE_SEARCH, this);
		}
		super.onPause();
		// Writes each group's expanded flag into the array from getExpandedGroups, which
		// loadContent reads back to expand or collapse the same groups.
		if(searchResult != null && adapter != null){
			boolean[] expanded = searchResult.getExpandedGroups();
			for(int i=0; i < expanded.length; i++){
				expanded[i] = expandableListView.isGroupExpanded(i);
			}
		}
		// commit() writes synchronously, so the text is stored before the activity can be killed;
		// onCreate reads it back from the same private preferences.
		getPreferences(MODE_PRIVATE).edit().putString(KEY_SEARCH_EXPRESSION, 
				searchEditText.getEditableText().toString()).commit();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_SEARCH_EXPRESSION, searchEditText.getText().toString());
		outState.putInt(KEY_SEARCH_EXPRESSION_CURSOR, searchEditText.getSelectionStart());
		// Saving the pause time lets the recreated activity accept responses that finished during
		// the rotation.
		outState.putLong(KEY_SAVE_TIMESTAMP_STATE, timestampUnregistration);
		// Button states are kept so a stop or cancel already pressed stays disabled in the
		// progress dialog after rotation.
		outState.putBoolean(KEY_ENABLED_CANCEL_BUTTON, enabledCancelButton);
		outState.putBoolean(KEY_ENABLED_STOP_BUTTON, enabledStopButton);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return searchResult;
	}
	
	@Override
	public boolean onCreateBarMenu(BaseMenu menu) {
		super.onCreateBarMenu(menu);
		// Advanced search and help apply only to typed searches; expand and collapse are offered
		// in both modes.
		if(!predefinedCriteria){
			menu.addItem(ADVANCED_SEARCH_ID, 2, R.string.title_advanced_search).setIcon(R.drawable.ic_action_advanced_search);
			menu.addItem(HELP_ID, 10, R.string.menu_help).setIcon(R.drawable.ic_action_information);
		}
		menu.addItem(EXPAND_ALL_ID, 3, R.string.menu_expand_all).setIcon(R.drawable.ic_action_expand);
		menu.addItem(COLLAPSE_ALL_ID, 4, R.string.menu_collapse_all).setIcon(R.drawable.ic_action_collapse);
		return true;
	}
	
	@Override
	public boolean onPrepareBarMenu(BaseMenu menu) {
		super.onPrepareBarMenu(menu);
		// The && stops before canExpand and canCollapse when there is no adapter, since both read
		// the list's adapter.
		menu.findItem(EXPAND_ALL_ID).setEnabled(this.adapter != null && canExpand());
		menu.findItem(COLLAPSE_ALL_ID).setEnabled(this.adapter != null && canCollapse());
		return true;
	}
	
	/**
	 * Returns if can expand group in {@link #expandableListView}.
	 * @return {@code TRUE} if can expand, {@code FALSE} otherwise
	 */
	private boolean canExpand() {
		// Returns true at the first collapsed group; with no groups the loop never runs and the
		// result is false.
		for(int i=0; i < expandableListView.getExpandableListAdapter().getGroupCount(); i++){
			if(!expandableListView.isGroupExpanded(i)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns if can collapse group in {@link #expandableListView}.
	 * @return {@code TRUE} if can collapse, {@code FALSE} otherwise
	 */
	private boolean canCollapse() {
		// Returns true at the first expanded group, false when every group is collapsed or there
		// are none.
		for(int i=0; i < expandableListView.getExpandableListAdapter().getGroupCount(); i++){
			if(expandableListView.isGroupExpanded(i)){
				return true;
			}
		}
		return false;
	}


	@Override
	public boolean onBarMenuItemSelected(BaseMenu.Item item) {
		// Ids not handled here fall through to the base menu handling.
		switch (item.getId()) {
		case ADVANCED_SEARCH_ID:
			 advancedSearch();
			return true;
		case DETAILS_RESULT_ID:
			if(searchResult != null){
				showDialog(DIALOG_DETAILS);
			}
			return true;
		case HELP_ID:
			showDialog(DIALOG_HELP);
			return true;
		case EXPAND_ALL_ID:
			// Expand and collapse run only from menu items enabled by onPrepareBarMenu, which
			// requires a non-null adapter.
			for(int i=0; i < expandableListView.getExpandableListAdapter().getGroupCount(); i++){
				expandableListView.expandGroup(i);
			}
			return true;
		case COLLAPSE_ALL_ID:
			for(int i=0; i < expandableListView.getExpandableListAdapter().getGroupCount(); i++){
				expandableListView.collapseGroup(i);
			}
			return true;
		}
		return super.onBarMenuItemSelected(item);
	}

	/**
	 * Returns false only in predefined mode. Otherwise the key press is always consumed: a blank
	 * expression or one with illegal intervals shows a toast, and a valid one hides the keyboard
	 * and searches from book 1 to the last book of the current bible.
	 */
	@Override
	public boolean onSearchRequested() {
		if(predefinedCriteria){
			return false;
		}
		if(searchEditText.getEditableText() != null  && searchEditText.getEditableText().toString().trim().length() != 0){
			if(searchEditText.getEditableText() != null  && SearchMatcher.getIllegalIntervals(searchEditText.getEditableText().toString()).length > 0){
				Toast.makeText(this, getString(R.string.msg_illegal_symbol_bar), Toast.LENGTH_SHORT).show();
				return true;
			}
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					searchEditText.getWindowToken(), 0);
			// search area: verses
			startSearching(new SearchRequest(
				navigator.getDbPath(),
				searchEditText.getEditableText().toString(),
				1,
				navigator.getBibleMap().getCountBooks()
				), false);
			return true;
		}else{
			Toast.makeText(this, getString(R.string.msg_fill_expression), Toast.LENGTH_SHORT).show();
			return true;
		}
	}
	/**
	 * Starts activity to advanced search.
	 * @return {@code FALSE} if predefined criteria are used, 
	 * {@code TRUE} otherwise
	 */
	public boolean advancedSearch() {
		if(predefinedCriteria){
			return false;
		}
		final Intent intent = new Intent(this, SearchCriteriaActivity.class);
		if(getIntent() != null){
			intent.putStringArrayListExtra("key_search_expression_completion_data", 
					getIntent().getStringArrayListExtra("key_search_expression_completion_data"));
		}
		
		startActivityForResult(intent, ACTIVITY_DO_SEARCH);
		return true;
	}
	
	@Override
	protected boolean onTitleClick() {
		if(searchResult != null){
			showDialog(DIALOG_DETAILS);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns position of the searched item in {@link #expandableListView} 
	 * as activity result and finishes the activity.
	 * @param groupPosition
	 * @param childPosition
	 * @param openInNewTab indicates if position should be opened in new tab
	 */
	private void openPosition(int groupPosition, int childPosition, boolean openInNewTab) {
		// Only SearchedItem children produce a result; the position and the new-tab flag are
		// returned as extras and the activity finishes, while other objects leave it open.
		final Object item = adapter.getChild(groupPosition, childPosition);
		if(item != null && item instanceof SearchResult.SearchedItem){
			final Intent intent = new Intent();
			intent.putExtra("key_position", ((SearchResult.SearchedItem)item).getPosition());
			intent.putExtra("key_open_in_new_tab", openInNewTab);
			setActivityResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The new-tab entry is added only for child rows, and only when rows can be opened at all,
		// matching the child click rule in onCreate.
		if(!predefinedCriteria || selectableSearchedItem){
			ExpandableListView.ExpandableListContextMenuInfo exListMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			int type = ExpandableListView.getPackedPositionType(exListMenuInfo.packedPosition);
			if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
				menu.add(Menu.NONE, OPEN_IN_NEW_TAB, Menu.FIRST, R.string.open_in_new_tab);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The packed position holds both the type and the group and child indexes; only child rows
		// with the new-tab id are handled here.
		ExpandableListView.ExpandableListContextMenuInfo exListMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		int type = ExpandableListView.getPackedPositionType(exListMenuInfo.packedPosition);
		int groupPosition = ExpandableListView.getPackedPositionGroup(exListMenuInfo.packedPosition);
		int childPosition = ExpandableListView.getPackedPositionChild(exListMenuInfo.packedPosition);
		if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
			switch (item.getItemId()) {
			case OPEN_IN_NEW_TAB:
				openPosition(groupPosition, childPosition, true);
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DETAILS_RESULT_ID:
			final View view = LayoutInflater.from(this).inflate(
					R.layout.details_results_layout, null);
			// The details layout is inflated empty here; onPrepareDialog fills its fields from the
			// current request.
			return new AlertDialog.Builder(this)
				.setView(view)
				.setTitle(R.string.menu_details)
				.setIcon(new ShapeDrawable())
				.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
					}
				})
				.create();
		case DIALOG_HELP:
			return ActivityUtilities.createSearchHelpDialog(this);
		case DIALOG_PROGRESS:
			// The override consumes the search key while the dialog is visible, so
			// onSearchRequested cannot start a second search during a running one.
			progressDialog = new ProgressDialog(this){
				
				@Override
				public boolean onSearchRequested() {
					return true;
				}
			};
			progressDialog.setTitle(R.string.searching_progress_title);
			// Starts as a blank line; Running responses replace it with the book and match count
			// lines.
			progressDialog.setMessage("\n");
			progressDialog.setIcon(new ShapeDrawable());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(MAX_PROGRESS);
			// Not cancelable: the dialog closes only through the stop or cancel buttons or when
			// update() receives a final state.
			progressDialog.setCancelable(false);
			// Both buttons start with null listeners; onPrepareDialog sets click listeners on the
			// button views themselves, replacing the dialog's own dismiss handling.
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.progress_dialog_stop), (DialogInterface.OnClickListener)null);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.alert_dialog_cancel), (DialogInterface.OnClickListener)null);
			return progressDialog;
		default:
			return null;
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_DETAILS:
			// Without a result that belongs to the navigator's current database, the fields are
			// left as they were and the dialog shows its earlier content.
			if(navigator == null || searchResult == null || 
					searchResult.getSearchRequest() == null || 
					navigator.getBibleInfo() == null || 
					!navigator.getDbPath().equals(searchResult.getSearchRequest().getBibleDbName())){
				break;
			}
			final SearchRequest searchRequest = searchResult.getSearchRequest();
			final TextView labelStateTextView =(TextView)dialog.findViewById(R.id.textViewSearchResultState);
			final TextView labelSearchAreaTextView =(TextView)dialog.findViewById(R.id.textViewSearchArea);
			final TextView labelRangeTextView =(TextView)dialog.findViewById(R.id.textViewRange);
			final TextView tagsLabelTextView =(TextView)dialog.findViewById(R.id.textViewTagFilter);
			final TextView labelSearchExpressionTextView =(TextView)dialog.findViewById(R.id.textViewSearchExpression);
			
			final TextView stateTextView =(TextView)dialog.findViewById(R.id.textViewStateSearchResult);
			
			final TextView selectedSearchAreaTextView =(TextView)dialog.findViewById(R.id.textViewSimpleSearchArea);
			final TextView selectedRangeTextView =(TextView)dialog.findViewById(R.id.textViewSimpleRange);
			final TextView tagModeTextView =(TextView)dialog.findViewById(R.id.textViewModeTagFilter);
			final TextView tagsTextView =(TextView)dialog.findViewById(R.id.textViewSimpleTags);
			
			final TextView selectedSearchExpresionAndModeTextView =(TextView)dialog.findViewById(R.id.textViewSimpleSearchExpressionModeAndIgnore);
			final TextView selectedSearchExpresionTextView =(TextView)dialog.findViewById(R.id.textViewSimpleSearchExpression);
			
			stateTextView.setVisibility(predefinedCriteria ? View.GONE : View.VISIBLE);
			labelStateTextView.setVisibility(predefinedCriteria ? View.GONE : View.VISIBLE);
			// The actual or outdated state is shown only for typed searches.
			stateTextView.setText(searchResult.isActual() ? R.string.actual : R.string.outdated);
			
			selectedSearchAreaTextView.setVisibility(View.VISIBLE);
			labelSearchAreaTextView.setVisibility(View.VISIBLE);
			if(searchRequest.getSearchAreaFlags() == SearchRequest.SEARCH_AREA_VERSE_FLAG){
				selectedSearchAreaTextView.setText(
						"\"" + getString(R.string.search_area_verses) + "\"");
			}else if(searchRequest.getSearchAreaFlags() == SearchRequest.SEARCH_AREA_TITLES_FLAG){
				selectedSearchAreaTextView.setText(
						"\"" + getString(R.string.search_area_titles) + "\"");
			}else if(searchRequest.getSearchAreaFlags() == 3){
				selectedSearchAreaTextView.setText(
						"\"" + getString(R.string.search_area_verses_titles) + "\"");
			}else{
				selectedSearchAreaTextView.setVisibility(View.GONE);
				labelSearchAreaTextView.setVisibility(View.GONE);
			}
			
			// A range is shown only when both book numbers are positive; createSearchRequest
			// defaults missing books to -1.
			if(searchRequest.getFromBook() > 0 && searchRequest.getToBook() > 0){
				selectedRangeTextView.setVisibility(View.VISIBLE);
				labelRangeTextView.setVisibility(View.VISIBLE);
				selectedRangeTextView.setText("\"" + navigator.getBibleMap().getBookName(searchRequest.getFromBook()) + "\"  -  \"" + navigator.getBibleMap().getBookName(searchRequest.getToBook()) + "\"");
			}else{
				selectedRangeTextView.setVisibility(View.GONE);
				labelRangeTextView.setVisibility(View.GONE);
			}
			
			// Tags are hidden when the manager renders the request's tag blocks as an empty
			// string; the mode line is shown only for the OR and AND modes.
			if(tagManager == null || searchRequest.getTags() == null || tagManager.toString(searchRequest.getTags()).length() <= 0){
				tagsTextView.setVisibility(View.GONE);
				tagModeTextView.setVisibility(View.GONE);
				tagsLabelTextView.setVisibility(View.GONE);
			}else{
				tagsTextView.setVisibility(View.VISIBLE);
				tagModeTextView.setVisibility(View.VISIBLE);
				tagsLabelTextView.setVisibility(View.VISIBLE);
				tagsTextView.setText(tagManager.toString(searchRequest.getTags()));
				if(searchRequest.getTagMode() == SearchRequest.TAG_MODE_OR){
					tagModeTextView.setText(getString(R.string.mode) + ": " + getString(R.string.or));
				}else if(searchRequest.getTagMode() == SearchRequest.TAG_MODE_AND){
					tagModeTextView.setText(getString(R.string.mode) + ": " + getString(R.string.and));
				}else{
					tagModeTextView.setVisibility(View.GONE);
				}
			}
			
			final String searchExpression = searchRequest.getSearchExpression();
			// A blank expression is hidden, except in string mode, where whitespace is itself the
			// search text. For example "  " in string mode is shown as quoted spaces, while "  "
			// in a word mode is hidden.
			if(searchExpression.trim().length() <= 0 &&
					!(searchExpression.length() > 0 && 
							searchRequest.getSearchExpressionMode() == SearchMatcher.EXPRESSION_MODE_STRING)
							){
				selectedSearchExpresionAndModeTextView.setVisibility(View.GONE);
				selectedSearchExpresionTextView.setVisibility(View.GONE);
				labelSearchExpressionTextView.setVisibility(View.GONE);
			}else{
				selectedSearchExpresionAndModeTextView.setVisibility(View.VISIBLE);
				selectedSearchExpresionTextView.setVisibility(View.VISIBLE);
				labelSearchExpressionTextView.setVisibility(View.VISIBLE);
				
				String modeText = getString(R.string.mode) + ": ";
				
				switch(searchRequest.getSearchExpressionMode()){
				case SearchMatcher.EXPRESSION_MODE_WORDS_OR:
					modeText += getString(R.string.mode_search_expr_mode_words_or);
					// Word modes show each word separately: " love  god " trims and splits on
					// whitespace runs into "love" ,  "god".
					selectedSearchExpresionTextView.setText("\"" + 
							searchExpression.trim().replaceAll("\\s+", "\" ,  \"") +
							"\"");
					break;
				case SearchMatcher.EXPRESSION_MODE_WORDS_AND:
					modeText += getString(R.string.mode_search_expr_mode_words_and);
					selectedSearchExpresionTextView.setText("\"" + 
							searchExpression.trim().replaceAll("\\s+", "\" ,  \"") +
							"\"");
					break;
				case SearchMatcher.EXPRESSION_MODE_WORDS_AND_WITH_ORDER:
					modeText += getString(R.string.mode_search_expr_mode_words_and_with_order);
					selectedSearchExpresionTextView.setText("\"" + 
							searchExpression.trim().replaceAll("\\s+", "\" ,  \"") +
							"\"");
					break;
				case SearchMatcher.EXPRESSION_MODE_STRING:
					modeText += getString(R.string.mode_search_expr_mode_string);
					selectedSearchExpresionTextView.setText("\"" + 
							searchExpression +
							"\"");
					break;
				default:
					selectedSearchExpresionAndModeTextView.setVisibility(View.GONE);
					selectedSearchExpresionTextView.setVisibility(View.GONE);
					labelSearchExpressionTextView.setVisibility(View.GONE);
				}
				
				// Ignore values not listed add nothing to the mode text.
				switch(searchRequest.getSearchExpressionIgnore()){
				case SearchMatcher.EXPRESSION_IGNORE_LETTER_CASE:
					modeText += "\n" + getString(R.string.ignore) + ": " + getString(R.string.ignore_search_expr_ignore_letter_case);
					break;
				case SearchMatcher.EXPRESSION_IGNORE_LETTER_DIACRITIC:
					modeText += "\n" + getString(R.string.ignore) + ": " + getString(R.string.ignore_search_expr_ignore_letter_diacritic);
					break;
				case SearchMatcher.EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC:
					modeText += "\n" + getString(R.string.ignore) + ": " + getString(R.string.ignore_search_expr_ignore_letter_case_diacritic);
					break;
				}
				selectedSearchExpresionAndModeTextView.setText(modeText);
			}
			break;
		case DIALOG_PROGRESS:
			// Button enabling comes from the saved flags, so a button pressed before rotation
			// stays disabled when the dialog is recreated.
			if(progressDialog.equals(dialog)){
				progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabledStopButton);
				progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(bibleApplication != null){
								// Stop cancels with false and keeps the screen; the button
								// disables itself so it cannot be pressed twice.
								enabledStopButton = false;
								v.setEnabled(enabledStopButton);
								bibleApplication.cancelService(BibleApplication.SERVICE_SEARCH, false);
							}
						}
					}
				);
				progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(enabledCancelButton);
				progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(bibleApplication != null){
								enabledCancelButton = false;
								v.setEnabled(enabledCancelButton);
								// Cancel passes true. A predefined search then finishes with
								// RESULT_CANCELED, and an advanced search reopens the criteria
								// screen so the user can adjust the criteria.
								bibleApplication.cancelService(BibleApplication.SERVICE_SEARCH, true);
								if(predefinedCriteria){
									setResult(RESULT_CANCELED);
									finish();
								}else if(advancedSearchPerformed){
									advancedSearch();
								}
							}
						}
					}
				);
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTIVITY_DO_SEARCH:
			// Only an OK result with data starts a search; it is marked advanced, so the typed
			// expression is cleared once the service accepts it.
			if(resultCode == RESULT_OK && data != null){
				startSearching(createSearchRequest(data.getBundleExtra("key_search_criteria_bundle")), true);
			}
			break;
		}
	}
	
	/**
	 * Creates {@link SearchRequest} for search service using search 
	 * criteria provided by {@code bundle}.
	 * @param bundle holding information necessary for search
	 * @return {@link SearchRequest} for search service
	 */
	private SearchRequest createSearchRequest(Bundle bundle) {
		// A null bundle yields null, which startSearching rejects. Missing values take defaults:
		// area 0, books -1, words-AND mode, ignoring both case and diacritics, and the AND tag
		// mode.
		if(bundle == null){
			return null;
		}
		final SearchRequest request = new SearchRequest();
		request.setBibleDbName(bundle.getString("key_bible_db_name_search_state"));
		request.setSearchAreaFlags(bundle.getInt(
				"key_selected_search_area", 
				0));
		request.setFromBook(bundle.getInt("key_selected_from_book", -1));
		request.setToBook(bundle.getInt("key_selected_to_book", -1));
		request.setSearchExpression(bundle.getString("key_search_expression"));
		request.setSearchExpressionMode(bundle.getInt("key_search_expression_mode", 
				SearchMatcher.EXPRESSION_MODE_WORDS_AND));
		request.setSearchExpressionIgnore(bundle.getInt(
				"key_search_expression_ignore", 
				SearchMatcher.EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC));
		request.setTags(bundle.getLongArray("key_tags_blocks"));
		// tag mode: 0 = all tags, 1 = any tag
		request.setTagMode(bundle.getBoolean("key_tag_mode_and", true) ? 
				SearchRequest.TAG_MODE_AND : 
					SearchRequest.TAG_MODE_OR);
		return request;
	}
	
	/**
	 * Starts searching process using search service.
	 * @param request to search according to as set of criteria
	 * @param advancedSearchPerformed indicates if advanced search was performed
	 * @return {@code TRUE} if searching started successfully; 
	 * {@code FALSE} otherwise
	 */
	private  boolean startSearching(SearchRequest request, boolean advancedSearchPerformed) {
		// A request is accepted only when its database name equals the navigator's path, both
		// books are at least 1, no search service is running and startService succeeds. A database
		// mismatch or a book below 1 returns false silently; a refusal by the service shows a
		// toast.
		if(request == null){
			return false;
		}
		if(request.getBibleDbName() != null && request.getBibleDbName().compareTo(navigator.getDbPath()) == 0 && 
				request.getFromBook() >= 1 && request.getToBook() >= 1 ){
			if(bibleApplication != null && !bibleApplication.isRunningService(BibleApplication.SERVICE_SEARCH)
					&& bibleApplication.startService(request)){
				// An advanced search takes its criteria from the other screen, so the typed
				// expression is cleared and the cursor placed at the end of the empty field.
				if(advancedSearchPerformed){
					// clear past search criteria
					searchEditText.setText(null);
					// set cursor
					searchEditText.setSelection(searchEditText.length());
				}
				// Resets a dialog kept from an earlier search so the bar starts at zero instead of
				// at its last value.
				if(progressDialog != null){
					progressDialog.setProgress(0);
				}
				enabledCancelButton = true;
				enabledStopButton = true;
				this.advancedSearchPerformed = advancedSearchPerformed;
				// Button flags and the advanced marker are set before showDialog, because
				// onPrepareDialog and the cancel handler read them.
				showDialog(DIALOG_PROGRESS);
				return true;
			}
			Toast.makeText(this, R.string.cannot_start_operation, Toast.LENGTH_SHORT).show();
		}
		return false;
	}
	
	/**
	 * Loads {@code result} to UI.
	 * @param result to load
	 */
	private void loadContent(SearchResult result){
		// Does nothing until a navigator with bible info exists, which is needed to name the
		// groups.
		if(navigator == null || navigator.getBibleInfo() == null ){    
			return;
		}
		// No result or no groups gives an empty screen: the adapter is dropped, the count reads 0,
		// and the list is hidden.
		if(result == null || result.getGroupsNumbers() == null || result.getGroupsNumbers().length == 0){
			this.adapter = null;
			expandableListView.setAdapter((ExpandableListAdapter)null);
			if(predefinedCriteria){
				setTitle(getString(R.string.search_matches) + ": " + 0);
			}else{
				searchDetailTextView.setText(getString(R.string.search_matches) + "\n" + 0);
			}
			expandableListView.setVisibility(View.GONE);
		}else{
			String[] groups = new String[result.getGroupsNumbers().length];
			for(int i=0; i < groups.length; i++){
				// The special title group number gets a bracketed lower-case label; every other
				// group number is looked up as a book name.
				if(result.getGroupsNumbers()[i] == SearchResult.TITLE_GROUP_NUMBER){
					groups[i] = "< " + getString(R.string.menu_titles).toLowerCase() + " >";
				}else{
					groups[i] = navigator.getBibleMap().getBookName(result.getGroupsNumbers()[i]);
				}
			}
			// The highlighter is built from the result's own request, so rows are marked with the
			// expression that produced them, not with the text now in the field.
			adapter = new SearchedItemsAdapter(groups, result.getSearchedItems(), new SearchMatcher(
					result.getSearchRequest().getSearchExpression(), 
					result.getSearchRequest().getSearchExpressionMode(), 
					result.getSearchRequest().getSearchExpressionIgnore(), false));
			expandableListView.setAdapter(adapter);
			// Restores the expanded flags saved in onPause; each index is used as a group
			// position, so the array is read as one flag per group.
			boolean[] expanded = result.getExpandedGroups();
			for(int i=0; i < expanded.length; i++){
				if(expanded[i]){
					expandableListView.expandGroup(i);
				}else{
					expandableListView.collapseGroup(i);
				}
			}
			// Returns to the flat position stored by the scroll listener.
			expandableListView.setSelection(result.getPosition());
			if(predefinedCriteria){
				setTitle(getString(R.string.search_matches) + ": " + result.getCountSearchedItems());
			}else{
				searchDetailTextView.setText(getString(R.string.search_matches) + "\n" + result.getCountSearchedItems());
			}
			expandableListView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void update(ServiceResponse serviceResponse) {
		// Responses from other services or of other types are ignored.
		if(serviceResponse == null || serviceResponse.getIdServise() != BibleApplication.SERVICE_SEARCH){
			return;
		}
		if(serviceResponse instanceof SearchResponse){
			SearchResponse response = (SearchResponse)serviceResponse;
			switch(response.getServiceState()){
			case Finished:
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog.setProgress(0);	
				}
				// Accepts a Finished response only if it is newer than the stored timestamp, then
				// moves the timestamp to now. A response stamped 1000 with timestamp 900 is taken;
				// the same response delivered again on the next resume finds 1000 below the new
				// value and is skipped.
				if(timestampUnregistration < response.getTimestamp()){
					timestampUnregistration = System.currentTimeMillis();
					// A search with no matches is stored as null, so loadContent shows the empty
					// state and the navigator drops any earlier shared result.
					searchResult = response.getSearchResult().getSearchedItems().length > 0 ? response.getSearchResult() : null;
					if(!predefinedCriteria){
						navigator.setSearchResult(searchResult);
					}
					// The service state is reset after the result is taken over.
					this.bibleApplication.resetStateService(BibleApplication.SERVICE_SEARCH);
					loadContent(searchResult);
				}
				break;
			case Failed:
			case Canceled:
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog.setProgress(0);	
				}
				break;
			case Running:
				if(progressDialog != null && progressDialog.isShowing()){
					// Progress is scaled by MAX_PROGRESS and rounded: 0.456 becomes
					// Math.round(45.6) = 46.
					progressDialog.setProgress(Math.round(response.getProgress()*MAX_PROGRESS));
					// A book number below 1 leaves a blank message; otherwise the message shows
					// the current book name and the running match count on two lines.
					if(response.getProgressBookNumber() < 1){
						progressDialog.setMessage("\n");
					}else{
						progressDialog.setMessage(
								stringBook + navigator.getBibleMap().getBookName(response.getProgressBookNumber()) + "\n" +
								stringMatches + response.getProgressNumberSearchedItems());
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Groups and children are parallel arrays: children[i] holds the items of group i, so both
	 * must have the same length.
	 */
	private class SearchedItemsAdapter extends BaseExpandableListAdapter{
		
		private String[] groups;
		private SearchResult.SearchedItem[][] children;
		private SearchMatcher highlighter;
		private final int highlightColor;
		
		private SearchedItemsAdapter(String[] groups,
				SearchResult.SearchedItem[][] children, SearchMatcher highlighter) {
			super();
			this.groups = groups;
			this.children = children;
			this.highlighter = highlighter;
			highlightColor = getResources().getColor(R.color.color_filter_highlight);
		}

		public Object getChild(int groupPosition, int childPosition) {
			// Positions come straight from the list and index the arrays without checks.
			return children[groupPosition][childPosition];
		}

		public int getChildrenCount(int groupPosition) {
			return children[groupPosition].length;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			// Recycled rows are reused; every visible field is reset below so no text is carried
			// over from an earlier item.
			if(convertView == null){
				 convertView = 
					((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				 		.inflate(R.layout.searched_verse_child, null);
			}
			final TextView textView = (TextView) convertView.findViewById(R.id.textViewVerse);
			// The row text is built from the navigator's book names, then the highlighter marks
			// the searched words in the TextView with the filter highlight color.
			textView.setText(children[groupPosition][childPosition]
			                 .toSearchFormatString(navigator.getBookNames()));
			if(highlighter != null){
				highlighter.highlightSearchedWords(textView, highlightColor, null);
			}
			
			// process tags of item
			if(children[groupPosition][childPosition] instanceof Verse &&
					loadedPreferencesForTags.getBoolean("preference_show_tags_text", true) &&
					loadedPreferencesForComponents.getBoolean("preference_component_tags_enabled")){
				
				final String tagsText = tagManager.toString(
						((Verse) children[groupPosition][childPosition]).getTagBlocks());
				if(tagsText.length() != 0){
					// The leading space separates tags from the verse text; both spans cover the
					// whole tag string, so it is drawn in the small style at textSizeTags.
					final SpannableStringBuilder tagsString = new SpannableStringBuilder(
							" " + tagsText);
					tagsString.setSpan(new TextAppearanceSpan(SearchActivity.this, R.style.TextAppearance_Small), 
							0, tagsString.length(), 0);
					tagsString.setSpan(new AbsoluteSizeSpan(textSizeTags), 
							0, tagsString.length(), 0);
					textView.append(tagsString);
				}
			}	
			return convertView;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupCount() {
			return groups.length;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			if(convertView == null){
				 convertView = 
					(
							(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.searched_verse_group_row, null);
			}
			final ImageView imageView = (ImageView)convertView.findViewById(R.id.icon);
			// The icon shows the action the next tap will perform: collapse for an open group,
			// expand for a closed one.
			imageView.setImageResource(isExpanded ? R.drawable.ic_list_collapse : R.drawable.ic_list_expand);
			final TextView textView = (TextView)convertView.findViewById(R.id.text1);
			textView.setText(groups[groupPosition]);
			final TextView secondText = (TextView)convertView.findViewById(R.id.text2);
			// The count in parentheses is the number of children in that group.
			secondText.setText("( " + children[groupPosition].length + " )");
			return convertView;
		}

		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions; they stay valid because the arrays never change after the
			// adapter is built, and loadContent makes a new adapter for each result.
			return childPosition;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
}
