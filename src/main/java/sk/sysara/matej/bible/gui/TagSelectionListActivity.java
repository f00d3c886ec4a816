/*
 * Lets the user choose which tags apply to one verse, found through the application's navigator at
 * the position given in the launching intent, and writes that choice back to the verse as an array
 * of long tag blocks. onCreate checks the intent and the navigator, loads the verse and its tag
 * manager, and builds the filter field and the tag list. Row clicks and the check-all box edit
 * selectedTags, which the adapter reads to draw each checkbox; the save button turns selectedTags
 * into blocks and updates the verse. Context and bar menus create, edit or delete tags or open a
 * search by tag, and onActivityResult applies what the tag editor returns. State counters of the
 * navigator and tag manager are kept so onResume can reload data changed elsewhere.
 */
package sk.sysara.matej.bible.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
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
import sk.sysara.matej.bible.db.model.Verse;
import sk.sysara.matej.bible.gui.support.TagAdapter;

public class TagSelectionListActivity extends BaseListActivity {
	// // CONSTANTS ///////////////////////////////////////////////////////

	private static final String KEY_TAG_BLOCKS = "key_tag_blocks";

	/**
	 * Holds the id of the tag waiting for delete confirmation, so the pending deletion survives
	 * recreation of the activity.
	 */
	private static final String KEY_TAG_TO_DELETE = "key_tag_to_delete";

	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_CONFIRM_DELETE = 0;

	private static final int DIALOG_CONFIRM_DELETE_ALL = 1;

	/**
	 * Context menu item ids, matched in onContextItemSelected.
	 */
	private static final int EDIT_TAG_ID = 4;

	private static final int DELETE_TAG_ID = 3;
	
	private static final int SEARCH_VERSE_ID = 5;

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private static final int ACTIVITY_NEW_TAG = 0;

	private static final int ACTIVITY_EDIT_TAG = 1;

	/**
	 * Bar menu item ids; they share values with the request codes but are never compared with
	 * them.
	 */
	private static final int NEW_TAG_ID = 1;

	private static final int DELETE_ALL_ID = 2;

	// // FIELDS //////////////////////////////////////////////////////////

	private BibleNavigator navigator;

	/**
	 * Navigator state seen at the last load; onResume reloads the verse and tag manager when the
	 * navigator reports a different value.
	 */
	private int bibleNavigatorState;

	/**
	 * True only when the intent carries key_title_description. textViewVerse and separatorVerse
	 * are looked up only in that case, so setVisibleContextualVerse may run only while this is
	 * true.
	 */
	private boolean enabledContexVerse;

	/**
	 * Tag manager state seen at the last list build; a mismatch in onResume rebuilds the list but
	 * keeps the selection.
	 */
	private int tagManagerState;

	private Verse verse;

	/**
	 * Working selection, written to the verse only when save is pressed; the adapter checks each
	 * row against it.
	 */
	private List<Tag> selectedTags;

	private TagManager tagManager;

	private TagSelectionAdapter tagAdapter;

	private String title;

	/**
	 * Verse position from the intent; -1 means none was given and the activity closes.
	 */
	private int positionVerse;

	private ListView listView;

	private ImageView filterButton;

	private CheckBox checkBoxCheckAll;

	private TextView textViewVerse;

	private View separatorVerse;

	/**
	 * Tag chosen in the context menu and shown by the delete dialog; cleared on confirm, cancel or
	 * negative answer.
	 */
	private Tag tagToDelete = null;

	/**
	 * Whether the filter field is visible; also decides whether a new adapter starts with the
	 * current filter text.
	 */
	private boolean showFilter = false;

	private IconableMultiAutoCompleteTextView filterEditText = null;

	// // LOCAL METHODS ///////////////////////////////////////////////////

	/**
	 * Called when the activity is first created.
	 */
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 is the "missing" marker, kept when there is no intent or no key_position extra.
		this.positionVerse = -1;
		Intent intent = getIntent();
		if (intent != null) {
			this.positionVerse = intent.getIntExtra("key_position", -1);
			this.title = intent.getStringExtra("key_title");
		}
		if (this.positionVerse == -1) {
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Prirazujem Navigator
		this.navigator = null;
		// A navigator is accepted only when it has bible info loaded; otherwise the activity
		// cancels.
		if (getApplication() instanceof BibleApplication) {
			BibleApplication app = (BibleApplication) getApplication();
			if (app.getBibleNavigator() != null
					&& app.getBibleNavigator().getBibleInfo() != null) {
				this.navigator = app.getBibleNavigator();
			}
		}
		if (this.navigator == null) {
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		} else {
			this.bibleNavigatorState = this.navigator.getState();
		}
		// Nacitavam verse a TagManager
		this.verse = this.navigator.getVerse(this.positionVerse);
		// tagManagerState is read right after the manager so the snapshot matches the loaded data.
		this.tagManager = navigator.getTagManager();
		this.tagManagerState = this.tagManager.getState();
		// Podla vysledku verse nacitania prvku zobrazujem aktivitu, alebo nie
		if (verse == null) {
			// No verse at the given position: tell the user and cancel instead of showing an empty
			// screen.
			Toast.makeText(this,
					getResources().getString(R.string.alert_cannot_load_verse),
					Toast.LENGTH_LONG).show();
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		}

		setContentView(R.layout.tags_verse_layout);
		setCustomTitleView(R.layout.filter_check_all_bar);
		setEmptyText(R.string.no_tags_set);
		findViewByIdInTitleView(R.id.buttonFilter).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The filter button toggles the field. When closing, the text is cleared
						// first so the TextWatcher refilters with an empty query and the full list
						// shows again.
						if (!showFilter) {
							showFilterWithKeyboard();
						} else {
							filterEditText.setText("");

							hideFilterWithKeyboard();
						}
					}
				});
		this.filterButton = (ImageView) findViewByIdInTitleView(R.id.buttonFilter);
		this.filterEditText = (IconableMultiAutoCompleteTextView) findViewByIdInTitleView(R.id.editTextFilter);
		// nastavenie filterEditText
		this.filterEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Suggestions appear after one typed character, and the space tokenizer lets each
		// space-separated word complete on its own.
		this.filterEditText.setThreshold(1);
		this.filterEditText
				.setTokenizer(new IconableMultiAutoCompleteTextView.SpaceTokenizer());
		this.filterEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The adapter is still null while restored text is set below, before setListData
				// builds it, so the change is skipped here and the text is handed to the new
				// adapter instead.
				if (tagAdapter != null)
					tagAdapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Nothing to do
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Highlights the typed words using the same words-AND mode that the tag search in
				// the context menu uses.
				SearchMatcher.searchExpressionSyntaxHighlight(s, SearchMatcher.EXPRESSION_MODE_WORDS_AND);
			}
		});
		this.listView = (ListView) findViewById(android.R.id.list);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the tag: remove returns false when the tag was not selected, and then it
				// is added. Clicking a selected tag removes it; clicking again adds it back.
				Tag tag = tagAdapter.getItem(position);
				if (!selectedTags.remove(tag)) {
					selectedTags.add(tag);
				}
				tagAdapter.notifyDataSetChanged();
				updateCheckBoxAll();
			}
		});

		// nastavujem nadpis kontextovej aktivity z intentu
		if (title != null) {
			setTitle(title);
		} else {
			setTitle(R.string.title_tags);
		}
		// nastavenie kontextoveho verse textu
		this.enabledContexVerse = intent
				.getStringExtra("key_title_description") != null;
		// The verse text panel exists only when the caller passed a description.
		if (this.enabledContexVerse) {
			textViewVerse = (TextView) findViewById(R.id.textViewVerse);
			separatorVerse = findViewById(R.id.separatorVerse);
			// nastavenie textu rolovatelnosti pre kontextovy Verse text
			textViewVerse.setMovementMethod(new ScrollingMovementMethod());
			textViewVerse.setText(intent.getStringExtra("key_title_description"));
			// Visibility comes from a private preference, defaulting to a resource flag;
			// onTitleClick flips the same key.
			setVisibleContextualVerse(getPreferences(MODE_PRIVATE).getBoolean(
					"key_visible_contextual_verse", getResources().getBoolean(
							R.bool.visible_contextual_verse)));
		}
		// Nacitavam data pre filter
		if (savedInstanceState == null) {
			// First start: the selection is taken from the tags stored on the verse.
			this.selectedTags = tagManager.getActiveTags(verse.getTagBlocks());
			hideFilter();
		} else {
			// After recreation the unsaved selection comes from the saved blocks, so toggles not
			// yet saved survive a rotation.
			this.selectedTags = tagManager.getActiveTags(savedInstanceState
					.getLongArray(KEY_TAG_BLOCKS));
			this.showFilter = savedInstanceState.getBoolean("key_show_filter",
					false);
			this.filterEditText
					.setText(savedInstanceState.containsKey("key_filter_text") ? savedInstanceState
							.getString("key_filter_text") : "");
			if (this.showFilter) {
				showFilter();
			} else {
				hideFilter();
			}
		}
		// Built after showFilter and the text are restored, so the adapter starts with the right
		// filter query.
		setListData(tagManager.getActiveTags());

		// po nacitani nastavim spravnu priecku
		if (savedInstanceState == null) {
			(getListView()).post(new Runnable() {
				public void run() {
					// Posted so it runs after layout, when the list height is known. The first
					// selected tag is placed a third of the way down, e.g. height 900 gives offset
					// 300.
					int index = getFirstVisibleSelected();
					if (index >= 0) {
						getListView()
								.setSelectionFromTop(index,
										getListView().getHeight() / 3);
					}
				}
			});
		} else if (savedInstanceState.containsKey(KEY_TAG_TO_DELETE)
				&& tagAdapter != null) {
			// Restores the pending deletion by id; the confirm dialog reads tagToDelete when it is
			// shown again.
			this.tagToDelete = tagAdapter.getItemById(savedInstanceState
					.getInt(KEY_TAG_TO_DELETE));
		}

		final View saveButton = findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (navigator != null && navigator.getBibleInfo() != null) {
					// Turns the selection into long blocks and stores them on the verse. If the
					// database update fails, the activity stays open so the user can retry.
					verse.setTagBlocks(tagManager.getLongBlocks(selectedTags));
					if (!navigator.updateVerse(verse)) {
						Toast.makeText(
								TagSelectionListActivity.this,
								getString(R.string.database_error),
								Toast.LENGTH_LONG).show();
						return;
					}
					setActivityResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(TagSelectionListActivity.this,
							R.string.alert_cannot_update_verse,
							Toast.LENGTH_LONG).show();
				}
			}
		});
		checkBoxCheckAll = (CheckBox) findViewByIdInTitleView(R.id.checkBoxAll);
		checkBoxCheckAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v instanceof CheckBox) {
					// Check-all replaces the selection with every active tag, or empties it when
					// unchecked.
					selectedTags.clear();
					if (((CheckBox) v).isChecked()) {
						selectedTags.addAll(tagManager.getActiveTags());
					}
					tagAdapter.notifyDataSetChanged();
				}
			}
		});
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		updateCheckBoxAll();
	}

	@Override
	protected boolean onTitleClick() {
		// With a description present, a title click flips and commits the visibility preference
		// and applies it at once; otherwise the base class handles the click.
		if (enabledContexVerse) {
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			boolean visible = !preferences.getBoolean(
					"key_visible_contextual_verse", getResources()
							.getBoolean(R.bool.visible_contextual_verse));
			preferences.edit()
					.putBoolean("key_visible_contextual_verse", visible)
					.commit();
			setVisibleContextualVerse(visible);
			return true;
		}
		return super.onTitleClick();
	}

	private void setVisibleContextualVerse(boolean visible) {
		this.textViewVerse.setVisibility(visible ? View.VISIBLE : View.GONE);
		this.separatorVerse.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Replaces the adapter each time it is called; a null list leaves the current adapter and
	 * completions unchanged.
	 */
	private void setListData(List<Tag> tags) {
		if (tags != null) {
			this.tagAdapter = new TagSelectionAdapter(this, tags,
					showFilter ? filterEditText.getEditableText() : "") {
				@Override
				protected void onFinishFiltering(CharSequence filterQuery) {
					// Filtering may finish after the call returns, so the empty message is
					// refreshed here as well as below.
					refreshEmptyMsgVisibility();
				}
			};
			this.listView.setAdapter(tagAdapter);
			filterEditText.setCompletionDataTextual(tags);
			refreshEmptyMsgVisibility();
		}
	}

	private void hideFilterWithKeyboard() {
		hideFilter();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
	}

	private void hideFilter() {
		// The empty text becomes no_tags_initial while the filter is hidden.
		showFilter = false;
		filterEditText.setVisibility(View.GONE);
		filterButton.setImageResource(R.drawable.ic_action_filter);
		setEmptyText(R.string.no_tags_initial);
	}

	private void showFilterWithKeyboard() {
		showFilter();
		filterEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(filterEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void showFilter() {
		showFilter = true;
		filterEditText.setVisibility(View.VISIBLE);
		filterButton.setImageResource(R.drawable.ic_action_cancel);
		// With active tags present, an empty list means nothing matched the filter, so no_tags_set
		// is shown; with none, no_tags_initial.
		setEmptyText(tagManager.existsActiveTags() ? R.string.no_tags_set
				: R.string.no_tags_initial);
	}

	private void updateCheckBoxAll() {
		// Checked when the selection is as large as the active tag list, e.g. 3 of 3 selected;
		// sizes are compared, not contents.
		checkBoxCheckAll.setChecked(selectedTags.size() == tagManager
				.getActiveTags().size());

	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// schovaj filter a klavesnicu
		if (showFilter) {
			// Back first closes an open filter, clearing its text, and only closes the activity
			// when no filter is shown.
			filterEditText.setText("");
			hideFilterWithKeyboard();
		} else {
			// inak backButton drz ako zvycajne
			super.onBackPressed();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The third argument orders the entries: search, edit, delete.
		menu.add(0, SEARCH_VERSE_ID, 1, R.string.menu_search_verses);
		menu.add(0, EDIT_TAG_ID, 2, R.string.menu_edit);
		menu.add(0, DELETE_TAG_ID, 3, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The row under the long press, taken from the adapter's current, possibly filtered,
		// positions.
		Tag tag = tagAdapter.getItem(info.position);
		switch (item.getItemId()) {
		case DELETE_TAG_ID:
			if (tag != null) {
				this.tagToDelete = tag;
				showDialog(DIALOG_CONFIRM_DELETE);
			}
			return true;
		case SEARCH_VERSE_ID:
			if (tag != null) {
				Intent intent = new Intent(this, SearchActivity.class);
				Bundle searchCriteria = new Bundle();
				// Search covers every book from 1 to the book count, with an empty text
				// expression, so only the tag criterion narrows the results.
				searchCriteria.putString("key_bible_db_name_search_state", navigator.getDbPath());
				searchCriteria.putString("key_search_expression", "");
				searchCriteria.putInt("key_search_expression_mode", SearchMatcher.EXPRESSION_MODE_WORDS_AND);
				searchCriteria.putInt("key_search_expression_ignore", SearchMatcher.EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC); 
				searchCriteria.putInt("key_selected_search_area", SearchRequest.SEARCH_AREA_VERSE_FLAG); 
				searchCriteria.putInt("key_selected_from_book", 1); 
				searchCriteria.putInt("key_selected_to_book",  navigator.getBibleMap().getCountBooks());
				searchCriteria.putBoolean("key_tag_mode_and", true); 
				// Blocks built from this single tag id; with AND mode this finds verses carrying
				// this tag.
				searchCriteria.putLongArray("key_tags_blocks", this.tagManager.getLongBlocks(new int[] { tag.getIdTag() }));

				intent.putExtra("key_search_criteria_bundle", searchCriteria);
				intent.putExtra("key_selectable_searched_item", false);

				startActivity(intent);
			}
			return true;
		case EDIT_TAG_ID:
			if (tag != null) {
				Intent intent = new Intent(this, TagCreateActivity.class);
				intent.putExtra("key_color_tag", tag.getColor());
				intent.putExtra("key_name_tag", tag.getName());
				intent.putExtra("key_describtion_tag", tag.getDescription());
				intent.putExtra("key_mode", TagCreateActivity.MODE_EDIT_TAG);
				intent.putExtra("key_id_tag", tag.getIdTag());
				// The names of all active tags go along as reserved names for the editor.
				intent.putExtra("key_tag_names_reserved",
						tagManager.getNamesActiveTags());
				startActivityForResult(intent, ACTIVITY_EDIT_TAG);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateBarMenu(BaseMenu menu) {
		super.onCreateBarMenu(menu);
		menu.addItem(NEW_TAG_ID, 2, R.string.menu_new_tag).setIcon(
				R.drawable.ic_action_add);
		menu.addItem(DELETE_ALL_ID, 7, R.string.menu_delete_all).setIcon(
				R.drawable.ic_action_trash);
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onPrepareBarMenu(BaseMenu menu) {
		// Slots counted for a new tag are free tags plus tags not yet defragmented. Fewer than 6
		// shows the count, e.g. 4 gives "… [4]"; 0 disables the item.
		int freeTagSlots = tagManager.getCountFreeTags()
				+ tagManager.getCountNotDefragmenetedTags();
		menu.findItem(NEW_TAG_ID)
				.setEnabled(freeTagSlots > 0)
				.setText(
						getString(R.string.menu_new_tag)
								+ (freeTagSlots < 6 ? " [" + freeTagSlots + "]"
										: ""));
		menu.findItem(DELETE_ALL_ID).setEnabled(
				tagManager != null && tagManager.existsActiveTags());
		return super.onPrepareBarMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onBarMenuItemSelected(BaseMenu.Item item) {
		switch (item.getId()) {
		case NEW_TAG_ID:
			boolean createNotDefragmentedTags = false;
			// When no free slot exists, a not-defragmented slot may still be used. If neither
			// exists the user is told and nothing opens.
			if (!tagManager.canCreateNewTag()) {
				createNotDefragmentedTags = tagManager
						.existsNotDefragmenetedTags();
				if (!createNotDefragmentedTags) {
					Toast.makeText(this, R.string.alert_not_free_tag_slot,
							Toast.LENGTH_SHORT).show();
					return super.onBarMenuItemSelected(item);
				}
			}
			Intent intent = new Intent(this, TagCreateActivity.class);
			intent.putExtra("key_mode", TagCreateActivity.MODE_CREATE_TAG);
			intent.putExtra("key_tag_names_reserved",
					tagManager.getNamesActiveTags());
			startActivityForResult(intent, ACTIVITY_NEW_TAG);
			if (createNotDefragmentedTags) {
				// Defragmentation starts after the editor is launched; onActivityResult waits for
				// it to finish before creating the tag.
				this.navigator.defragmentVerseTags();
			}
			return true;
		case DELETE_ALL_ID:
			// Deleting everything asks for confirmation first.
			showDialog(DIALOG_CONFIRM_DELETE_ALL);
			return true;
		}
		return super.onBarMenuItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CONFIRM_DELETE:
			// One listener serves both buttons; which tells them apart.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
						if (tagToDelete != null) {
							// odsranujem tag z manageru
							if (!tagManager.removeTag(tagToDelete.getIdTag())) {
								// NASTALA CHYBA PRI ODSTRANOVANI TAGU
								Toast.makeText(
										TagSelectionListActivity.this,
										getResources()
												.getString(
														R.string.alert_cannot_delete_tag),
										Toast.LENGTH_SHORT).show();
							} else {
								// VSETKO PREBEHLO V PORIADKU
								navigator.updateTagManager(tagManager);
								// Removes the tag from the selection and the adapter directly, so
								// the list updates without being rebuilt.
								selectedTags.remove(tagToDelete);
								tagAdapter.removeById(tagToDelete.getIdTag());
								filterEditText.setCompletionDataTextual(tagAdapter
										.getAllItems());
								refreshEmptyMsgVisibility();
							}
							// Cleared whether removal failed or succeeded, so a later dialog never
							// acts on a stale tag.
							tagToDelete = null;
						}
						break;
					case AlertDialog.BUTTON_NEGATIVE:
						tagToDelete = null;
						break;
					}
				}
			};
			// The message is left empty here because showDialog reuses the created dialog;
			// onPrepareDialog fills in the tag name each time it is shown.
			return new AlertDialog.Builder(this)
					.setIcon(new ShapeDrawable())
					.setTitle(R.string.title_delete)
					.setMessage("")
					.setPositiveButton(R.string.alert_dialog_positive, listener)
					.setNegativeButton(R.string.alert_dialog_negative, listener)
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							tagToDelete = null;
						}
					}).create();

		case DIALOG_CONFIRM_DELETE_ALL:
			return new AlertDialog.Builder(this)
					.setIcon(new ShapeDrawable())
					.setTitle(R.string.title_delete)
					.setMessage(R.string.msg_delete_all_for_tags)
					.setPositiveButton(R.string.alert_dialog_positive,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// On failure nothing else changes and the dialog closes.
									if (!tagManager.removeAllTags()) {
										// NASTALA CHYBA PRI ODSTRANOVANI TAGU
										Toast.makeText(
												TagSelectionListActivity.this,
												getResources()
														.getString(
																R.string.alert_cannot_delete_tag),
												Toast.LENGTH_SHORT).show();
										return;
									}
									navigator
											.updateTagManager(TagSelectionListActivity.this.tagManager);
									// Rebuilds the adapter from the now-empty active list, then
									// empties the selection to match.
									setListData(tagManager.getActiveTags());
									selectedTags.clear();
								}
							})
					.setNegativeButton(R.string.alert_dialog_negative, null)
					.setCancelable(true).create();

		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_CONFIRM_DELETE:
			// Puts the current tag's name into the reused dialog before it shows.
			if (tagToDelete != null) {
				((AlertDialog) dialog).setMessage(getString(R.string.msg_delete_for_tag)
						+ " \"" + tagToDelete.getName() + "\"?");
			}
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_NEW_TAG:
			// Waits on every return from the tag editor, even a cancel, because defragmentation
			// may have started when it opened.
			navigator.waitForDefragmentationFinish();
			if (resultCode == RESULT_OK && intent != null) {
				String name = intent.getStringExtra("key_name_tag");
				String description = intent.getStringExtra("key_describtion_tag");
				// A missing color extra falls back to fully transparent.
				int color = intent.getIntExtra("key_color_tag",
						Color.argb(0, 0, 0, 0));
				if (name != null) {
					// Decides whether this activity's own change should advance the snapshot. If
					// the snapshot was already stale, it stays stale, so onResume still rebuilds
					// for the outside change.
					boolean reselectTagManagerState = tagManagerState == tagManager
							.getState();
					int idTag = tagManager.createNewTag(name, description,
							color);
					// -1 means the tag could not be created.
					if (idTag == -1) {
						Toast.makeText(
								this,
								getResources().getString(
										R.string.alert_cannot_create_tag),
								Toast.LENGTH_SHORT).show();
					} else {
						navigator.updateTagManager(tagManager);
						Tag tag = tagManager.getActiveTag(idTag);
						tagAdapter.add(tag);
						tagAdapter.sort(null);
						filterEditText.setCompletionDataTextual(tagAdapter
								.getAllItems());
						refreshEmptyMsgVisibility();
						updateCheckBoxAll();
						// Posted so the scroll runs after the list has updated with the new tag.
						getListView().post(
								new SelectPosition(tagAdapter.getPosition(tag)));
					}
					if (reselectTagManagerState) {
						this.tagManagerState = tagManager.getState();
					}
				}
			}
			break;
		case ACTIVITY_EDIT_TAG:
			if (resultCode == RESULT_OK && intent != null) {
				String name = intent.getStringExtra("key_name_tag");
				String description = intent.getStringExtra("key_describtion_tag");
				int color = intent.getIntExtra("key_color_tag",
						Color.argb(0, 0, 0, 0));
				int idTag = intent.getIntExtra("key_id_tag", -1);
				if (name != null && idTag != -1) {
					boolean reselectTagManagerState = tagManagerState == tagManager
							.getState();
					if (!tagManager.updateTag(idTag, name, description, color)) {
						Toast.makeText(
								this,
								getResources().getString(R.string.alert_cannot_update_tag),
								Toast.LENGTH_SHORT).show();
					} else {
						navigator.updateTagManager(tagManager);
						tagAdapter.sort(null);
						filterEditText.setCompletionDataTextual(tagAdapter
								.getAllItems());
						int position = tagAdapter.getPosition(tagAdapter.getItemById(idTag));
						// Scrolls only when the edited tag sits at or beyond the visible edge,
						// e.g. first visible 3, last 9: positions 3 and 9 scroll, 5 does not.
						if ((position <= listView.getFirstVisiblePosition())
								|| (position >= listView
										.getLastVisiblePosition())) {
							getListView().post(
									new SelectPosition(position));
						}
					}
					if (reselectTagManagerState) {
						this.tagManagerState = tagManager.getState();
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a pending deletion is saved; onCreate restores it by id.
		if (tagToDelete != null) {
			outState.putInt(KEY_TAG_TO_DELETE, tagToDelete.getIdTag());
		}
		// The unsaved selection is saved as blocks, together with filter visibility and text.
		outState.putLongArray(KEY_TAG_BLOCKS,
				tagManager.getLongBlocks(selectedTags));
		outState.putBoolean("key_show_filter", showFilter);
		outState.putString("key_filter_text", filterEditText.getEditableText()
				.toString());
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// A navigator change reloads the verse and resets the selection from its stored tags,
		// dropping unsaved toggles. A tag manager change only rebuilds the list and keeps the
		// selection.
		if (this.bibleNavigatorState != navigator.getState()) {
			this.verse = this.navigator.getVerse(this.positionVerse);
			this.tagManager = navigator.getTagManager();
			this.tagManagerState = this.tagManager.getState();
			if (verse == null) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.alert_cannot_load_verse),
						Toast.LENGTH_LONG).show();
				setActivityResult(RESULT_CANCELED);
				finish();
				return;
			}
			this.selectedTags = tagManager.getActiveTags(verse.getTagBlocks());
			setListData(tagManager.getActiveTags());
			updateCheckBoxAll();
			// The snapshot is updated last, only after the reload succeeded.
			this.bibleNavigatorState = navigator.getState();
		} else if (tagManagerState != tagManager.getState()) {
			setListData(tagManager.getActiveTags());
			updateCheckBoxAll();
			this.tagManagerState = tagManager.getState();
		}
	}

	/**
	 * Tag selection array adapter
	 */
	private class TagSelectionAdapter extends TagAdapter {
		public TagSelectionAdapter(Context context, List<Tag> tags,
				CharSequence filterQuery) {
			super(context, tags, filterQuery);
		}

		@Override
		protected View populateView(int position, Tag tag, View convertView,
				ViewGroup parent) {
			View view = super.populateView(position, tag, convertView, parent);
			CheckBox checkSelectionTag = (CheckBox) view
					.findViewById(R.id.checkBoxSelectionTag);
			if (checkSelectionTag != null) {
				checkSelectionTag.setVisibility(View.VISIBLE);
				// The row checkbox mirrors selectedTags, so every change to the selection needs
				// notifyDataSetChanged to show.
				checkSelectionTag.setChecked(selectedTags.contains(tag));
			}
			return view;
		}
	}

	/**
	 * Returns the first adapter position whose tag is selected, or -1 when nothing is selected or
	 * there is no adapter.
	 */
	private int getFirstVisibleSelected() {
		if (tagAdapter != null) {
			for (int pos = 0; pos < tagAdapter.getCount(); pos++) {
				if (selectedTags.contains(tagAdapter.getItem(pos))) {
					return pos;
				}
			}
		}
		return -1;
	}

	/**
	 * Scrolls to one row when posted to the list, after the list has updated.
	 */
	private class SelectPosition implements Runnable {
		private int position;

		private SelectPosition(int position) {
			this.position = position;
		}

		@Override
		public void run() {
			// Ignores positions outside the list, including -1 from getPosition.
			if (getListView() != null && this.position >= 0
					&& this.position < getListView().getCount()) {
				// Places the row a quarter of the way down, e.g. height 800 gives offset 200.
				getListView().setSelectionFromTop(this.position,
						getListView().getHeight() / 4);
			}
		}
	}
}
