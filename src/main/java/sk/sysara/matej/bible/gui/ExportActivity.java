/*
 * An export screen with no title bar. It asks the system document picker for a target file, sends
 * an export request for the chosen mode to the application's import/export service, and shows a
 * progress dialog fed by service updates. onCreate checks the mode and Bible path and launches
 * ACTION_CREATE_DOCUMENT once; onActivityResult calls startExport and deletes the created document
 * if the export cannot start. update() receives service responses while the activity is registered
 * as an observer between onResume and onPause. timestampUnregistration filters old final responses
 * so that each message is shown once, and dismissing the progress dialog finishes the activity.
 */
package sk.sysara.matej.bible.gui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.interfaces.Observer;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.core.localservices.ImportExportRequest;
import sk.sysara.matej.bible.core.localservices.ImportExportResponse;
import sk.sysara.matej.bible.core.localservices.ServiceResponse;

public class ExportActivity extends BaseActivity implements Observer {

	/**
	 * Activity modes passed in KEY_ACTIVITY_MODE; startExport maps each one to the matching
	 * ImportExportRequest mode, and getFileExtension gives each its file extension.
	 */
	public static final int MODE_EXPORT_BIBLE = 1;
	public static final int MODE_EXPORT_BOOKMARKS = 2;
	public static final int MODE_EXPORT_NOTES = 3;
	public static final int MODE_EXPORT_TAGS = 4;
	public static final int MODE_EXPORT_TITLES = 5;
	public static final int MODE_EXPORT_PREFERENCES = 6;
	public static final int MODE_DATA_BACKUP = 7;
	public static final int MODE_EXPORT_CROSS_REFERENCES = 8;

	private static final int ACTIVITY_PICK_FILE = 0;

	public static final String KEY_ACTIVITY_MODE = "key_export_mode";
	public static final String KEY_FILE_NAME = "key_file_name";

	private static final String KEY_SAVE_TIMESTAMP_STATE = "save_timestamp_state";
	private static final String KEY_SAVE_BIBLE_READABLE_NAME = "save_bible_readable_name";

	private static final int DIALOG_PROGRESS = 1;
	private static final int MAX_PROGRESS = 100;

	private int mode = -1;

	private String bibleDbPath = null;
	private String bibleDbReadableName = null;

	/**
	 * True for the five modes that need a Bible database path from the intent.
	 */
	private boolean mustBeOpenedBible = false;

	/**
	 * The time of the last pause or of the last final message shown; a final response is reported
	 * only if its timestamp is later, so an older result delivered again is not shown twice.
	 */
	private long timestampUnregistration;
	private ProgressDialog mProgressDialog;

	@Override
	public void update(ServiceResponse response) {
		// 2 is the id of the import/export service
		if (response != null && response.getIdServise() == 2
				&& response instanceof ImportExportResponse) {

			ImportExportResponse ier = (ImportExportResponse) response;

			switch (ier.getServiceState()) {
			case Canceled:
			case Failed:
			case Finished:
				// Resetting progress to 0 keeps a later use of the same dialog from starting at
				// the old value; dismissing the dialog finishes the activity through its dismiss
				// listener.
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					mProgressDialog.setProgress(0);
				}

				// For example, after a pause at 1000, a response stamped 900 is ignored, while one
				// stamped 1200 shows its message and moves the mark to the current time, so the
				// same response delivered again is skipped.
				if (timestampUnregistration < ier.getTimestamp()) {
					timestampUnregistration = System.currentTimeMillis();
					if (ier.getMessage() != null) {
						Toast.makeText(this, ier.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
				break;
			case Running:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					// The service progress is scaled by MAX_PROGRESS; for example, 0.375 becomes
					// 38 after rounding.
					mProgressDialog.setProgress(Math.round(MAX_PROGRESS * ier.getProgress()));
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleBarVisible(false);

		Intent intent = getIntent();
		if (intent == null) {
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		}

		// A missing mode defaults to bookmark export.
		mode = intent.getIntExtra(KEY_ACTIVITY_MODE, MODE_EXPORT_BOOKMARKS);

		mustBeOpenedBible = mode == MODE_EXPORT_BIBLE || mode == MODE_EXPORT_BOOKMARKS || mode == MODE_EXPORT_NOTES
				|| mode == MODE_EXPORT_TAGS || mode == MODE_EXPORT_TITLES;

		if (mustBeOpenedBible) {
			bibleDbPath = getIntent().getStringExtra("key_bible_db_name");
		}

		if (bibleDbPath == null && mustBeOpenedBible) {
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		}

		// A fresh start uses the current time, so final responses stamped before this screen
		// opened are not announced.
		timestampUnregistration = savedInstanceState != null ? savedInstanceState.getLong(
				KEY_SAVE_TIMESTAMP_STATE, System.currentTimeMillis()) : System.currentTimeMillis();

		// The picker is launched only on first creation; after recreation its result still arrives
		// in onActivityResult.
		if (savedInstanceState == null) {
			Intent createDocumentIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			createDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
			createDocumentIntent.setType("*/*");
			String fileName = getIntent().getStringExtra(KEY_FILE_NAME);
			// The suggested name is the given file name, or "data", plus the mode's extension; for
			// example, "data.notes" for notes.
			createDocumentIntent.putExtra(Intent.EXTRA_TITLE, (fileName != null ? fileName : "data") + getFileExtension());
			startActivityForResult(createDocumentIntent, ACTIVITY_PICK_FILE);
		}

		// The result is set to OK with a copy of the launching intent before any export starts.
		setActivityResult(RESULT_OK, new Intent(getIntent()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACTIVITY_PICK_FILE) {
			boolean result = false;
			// A cancelled picker or a missing URI finishes the screen. If the export does not
			// start, the document the picker already created is deleted.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				result = startExport(data.getData());
				if (!result) {
					FileUtil.deleteFile(this, data.getData());
				}
			}

			if (!result) {
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Subject s = null;
		if (getApplication() instanceof Subject) {
			s = (Subject) getApplication();
		}
		if (s != null) {
			// Registering here and removing in onPause means updates reach only a resumed
			// activity; notifyObserver is then called for this observer at once.
			s.addObserver(2, this);
			s.notifyObserver(2, this);
		}
	}

	@Override
	protected void onPause() {
		// Marks the pause time: a final response stamped later and delivered after resume is still
		// shown, while older ones are not.
		timestampUnregistration = System.currentTimeMillis();
		Subject s = null;
		if (getApplication() instanceof Subject) {
			s = (Subject) getApplication();
		}
		if (s != null) {
			s.removeObserver(2, this);
		}

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keeping the mark across recreation stops the new instance from repeating a message that
		// was already shown.
		outState.putLong(KEY_SAVE_TIMESTAMP_STATE, timestampUnregistration);
		if (mustBeOpenedBible) {
			outState.putString(KEY_SAVE_BIBLE_READABLE_NAME, bibleDbReadableName);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS:
			// Returning true from onSearchRequested without starting a search keeps the search key
			// from acting while the dialog is shown.
			mProgressDialog = new ProgressDialog(this) {
				@Override
				public boolean onSearchRequested() {
					return true;
				}
			};
			switch (mode) {
			case MODE_EXPORT_BIBLE:
			case MODE_EXPORT_BOOKMARKS:
			case MODE_EXPORT_NOTES:
			case MODE_EXPORT_TAGS:
			case MODE_EXPORT_TITLES:
			case MODE_EXPORT_CROSS_REFERENCES:
			case MODE_EXPORT_PREFERENCES:
				mProgressDialog.setTitle(R.string.exporting_progress_title);
				break;
			case MODE_DATA_BACKUP:
				mProgressDialog.setTitle(R.string.backup_progress_title);
				break;
			}

			mProgressDialog.setIcon(new ShapeDrawable());
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(MAX_PROGRESS);
			// The dialog cannot be cancelled by back or an outside tap. The neutral button asks
			// the service to cancel, and as an AlertDialog button it also dismisses the dialog,
			// which finishes the activity.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					getResources().getText(R.string.alert_dialog_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							BibleApplication bibleApp = null;
							if (getApplication() instanceof BibleApplication) {
								bibleApp = (BibleApplication) getApplication();
							}
							if (bibleApp != null) {
								bibleApp.cancelService(BibleApplication.SERVICE_IMPORT_EXPORT, false);
							}
						}
					});
			mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			return mProgressDialog;
		default:
			return null;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Zero animation resources turn off the closing transition.
		overridePendingTransition(0, 0);
	}

	private String getFileExtension() {
		switch (mode) {
		case MODE_EXPORT_BIBLE:
			return ".bible";
		case MODE_EXPORT_BOOKMARKS:
			return ".bookmarks";
		case MODE_EXPORT_NOTES:
			return ".notes";
		case MODE_EXPORT_TAGS:
			return ".tags";
		case MODE_EXPORT_TITLES:
			return ".titles";
		case MODE_EXPORT_PREFERENCES:
			return ".preferences";
		case MODE_DATA_BACKUP:
			return ".backup";
		case MODE_EXPORT_CROSS_REFERENCES:
			return ".refs";
		default:
			return null;
		}
	}

	private boolean startExport(Uri file) {
		Subject s = null;
		if (getApplication() instanceof Subject) {
			s = (Subject) getApplication();
		}
		// An export starts only when no import/export job is running. Otherwise a toast is shown
		// and false is returned, so onActivityResult deletes the picked file and finishes.
		if (s != null && !s.isRunningService(BibleApplication.SERVICE_IMPORT_EXPORT)) {
			ImportExportRequest request = new ImportExportRequest();
			// bibleDbPath is null for the preferences, backup and cross-reference modes.
			request.setBibleDbPath(bibleDbPath);
			request.setFileUri(file);

			// map the activity mode to the request mode of the import/export service
			switch (mode) {
			case MODE_EXPORT_BIBLE:
				request.setMode(ImportExportRequest.MODE_EXPORT_BIBLE);
				break;
			case MODE_EXPORT_BOOKMARKS:
				request.setMode(ImportExportRequest.MODE_EXPORT_BOOKMARKS);
				break;
			case MODE_EXPORT_NOTES:
				request.setMode(ImportExportRequest.MODE_EXPORT_NOTES);
				break;
			case MODE_EXPORT_TAGS:
				request.setMode(ImportExportRequest.MODE_EXPORT_TAGS);
				break;
			case MODE_EXPORT_TITLES:
				request.setMode(ImportExportRequest.MODE_EXPORT_TITLES);
				break;
			case MODE_DATA_BACKUP:
				request.setMode(ImportExportRequest.MODE_DATA_BACKUP);
				break;
			case MODE_EXPORT_CROSS_REFERENCES:
				request.setMode(ImportExportRequest.MODE_EXPORT_CROSS_REFERENCES);
				break;
			case MODE_EXPORT_PREFERENCES:
				request.setMode(ImportExportRequest.MODE_EXPORT_PREFERENCES);
				break;
			default:
				throw new IllegalStateException();
			}
			// The progress dialog appears only when the service accepts the request; returning
			// true keeps the activity open until the dialog is dismissed.
			if (s.startService(request)) {
				showDialog(DIALOG_PROGRESS);
				return true;
			}
		} else {
			Toast.makeText(this, R.string.cannot_start_operation, Toast.LENGTH_SHORT).show();
		}
		return false;
	}
}
