/*
 * Lets the user pick a document, works out which Bibles it holds, lets them choose a subset and a
 * destination folder, then hands a load request to the application's background loading service
 * and mirrors its progress. chooseFile opens the system picker. onActivityResult stores the URI
 * and calls getFileContent, which builds a FileContent that updateFileContentView renders. The
 * import button checks the database for Bibles with the same names and may ask whether to replace
 * or skip them, then startLoading sends the LoadBibleRequest. Between onResume and onPause the
 * activity is registered as an observer, and update() receives the service's responses. The
 * selected URI, FileContent, override arrays and timestamp are kept across recreation in the
 * saved-state Bundle.
 */
package sk.sysara.matej.bible.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.AppFolder;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.activity.SimpleListActivity;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.base.utilities.SqlUtils;
import sk.sysara.matej.bible.base.utilities.StringUtils;
import sk.sysara.matej.bible.base.widget.support.LocationSpinnerItem;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.interfaces.DbProvider;
import sk.sysara.matej.bible.core.interfaces.Observer;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.core.localservices.LoadBibleRequest;
import sk.sysara.matej.bible.core.localservices.LoadBibleResponse;
import sk.sysara.matej.bible.core.localservices.ServiceResponse;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.gui.support.ActivityUtilities;

/**
 * Activity for importing Bibles from a chosen XML, gzipped XML, ZIP or
 * database file.
 */
public class LoadActivity extends BaseActivity implements Observer {

	/**
	 * Request codes given to startActivityForResult and told apart in onActivityResult: the system
	 * document picker, and the multi-choice list of Bibles found inside an archive.
	 */
	private static final int ACTIVITY_PICK_FILE = 0;
	private static final int ACTIVITY_SELECTION = 1;

	// dialogs
	private static final int DIALOG_YES_NO_MESSAGE = 1;
	/**
	 * Ids for the managed dialogs used with showDialog (the yes/no override question is 1);
	 * onCreateDialog builds each dialog once and onPrepareDialog refreshes the override message
	 * before each showing.
	 */
	private static final int DIALOG_PROGRESS = 2;
	private static final int DIALOG_INFO = 3;

	/**
	 * Keys for the state saved across recreation; KEY_SHOWN_INFO is instead stored in the
	 * activity's private preferences and marks that the help dialog has already been shown once.
	 */
	private static final String KEY_SAVE_URI_STATE = "save_uri_state";
	private static final String KEY_SAVE_TIMESTAMP_STATE = "save_timestamp_state";
	private static final String KEY_SHOWN_INFO = "shown_info";
	private static final String KEY_OVERRIDDEN_BIBLES_NAMES = "key_overridden_bibles_names";
	private static final String KEY_OVERRIDDEN_BIBLES_IDS = "key_overridden_bibles_ids";

	/**
	 * Scale of the horizontal progress bar; update() multiplies the service's progress by it and
	 * rounds, so a progress of 0.37 is shown as 37.
	 */
	private static final int MAX_PROGRESS = 100;

	/**
	 * URI of the chosen document; null until the picker returns one, and the import button only
	 * shows a hint toast while it is null.
	 */
	private Uri selectedUri;
	/**
	 * Parallel arrays of the names and ids of stored Bibles that share a name with a selected
	 * Bible; the import button fills them, the yes/no dialog reads them, and both answers clear
	 * them.
	 */
	private String[] overriddenBiblesNames = null;
	private int[] overriddenBiblesIds = null;

	/**
	 * Stamp of the last pause or toast; a final service response only produces a toast when its
	 * timestamp is later than this value.
	 */
	private long timestampUnregistration;

	private EditText editTextPath;

	private Spinner spinnerDestLocation;

	private TextView textViewFileContent;

	private View buttonSelection;

	/**
	 * Bibles found in the chosen document with their per-Bible selection; null when no file was
	 * inspected or its name could not be read.
	 */
	private FileContent fileContent;

	/**
	 * Preference key holding the path of the destination folder last picked in the spinner;
	 * onResume uses it to restore the selection.
	 */
	public static final String KEY_DEST_LOCATION = "key_last_dest_location";

	/**
	 * Created by onCreateDialog for DIALOG_PROGRESS and updated by update(); stays null until that
	 * dialog has been shown once.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Handles only responses of the load service. While the service is Running, it pushes the
	 * scaled progress and the current activity text into the progress dialog if it is showing. On
	 * Canceled, Failed or Finished, it closes and resets the dialog and may toast the result
	 * message.
	 */
	@Override
	public void update(final ServiceResponse serviceResponse) {
		// 0 is the id of the loading service
		if (serviceResponse != null && serviceResponse.getIdServise() == BibleApplication.SERVICE_LOAD_BIBLE
				&& serviceResponse instanceof LoadBibleResponse) {
			LoadBibleResponse response = (LoadBibleResponse) serviceResponse;
			// Defaults to empty so that a null activity text clears the previous message instead
			// of leaving stale text in the dialog.
			String message = "";
			switch (response.getServiceState()) {
			case Running:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.setProgress(Math.round(response.getProgress() * MAX_PROGRESS));
					if (response.getActivity() != null) {
						message = response.getActivity();
					}
					mProgressDialog.setMessage(message);
				}
				break;
			case Canceled:
			case Failed:
			case Finished:
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}

					// Reset because the managed dialog is built only once and reused by later
					// showDialog calls, so the next run would otherwise open with the old values.
					mProgressDialog.setProgress(0);
					mProgressDialog.setMessage("");
				}

				// Toasts a final message at most once: the stamp moves to now after toasting, so
				// the same response arriving again fails the check. For example, after a pause at
				// t=1000 a response stamped 900 gives no toast. getMessage holds a string resource
				// id.
				if (timestampUnregistration < response.getTimestamp()) {
					timestampUnregistration = System.currentTimeMillis();
					if (response.getMessage() != null) {
						Toast.makeText(this, response.getMessage().intValue(), Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Wires the views and restores the URI, the override arrays, the timestamp and the FileContent
	 * from savedInstanceState. On a fresh start it shows the help dialog on the very first visit
	 * and opens the picker on later visits.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loader_bible_layout);

		setTitle(R.string.menu_import_bible);

		editTextPath = (EditText) findViewById(R.id.textEditLocationXmlBible);
		textViewFileContent = (TextView) findViewById(R.id.textViewFileContent);

		buttonSelection = findViewById(R.id.buttonSelection);
		buttonSelection.setOnClickListener(new View.OnClickListener() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {

				// The selection list is offered only when the document holds more than one Bible.
				// The current selection is passed in, and the edited array comes back under
				// "key_items_selection" in onActivityResult.
				if (fileContent != null && fileContent.biblePaths.length > 1) {
					Intent intent = new Intent(LoadActivity.this, SimpleListActivity.class);
					intent.putExtra("key_activity_identifier", "ZippedXmlBiblesSelection");
					intent.putExtra("key_mode", SimpleListActivity.MODE_MULTI_CHOICE);
					intent.putExtra("key_title", FileUtil.getFileName(LoadActivity.this, Uri.parse(fileContent.fileUri)));
					intent.putExtra("key_items", SimpleListActivity.createItems(fileContent.bibleNames, null, null));
					intent.putExtra("key_items_selection", fileContent.bibleSelection);
					intent.putExtra("key_flags", SimpleListActivity.FLAG_FILTER_ENABLED | SimpleListActivity.FLAG_SCROLL_TO_SELECTED_ROW | SimpleListActivity.FLAG_SHOW_CHECKBOX | SimpleListActivity.FLAG_SELECT_ONE_AND_MORE);
					startActivityForResult(intent, ACTIVITY_SELECTION);
				}

			}
		});

		if (savedInstanceState != null) {
			selectedUri = savedInstanceState.containsKey(KEY_SAVE_URI_STATE) ? Uri.parse(savedInstanceState.getString(KEY_SAVE_URI_STATE)) : null;
			overriddenBiblesNames = savedInstanceState.getStringArray(KEY_OVERRIDDEN_BIBLES_NAMES);
			overriddenBiblesIds = savedInstanceState.getIntArray(KEY_OVERRIDDEN_BIBLES_IDS);
			// Defaults to now when the key is missing, so older final responses are not toasted.
			timestampUnregistration = savedInstanceState.getLong(KEY_SAVE_TIMESTAMP_STATE, System.currentTimeMillis());
		} else {
			timestampUnregistration = System.currentTimeMillis();
		}
		// Yields null when there is no bundle or it lacks the file key, so a fresh start has no
		// content.
		fileContent = FileContent.loadFromBundle(savedInstanceState);

		findViewById(R.id.buttonInfo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_INFO);
			}
		});

		final ImageButton buttonChooseBible = (ImageButton) findViewById(R.id.buttonChooseBible);
		final Button buttonImportBible = (Button) findViewById(R.id.buttonImportBible);
		spinnerDestLocation = (Spinner) findViewById(R.id.spinnerDestLocation);
		// Each spinner selection is saved at once, so the chosen folder is restored the next time
		// onResume rebuilds the spinner.
		spinnerDestLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				LocationSpinnerItem item = (LocationSpinnerItem) parent.getItemAtPosition(position);
				// store last selection into SharedPreferences
				getPreferences(MODE_PRIVATE).edit().putString(KEY_DEST_LOCATION, item.getAppFolder().getPath()).apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Shared by the path field and the choose button, so tapping the read-only path also opens
		// the picker.
		final View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseFile();
			}
		};
		editTextPath.setOnClickListener(onClickListener);
		buttonChooseBible.setOnClickListener(onClickListener);

		buttonImportBible.setOnClickListener(new View.OnClickListener() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				// Before loading, looks up stored BibleInfo rows whose name matches any selected
				// Bible name, to detect Bibles that would be duplicated.
				if (selectedUri != null) {
					try {
						// prepare query for existence bible in database
						final List<BibleInfo> existedBibles;
						// Without FileContent the lookup is skipped and loading starts with no
						// overrides.
						if (fileContent == null) {
							existedBibles = null;
						} else {
							existedBibles = ((DbProvider) getApplication()).getAppDbHelper()
									.getBibleInfoDao()
									.queryBuilder()
									.where()
									.in("name",
											SqlUtils.objs2Args(fileContent
													.getSelectedBibleNames(true)))
									.query();
						}

						// The matches go into fields rather than locals because the dialog answers
						// them later, and onSaveInstanceState keeps them if the activity is
						// recreated while the dialog is open.
						if (existedBibles != null && existedBibles.size() > 0) {
							// some bible(s) already in database
							overriddenBiblesNames = new String[existedBibles
									.size()];
							overriddenBiblesIds = new int[existedBibles.size()];
							for (int i = 0; i < existedBibles.size(); i++) {
								overriddenBiblesNames[i] = existedBibles.get(i)
										.getName();
								overriddenBiblesIds[i] = existedBibles.get(i)
										.getId();
							}
							/* show dialog for overriding bible with the same
							 * name */
							showDialog(DIALOG_YES_NO_MESSAGE);
						} else {
							// no bibles in database yet
							overriddenBiblesNames = null;
							overriddenBiblesIds = null;
							/* proceed to load content without overriding some
							 * bible */
							startLoading(null, null);
						}

					} catch (SQLException e) {
						// A database error aborts the import with a toast, and no load is started.
						Toast.makeText(
								LoadActivity.this,
								LoadActivity.this
										.getResources()
										.getString(R.string.database_error),
								Toast.LENGTH_LONG).show();
						Log.e("DB ERROR", e.getMessage(), e);
					}

				} else {
					Toast.makeText(
							LoadActivity.this,
							LoadActivity.this
									.getResources()
									.getString(
											R.string.msg_select_source_file),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// Only on a fresh start; after recreation neither the help dialog nor the picker is
		// reopened, so the restored state stays as it was.
		if (savedInstanceState == null) {
			if (getPreferences(MODE_PRIVATE).contains(KEY_SHOWN_INFO) == false) {
				/* first opening of this activity, so show info text to user */
				showDialog(DIALOG_INFO);
				getPreferences(MODE_PRIVATE).edit().putBoolean(KEY_SHOWN_INFO, true).apply();
			} else {
				// open dialog for choosing file
				chooseFile();
			}
		}

		// Renders the restored content, or hides the summary when there is none.
		updateFileContentView();
	}

	/**
	 * Opens the system document picker for any MIME type, limited to openable documents, so the
	 * content resolver can later stream the result.
	 */
	private void chooseFile() {
		Intent target = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		target.addCategory(Intent.CATEGORY_OPENABLE);
		target.setType("*/*");
		startActivityForResult(target, ACTIVITY_PICK_FILE);
	}

	/**
	 * Rebuilds the destination spinner on every resume from AppFolder.getAppFolders, selecting the
	 * folder whose path equals the saved preference and otherwise index 0. It then registers as
	 * the load-service observer and calls notifyObserver for itself at once.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// mount spinner for selection of saved folder for Bible files
		String path = getPreferences(MODE_PRIVATE).getString(KEY_DEST_LOCATION, null);
		List<LocationSpinnerItem> items = new ArrayList<LocationSpinnerItem>();
		int selectedIndex = 0;
		for (AppFolder folder : AppFolder.getAppFolders(this)) {
			items.add(new LocationSpinnerItem(folder, ActivityUtilities.getStringForAppFolder(getResources(), folder)));
			if (folder.getPath().equals(path)) {
				// Index of the item just added; if several folders had the same path, the last one
				// would win.
				selectedIndex = items.size() - 1;
			}
		}
		ArrayAdapter<LocationSpinnerItem> dataAdapter = new ArrayAdapter<LocationSpinnerItem>(this, android.R.layout.simple_spinner_item, items);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDestLocation.setAdapter(dataAdapter);
		spinnerDestLocation.setSelection(selectedIndex);

		Subject subject = null;
		if (getApplication() instanceof Subject) {
			subject = (Subject) getApplication();
		}
		if (subject != null) {
			subject.addObserver(BibleApplication.SERVICE_LOAD_BIBLE, this);
			subject.notifyObserver(BibleApplication.SERVICE_LOAD_BIBLE, this);
		}
	}

	/**
	 * Moves the stamp to now before unregistering, so final responses dated before this pause are
	 * not toasted after the next resume.
	 */
	@Override
	protected void onPause() {
		timestampUnregistration = System.currentTimeMillis();

		Subject subject = null;
		if (getApplication() instanceof Subject) {
			subject = (Subject) getApplication();
		}
		if (subject != null) {
			subject.removeObserver(BibleApplication.SERVICE_LOAD_BIBLE, this);
		}

		super.onPause();
	}

	/**
	 * Null fields are simply omitted, and the Bundle getters in onCreate then return null for
	 * them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (selectedUri != null) {
			outState.putString(KEY_SAVE_URI_STATE, selectedUri.toString());
		}
		outState.putLong(KEY_SAVE_TIMESTAMP_STATE, timestampUnregistration);

		if (fileContent != null) {
			fileContent.saveToBundle(outState);
		}

		if (overriddenBiblesNames != null) {
			outState.putStringArray(KEY_OVERRIDDEN_BIBLES_NAMES, overriddenBiblesNames);
		}
		if (overriddenBiblesIds != null) {
			outState.putIntArray(KEY_OVERRIDDEN_BIBLES_IDS, overriddenBiblesIds);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_PICK_FILE:
			// If the picker is cancelled and no file was ever chosen, the activity closes since
			// there is nothing to import; with an earlier file it stays open.
			if (resultCode != RESULT_OK) {
				if (selectedUri == null) {
					finish();
				}
				break;
			}
			if (intent == null || intent.getData() == null) {
				break;
			}
			Uri uri = intent.getData();
			selectedUri = uri;
			editTextPath.setText(FileUtil.getFileName(this, uri));

			// Inspects the new document at once; its new FileContent starts with every Bible
			// selected, which replaces any earlier selection.
			fileContent = getFileContent();
			updateFileContentView();
			break;
		case ACTIVITY_SELECTION:
			if (resultCode != RESULT_OK) {
				break;
			}
			// The returned flags are copied into the existing selection; setSelection ignores an
			// array of a different length.
			boolean[] selection = intent.getBooleanArrayExtra("key_items_selection");
			if (selection == null) {
				break;
			}
			fileContent.setSelection(selection);
			updateFileContentView();
			break;
		default:
			break;
		}

	}

	/**
	 * Shows the selected names as a list and reveals the selection button only for multi-Bible
	 * files. The count appears only then; for example, 2 of 3 selected gives " (2/3)" after the
	 * header.
	 */
	private void updateFileContentView() {
		if (fileContent != null && fileContent.bibleNames.length > 0) {
			textViewFileContent.setVisibility(View.VISIBLE);
			buttonSelection.setVisibility(fileContent.bibleNames.length > 1 ? View.VISIBLE : View.GONE);
			Object[] selected = fileContent.getSelectedBibleNames(true);
			String numbers = "";
			if (fileContent.bibleNames.length > 1) {
				numbers = " (" + selected.length + "/" + fileContent.bibleNames.length + ")";
			}
			textViewFileContent.setText(getString(R.string.file_content_selected_bibles) + numbers + ":\n" + StringUtils.arrayToString(fileContent.getSelectedBibleNames(true), "\n", "- ", ""));
		} else {
			textViewFileContent.setVisibility(View.GONE);
			buttonSelection.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the three managed dialogs: help text with clickable HTML links, the cancellable
		// progress bar, and the override question whose message is filled in by onPrepareDialog.
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_INFO:
			View hintView = LayoutInflater.from(this).inflate(R.layout.hint_get_bible_file, null);
			TextView textView = (TextView) hintView.findViewById(R.id.textView);
			textView.setClickable(true);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(Html.fromHtml(getString(R.string.how_to_get_file_text)));

			dialog = new AlertDialog.Builder(this).setIcon(new ShapeDrawable()).setTitle(R.string.how_to_get_file_title).setView(hintView)
					.setPositiveButton(R.string.alert_dialog_ok, null).setCancelable(true).create();
			break;
		case DIALOG_PROGRESS:
			// onSearchRequested returns true without launching search, so the search key does
			// nothing while loading.
			mProgressDialog = new ProgressDialog(this) {
				@Override
				public boolean onSearchRequested() {
					return true;
				}
			};
			mProgressDialog.setTitle(R.string.progress_title_processing);
			mProgressDialog.setMessage("");
			mProgressDialog.setIcon(new ShapeDrawable());
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(MAX_PROGRESS);
			// Back cannot close this dialog; the neutral button asks the application to cancel the
			// load service, and update() closes the dialog when the final state arrives.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.alert_dialog_cancel),
					new DialogInterface.OnClickListener() {
						/*
						 * (non-Javadoc)
						 * 
						 * @see android.content.DialogInterface.OnClickListener
						 * #onClick(android.content.DialogInterface, int)
						 */
						@Override
						public void onClick(DialogInterface dialog, int which) {
							BibleApplication application = null;
							if (getApplication() instanceof BibleApplication) {
								application = (BibleApplication) getApplication();
							}
							if (application != null) {
								application.cancelService(BibleApplication.SERVICE_LOAD_BIBLE, false);
							}
						}

					});
			dialog = mProgressDialog;
			break;
		case DIALOG_YES_NO_MESSAGE:
			builder = new AlertDialog.Builder(LoadActivity.this);
			builder.setIcon(new ShapeDrawable());
			builder.setTitle(R.string.title_override);
			// Left empty here because onPrepareDialog sets the list of names each time the dialog
			// is shown.
			builder.setMessage("");
			builder.setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
				/*
				 * (non-Javadoc)
				 * 
				 * @see
				 * android.content.DialogInterface.OnClickListener#onClick(android
				 * .content.DialogInterface, int)
				 */
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Yes: loads every selected Bible and passes the ids of the existing rows for
					// deletion.
					startLoading(null, overriddenBiblesIds);
					// Cleared after either answer, so the next import does a fresh check.
					overriddenBiblesNames = null;
					overriddenBiblesIds = null;
				}
			});
			builder.setNegativeButton(R.string.alert_dialog_negative, new DialogInterface.OnClickListener() {
				/*
				 * (non-Javadoc)
				 * 
				 * @see
				 * android.content.DialogInterface.OnClickListener#onClick(android
				 * .content.DialogInterface, int)
				 */
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// No: skips the Bibles whose names already exist and deletes nothing.
					startLoading(new HashSet<String>(Arrays.asList(overriddenBiblesNames)), null);
					overriddenBiblesNames = null;
					overriddenBiblesIds = null;
				}
			});
			builder.setCancelable(true);
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Chooses the singular or plural text by count (one duplicate gives the singular form) and
		// appends the names as a list.
		switch (id) {
		case DIALOG_YES_NO_MESSAGE:
			if (overriddenBiblesNames != null) {
				AlertDialog alertDialog = (AlertDialog) dialog;
				alertDialog.setMessage(getString((overriddenBiblesNames.length == 1) ? R.string.msg_override_for_bible_singular : R.string.msg_override_for_bible_plurar) + "\n\n"
						+ StringUtils.arrayToString(overriddenBiblesNames, "\n", "- ", ""));
			}
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Load bible from selected file into database
	 */
	private void startLoading(Set<String> overrideBibleNames, int[] deleteBibleIds) {

		Subject application = null;
		if (getApplication() instanceof Subject) {
			application = (Subject) getApplication();
		}
		if (application == null || application.isRunningService(BibleApplication.SERVICE_LOAD_BIBLE)) {
			Toast.makeText(this, R.string.cannot_start_operation, Toast.LENGTH_SHORT).show();
			return;
		}

		LoadBibleRequest request = new LoadBibleRequest(BibleApplication.SERVICE_LOAD_BIBLE);

		request.setSourceUriBible(selectedUri);
		request.setAppFolder(((LocationSpinnerItem) spinnerDestLocation.getSelectedItem()).getAppFolder());

		// With no FileContent the paths stay null in the request.
		Set<String> selectedBiblePaths = null;
		if (fileContent != null) {
			selectedBiblePaths = fileContent.getSelectedBiblePaths(overrideBibleNames);
		}
		request.setSelectedBiblePaths(selectedBiblePaths);

		// True only when skip names were given and they removed every selected path. For example,
		// with one Bible selected and the answer No for it, the set is empty and nothing starts,
		// without any toast. When overrideBibleNames is null, this check never blocks the load.
		boolean noWhatToLoad = overrideBibleNames != null && !overrideBibleNames.isEmpty() && request.getSelectedBiblePaths() != null && request.getSelectedBiblePaths().isEmpty();
		request.setBiblesToDelete(deleteBibleIds);

		if (!noWhatToLoad && application.startService(request)) {
			showDialog(DIALOG_PROGRESS);
		}
	}

	/**
	 * Returns content of file as list of Bible files inside this file.
	 */
	private FileContent getFileContent() {
		if (selectedUri == null) {
			// There is no file chosen
			return null;
		}
		List<String> bibleNames = new ArrayList<String>();
		List<String> biblePaths = new ArrayList<String>();

		String fileName = FileUtil.getFileName(this, selectedUri);
		// A missing name gives null content, which updateFileContentView hides.
		if (fileName == null) {
			// not found file
			return null;
		}

		String fileNameLowerCase = fileName.toLowerCase();

		if (fileNameLowerCase.endsWith(".xml".toLowerCase()) || fileNameLowerCase.endsWith(".xml.gz".toLowerCase())) {
			boolean zipped = fileNameLowerCase.endsWith(".xml.gz".toLowerCase());
			InputStream is = null;
			String translationFromXml = null;
			try {
				is = zipped ? new GZIPInputStream(getContentResolver().openInputStream(selectedUri)) : getContentResolver().openInputStream(selectedUri);
				translationFromXml = getSpareBibleNameXml(is);
			} catch (Exception e) {
				Toast.makeText(this, getResources().getString(R.string.io_exception), Toast.LENGTH_LONG).show();
				Log.e("DB ERROR", e.getMessage(), e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Toast.makeText(this, getResources().getString(R.string.io_exception), Toast.LENGTH_LONG).show();
						Log.e("DB ERROR", e.getMessage(), e);
					}
				}
			}
			if (translationFromXml == null || translationFromXml.length() <= 0) {
				// Strips the extension from the original-case name, whose length was checked on
				// the lowercase copy; for example, "Kralicka.XML" minus 4 characters gives
				// "Kralicka".
				String translation = fileName.substring(0, fileName.length() - (zipped ? ".xml.gz" : ".xml").length());
				bibleNames.add(translation);
			} else {
				bibleNames.add(translationFromXml);
			}
			biblePaths.add(fileName);
		} else if (fileNameLowerCase.endsWith(".zip".toLowerCase())) {
			ZipArchiveInputStream zipIn;
			ZipArchiveEntry entry;
			try {
				zipIn = new ZipArchiveInputStream(getContentResolver().openInputStream(selectedUri));
				try {
					// Each non-directory entry ending in .xml or .xml.gz counts as one Bible. The
					// stored path is the full entry name, and the display name is its base name
					// without the extension unless the XML root supplies one.
					while ((entry = zipIn.getNextZipEntry()) != null) {
						if (entry.isDirectory()) {
							continue;
						}
						if (entry.getName().toLowerCase().endsWith(".xml".toLowerCase()) || entry.getName().toLowerCase().endsWith(".xml.gz".toLowerCase())) {
							boolean zipped = entry.getName().toLowerCase().endsWith(".xml.gz".toLowerCase());
							String translation = new File(entry.getName()).getName();
							translation = translation.substring(0, translation.length() - (zipped ? ".xml.gz" : ".xml").length());
							// The parser reads from the archive stream positioned at the current
							// entry and stops at the root tag; getNextZipEntry then moves to the
							// next entry.
							String tranlationFromXml = getSpareBibleNameXml(zipped ? new GZIPInputStream(zipIn) : zipIn);
							if (tranlationFromXml != null && tranlationFromXml.length() > 0) {
								translation = tranlationFromXml;
							}
							bibleNames.add(translation);
							biblePaths.add(entry.getName());
						}
					}
				} finally {
					zipIn.close();
				}
			} catch (Exception e) {
				Toast.makeText(this, getResources().getString(R.string.io_exception), Toast.LENGTH_LONG).show();
				Log.e("ERROR", e.getMessage(), e);
			}
		} else {
			// defaulting to "fileName"
			String translation = getSpareBibleNameFromDb(selectedUri);
			bibleNames.add(translation != null ? translation : fileName);
			biblePaths.add(fileName);
		}

		// all bible files for default selected
		boolean[] selection = new boolean[biblePaths.size()];
		Arrays.fill(selection, true);

		return new FileContent(selectedUri.toString(), bibleNames.toArray(new String[bibleNames.size()]), biblePaths.toArray(new String[biblePaths.size()]), selection);
	}

	/**
	 * Load bible to temporary file and query database for bible's name.
	 */
	private String getSpareBibleNameFromDb(Uri fileUri) {
		String translation = null;
		BibleDbHelper helper;
		Bible bible;
		File tempFile = null;
		try {

			File cacheDir = getExternalCacheDir();
			tempFile = File.createTempFile("dataFile", ".tmp", cacheDir == null ? getCacheDir() : cacheDir);

			InputStream inputStream = getContentResolver().openInputStream(fileUri);

			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(tempFile);
				IOUtils.copy(inputStream, outputStream);
			} finally {
				IOUtils.closeQuietly(outputStream);
				IOUtils.closeQuietly(inputStream);
			}

			helper = new BibleDbHelper(getApplication(), tempFile.getAbsolutePath());
			try {
				bible = helper.getBibleDao().queryForFirst(helper.getBibleDao().queryBuilder().prepare());
			} finally {
				helper.close();
			}

			if (bible != null && bible.getName() != null && bible.getName().length() > 0) {
				translation = bible.getName();
			}

		} catch (Exception e) {
			Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
			Log.e("LoadActivity", "Error during fetching bible's name.", e);
			return null;
		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
		}
		return translation;
	}

	/**
	 * Looks only at the root element: XMLBIBLE gives its biblename attribute, bible gives its
	 * translation attribute, and any other root gives null. It returns at the first START_TAG, so
	 * only the start of the stream is read.
	 */
	private String getSpareBibleNameXml(InputStream stream) throws XmlPullParserException, IOException {

		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser detect the encoding from the document itself.
		parser.setInput(stream, null);

		String tag;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				// only the first element is examined
				tag = parser.getName();
				if (tag.equalsIgnoreCase("XMLBIBLE")) {
					return parser.getAttributeValue(null, "biblename");
				} else if (tag.equalsIgnoreCase("bible")) {
					return parser.getAttributeValue(null, "translation");
				}
				return null;
			default:
				break;
			}
			eventType = parser.next();
		}

		return null;
	}

	/**
	 * Holds parallel arrays indexed by Bible: display name, path inside the document, and selected
	 * flag, plus the document URI as a string.
	 */
	private static class FileContent {

		private static final String KEY_FILE_URI = "file_content_filePath";
		private static final String KEY_BIBLE_NAMES = "file_content_bibleNames";
		private static final String KEY_BIBLE_PATHS = "file_content_biblePaths";
		private static final String KEY_BIBLE_SELECTION = "file_content_bibleSelection";

		private final String fileUri;
		private final String[] bibleNames;
		private final String[] biblePaths;
		private final boolean[] bibleSelection;

		private FileContent(final String fileUri, final String[] bibleNames, final String[] biblePaths, final boolean[] bibleSelection) {
			this.fileUri = fileUri;
			this.bibleNames = bibleNames;
			this.biblePaths = biblePaths;
			this.bibleSelection = bibleSelection;
		}

		/**
		 * Returns null when the bundle is missing or does not contain the URI key that
		 * saveToBundle writes.
		 */
		private static FileContent loadFromBundle(final Bundle bundle) {
			return (bundle == null || !bundle.containsKey(KEY_FILE_URI)) ? null : new FileContent(bundle.getString(KEY_FILE_URI), bundle.getStringArray(KEY_BIBLE_NAMES),
					bundle.getStringArray(KEY_BIBLE_PATHS), bundle.getBooleanArray(KEY_BIBLE_SELECTION));
		}

		/**
		 * Keeps the file order; passing true gives the selected names and false the unselected
		 * ones.
		 */
		private Object[] getSelectedBibleNames(final boolean selected) {
			List<String> data = new ArrayList<String>();
			for (int i = 0; i < bibleNames.length; i++) {
				if (bibleSelection[i] == selected) {
					data.add(bibleNames[i]);
				}
			}
			return data.toArray();
		}

		/**
		 * For example, with paths [a.xml, b.xml], names [A, B], both selected and skip set {B},
		 * the result is {a.xml}; a null skip set keeps every selected path.
		 */
		private Set<String> getSelectedBiblePaths(final Set<String> overridenBibles) {
			Set<String> result = new HashSet<String>();
			for (int i = 0; i < biblePaths.length; i++) {
				if (bibleSelection[i] && (overridenBibles == null || !overridenBibles.contains(bibleNames[i]))) {
					result.add(biblePaths[i]);
				}
			}
			return result;
		}

		/**
		 * Copies into the existing final array; a null array or one of a different length is
		 * ignored without changing anything.
		 */
		private void setSelection(final boolean[] selection) {
			if (bibleSelection == null || selection == null || bibleSelection.length != selection.length)
				return;
			System.arraycopy(selection, 0, bibleSelection, 0, bibleSelection.length);
		}

		/**
		 * Writes the same keys that loadFromBundle reads back.
		 */
		private void saveToBundle(final Bundle bundle) {
			bundle.putString(KEY_FILE_URI, fileUri);
			bundle.putStringArray(KEY_BIBLE_NAMES, bibleNames);
			bundle.putStringArray(KEY_BIBLE_PATHS, biblePaths);
			bundle.putBooleanArray(KEY_BIBLE_SELECTION, bibleSelection);
		}

	}

}
