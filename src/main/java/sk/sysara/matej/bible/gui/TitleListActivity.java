/*
 * Shows the section titles of one book of the open Bible as a filterable list and returns the
 * chosen title's position to the calling activity. The activity gets titles from the shared
 * BibleNavigator in two ways: directly, by calling methods such as getActualBookTitles, and
 * through loadTitlesListener, which is added on create and resume and removed on pause. Every book
 * switch (swipe, book picker, my-position, delete-all) follows the same order: detach the list
 * with setEmptyAdapterForList, fetch titles, then call setListDataAndLastPosition and updateTitle.
 * Three pieces of state survive recreation through the saved Bundle: the pending scroll flag, the
 * title awaiting deletion and the filter's visibility and text.
 */
package sk.sysara.matej.bible.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.activity.SimpleListActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.utilities.HighlightableAdpater;
import sk.sysara.matej.bible.base.utilities.OnGestureListener;
import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.base.widget.IconableMultiAutoCompleteTextView;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.interfaces.LoadTitlesListener;
import sk.sysara.matej.bible.db.model.Title;

public class TitleListActivity extends BaseListActivity {

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_CONFIRM_DELETE = 1;
	private static final int DIALOG_CONFIRM_DELETE_ALL = 2;
	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 */
	private static final int ACTIVITY_EDIT_TITLE = 1;
	private static final int ACTIVITY_SELECT_BOOK = 2;

	/**
	 * Extra that sends the edited title's position to EditTextActivity as its id, which is then
	 * read back from the result intent.
	 */
	private static final String KEY_ID_TITLE = "key_id_title";	
	
	private static final String KEY_TITLE_TO_DELETE = "key_title_to_delete";
	private static final String KEY_SELECT_ACTUAL_TITLE = "key_select_actual_title";
	
	/**
	 * Menu item ids: MY_POSITION_ID and DELETE_ALL_ID go in the bar menu, and the rest go in the
	 * list's context menu.
	 */
	private static final int MY_POSITION_ID = 5;
	private static final int EDIT_ID = 2;
	private static final int DELETE_ID = 3;
	private static final int DELETE_ALL_ID = 4;
	private static final int OPEN_IN_NEW_TAB = 6;
	
	private BibleNavigator navigator;
	/**
	 * Read-only titles preference; when true, the edit, delete and delete-all actions are hidden.
	 */
	private boolean loadedPreferenceReadOnlyTitles;

	private ListView listView;
	private OnGestureListener gestureListenerForList;
	
	private LoadTitlesListener loadTitlesListener;
	
	/**
	 * Title picked for deletion in the context menu. It is cleared by confirming, declining or
	 * cancelling the dialog, and its position is saved across recreation.
	 */
	private Title titleToDelete = null;
	/**
	 * Never assigned, so this stays null. Setting it as the adapter detaches the current rows, and
	 * comparing with it tells whether the list currently has no adapter.
	 */
	private TitleAdapter emptyAdapter = null;
	private TitleAdapter titleAdapter;
	/**
	 * When true, the next non-null title list scrolls to the title at the current reading
	 * position, and then the flag is reset.
	 */
	private boolean selectActualTitle;
	
	private boolean showFilter = false;
	private ImageView filterButton;
	private IconableMultiAutoCompleteTextView filterEditText = null;
	
	/** Called when the activity is first created. */
    @Override
	@SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Nothing here works without an open Bible, so the activity finishes as cancelled before
    	// any view or listener is set up.
    	navigator = ((BibleApplication)this.getApplication()).getBibleNavigator();
    	if(!navigator.isOpenBible()){
    		setActivityResult(RESULT_CANCELED);
    		finish();	
    		return;
    	}
    	
        setContentView(R.layout.list_layout);      
        
        this.setCustomTitleView(R.layout.filter_bar);

    	View btnFilter = findViewByIdInTitleView(R.id.buttonFilter);            
    	btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				
				// The button toggles the filter: it opens the filter with the keyboard, or it
				// clears the text (refiltering to all titles via the watcher) and closes it.
				if(!showFilter){
					showFilterWithKeyboard();					
				}else{
					filterEditText.setText("");					
					hideFilterWithKeyboard();
				}
				
			}
    	}); 
    	filterButton = (ImageView)findViewByIdInTitleView(R.id.buttonFilter);    	  	
    	
    	filterEditText = (IconableMultiAutoCompleteTextView)findViewByIdInTitleView(R.id.editTextFilter);
    	filterEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    	// A threshold of 1 offers completions after one typed character, and SpaceTokenizer
    	// completes each space-separated word on its own.
    	filterEditText.setThreshold(1);
    	filterEditText.setTokenizer(new IconableMultiAutoCompleteTextView.SpaceTokenizer());
    	filterEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {               
				// The adapter is null until the first list is set; text typed earlier still
				// applies, because setListData passes the current filter text to the new adapter.
				if(titleAdapter!=null){
					titleAdapter.getFilter().filter(s);
				}                
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
				//Nothing to do here
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Colours the query's syntax in place inside the editable after each change, using
				// the same words-AND mode the adapter's filter uses.
				SearchMatcher.searchExpressionSyntaxHighlight(s, SearchMatcher.EXPRESSION_MODE_WORDS_AND);
			}
		});    	             

        listView = (ListView)findViewById(android.R.id.list);
        setEmptyText(R.string.no_titles_for_book);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// A touch that the listener recognised as a swipe must not also open the title
        		// under the finger.
        		if(gestureListenerForList.isRecognizedGesture()){
        			return;
				}        		
        		openPosition(position, false);        		
        	}
        });
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //0.60cm
		float swipeMinDistance = dm.densityDpi * 0.23622048f;
        
		gestureListenerForList = new OnGestureListener(swipeMinDistance) {

			@Override
			protected void onSwipeToLeft() {
				// With a single book there is nowhere to swipe to, so the gesture is ignored.
				if(navigator.getBookNames().length<=1){					
					return;
				}
				
				// Detaches the old book's rows first, so they cannot be clicked while the next
				// book's titles are fetched; a null result leaves the list empty.
				setEmptyAdapterForList();	        						
				List<Title> titles = navigator.getNextBookTitles();										
					        					
				setListDataAndLastPosition(titles);		 
				
				updateTitle();								
			}

			@Override
			protected void onSwipeToRight() {			
				if(navigator.getBookNames().length<=1){
					return;
				}
				
				setEmptyAdapterForList();	        						
				List<Title> titles = navigator.getPreviousBookTitles();
				setListDataAndLastPosition(titles);
				updateTitle();							
			}			
		};
		listView.setOnTouchListener(gestureListenerForList);			
		// The empty view gets the same listener, so a book with no titles can still be swiped away
		// from.
		findViewById(android.R.id.empty).setOnTouchListener(gestureListenerForList);		
		
		loadTitlesListener = new LoadTitlesListener() {			
			@Override
			public void titlesLoaded(List<Title> titles) {
				setListDataAndLastPosition(titles);	
				updateTitle();				
			}
		};		
		// Titles reported later by the navigator go through the same
		// setListDataAndLastPosition/updateTitle path as direct loads.
		navigator.addOnLoadTitlesListener(loadTitlesListener);
		
        this.setTitle(R.string.menu_titles);
        
        SharedPreferences prefs = getSharedPreferences();
        loadPreferences(prefs);
      
        // A fresh start resets the book to the one being read and asks for a scroll to the current
        // title. A recreation restores the flag and the filter's visibility and text instead.
        if(savedInstanceState==null){
        	navigator.resetBookPositionForTitles();
        	selectActualTitle = true;
			hideFilter();
		}else{
			selectActualTitle = savedInstanceState.getBoolean(KEY_SELECT_ACTUAL_TITLE, false);
			showFilter = savedInstanceState.getBoolean("key_show_filter", false);
			// titleAdapter is still null here, so the watcher does not filter; the restored text
			// reaches the list through setListData.
			filterEditText.setText(savedInstanceState.containsKey("key_filter_text")?savedInstanceState.getString("key_filter_text"):"");			
			if(showFilter){
				showFilter();
			}else{
				hideFilter();				
			}
		}                               
        
        setEmptyAdapterForList();
        List<Title> titles = navigator.getActualBookTitles();													
		setListDataAndLastPosition(titles);
		updateTitle();
		
		// The pending deletion is looked up among all unfiltered titles by its saved position,
		// because the delete dialog's message and action read titleToDelete.
		if(savedInstanceState!=null && titleAdapter!=null){            
            if(savedInstanceState.containsKey(KEY_TITLE_TO_DELETE)){
            	titleToDelete = titleAdapter.getOriginalItemById(savedInstanceState.getInt(KEY_TITLE_TO_DELETE));
            }
        }
        
        registerForContextMenu(listView);        
    }
    
    private void updateTitle(){
    	// Book positions start at 1 and the names array at 0, so book 1 maps to index 0.
    	int position = navigator.getBookPositionForTitles() - 1;
		String titleBook = navigator.getBibleMap().getBookNames()[position];	
		setTitle(titleBook);
    }
    
    private void setEmptyAdapterForList(){
    	listView.setAdapter(emptyAdapter);
        refreshEmptyMsgVisibility();
    }
    
    /**
     * A null list changes nothing. The scroll to the reading position happens once per request,
     * because the flag is cleared before it runs.
     */
    private void setListDataAndLastPosition(List<Title> titles){
		if(titles!=null){				
			setListData(titles);			
			if (selectActualTitle) {		
				selectActualTitle = false;
				performSelectItem.run();
			}		
		}
	}
    
    /**
     * Scrolls to the nearest title at or before the reading position among the currently filtered
     * rows, placing it a third of the list's height below the top (a 900 px list gives a 300 px
     * offset).
     */
    private final Runnable performSelectItem = new Runnable() {
		@Override
		public void run() {			
					
			Integer id = titleAdapter.getNearestItemId(navigator.getBibleInfo().getActualPositionObj());
			if(id!=null){
				Title title = titleAdapter.getItemById(id);
				if(title!=null){
					int titlePosition = titleAdapter.getPosition(title);
					int offsetFromTop = listView.getHeight() / 3;
					listView.setSelectionFromTop(titlePosition, offsetFromTop);
				}
			}							
		};	
    };
    
    private void setListData(List<Title> titles) {
    	if(titles!=null){
    		// The filter text is passed only while the filter is visible, so a hidden filter
    		// always gives the full list. The psalms flag picks the chapter header prefix.
    		titleAdapter = new TitleAdapter(
    				titles, 
    				navigator.getBookPositionForTitles() == navigator.getBibleMap().getPsalmsBook(),
    				navigator.getBibleInfo().getActualPosition(),
    				showFilter ? filterEditText.getEditableText() : "");    				
    		listView.setAdapter(titleAdapter);  
    		// Feeds the loaded titles to the filter field as completion words.
    		filterEditText.setCompletionDataTextual(titles);
    		refreshEmptyMsgVisibility();   		
    	}    	         
    }
    
    private void openPosition(int index, boolean inNewTab) {     
        // index is a row of the adapter as currently filtered. The position and the new-tab flag
        // go back to the caller as the result.
        Title title = titleAdapter.getItem(index);
		Intent intent = new Intent();
		intent.putExtra("key_position", title.getPosition());
		intent.putExtra("key_open_in_new_tab", inNewTab);
		setActivityResult(RESULT_OK, intent);
		finish();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The listener is attached only while the activity is in the foreground.
    	navigator.addOnLoadTitlesListener(loadTitlesListener);
    }
    
    @Override
    protected void onPause() {
    	navigator.removeOnLoadTitlesListener(loadTitlesListener);
    	super.onPause();
    }
    
    @Override
	protected boolean onTitleClick() {    	
		// Returning false with one book leaves the title click unhandled. Otherwise this opens a
		// single-choice book picker with the current book preselected and shaded.
		if(navigator.getBookNames().length<=1){
			return false;
		}
		
		Intent intent = new Intent(TitleListActivity.this, SimpleListActivity.class);
		intent.putExtra("key_activity_identifier", "BookPickerForTitles");
		intent.putExtra("key_mode", SimpleListActivity.MODE_SINGLE_CHOICE);
		intent.putExtra("key_title", navigator.getBookNames()[navigator.getBookPositionForTitles() - 1]);
		intent.putExtra("key_items",
				SimpleListActivity.createItems(
						navigator.getBookNames(), 
						null,
						null));		
		boolean[] selection = new boolean[navigator.getBookNames().length];
		// For example, book 3 of the titles view marks selection[2].
		selection[navigator.getBookPositionForTitles() - 1] = true;
		intent.putExtra("key_items_selection",selection);
		intent.putExtra("key_flags", SimpleListActivity.FLAG_FILTER_ENABLED | SimpleListActivity.FLAG_SCROLL_TO_SELECTED_ROW | SimpleListActivity.FLAG_SELECTED_ROW_SHADED);	
		
		intent.putExtra("key_row_res_id", R.layout.book_list_row);	
    	startActivityForResult(intent, ACTIVITY_SELECT_BOOK);    	
		return true;
	} 
    
    @Override
	public void onBackPressed() {			
		// Back first closes an open filter (clearing its text), and only otherwise leaves the
		// activity.
		if(showFilter){
			filterEditText.setText("");
			hideFilterWithKeyboard();
		}else{
			super.onBackPressed();
		}
	}
    
    private void hideFilterWithKeyboard() {
		hideFilter();		
    	InputMethodManager imm = (InputMethodManager)getSystemService(
    		      Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);		
	}
    
    private void hideFilter(){
    	showFilter = false;
    	filterEditText.setVisibility(View.GONE);		
		filterButton.setImageResource(R.drawable.ic_action_filter);    
    }

    private void showFilterWithKeyboard() {
    	showFilter();		
		filterEditText.requestFocus();
    	InputMethodManager imm = (InputMethodManager)getSystemService(
    	      Context.INPUT_METHOD_SERVICE);
    	imm.showSoftInput(filterEditText,InputMethodManager.SHOW_IMPLICIT);
	}
    
    private void showFilter(){
    	showFilter = true;
		filterEditText.setVisibility(View.VISIBLE);
		filterButton.setImageResource(R.drawable.ic_action_cancel);		
    }
    
    @Override
	public boolean onCreateBarMenu(BaseMenu menu) {
		super.onCreateBarMenu(menu);
		
		BaseMenu.Item actionMyPosition = menu.addItem(MY_POSITION_ID, 2, R.string.menu_myposition);
		actionMyPosition.setIcon(R.drawable.ic_action_position);
	
		BaseMenu.Item actionDeleteAll = menu.addItem(DELETE_ALL_ID, 7, R.string.menu_delete_all);
		actionDeleteAll.setIcon(R.drawable.ic_action_trash);	
		return true;
	}
    
    @Override
	public boolean onPrepareBarMenu(BaseMenu menu) {		
		// Delete-all is hidden for read-only titles; otherwise it is shown but enabled only when
		// the navigator reports existing titles.
		if(!loadedPreferenceReadOnlyTitles){
			menu.findItem(DELETE_ALL_ID).setVisible(true).setEnabled(navigator.hasTitles());
		}else{
			menu.findItem(DELETE_ALL_ID).setVisible(false);
		}
		return super.onPrepareBarMenu(menu);
	}
    
    @Override
	public boolean onBarMenuItemSelected(BaseMenu.Item item) {
		int idItem = item.getId();
		switch (idItem) {
		case MY_POSITION_ID:
			// Does the same as a fresh start: returns to the book being read and scrolls to its
			// current title.
			navigator.resetBookPositionForTitles();			
			selectActualTitle = true;
			setEmptyAdapterForList();	        						
	        List<Title> titles = navigator.getActualBookTitles();
	        												
	        setListDataAndLastPosition(titles);
	        updateTitle();
			return true;					
		case DELETE_ALL_ID:			        
			showDialog(DIALOG_CONFIRM_DELETE_ALL);			
			return true;						
		default:
			return super.onBarMenuItemSelected(item);
		}
	}
          
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {   
    	// A long press that turned into a swipe gets no context menu.
    	if(gestureListenerForList.isRecognizedGesture()){
			return;
		}
        super.onCreateContextMenu(menu, v, menuInfo);
                
        menu.add(Menu.NONE, OPEN_IN_NEW_TAB, 1, R.string.open_in_new_tab);
        
        // With read-only titles, only opening in a new tab is offered.
        if(!loadedPreferenceReadOnlyTitles){
            menu.add(Menu.NONE, EDIT_ID, 2, R.string.menu_edit);
            menu.add(Menu.NONE, DELETE_ID, 3, R.string.menu_delete);
        }     
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        switch (item.getItemId()) {
        case OPEN_IN_NEW_TAB:
        	openPosition(info.position, true);
        	return true;
        case EDIT_ID:
			// The editor receives the title's position as its id, a reference string as its
			// heading, and the current text, which it requires to be non-empty.
			Title title = titleAdapter.getItem(info.position);
			
			Intent intent = new Intent(this, EditTextActivity.class);
			intent.putExtra(KEY_ID_TITLE, title.getPosition());
			intent.putExtra("key_label_string", getString(R.string.title_rename_label));
			intent.putExtra("key_title", navigator.getBibleMap().getReferenceString(title.getPositionObj(), false));
        	intent.putExtra("key_mandatory", true);
        	intent.putExtra("key_mandatory_alert", getString(R.string.alert_fill_title_text));
        	intent.putExtra("key_edited_string", title.getText());
        	startActivityForResult(intent, ACTIVITY_EDIT_TITLE); 
            return true;
        case DELETE_ID:            
        	// The title is remembered before the dialog is shown, because the dialog callbacks and
        	// onPrepareDialog read it from this field.
        	titleToDelete = titleAdapter.getItem(info.position);
            showDialog(DIALOG_CONFIRM_DELETE);           
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
	protected void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {    	    	
    	super.onSharedPreferenceChanged(prefs, key);    	
    	// Only the read-only key is handled here; the bar menu reads the new value the next time
    	// it is prepared.
    	if(key.equals(getString(R.string.pref_key_titles_read_only))){
    		loadPreferenceForReadOnlyTitles(prefs);
    	}
    }
    
    private void loadPreferences(SharedPreferences prefs){    	    	      	
    	loadPreferenceForReadOnlyTitles(prefs);      	
    }
    
    private void loadPreferenceForReadOnlyTitles(SharedPreferences prefs){    	
       	// Falls back to the default boolean from resources when the preference was never set.
       	loadedPreferenceReadOnlyTitles = prefs.getBoolean(
       			getString(R.string.pref_key_titles_read_only), 
       			getResources().getBoolean(R.bool.pref_value_titles_read_only));
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {    	
		super.onSaveInstanceState(outState);		
		outState.putBoolean(KEY_SELECT_ACTUAL_TITLE, selectActualTitle);
		// Only the position is stored; onCreate resolves it back to a Title once the adapter
		// exists.
		if(titleToDelete!=null){
			outState.putInt(KEY_TITLE_TO_DELETE, titleToDelete.getPosition());
		}
		outState.putBoolean("key_show_filter", showFilter);
		outState.putString("key_filter_text", filterEditText.getEditableText().toString());
	}
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {        
        super.onActivityResult(requestCode, resultCode, intent);     
        switch (requestCode) {
		case ACTIVITY_EDIT_TITLE:
			if (resultCode == RESULT_OK) {				
				// The edited title is found among all items, not only filtered ones, so an edit
				// succeeds even when the filter hides that row. A failed database update only
				// shows a toast.
				if (navigator.isOpenBible() && intent != null
						&& intent.hasExtra(KEY_ID_TITLE)) {
					int editedTitleId = intent.getIntExtra(KEY_ID_TITLE, -1);
					Title title = titleAdapter
							.getOriginalItemById(editedTitleId);

					if (title != null) {						
						String editedString = intent
								.getStringExtra("key_edited_string");
						title.setText(editedString);											
						boolean sattisfied = navigator.updateTitle(title);
						if (!sattisfied) {
							Toast.makeText(this, R.string.database_error,
									Toast.LENGTH_SHORT).show();
						}
						
						titleAdapter.notifyDataSetChanged();
						filterEditText.setCompletionDataTextual(titleAdapter.getAllItems());							
					}
				}				
			}else if(resultCode==RESULT_CANCELED){
				// After a cancelled edit, a list left without an adapter is reloaded with the
				// current book.
				if(listView.getAdapter()==emptyAdapter){
					setEmptyAdapterForList();	        						
					List<Title> titles = navigator.getActualBookTitles();
														
					setListDataAndLastPosition(titles);
					updateTitle();	
				}
			}
			// no break: continues with the ACTIVITY_SELECT_BOOK handling
		case ACTIVITY_SELECT_BOOK:
			// Loads the first selected index i as book i + 1; for example, a selection of {false,
			// true, false} loads book 2.
			if (resultCode == RESULT_OK) {
				boolean[] selectedBooks = intent
						.getBooleanArrayExtra("key_items_selection");
				if (selectedBooks != null) {
					for (int i = 0; i < selectedBooks.length; i++) {
						if (selectedBooks[i]) {
							// The old book's rows are detached before the new titles are fetched.
							listView.setAdapter(emptyAdapter);
							List<Title> titles = navigator.getBookTitles(i + 1);
							setListDataAndLastPosition(titles);
							updateTitle();
							break;
						}
					}
				}
			}else if(resultCode==RESULT_CANCELED){
				if(listView.getAdapter()==emptyAdapter){
					setEmptyAdapterForList();	        						
					List<Title> titles = navigator.getActualBookTitles();
														
					setListDataAndLastPosition(titles);
					updateTitle();	
				}
			}			
			break;
		default:
			break;
		}       
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        switch(id) {
        case DIALOG_CONFIRM_DELETE:
        	// Confirming deletes the title from the database, then removes its row by position and
        	// refreshes the completion words and the empty message. Both buttons and cancel clear
        	// titleToDelete.
        	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case AlertDialog.BUTTON_POSITIVE:
						if(titleToDelete!=null){
							boolean satisfied = navigator.deleteTitle(titleToDelete);
							if(!satisfied){
								Toast.makeText(TitleListActivity.this, getString(R.string.database_error), Toast.LENGTH_LONG).show();
							}
							titleAdapter.removeById(titleToDelete.getPosition());
							filterEditText.setCompletionDataTextual(titleAdapter.getAllItems());
							refreshEmptyMsgVisibility();
							titleToDelete = null;
						}						
						break;
					case AlertDialog.BUTTON_NEGATIVE:
						titleToDelete = null;
						break;
					}
				}
        	};        	       
        	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					titleToDelete = null;					
				}
        	};        	        	
        	// The message starts empty, and onPrepareDialog sets it to the title's text before
        	// each showing.
        	dialog = new AlertDialog.Builder(this)
        		.setIcon(new ShapeDrawable())
        		.setTitle(R.string.title_delete)
        		.setMessage("")
        		.setPositiveButton(R.string.alert_dialog_positive, onClickListener)
        		.setNegativeButton(R.string.alert_dialog_negative, onClickListener)
        		.setCancelable(true)
        		.setOnCancelListener(onCancelListener)
        		.create();  
        	break;
        case DIALOG_CONFIRM_DELETE_ALL:
        	DialogInterface.OnClickListener onClickListenerAll = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {				
					switch(which){
					case AlertDialog.BUTTON_POSITIVE:
						// Deleting all does nothing if the Bible was closed meanwhile; otherwise
						// it reloads the current book, which should now have no titles.
						if(!navigator.isOpenBible()){
							return;
						}				
						boolean satisfied = navigator.deleteAllTitles();
						if(!satisfied){
							Toast.makeText(
									TitleListActivity.this, 
									getString(R.string.database_error), 
									Toast.LENGTH_LONG).show();
						}
						
						setEmptyAdapterForList();
												
						List<Title> titles = navigator.getActualBookTitles();						
						setListDataAndLastPosition(titles);						
						break;
					}
				}
			};
        	dialog = new AlertDialog.Builder(this)
    		.setIcon(new ShapeDrawable())
    		.setTitle(R.string.title_delete)
    		.setMessage(R.string.msg_delete_all_for_titles_in_bible)
    		.setPositiveButton(R.string.alert_dialog_positive, onClickListenerAll)
    		.setNegativeButton(R.string.alert_dialog_negative, null)
    		.setCancelable(true)    		
    		.create();
        	break;
        default:
            return super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {    	
    	switch (id) {
		case DIALOG_CONFIRM_DELETE:
			// The dialog is reused, so its question is rebuilt from the current titleToDelete each
			// time it is shown.
			AlertDialog alertDialog = ((AlertDialog)dialog);  
			if(titleToDelete!=null){
	        	String text = titleToDelete.getText();
	        	alertDialog.setMessage(getString(R.string.msg_delete_for_title) + " \"" + text + "\"?");
			}
			break;

		default:
			break;
		}		
		super.onPrepareDialog(id, dialog);
	} 
      
	@Override
	protected boolean onFinish(int resultCode, Intent intent) {			
		// Once the base class accepts the finish, the navigator's loaded book titles are released.
		if(super.onFinish(resultCode, intent)){
			// free loaded book titles if Bible is open
			if(navigator.isOpenBible()){
				navigator.freeBookTitles();
			}
			return true;
		}else{
			return false;
		}		
	}
		
	/**
	 * Adapter for one book's titles. It shades the title at the reading position, shows a chapter
	 * header above each chapter's first visible row, and filters with words-AND matching that
	 * ignores case and diacritics. Item ids are title positions.
	 */
	private class TitleAdapter extends HighlightableAdpater<Title, SearchMatcher, SearchMatcher> {
		
		private Integer selectionTitleId = null;	
		private boolean bookHasPsalms;
		private final int highlightColor;
		
		public TitleAdapter(List<Title> list, boolean hasPsalms, int selectedPosition, CharSequence filterText) {
			super(TitleListActivity.this, R.layout.title_row, list, filterText);
			highlightColor = getContext().getResources().getColor(R.color.color_filter_highlight);
			bookHasPsalms = hasPsalms;
			// The shaded row is chosen once, from all titles, for the reading position at
			// construction time.
			selectionTitleId = getNearestOriginalItemId(new Position(selectedPosition));
		}
		
		@Override
		protected View populateView(int position, Title title, View row,
				ViewGroup parent) {			
			
			// Alpha 25 of 255 gives the reading-position row a white overlay of about 10%.
			row.setBackground(
					new ColorDrawable(selectionTitleId!=null && selectionTitleId.intValue() == title.getPosition()
						? Color.argb(25, 255, 255, 255)
						: Color.argb(0, 0, 0, 0)));
						
			TextView textView1 = (TextView)row.findViewById(R.id.textView1);			
			if(textView1!=null){
				// The header compares with the previous row of the filtered list; for example,
				// visible rows from chapters 1, 1, 3 show headers on the first and third rows.
				if(position==0 || (position>0 && getItem(position-1).getChapter()!=title.getChapter())){
					textView1.setText(
							 getString(bookHasPsalms?R.string.psalm_prefix:R.string.chapter_prefix) + " "
							 + title.getChapter());
					textView1.setVisibility(View.VISIBLE);
				}else{
					textView1.setVisibility(View.GONE);
				}							
			}
					
			TextView textView2 = (TextView)row.findViewById(R.id.textView2);
			if(textView2!=null){
				textView2.setText(title.getText());
			}
				
			return row;
		}
		
		@Override
		protected void highlightViews(int position, Title item, View row,
				ViewGroup parent, CharSequence queryText, SearchMatcher helper) {			
			TextView textView2 = (TextView)row.findViewById(R.id.textView2);			
			helper.highlightSearchedWords(textView2, highlightColor, null);
		}
		
		@Override
		protected SearchMatcher createHighlightHelper(CharSequence queryText){
			return createFilterHelper(queryText);
		}

		@Override
		protected int getIdFor(Title item) {
			// A null item gets id 0.
			if(item==null){
				return 0;
			}
			return item.getPosition();
		}

		@Override
		protected boolean filterItem(Title item, CharSequence queryText, SearchMatcher helper) {
			if(helper==null){
				helper = createFilterHelper(queryText);
			}
			// Matching is done on the title's toString form.
			return helper.match(item.toString());
		}

		@Override
		protected SearchMatcher createFilterHelper(CharSequence queryText) {
			return new SearchMatcher(queryText.toString(), SearchMatcher.EXPRESSION_MODE_WORDS_AND, SearchMatcher.EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC, false);
		}

		@Override
		protected void onFinishFiltering(CharSequence queryText) {			
			refreshEmptyMsgVisibility();
		}
		
		/**
		 * Works on filtered rows only, and only when the first row belongs to the same book.
		 * Scanning from the end, it returns the first title whose position is not greater than the
		 * reading position; for example, titles at 100, 150 and 210 with reading position 180 give
		 * 150, while position 90 gives null.
		 */
		private Integer getNearestItemId(Position position) {
			if(position == null){
				return null;
			}
			if(!isEmpty() && getItem(0).getBook() == position.getBook()){
				for (int i = getCount() - 1; i >= 0; i--) {
					if(position.asInt()>=getItem(i).getPosition()){
						return getIdFor(getItem(i));
					}
				}
			}			
			return null;
		}
				
		/**
		 * Does the same search as getNearestItemId, but over all titles regardless of the filter,
		 * so the shaded row does not depend on the filter text.
		 */
		private Integer getNearestOriginalItemId(Position position) {
			if(position == null){
				return null;
			}
			List<Title> titles = getAllItems();			
			if(!titles.isEmpty() && titles.get(0).getBook() == position.getBook()){
				for (int i = titles.size() - 1; i >= 0; i--) {
					if(position.asInt()>=titles.get(i).getPosition()){
						return getIdFor(titles.get(i));
					}
				}
			}			
			return null;
		}
		
	}

}
