/*
 * Lets the user pick a document and import data from it into the app: bookmarks, notes, tags or
 * titles for one open Bible database, or preferences, cross references or a data recovery.
 * onCreate reads the mode from the launching intent and shows only the spinners that mode uses,
 * restoring each spinner's last position from the activity's preferences. The file picker opens at
 * once on a fresh start. The import button either checks the file's leading hash against the open
 * Bible's map and starts the import, or first opens BibleMappingListActivity and starts the import
 * with the mapping it returns. Each import is sent as an ImportExportRequest to the application,
 * which acts as a Subject. This activity observes the request between onResume and onPause, moving
 * a progress dialog and showing the final message.
 */
package sk.sysara.matej.bible.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.commons.compress.utils.IOUtils;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.base.widget.support.SpinnerItem;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BiblePreferencesUtil;
import sk.sysara.matej.bible.core.NotesMerger;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.interfaces.DbProvider;
import sk.sysara.matej.bible.core.interfaces.Observer;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.core.localservices.ImportExportAsyncTask;
import sk.sysara.matej.bible.core.localservices.ImportExportRequest;
import sk.sysara.matej.bible.core.localservices.ImportExportResponse;
import sk.sysara.matej.bible.core.localservices.ServiceResponse;
import sk.sysara.matej.bible.db.model.Bible;

public class ImportActivity extends BaseActivity implements Observer {
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell the file
	 * picker's result from the mapping screen's result.
	 */
	private static final int ACTIVITY_PICK_FILE = 1;
	private static final int ACTIVITY_MAPPING = 2;

	/**
	 * Ids of the two SpinnerItems in the strategy spinner; the import button compares the selected
	 * item's id against these values, not its position.
	 */
	public static final int IMPORT_STRATEGY_NORMAL		= 0;
	public static final int IMPORT_STRATEGY_MAPPING		= 1;
	
	public static final String KEY_ACTIVITY_MODE = "key_import_mode";

	/**
	 * Values accepted in the KEY_ACTIVITY_MODE extra. Values 1 to 4 need an open Bible database,
	 * and those are the only modes that offer the collision-action and strategy spinners.
	 */
	public static final int MODE_IMPORT_BIBLE   = 0;
	public static final int MODE_IMPORT_BOOKMARKS = 1;
	public static final int MODE_IMPORT_NOTES = 2;
	public static final int MODE_IMPORT_TAGS = 3;
	public static final int MODE_IMPORT_TITLES = 4;
	public static final int MODE_IMPORT_PREFERENCES = 5;
	public static final int MODE_DATA_RECOVERY = 6;
	public static final int MODE_IMPORT_CROSS_REFERENCES = 7;

	/**
	 * Keys in the activity-private SharedPreferences under which each spinner's last selected
	 * position is stored for each mode. Each key holds an adapter position, so reordering the
	 * items of an adapter changes which option a stored value restores.
	 */
	private static final String KEY_LAST_COLLISION_ACTION_FOR_IMPORT_BOOKMARKS = "key_last_collision_action_for_import_bookmarks";
	private static final String KEY_LAST_IMPORT_STRATEGY_FOR_IMPORT_BOOKMARKS  = "key_last_import_strategy_for_import_bookmarks";
	private static final String KEY_LAST_COLLISION_ACTION_FOR_IMPORT_NOTES = "key_last_collision_action_for_import_notes";
	private static final String KEY_LAST_IMPORT_STRATEGY_FOR_IMPORT_NOTES = "key_last_import_strategy_for_import_notes";
	private static final String KEY_LAST_IMPORT_MODE_FOR_IMPORT_NOTES = "key_last_import_mode_for_import_notes";
	private static final String KEY_LAST_COLLISION_ACTION_FOR_IMPORT_TAGS = "key_last_collision_action_for_import_tags";
	private static final String KEY_LAST_IMPORT_STRATEGY_FOR_IMPORT_TAGS = "key_last_import_strategy_for_import_tags";
	private static final String KEY_LAST_COLLISION_ACTION_FOR_IMPORT_TITLES = "key_last_collision_action_for_import_titles";
	private static final String KEY_LAST_IMPORT_STRATEGY_FOR_IMPORT_TITLES = "key_last_import_strategy_for_import_titles";
	private static final String KEY_LAST_IMPORT_MODE_FOR_IMPORT_PREFERENCES = "key_last_import_mode_for_import_preferences";

	/**
	 * Ids for the legacy showDialog/onCreateDialog mechanism. MAX_PROGRESS scales the service's
	 * progress into the dialog's 0..100 range.
	 */
	private static final int DIALOG_PROGRESS = 1;
	private static final int DIALOG_INCOMPATIBLE_BIBLE_MESSAGE = 2;
	private static final int MAX_PROGRESS = 100;

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate so that a recreated
	 * activity keeps its chosen file and avoids querying the database again.
	 */
	private static final String KEY_SAVE_URI_STATE = "save_uri_state";
	private static final String KEY_SAVE_TIMESTAMP_STATE = "save_timestamp_state";
	private static final String KEY_SAVE_BIBLE_MAP_HASH_CODE = "save_bible_map_hash_code";
	private static final String KEY_SAVE_BIBLE_READABLE_NAME = "save_bible_readable_name";
	
	/**
	 * Stays -1 until onCreate reads the intent; every switch on it does nothing for a value that
	 * matches no case.
	 */
	private int mode = -1;
	/**
	 * Document chosen in the picker. It stays null until one is picked, and the import button
	 * refuses to run while it is null.
	 */
	private Uri selectedUri;
	private String bibleDbPath = null;
	private String bibleDbReadableName = null;
	EditText editTextPath;
	/**
	 * Guards against opening the mapping screen twice; startMappingImport sets it and the
	 * ACTIVITY_MAPPING result clears it whatever the result code.
	 */
	private boolean openMappingActivity = false;
	/**
	 * True only for the four per-Bible modes, which need bibleDbPath, bibleMapHash and the
	 * readable name.
	 */
	private boolean mustBeOpenedBible = false;
	private ProgressDialog mProgressDialog;
	private Spinner spinnerCollisionAction;
	private Spinner spinnerImportStrategy;
	private Spinner spinnerImportMode;
	/**
	 * Time of the last onPause, or of the last shown result message. Only responses with a newer
	 * timestamp produce a message.
	 */
	private long timestampUnregistration;
	/**
	 * Hash of the open Bible's map, compared with the first int of an import file. It stays 0 if
	 * the database has no Bible row or the row has no map.
	 */
	private int bibleMapHash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.import_layout);

		if(getIntent() != null) {
		
			// A missing extra falls back to bookmark import rather than failing.
			mode = getIntent().getIntExtra(KEY_ACTIVITY_MODE, MODE_IMPORT_BOOKMARKS);
			mustBeOpenedBible =  (mode == MODE_IMPORT_BOOKMARKS) ||
					 (mode == MODE_IMPORT_NOTES) ||
					 (mode == MODE_IMPORT_TAGS) ||
					 (mode == MODE_IMPORT_TITLES);
			
			if(mustBeOpenedBible) {
				// Only the per-Bible modes read the database path; for other modes bibleDbPath
				// stays null and is never used.
				bibleDbPath = getIntent().getStringExtra("key_bible_db_name");
			}
			
			// A per-Bible mode with no database path cannot import anything, so the activity
			// cancels and closes before it sets up any views.
			if(bibleDbPath == null && mustBeOpenedBible) {
				setActivityResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			editTextPath = (EditText)findViewById(R.id.textEditLocationFile);
			if(savedInstanceState != null) {
				// The URI is restored from its string form. If no file had been picked, the key is
				// absent and selectedUri stays null.
				selectedUri = savedInstanceState.containsKey(KEY_SAVE_URI_STATE) ? (Uri.parse(savedInstanceState.getString(KEY_SAVE_URI_STATE))) : null;
				// When no timestamp was saved, the current time is used, so responses from before
				// this moment show no message.
				timestampUnregistration = savedInstanceState.getLong(KEY_SAVE_TIMESTAMP_STATE, System.currentTimeMillis());
			}
			else {
				timestampUnregistration = System.currentTimeMillis();
			}
			
			if(mustBeOpenedBible) {
				// After recreation, the saved hash and name are used instead of querying the Bible
				// table again.
				if(savedInstanceState != null && savedInstanceState.containsKey(KEY_SAVE_BIBLE_MAP_HASH_CODE)) {
					bibleMapHash = savedInstanceState.getInt(KEY_SAVE_BIBLE_MAP_HASH_CODE);
					bibleDbReadableName = savedInstanceState.getString(KEY_SAVE_BIBLE_READABLE_NAME);
				}
				else {
					try {
						// Reads the first Bible row of the open database; its map hash is what a
						// normal-strategy file must match.
						Bible bible = ((DbProvider)getApplication()).getBibleDbHelper(bibleDbPath).getBibleDao().queryBuilder().queryForFirst();
				
						if(bible != null && bible.getBibleMap() != null) {
							bibleMapHash = bible.getBibleMap().getHash();
							bibleDbReadableName = bible.getName();
						}
						
					} catch (SQLException e) {
						// A database error leaves the activity unusable for per-Bible modes, so it
						// cancels and closes.
						Toast.makeText(this, R.string.database_error, Toast.LENGTH_LONG).show();
						setActivityResult(Activity.RESULT_CANCELED);
						finish();
						return;
					}
				}
			}

			final TextView collisionActionHeaderTextView = (TextView)findViewById(R.id.textViewCollisionAction);
			final View collisionActionLayout = findViewById(R.id.linearLayoutCollisionAction);
			final TextView importStrategyHeaderTextView = (TextView)findViewById(R.id.textViewImportStrategy);
			final View importStrategyLayout = findViewById(R.id.linearLayoutImportStrategy);
			final TextView importModeHeaderTextView = (TextView)findViewById(R.id.textViewImportMode);
			final View importModeLayout = findViewById(R.id.linearLayoutImportMode);
			final ImageButton buttonChooseFile = (ImageButton)findViewById(R.id.buttonChooseFile);
			final Button buttonImport = (Button)findViewById(R.id.buttonImport);
			spinnerCollisionAction = (Spinner)findViewById(R.id.spinnerCollisionAction);
			spinnerImportStrategy = (Spinner)findViewById(R.id.spinnerImportStrategy);
			spinnerImportMode = (Spinner)findViewById(R.id.spinnerImportMode);
			
			OnClickListener chooseFileListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseFile();
				}
			};
			
			// Tapping the path field or the button both reopen the picker, so the field works as a
			// button and is never typed into.
			editTextPath.setOnClickListener(chooseFileListener);
	        buttonChooseFile.setOnClickListener(chooseFileListener);

	        // All three option rows start hidden, and each mode case below shows only the rows it
	        // uses. Preferences shows only the import-mode row; data recovery and cross references
	        // show none.
	        importStrategyLayout.setVisibility(View.GONE);
	        collisionActionLayout.setVisibility(View.GONE);
	        importModeLayout.setVisibility(View.GONE);

			switch(mode) {
			case MODE_IMPORT_BOOKMARKS:
				setTitle(getString(R.string.title_import_bookmarks) + (": " + bibleDbReadableName));
				importStrategyHeaderTextView.setText(R.string.tv_import_import_strategy);
		        importStrategyLayout.setVisibility(View.VISIBLE);
				collisionActionHeaderTextView.setText(R.string.tv_import_bookmarks_collision_action);
		        collisionActionLayout.setVisibility(View.VISIBLE);
				buttonImport.setText(R.string.menu_import);
		        // Bookmarks offer only skip or import anyway on a collision. The selected item's
		        // id, not its label, is what goes into the request.
		        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(
		                this, android.R.layout.simple_spinner_item,
		                new SpinnerItem[]{
		                						new SpinnerItem(ImportExportRequest.IMPORT_ACTION_SKIP, getString(R.string.import_action_skip)),
		                						new SpinnerItem(ImportExportRequest.IMPORT_ACTION_IMPORT_ANYWAY, getString(R.string.import_action_import_anyway))
		                });
		        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        spinnerCollisionAction.setAdapter(adapter);
		        spinnerImportStrategy.setAdapter(getAdapterForImportModes());
				break;
			case MODE_IMPORT_NOTES:
				setTitle(getString(R.string.title_import_notes) + (": " + bibleDbReadableName));
				importStrategyHeaderTextView.setText(R.string.tv_import_import_strategy);
		        importStrategyLayout.setVisibility(View.VISIBLE);
				collisionActionHeaderTextView.setText(R.string.tv_import_notes_collision_action);
		        collisionActionLayout.setVisibility(View.VISIBLE);
				importModeHeaderTextView.setText(R.string.tv_import_notes_import_mode);
		        importModeLayout.setVisibility(View.VISIBLE);
				buttonImport.setText(R.string.menu_import);
		        // Notes offer three collision actions, and an import mode whose ids come from
		        // NotesMerger; startImportingNotes passes that id on as the request's import mode.
		        ArrayAdapter<SpinnerItem> notesCollisionActionAdapter = new ArrayAdapter<SpinnerItem>(
		                this, android.R.layout.simple_spinner_item,
		                new SpinnerItem[]{
		                						new SpinnerItem(ImportExportRequest.IMPORT_ACTION_SKIP, getString(R.string.import_action_skip)),
		                						new SpinnerItem(ImportExportRequest.IMPORT_ACTION_OVERRIDE, getString(R.string.import_action_override)),
		                						new SpinnerItem(ImportExportRequest.IMPORT_ACTION_MERGE, getString(R.string.import_action_merge))
		                });
		        notesCollisionActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        spinnerCollisionAction.setAdapter(notesCollisionActionAdapter);
		        ArrayAdapter<SpinnerItem> notesImportModeAdapter = new ArrayAdapter<SpinnerItem>(
		                this, android.R.layout.simple_spinner_item,
		                new SpinnerItem[]{
		                						new SpinnerItem(NotesMerger.MODE_INDEX_PROPORTIONALLY_WORD, getString(R.string.import_mode_note_word)),
		                						new SpinnerItem(NotesMerger.MODE_INDEX_PROPORTIONALLY_SENTENCE, getString(R.string.import_mode_note_sentence)),
		                						new SpinnerItem(NotesMerger.MODE_INDEX_PROPORTIONALLY_SUB_SENTENCE, getString(R.string.import_mode_note_sub_sentence)),
		                						new SpinnerItem(NotesMerger.MODE_INDEX_END_VERSE, getString(R.string.import_mode_note_verse)),
		                						new SpinnerItem(NotesMerger.MODE_INDEX_IDENTITY, getString(R.string.import_mode_note_identity))
		                });
		        notesImportModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        spinnerImportMode.setAdapter(notesImportModeAdapter);
		        spinnerImportStrategy.setAdapter(getAdapterForImportModes());
				break;
			case MODE_IMPORT_TAGS:
				setTitle(getString(R.string.title_import_tags) + (": " + bibleDbReadableName));
				importStrategyHeaderTextView.setText(R.string.tv_import_import_strategy);
		        importStrategyLayout.setVisibility(View.VISIBLE);
				collisionActionHeaderTextView.setText(R.string.tv_import_tags_collision_action);
		        collisionActionLayout.setVisibility(View.VISIBLE);
				buttonImport.setText(R.string.menu_import);
		        ArrayAdapter<SpinnerItem> tagsCollisionActionAdapter = new ArrayAdapter<SpinnerItem>(
		                this, android.R.layout.simple_spinner_item,
		                new SpinnerItem[]{
		                						new SpinnerItem(ImportExportRequest.IMPORT_ACTION_SKIP, getString(R.string.import_action_skip)),
		                						new SpinnerItem(ImportExportRequest.IMPORT_ACTION_UPDATE, getString(R.string.import_action_update))
		                });
		        tagsCollisionActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        spinnerCollisionAction.setAdapter(tagsCollisionActionAdapter);
		        spinnerImportStrategy.setAdapter(getAdapterForImportModes());
				break;
			case MODE_IMPORT_TITLES:
				setTitle(getString(R.string.title_import_titles) + (": " + bibleDbReadableName));
				importStrategyHeaderTextView.setText(R.string.tv_import_import_strategy);
		        importStrategyLayout.setVisibility(View.VISIBLE);
				collisionActionHeaderTextView.setText(R.string.tv_import_titles_collision_action);
		        collisionActionLayout.setVisibility(View.VISIBLE);
				buttonImport.setText(R.string.menu_import);
		        ArrayAdapter<SpinnerItem> titlesCollisionActionAdapter = new ArrayAdapter<SpinnerItem>(
		                this, android.R.layout.simple_spinner_item,
		                new SpinnerItem[]{
		                						new SpinnerItem(ImportExportRequest.IMPORT_ACTION_SKIP, getString(R.string.import_action_skip)),
		                						new SpinnerItem(ImportExportRequest.IMPORT_ACTION_UPDATE, getString(R.string.import_action_update))
		                });
		        titlesCollisionActionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        spinnerCollisionAction.setAdapter(titlesCollisionActionAdapter);
		        spinnerImportStrategy.setAdapter(getAdapterForImportModes());
				break;
			case MODE_IMPORT_PREFERENCES:
				setTitle(R.string.title_import_preferences);
				importModeHeaderTextView.setText(R.string.tv_import_preferences_import_mode);
		        importModeLayout.setVisibility(View.VISIBLE);
				buttonImport.setText(R.string.menu_import);
		        // The ids of these items are BiblePreferencesUtil.PREFS values.
		        // startImportingPreferences sends the selected one as the import mode to choose
		        // which group of preferences to import.
		        ArrayAdapter<SpinnerItem> preferencesImportModeAdapter = new ArrayAdapter<SpinnerItem>(
		                this, android.R.layout.simple_spinner_item,
		                new SpinnerItem[]{
		                						new SpinnerItem(BiblePreferencesUtil.PREFS.ALL, getString(R.string.import_mode_pref_all)),
		                						new SpinnerItem(BiblePreferencesUtil.PREFS.BEHAVIORAL, getString(R.string.import_mode_pref_behavioral)),
		                						new SpinnerItem(BiblePreferencesUtil.PREFS.APPEARANCE, getString(R.string.import_mode_pref_appearance)),
		                						new SpinnerItem(BiblePreferencesUtil.PREFS.COLOR, getString(R.string.import_mode_pref_color)),
		                						new SpinnerItem(BiblePreferencesUtil.PREFS.TEXT, getString(R.string.import_mode_pref_text)),
		                						new SpinnerItem(BiblePreferencesUtil.PREFS.OTHER, getString(R.string.import_mode_pref_other))
		                });
		        preferencesImportModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        spinnerImportMode.setAdapter(preferencesImportModeAdapter);				
		        break;
			case MODE_DATA_RECOVERY:
				setTitle(R.string.title_data_recovery);
				buttonImport.setText(R.string.button_restore);
				break;
			case MODE_IMPORT_CROSS_REFERENCES:
				setTitle(R.string.title_import_cross_references);
				buttonImport.setText(R.string.menu_import);
				break;
			}
			
			// remembers the last selection of each spinner per import mode
	        OnItemSelectedListener saveSelectionListener = new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					String key = getPrefKeyForSpinner(parent);
					if(key != null) {
						// The selected position is stored, not the item id. For example, choosing
						// merge in the notes collision spinner stores 2 under the notes
						// collision-action key.
						getPreferences(MODE_PRIVATE).edit().putInt(key, position).apply();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
	        	
	        };
	        
	        // For each spinner, its stored position is restored before its listener is attached,
	        // so the restore itself does not go through the listener code. Spinners whose mode has
	        // no key (getPrefKeyForSpinner returns null) get no restored value and no listener. A
	        // missing stored value selects position 0.
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if(spinnerCollisionAction.getVisibility() == View.VISIBLE) {
	        	String key = getPrefKeyForSpinner(spinnerCollisionAction);
	        	if(key != null) {
	        		spinnerCollisionAction.setSelection(prefs.getInt(key, 0));
	        		spinnerCollisionAction.setOnItemSelectedListener(saveSelectionListener);
	        	}
	        }
	        
	        if(spinnerImportStrategy.getVisibility() == View.VISIBLE) {
	        	String key = getPrefKeyForSpinner(spinnerImportStrategy);
	        	if(key != null) {
	        		spinnerImportStrategy.setSelection(prefs.getInt(key, 0));
	        		spinnerImportStrategy.setOnItemSelectedListener(saveSelectionListener);
	        	}
	        }
	        
	        if(spinnerImportMode.getVisibility() == View.VISIBLE) {
	        	String key = getPrefKeyForSpinner(spinnerImportMode);
	        	if(key != null) {
	        		spinnerImportMode.setSelection(prefs.getInt(key, 0));
	        		spinnerImportMode.setOnItemSelectedListener(saveSelectionListener);
	        	}
	        }
	        
			buttonImport.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a chosen file nothing can be read, so the user is asked to pick one
					// and no import starts.
					if(selectedUri == null) {
						Toast.makeText(ImportActivity.this, getResources().getString(R.string.msg_select_source_file), Toast.LENGTH_LONG).show();
						return;
					}
					switch (mode) {
					case MODE_IMPORT_BOOKMARKS:
					case MODE_IMPORT_NOTES:
					case MODE_IMPORT_TAGS:
					case MODE_IMPORT_TITLES:
						// The per-Bible modes always have the strategy adapter set in onCreate, so
						// the cast and getId have an item to work on.
						SpinnerItem selectedItemForStrategy = (SpinnerItem)spinnerImportStrategy.getSelectedItem();
						switch(selectedItemForStrategy.getId()) {
						case IMPORT_STRATEGY_MAPPING:
							startMappingImport();
							break;
						case IMPORT_STRATEGY_NORMAL:
							try {
								// Normal strategy: if the file's leading hash matches the open
								// Bible's map, the import starts at once. Otherwise a warning
								// dialog lets the user import anyway.
								boolean proceed = checkHashcode(selectedUri);
								if(proceed) {
									startImport();
								}
								else {
									showDialog(DIALOG_INCOMPATIBLE_BIBLE_MESSAGE);
								}
							} catch (FileNotFoundException e) {
								// A missing document and any other read failure are reported with
								// different messages; the import is not started in either case.
								Toast.makeText(ImportActivity.this, R.string.import_file_does_not_exists, Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								Toast.makeText(ImportActivity.this, R.string.import_wrong_format_file, Toast.LENGTH_SHORT).show();
							}
							break;
						}
						break;
					case MODE_IMPORT_PREFERENCES:
					case MODE_DATA_RECOVERY:
					case MODE_IMPORT_CROSS_REFERENCES:
						// These modes read no hash and offer no mapping, so the file is handed
						// straight to the service.
						try {
							startImport();
						}
						catch(Exception e) {
							Toast.makeText(ImportActivity.this, R.string.import_wrong_format_file, Toast.LENGTH_SHORT).show();
						}
						break;
					}
				}
			});
			
			// Once setup succeeds, the result is set to OK with a new Intent built from the
			// launching one. Only the early exits above report RESULT_CANCELED.
			setActivityResult(Activity.RESULT_OK, new Intent(getIntent()));
			
			// The picker opens by itself only on a fresh start. After recreation, the restored URI
			// or an already pending picker result is relied on instead.
			if(savedInstanceState == null) {
				chooseFile();
			}
		}
		else {
			setActivityResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Maps a spinner and the current mode to its SharedPreferences key. It returns null for
	 * combinations with no stored selection, for example the import-mode spinner in bookmark mode.
	 * Spinners are matched by identity with the fields, so it must run after onCreate has assigned
	 * them.
	 */
	private String getPrefKeyForSpinner(AdapterView<?> spinner) {
		String key = null;
		if(spinnerCollisionAction.equals(spinner)) {
			switch(mode) {
			case MODE_IMPORT_BOOKMARKS:
				key = KEY_LAST_COLLISION_ACTION_FOR_IMPORT_BOOKMARKS;
				break;
			case MODE_IMPORT_NOTES:
				key = KEY_LAST_COLLISION_ACTION_FOR_IMPORT_NOTES;
				break;
			case MODE_IMPORT_TAGS:
				key = KEY_LAST_COLLISION_ACTION_FOR_IMPORT_TAGS;
				break;
			case MODE_IMPORT_TITLES:
				key = KEY_LAST_COLLISION_ACTION_FOR_IMPORT_TITLES;
				break;
			}
		}
        else if(spinnerImportStrategy.equals(spinner)) {
			switch(mode) {
			case MODE_IMPORT_BOOKMARKS:
				key = KEY_LAST_IMPORT_STRATEGY_FOR_IMPORT_BOOKMARKS;
				break;
			case MODE_IMPORT_NOTES:
				key = KEY_LAST_IMPORT_STRATEGY_FOR_IMPORT_NOTES;
				break;
			case MODE_IMPORT_TAGS:
				key = KEY_LAST_IMPORT_STRATEGY_FOR_IMPORT_TAGS;
				break;
			case MODE_IMPORT_TITLES:
				key = KEY_LAST_IMPORT_STRATEGY_FOR_IMPORT_TITLES;
				break;
			}
        }
        else if(spinnerImportMode.equals(spinner)) {
			switch(mode) {
			case MODE_IMPORT_NOTES:
				key = KEY_LAST_IMPORT_MODE_FOR_IMPORT_NOTES;
				break;
			case MODE_IMPORT_PREFERENCES:
				key = KEY_LAST_IMPORT_MODE_FOR_IMPORT_PREFERENCES;
				break;
			}
        }
		
		return key;
	}
	/**
	 * Opens the system document picker for any openable document of any MIME type. Its result
	 * arrives in onActivityResult under ACTIVITY_PICK_FILE.
	 */
	private void chooseFile() {
		
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		startActivityForResult(intent, ACTIVITY_PICK_FILE);
	}
	
	/**
	 * Builds the strategy spinner's adapter with items NORMAL and MAPPING in that order. A new
	 * adapter is built for each call, so every per-Bible mode gets its own.
	 */
	private ArrayAdapter<SpinnerItem> getAdapterForImportModes() {
		
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(
                this, android.R.layout.simple_spinner_item,
                new SpinnerItem[]{
                						new SpinnerItem(IMPORT_STRATEGY_NORMAL, getString(R.string.import_strategy_normal)),
                						new SpinnerItem(IMPORT_STRATEGY_MAPPING, getString(R.string.import_strategy_mapping))
                });
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
       return adapter;
	}
	
	// the import file starts with the hash of the bible map it was exported from
	private boolean checkHashcode(Uri uri) throws Exception {
		ObjectInputStream ois = null;
		InputStream is = null;
		try {
			is = getContentResolver().openInputStream(uri);
			ois = new ObjectInputStream(is);
			int hashCheckSum = ois.readInt();
			return (bibleMapHash == hashCheckSum);
		}
		finally {
			IOUtils.closeQuietly(ois);
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * Reads the BibleMap stored after the leading hash, using the stream opener from
	 * ImportExportAsyncTask. It returns null when the second object is not a BibleMap, and the
	 * caller treats that like a wrong-format file.
	 */
	private BibleMap getBibleMap(Uri uri) throws Exception {
		ObjectInputStream ois = null;
		InputStream is = null;
		try {
			is = getContentResolver().openInputStream(uri);
			ois = ImportExportAsyncTask.openImportStream(is);
			// skip the hash checksum
			ois.readInt();
			
			Object o = ois.readObject();
			if(o != null && o instanceof BibleMap) {
				return (BibleMap)o;
			}
		}
		finally {
			// The object stream is closed before the underlying stream; both closes ignore errors,
			// and either reference may still be null if opening failed.
			IOUtils.closeQuietly(ois);
			IOUtils.closeQuietly(is);
		}
		
		return null;
	}

	/**
	 * Routes to the start method for the current mode with no mapping. The null mapping is what
	 * separates a normal import from a mapped one.
	 */
	private void startImport() {
		switch (mode) {
		case MODE_IMPORT_BOOKMARKS:
			startImportingBookmarks(null);
			break;
		case MODE_IMPORT_NOTES:
			startImportingNotes(null);
			break;
		case MODE_IMPORT_TAGS:
			startImportingTags(null);
			break;
		case MODE_IMPORT_TITLES:
			startImportingTitles(null);
			break;
		case MODE_IMPORT_PREFERENCES:
			startImportingPreferences();
			break;
		case MODE_DATA_RECOVERY:
			startDataRecovery();
			break;
		case MODE_IMPORT_CROSS_REFERENCES:
			startImportingCrossReferences();
			break;
		}
	}
	
	/**
	 * The start methods share one pattern: the application must be a Subject that is not already
	 * running the import/export service. Otherwise the user gets a cannot-start message. The
	 * progress dialog appears only when startService reports success; a false result shows neither
	 * dialog nor message.
	 */
	private void startImportingBookmarks(HashMap<Integer, Integer> mapping) {
		Subject subject = (getApplication() instanceof Subject) ? (Subject)getApplication() : null; 
		if(subject != null && !subject.isRunningService(BibleApplication.SERVICE_IMPORT_EXPORT)) {
			ImportExportRequest request = new ImportExportRequest();
			request.setBibleDbPath(bibleDbPath);
			request.setFileUri(selectedUri);
			request.setMode(ImportExportRequest.MODE_IMPORT_BOOKMARKS);
			// The collision action is the id of the selected SpinnerItem, for example
			// ImportExportRequest.IMPORT_ACTION_SKIP.
			int collisionAction = ((SpinnerItem)spinnerCollisionAction.getSelectedItem()).getId();
			request.setCollisionAction(collisionAction);
			request.setMapping(mapping);
			
			if(subject.startService(request)) {
				showDialog(DIALOG_PROGRESS);
			}
		}
		else {
			Toast.makeText(this, R.string.cannot_start_operation, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startImportingTitles(HashMap<Integer, Integer> mapping) {
		Subject subject = (getApplication() instanceof Subject) ? (Subject)getApplication() : null; 
		if(subject != null && !subject.isRunningService(BibleApplication.SERVICE_IMPORT_EXPORT)) {
			ImportExportRequest request = new ImportExportRequest();
			request.setBibleDbPath(bibleDbPath);
			request.setFileUri(selectedUri);
			request.setMode(ImportExportRequest.MODE_IMPORT_TITLES);
			int collisionAction = ((SpinnerItem)spinnerCollisionAction.getSelectedItem()).getId();
			request.setCollisionAction(collisionAction);
			request.setMapping(mapping);
			
			if(subject.startService(request)) {
				showDialog(DIALOG_PROGRESS);
			}
		}
		else {
			Toast.makeText(this, R.string.cannot_start_operation, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startImportingNotes(HashMap<Integer, Integer> mapping) {
		Subject subject = (getApplication() instanceof Subject) ? (Subject)getApplication() : null; 
		if(subject != null && !subject.isRunningService(BibleApplication.SERVICE_IMPORT_EXPORT)) {
			ImportExportRequest request = new ImportExportRequest();
			request.setBibleDbPath(bibleDbPath);
			request.setFileUri(selectedUri);
			request.setMode(ImportExportRequest.MODE_IMPORT_NOTES);
			int collisionAction = ((SpinnerItem)spinnerCollisionAction.getSelectedItem()).getId();
			request.setCollisionAction(collisionAction);
			// Notes are the only per-Bible import that also sends an import mode, taken from the
			// NotesMerger ids in spinnerImportMode.
			int importMode = ((SpinnerItem)spinnerImportMode.getSelectedItem()).getId();
			request.setImportMode(importMode);
			request.setMapping(mapping);
			
			if(subject.startService(request)) {
				showDialog(DIALOG_PROGRESS);
			}
		}
		else {
			Toast.makeText(this, R.string.cannot_start_operation, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startImportingTags(HashMap<Integer, Integer> mapping) {
		Subject subject = (getApplication() instanceof Subject) ? (Subject)getApplication() : null; 
		if(subject != null && !subject.isRunningService(BibleApplication.SERVICE_IMPORT_EXPORT)) {
			ImportExportRequest request = new ImportExportRequest();
			request.setBibleDbPath(bibleDbPath);
			request.setFileUri(selectedUri);
			request.setMode(ImportExportRequest.MODE_IMPORT_TAGS);
			int collisionAction = ((SpinnerItem)spinnerCollisionAction.getSelectedItem()).getId();
			request.setCollisionAction(collisionAction);
			request.setMapping(mapping);
			
			if(subject.startService(request)) {
				showDialog(DIALOG_PROGRESS);
			}
		}
		else {
			Toast.makeText(this, R.string.cannot_start_operation, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startImportingPreferences() {
		Subject subject = (getApplication() instanceof Subject) ? (Subject)getApplication() : null; 
		if(subject != null && !subject.isRunningService(BibleApplication.SERVICE_IMPORT_EXPORT)) {
			ImportExportRequest request = new ImportExportRequest();
			// Preferences, data recovery and cross references are not tied to an open Bible, so
			// their requests carry a null database path.
			request.setBibleDbPath(null);
			request.setFileUri(selectedUri);
			request.setMode(ImportExportRequest.MODE_IMPORT_PREFERENCES);
			int importMode = ((SpinnerItem)spinnerImportMode.getSelectedItem()).getId();
			request.setImportMode(importMode);
			
			if(subject.startService(request)) {
				showDialog(DIALOG_PROGRESS);
			}
		}
		else {
			Toast.makeText(this, R.string.cannot_start_operation, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startDataRecovery() {
		Subject subject = (getApplication() instanceof Subject) ? (Subject)getApplication() : null; 
		if(subject != null && !subject.isRunningService(BibleApplication.SERVICE_IMPORT_EXPORT)) {
			ImportExportRequest request = new ImportExportRequest();
			request.setBibleDbPath(null);
			request.setFileUri(selectedUri);
			request.setMode(ImportExportRequest.MODE_DATA_RECOVERY);
			
			if(subject.startService(request)) {
				showDialog(DIALOG_PROGRESS);
			}
		}
		else {
			Toast.makeText(this, R.string.cannot_start_operation, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startImportingCrossReferences() {
		Subject subject = (getApplication() instanceof Subject) ? (Subject)getApplication() : null; 
		if(subject != null && !subject.isRunningService(BibleApplication.SERVICE_IMPORT_EXPORT)) {
			ImportExportRequest request = new ImportExportRequest();
			request.setBibleDbPath(null);
			request.setFileUri(selectedUri);
			request.setMode(ImportExportRequest.MODE_IMPORT_CROSS_REFERENCES);
			
			if(subject.startService(request)) {
				showDialog(DIALOG_PROGRESS);
			}
		}
		else {
			Toast.makeText(this, R.string.cannot_start_operation, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case ACTIVITY_PICK_FILE:
			// A new pick replaces the URI and shows the file name from FileUtil. A cancelled pick
			// keeps any earlier choice, but closes the activity if nothing was ever picked,
			// because no import is possible without a file.
			if(resultCode == Activity.RESULT_OK) {
				if(data != null && data.getData() != null) {
					selectedUri = data.getData();	
					editTextPath.setText(FileUtil.getFileName(this, selectedUri));
				}
			}
			else if(selectedUri == null) {
				finish();
			}
			break;
		case ACTIVITY_MAPPING:
			if(resultCode == Activity.RESULT_OK && data != null) {
				// The mapping screen returns its result under key_mapping. Any other type or a
				// missing extra starts nothing, and the cast to Integer keys and values is
				// unchecked.
				Serializable s = data.getSerializableExtra("key_mapping");
				
				if(s != null && s instanceof HashMap<?, ?>) {
					HashMap<Integer, Integer> mapping = (HashMap<Integer, Integer>)s;
					switch (mode) {
					case MODE_IMPORT_BOOKMARKS:
						startImportingBookmarks(mapping);
						break;
					case MODE_IMPORT_NOTES:
						startImportingNotes(mapping);
						break;
					case MODE_IMPORT_TAGS:
						startImportingTags(mapping);
						break;
					case MODE_IMPORT_TITLES:
						startImportingTitles(mapping);
						break;
					}
				}
			}
			// Cleared even on cancel, so the user can open the mapping screen again.
			openMappingActivity = false;
			break;
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		Subject subject = (getApplication() instanceof Subject) ? (Subject)getApplication() : null; 
		if(subject != null) {
			// The observer is registered for the import/export service only while the activity is
			// in the foreground. notifyObserver right after registering lets update receive that
			// service's state without waiting for its next change.
			subject.addObserver(BibleApplication.SERVICE_IMPORT_EXPORT, this);
			subject.notifyObserver(BibleApplication.SERVICE_IMPORT_EXPORT, this);
		}
	}
	
	@Override
	protected void onPause() {
		
		// Marks when this activity stopped listening, so a result that arrives while paused still
		// shows its message after resume; its timestamp will be newer.
		timestampUnregistration = System.currentTimeMillis();
		
		Subject subject = (getApplication() instanceof Subject) ? (Subject)getApplication() : null; 
		if(subject != null) {
			subject.removeObserver(BibleApplication.SERVICE_IMPORT_EXPORT, this);
		}
		
		super.onPause();
	}

	@Override	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(selectedUri != null) {
			outState.putString(KEY_SAVE_URI_STATE, selectedUri.toString());
		}
		
		// The timestamp is always saved; the hash and name are saved only in per-Bible modes,
		// matching what onCreate reads back.
		outState.putLong(KEY_SAVE_TIMESTAMP_STATE, timestampUnregistration);
		
		if(mustBeOpenedBible) {
			outState.putInt(KEY_SAVE_BIBLE_MAP_HASH_CODE, bibleMapHash);
			outState.putString(KEY_SAVE_BIBLE_READABLE_NAME, bibleDbReadableName);
		}
	}

	
	@Override	
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_INCOMPATIBLE_BIBLE_MESSAGE:
			// Warning shown when the file's hash differs from the open Bible's map. The positive
			// button runs the same startImport as a matching file.
			return new AlertDialog.Builder(this)
				.setIcon(new ShapeDrawable())
				.setTitle(R.string.title_warning)
				.setMessage(R.string.msg_warning_for_incompatible_import)
				.setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startImport();
					}
				})
				.setNegativeButton(R.string.alert_dialog_negative, null)
				.setCancelable(true)
				.create();
		case DIALOG_PROGRESS:
			// Built once per id by the showDialog mechanism and kept in mProgressDialog so update
			// can move or dismiss it. Overriding onSearchRequested to return true reports the
			// search request as handled without starting any search.
			mProgressDialog = new ProgressDialog(this)
			{
				public boolean onSearchRequested() {
					return true;
				}
			};
			
			switch(mode) {
			case MODE_IMPORT_BIBLE:
			case MODE_IMPORT_BOOKMARKS:
			case MODE_IMPORT_NOTES:
			case MODE_IMPORT_TAGS:
			case MODE_IMPORT_TITLES:
			case MODE_IMPORT_PREFERENCES:
			case MODE_IMPORT_CROSS_REFERENCES:
				mProgressDialog.setTitle(R.string.importing_progress_title);
				break;
			case MODE_DATA_RECOVERY:
				mProgressDialog.setTitle(R.string.recovery_progress_title);
				break;
			}
			
			mProgressDialog.setIcon(new ShapeDrawable());
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);		
			mProgressDialog.setMax(MAX_PROGRESS);
			// The dialog cannot be dismissed with back. The neutral button asks the application to
			// cancel the import/export service with false as the second argument; the dialog
			// closes when update sees the Canceled state.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													BibleApplication subject = (getApplication() instanceof BibleApplication) ? (BibleApplication)getApplication() : null; 
													if(subject != null) {
														subject.cancelService(BibleApplication.SERVICE_IMPORT_EXPORT, false);
													}
												}
											});
			return mProgressDialog;
		default:
			return null;
		}
	}

	@Override
	public void update(ServiceResponse serviceResponse) {
		// Ignores any response that is not an ImportExportResponse for the import/export service.
		if(serviceResponse != null && 
		   serviceResponse.getIdServise() == BibleApplication.SERVICE_IMPORT_EXPORT &&
		   serviceResponse instanceof ImportExportResponse) {
			ImportExportResponse response = (ImportExportResponse)serviceResponse;
			switch (response.getServiceState()) {
			case Running:
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					// Progress is scaled to 0..100 and rounded; for example a progress of 0.437
					// gives 43.7 and sets 44. It is applied only while the dialog is showing.
					mProgressDialog.setProgress(Math.round(response.getProgress() * MAX_PROGRESS));
				}
				break;
			case Failed:
			case Canceled:
			case Finished:
				if(mProgressDialog != null) {
					if(mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					// Reset to 0 because the dialog object is reused by showDialog, so the next
					// import starts with an empty bar.
					mProgressDialog.setProgress(0);
				}
				// show the result message only for responses newer than the last unregistration
				if(timestampUnregistration < response.getTimestamp()) {
					// Moving the mark to now means a later delivery of the same response, for
					// example through the notify in onResume, is no longer newer and shows no
					// second message. The message is an integer string resource id.
					timestampUnregistration = System.currentTimeMillis();
					if(response.getMessage() != null) {
						Toast.makeText(this, response.getMessage().intValue(), Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
		
	}
	
	/**
	 * Mapped strategy: reads the source map from the file and the target map from the open
	 * database. It then opens the mapping screen with both maps and titles, and the import itself
	 * starts from onActivityResult with the returned mapping.
	 */
	private void startMappingImport() {
		// A second press while the mapping screen is pending does nothing.
		if(openMappingActivity) {
			return;
		}
		BibleMap bibleMap = null;
		try {
			bibleMap = getBibleMap(selectedUri);
		} catch (FileNotFoundException e) {
			Toast.makeText(this, R.string.import_file_does_not_exists, Toast.LENGTH_SHORT).show();
			return;
		} catch (Exception e) {
			Toast.makeText(this, R.string.import_wrong_format_file, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A file whose second object is not a BibleMap cannot be mapped, so it is reported as a
		// wrong format.
		if(bibleMap == null) {
			Toast.makeText(this, R.string.import_wrong_format_file, Toast.LENGTH_SHORT).show();
			return;
		}
		
		BibleMap toBibleMap = null;
		try {
			Bible bible = ((DbProvider)getApplication()).getBibleDbHelper(bibleDbPath).getBibleDao().queryBuilder().queryForFirst();
	
			if(bible != null && bible.getBibleMap() != null) {
				toBibleMap = bible.getBibleMap();
			}
			
		} catch (SQLException e) {
			Toast.makeText(this, R.string.database_error, Toast.LENGTH_LONG).show();
			setActivityResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		
		if(toBibleMap == null) {
			Toast.makeText(this, R.string.database_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Set only after both maps are loaded, so a failed attempt leaves the button usable.
		openMappingActivity = true;
		
		String fromTitle = "";
		// Only the per-Bible modes reach this method, so modes missing from this switch keep the
		// empty title.
		switch (mode) {
			case MODE_IMPORT_BIBLE:
				fromTitle = getString(R.string.app_name);
				break;
			case MODE_IMPORT_BOOKMARKS:
				fromTitle = getString(R.string.menu_bookmarks);
				break;
			case MODE_IMPORT_NOTES:
				fromTitle = getString(R.string.menu_notes);
				break;
			case MODE_IMPORT_TAGS:
				fromTitle = getString(R.string.menu_tags);
				break;
			case MODE_IMPORT_TITLES:
				fromTitle = getString(R.string.menu_titles);
				break;
			case MODE_IMPORT_PREFERENCES:
				fromTitle = getString(R.string.menu_preferences);
				break;
		}
		
		
		final Intent intent = new Intent(ImportActivity.this, BibleMappingListActivity.class);
		
		// Both maps go into the intent as extras and must be serializable or parcelable for
		// putExtra to accept them. The target title is always the app name.
		intent.putExtra("key_from_bible_map", bibleMap);
		intent.putExtra("key_to_bible_map", toBibleMap);
		intent.putExtra("key_from_bible_map_title", fromTitle);
		intent.putExtra("key_to_bible_map_title", getString(R.string.app_name));

		startActivityForResult(intent, ACTIVITY_MAPPING);
	}

	
}
