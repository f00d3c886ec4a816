/*
 * Lists the active tags of the current bible's tag manager, with a filter field in the title bar.
 * From the list the user can create, edit, delete or delete all tags, or search verses marked with
 * a tag. Create and edit are handed to TagCreateActivity through startActivityForResult.
 * onActivityResult applies the returned values to the tag manager, pushes it back to the navigator
 * with updateTagManager, and refreshes the adapter, filter completions and title. A single
 * deletion goes through a confirmation dialog, with tagToDelete holding the pending tag across the
 * dialog and across state saving. The navigator's state number is taken at start and compared in
 * onResume, so the list is reloaded when the navigator changes underneath.
 */
package sk.sysara.matej.bible.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.base.widget.IconableMultiAutoCompleteTextView;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.data.Tag;
import sk.sysara.matej.bible.core.data.TagManager;
import sk.sysara.matej.bible.core.localservices.SearchRequest;
import sk.sysara.matej.bible.gui.support.TagAdapter;

public class TagManagerListActivity extends BaseListActivity {
	/**
	 * Bundle key under which the id of the tag awaiting delete confirmation is saved.
	 */
	private static final String KEY_TAG_TO_DELETE = "key_tag_to_delete";

	/* Activities identities  */	
	private static final int ACTIVITY_NEW_TAG = 0;
	private static final int ACTIVITY_EDIT_TAG = 1;
	
	
	/* dialog identitites */
    private static final int DIALOG_CONFIRM_DELETE = 0;
    private static final int DIALOG_CONFIRM_DELETE_ALL = 1;
    
    /* option identities  */
    private static final int NEW_TAG_ID = 1;
    private static final int DELETE_ALL_ID = 2;
    /* context identities */	
	private static final int DELETE_TAG_ID = 3;
	private static final int EDIT_TAG_ID = 4;	
	private static final int SEARCH_VERSE_ID = 5;
	
	/*
	 * Logical
	 */
	private int bibleNavigatorState;
	private BibleNavigator navigator;	
	private TagManager tagManager;
	/**
	 * Tag waiting for delete confirmation. It is cleared on the negative button, on cancel, and
	 * after each delete attempt.
	 */
	private Tag tagToDelete = null;
	/**
	 * Whether the filter field is visible. It also decides whether a new adapter starts with the
	 * typed filter text, and it is saved with the instance state.
	 */
	private boolean showFilter = false;
	
	/*
	 * GUI
	 */
	private ListView listView;
	private TextView textViewSubtitleInfo;
	private IconableMultiAutoCompleteTextView filterEditText = null;
	private ImageView filterButton;
	
	/*
	 * Adapter
	 */
	private TagAdapter tagAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        /*
		 * Application state cheking: bible navigator is set and open one and tag manager exists
		 * 		- if not, quit result cancell
		 */
        navigator = null;
		if(getApplication() instanceof BibleApplication) {
			BibleApplication a = (BibleApplication) getApplication();
			if(a.getBibleNavigator() != null) {
				if(a.getBibleNavigator().getBibleInfo() != null) {
					navigator = a.getBibleNavigator();
				}
			}
		}
		if(navigator == null) {
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		} else {
			bibleNavigatorState = this.navigator.getState();
			tagManager = navigator.getTagManager();
			if(tagManager == null) {
				setActivityResult(RESULT_CANCELED);
				finish();
				return;
			}
		}
		
		setContentView(R.layout.tag_manager_layout);
		setCustomTitleView(R.layout.filter_bar);
		// The button opens the filter with the keyboard. When the filter is open, it clears the
		// text first, so the text watcher refilters to the full list, and then closes it.
		this.findViewByIdInTitleView(R.id.buttonFilter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!showFilter)
					showFilterWithKeyboard();
				else {
					filterEditText.setText("");
					hideFilterWithKeyboard();
				}
			}
		});
		filterButton = (ImageView) this.findViewByIdInTitleView(R.id.buttonFilter);
		this.setTitle(getString(R.string.title_manage_tags));
		
		filterEditText = ((IconableMultiAutoCompleteTextView) this.findViewByIdInTitleView(R.id.editTextFilter));
		filterEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Completion starts after one typed character. The space tokenizer lets several tag names
		// be typed separated by spaces.
		filterEditText.setThreshold(1);
		filterEditText.setTokenizer(new IconableMultiAutoCompleteTextView.SpaceTokenizer());
		filterEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Guarded because the restore step sets the saved text before setListData creates
				// the adapter. That saved text reaches the adapter through its constructor
				// instead.
				if (tagAdapter != null)
					tagAdapter.getFilter().filter(s);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				 // Colours the typed expression as a words-AND search expression.
				 SearchMatcher.searchExpressionSyntaxHighlight(s, SearchMatcher.EXPRESSION_MODE_WORDS_AND);
			}
		});
		
		// getting views
		listView = (ListView) findViewById(android.R.id.list);
		textViewSubtitleInfo = (TextView) findViewById(R.id.textViewTitle);
		
		// A fresh start always begins with the filter hidden. A restore reapplies both the saved
		// visibility and the saved text.
		if(savedInstanceState == null)
			hideFilter();
		else {
			showFilter = savedInstanceState.getBoolean("key_show_filter", false);
			filterEditText.setText(savedInstanceState.containsKey("key_filter_text") ?  savedInstanceState.getString("key_filter_text") : "");
			if(showFilter)
				showFilter();
			else
				hideFilter();
		}
		setListData(tagManager.getActiveTags());
		
		/*
		 *  tag to delete if possible
		 */
		if(savedInstanceState != null) 
			if(savedInstanceState.containsKey(KEY_TAG_TO_DELETE) && tagAdapter != null) 
				tagToDelete = tagAdapter.getItemById(savedInstanceState.getInt(KEY_TAG_TO_DELETE));			
				
		actualizeTitle();
		registerForContextMenu(listView);
    }
    
    /**
     * A null list leaves the current adapter in place. Otherwise a new adapter replaces the old
     * one, starting from the filter text if the filter is shown and from "" if not. After each
     * filtering pass the empty-list message is refreshed.
     */
    private void setListData(List<Tag> tags) {
    	if (tags != null) {
			tagAdapter = new TagAdapter(this, tags, showFilter ? filterEditText.getEditableText() : "") {	
				@Override
				protected void onFinishFiltering(CharSequence constraint) {
					refreshEmptyMsgVisibility();
				}				
			};	
			listView.setAdapter(tagAdapter);
			// update tags to filter completion
			filterEditText.setCompletionDataTextual(tags);
			
			refreshEmptyMsgVisibility();
		}
    }
    
    private void hideFilterWithKeyboard() {
		hideFilter();
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
	}
    
    private void hideFilter() {
		showFilter = false;
		filterEditText.setVisibility(View.GONE);
		filterButton.setImageResource(R.drawable.ic_action_filter);
	}
	
	private void showFilterWithKeyboard() {
		showFilter();
		// The field gets focus first so the soft keyboard opens for it.
		filterEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(filterEditText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	private void showFilter() {
		showFilter = true;
		filterEditText.setVisibility(View.VISIBLE);
		filterButton.setImageResource(R.drawable.ic_action_cancel);
	}    
    
    /**
     * Actualize title
     */
    private void actualizeTitle() {
    	// The free count adds free tags and not-yet-defragmented tags. For example, 3 free and 2
    	// not defragmented shows 5.
    	textViewSubtitleInfo.setText(new StringBuffer().append(getString(R.string.number_created_tags)).append(": ")
    													  .append(tagManager.getCountActiveTags())
    													  .append("   ")
    													  .append(getString(R.string.number_free_tags))
    													  .append(": ")
    													  .append(tagManager.getCountFreeTags() + tagManager.getCountNotDefragmenetedTags())
    													  .toString());
    	
    }

    
    @Override
    public void onBackPressed() {
    	// Back first closes and clears an open filter, and leaves the activity only when the
    	// filter is already hidden.
    	if (showFilter){
    		filterEditText.setText("");
    		hideFilterWithKeyboard();
    	}
    	else super.onBackPressed();
    }
    
    
    /*
    ******************************* Menus ****************************************************
    */
    /**
     * Context menu for list items
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The order values 1 to 3 put search first, then edit, then delete.
		menu.add(Menu.NONE, SEARCH_VERSE_ID, 1, R.string.menu_search_verses);
		menu.add(Menu.NONE, EDIT_TAG_ID, 2, R.string.menu_edit);
		menu.add(Menu.NONE, DELETE_TAG_ID, 3, R.string.menu_delete);
	}
    
    /**
     * context menu for list items operations
     */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		// Looks up the long-pressed row's position in the adapter.
		Tag tag = tagAdapter.getItem(info.position);
		switch (item.getItemId()) {
		
			// delete selected tag
			case DELETE_TAG_ID:
				if(tag != null) {
					// Kept in a field because the managed dialog is built and filled in separate
					// callbacks. onPrepareDialog reads it to name the tag.
					tagToDelete = tag;
					showDialog(TagManagerListActivity.DIALOG_CONFIRM_DELETE);
				}
				return true;
			// edit selected tag	
			case EDIT_TAG_ID:
				if(tag != null) {
					// Sends all current values plus the id, which the editor echoes back. The
					// reserved names include this tag's own name, which the editor allows again
					// through the original-name check.
					Intent intent = new Intent(TagManagerListActivity.this, TagCreateActivity.class);
					intent.putExtra(TagCreateActivity.KEY_COLOR_TAG, tag.getColor());
					intent.putExtra(TagCreateActivity.KEY_NAME_TAG, tag.getName());
					intent.putExtra(TagCreateActivity.KEY_DESCRIBTION_TAG, tag.getDescription());
					intent.putExtra(TagCreateActivity.KEY_MODE, TagCreateActivity.MODE_EDIT_TAG);
					intent.putExtra(TagCreateActivity.KEY_ID_TAG, tag.getIdTag());
					intent.putExtra(TagCreateActivity.KEY_TAG_NAMES_RESERVED, tagManager.getNamesActiveTags());
					this.startActivityForResult(intent, ACTIVITY_EDIT_TAG);
				}
				return true;			
			case SEARCH_VERSE_ID:
				if(tag != null) {
					//start searching method
					Intent intent = new Intent(TagManagerListActivity.this, SearchActivity.class);
					Bundle state = new Bundle();
					state.putString("key_bible_db_name_search_state", navigator.getDbPath());
					state.putString("key_search_expression", "");
					state.putInt("key_search_expression_mode", SearchMatcher.EXPRESSION_MODE_WORDS_AND);
					state.putInt("key_search_expression_ignore", SearchMatcher.EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC);
					state.putInt("key_selected_search_area", SearchRequest.SEARCH_AREA_VERSE_FLAG);
					state.putInt("key_selected_from_book", 1);	// first book
					state.putInt("key_selected_to_book", navigator.getBibleMap().getCountBooks());	// last book
					state.putBoolean("key_tag_mode_and", true);
					state.putLongArray("key_tags_blocks", tagManager.getLongBlocks(new int[]{tag.getIdTag()}));
					intent.putExtra("key_search_criteria_bundle", state);
					intent.putExtra("key_selectable_searched_item", false);	
					startActivity(intent);
				}
				return true;
		}
		// Ids not handled here go to the base class.
		return super.onContextItemSelected(item);
	}
    
    
    /**
     * Menu for list
     * 		1) New tag
     * 		2) Delete all
     */
    public boolean onCreateBarMenu(BaseMenu menu) {
		super.onCreateBarMenu(menu);
		// The order values 2 and 7 place the two items in the bar menu.
		menu.addItem(NEW_TAG_ID, 2, R.string.menu_new_tag).setIcon(
				R.drawable.ic_action_add);
		menu.addItem(DELETE_ALL_ID, 7, R.string.menu_delete_all)
				.setIcon(R.drawable.ic_action_trash);
		return true;
	}
    
    public boolean onPrepareBarMenu(BaseMenu menu) {
		// Delete All menu item
		BaseMenu.Item deleteAllItem = menu.findItem(DELETE_ALL_ID);
		// Delete all is disabled while the adapter has no items or does not exist yet.
		deleteAllItem.setEnabled(tagAdapter != null && tagAdapter.getCount() > 0);
		return super.onPrepareBarMenu(menu);
	}
    
    /**
     * Handles menu items selection
     *
     * Cases:
     * 		1) New tag
     * 		2) Delete all tags
     */
    public boolean onBarMenuItemSelected(BaseMenu.Item aItem) {
        switch (aItem.getId()) {
	        case NEW_TAG_ID:
	        	// There are three cases. With a free slot, the creator opens directly. With no
	        	// free slot but tags not yet defragmented, the creator opens and defragmentation
	        	// starts alongside it. With neither, a toast shows and control falls through to
	        	// the base class.
	        	if(tagManager.canCreateNewTag()) {
					Intent intent = new Intent(this, TagCreateActivity.class);
					intent.putExtra(TagCreateActivity.KEY_MODE, TagCreateActivity.MODE_CREATE_TAG);
					intent.putExtra(TagCreateActivity.KEY_TAG_NAMES_RESERVED, tagManager.getNamesActiveTags());
					this.startActivityForResult(intent, ACTIVITY_NEW_TAG);
					return true;
				} else if(tagManager.existsNotDefragmenetedTags()) {
					Intent intent = new Intent(this, TagCreateActivity.class);
					intent.putExtra(TagCreateActivity.KEY_MODE, TagCreateActivity.MODE_CREATE_TAG);
					intent.putExtra(TagCreateActivity.KEY_TAG_NAMES_RESERVED, tagManager.getNamesActiveTags());
					this.startActivityForResult(intent, ACTIVITY_NEW_TAG);
					// Runs while the creator is open. The ACTIVITY_NEW_TAG result handler waits
					// for it to finish before creating the tag.
					navigator.defragmentVerseTags();
					return true;
				} else {
					Toast.makeText(TagManagerListActivity.this, R.string.alert_not_free_tag_slot, Toast.LENGTH_SHORT).show();					
				}
	        	 break;
	        case DELETE_ALL_ID: 
	        	showDialog(TagManagerListActivity.DIALOG_CONFIRM_DELETE_ALL);
				return true;

        }
        return super.onBarMenuItemSelected(aItem);
    }    
	
    
    /*
    **************************** dialogs **********************************
    */    
    /**
     * create dialog according to type
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		// One listener serves both buttons and tells them apart by which. Any other button value
		// is ignored, and so is a missing pending tag.
		final DialogInterface.OnClickListener deleteOkButtonListener = new DialogInterface.OnClickListener() {
    		@Override
            public void onClick(DialogInterface dialog, int which) {
    			if(which == Dialog.BUTTON_NEGATIVE) {
    				tagToDelete = null;
    				return;
    			}
    			if(which != Dialog.BUTTON_POSITIVE)
    				return; 		
    			if(tagToDelete == null)
    				return;
    			
    			if(!tagManager.removeTag(tagToDelete.getIdTag())) {
					Toast.makeText(TagManagerListActivity.this, getResources().getString(R.string.alert_cannot_delete_tag), Toast.LENGTH_SHORT).show();
    			} else {
					// After each successful change the modified tag manager is handed back to the
					// navigator.
					navigator.updateTagManager(tagManager);
					tagAdapter.removeById(tagToDelete.getIdTag());
					filterEditText.setCompletionDataTextual(tagAdapter.getAllItems());
					refreshEmptyMsgVisibility();
					actualizeTitle();
    			}
    			// Cleared whether or not the removal succeeded.
    			tagToDelete = null;
            }
        };
        
        // Dismissing with back or by touching outside also drops the pending tag.
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				tagToDelete = null; 
				
			}
		};
        
        final AlertDialog dialog;
		switch (id) {
	        case DIALOG_CONFIRM_DELETE:
	            // The message is an empty placeholder here. Managed dialogs are created once per
	            // id and reused, so onPrepareDialog sets the tag-specific text before each
	            // showing.
	            dialog = new AlertDialog.Builder(TagManagerListActivity.this).setIcon(new ShapeDrawable()).setTitle(R.string.title_delete).setMessage("")
						.setPositiveButton(R.string.alert_dialog_positive, deleteOkButtonListener)
	                    .setNegativeButton(R.string.alert_dialog_negative, deleteOkButtonListener)
	                    .setCancelable(true).setOnCancelListener(onCancelListener).create();
	            return dialog;
	            
	        case DIALOG_CONFIRM_DELETE_ALL:
	        	dialog = new AlertDialog.Builder(TagManagerListActivity.this).setIcon(new ShapeDrawable()).setTitle(R.string.title_delete)
						.setMessage(R.string.msg_delete_all_for_tags)
						.setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	
		                    	if(!tagManager.removeAllTags()) {
		                    		Toast.makeText(TagManagerListActivity.this, getResources().getString(R.string.alert_cannot_delete_tag), Toast.LENGTH_SHORT).show();
		                    	} else {
									navigator.updateTagManager(tagManager);
									// Rebuilds the whole adapter from the manager instead of
									// removing rows one by one.
									setListData(tagManager.getActiveTags());
			    					actualizeTitle();
		                    	}
		                    }
		                })
		                .setNegativeButton(R.string.alert_dialog_negative, null)
		                .setCancelable(true).create();	        	
		        return dialog;
	        default:
	            return super.onCreateDialog(id);
        }
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_CONFIRM_DELETE:
				// Sets a message such as the delete prompt followed by "Love"?. If no tag is
				// pending, the previous text stays.
				if(tagToDelete != null) {
					((AlertDialog)dialog).setMessage(getString(R.string.msg_delete_for_tag) + " \"" + tagToDelete.getName() + "\"?");
				}
				break;
			default: 
				break;
        }
		super.onPrepareDialog(id, dialog);
	}
    
    /*
     ************************* activity managmnt **********************************
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	switch(requestCode) {
    		case ACTIVITY_NEW_TAG:
    			// Called for every new-tag result, cancelled ones too, so any defragmentation
    			// started when the creator opened has finished before the manager is used.
    			navigator.waitForDefragmentationFinish();
				if (resultCode == RESULT_OK && intent != null) {
					String name = intent.getStringExtra(TagCreateActivity.KEY_NAME_TAG);
					String desciption = intent.getStringExtra(TagCreateActivity.KEY_DESCRIBTION_TAG);
					int tagColor = intent.getIntExtra(TagCreateActivity.KEY_COLOR_TAG, Color.argb(0, 0, 0, 0));
					if(name != null) {
						int idTag = tagManager.createNewTag(name, desciption, tagColor);
						// createNewTag signals failure with -1.
						if(idTag == -1) {
							Toast.makeText(TagManagerListActivity.this, getResources().getString(R.string.alert_cannot_create_tag), Toast.LENGTH_SHORT).show();
						} else {
							navigator.updateTagManager(tagManager);
							tagAdapter.add(tagManager.getActiveTag(idTag));
							// The list is resorted after adding so the new tag takes its place in
							// order.
							tagAdapter.sort(null);
							filterEditText.setCompletionDataTextual(tagAdapter.getAllItems());
							refreshEmptyMsgVisibility();
						}
					}
				}
				// The title is refreshed even on cancel, because defragmentation may have changed
				// the free count.
				actualizeTitle();
    			break;
    		case ACTIVITY_EDIT_TAG:
	        	if (resultCode == RESULT_OK && intent != null) {
					String name = intent.getStringExtra(TagCreateActivity.KEY_NAME_TAG);
					String desciption = intent.getStringExtra(TagCreateActivity.KEY_DESCRIBTION_TAG);
					int tagColor = intent.getIntExtra(TagCreateActivity.KEY_COLOR_TAG, Color.argb(0, 0, 0, 0));
					int tagId = intent.getIntExtra(TagCreateActivity.KEY_ID_TAG, -1);
					// A result without a name, or with the -1 fallback id, is ignored.
					if(name != null && tagId != -1) {						
						if(!tagManager.updateTag(tagId, name, desciption, tagColor)) {
							Toast.makeText(TagManagerListActivity.this, getResources().getString(R.string.alert_cannot_update_tag), Toast.LENGTH_SHORT).show();
						} else {
							navigator.updateTagManager(tagManager);
							// Resorted because a renamed tag may move in the order.
							tagAdapter.sort(null);
							filterEditText.setCompletionDataTextual(tagAdapter.getAllItems());
						}
					}
	        	}
	        	break;
    	}
    }
    
    @Override
    protected void onResume() {
		super.onResume();
		// A changed navigator state means the tag manager may have been replaced. It is reloaded,
		// or the activity finishes with RESULT_CANCELED if there is none.
		if(bibleNavigatorState != navigator.getState()) {
			// bible navigator's state has changed
			tagManager = navigator.getTagManager();
			if(tagManager == null) {
				setActivityResult(RESULT_CANCELED);
				finish();
			} else {
				setListData(tagManager.getActiveTags());
				actualizeTitle();
				bibleNavigatorState = this.navigator.getState();
			}
		}
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pending deletion's id, the filter visibility and the filter text, which
		// onCreate reads back on restore.
		if(tagToDelete != null)
			outState.putInt(KEY_TAG_TO_DELETE, tagToDelete.getIdTag());
		outState.putBoolean("key_show_filter", showFilter);
		outState.putString("key_filter_text", filterEditText.getEditableText()
				.toString());
	}
	

}
