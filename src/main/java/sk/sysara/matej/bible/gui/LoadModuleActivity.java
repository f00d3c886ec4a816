/*
 * Shows a browsable tree of downloadable Bible modules and starts their download and install
 * through an application service. A retained FilesLoader holds the navigation state (current,
 * previous and deepest folder) and the last listing or error. It fetches each folder on a
 * background RetrieveAsyncTask and calls notifyAdapter on whichever activity is registered, so the
 * loader outlives configuration changes. Tapping a file stores it in the loader and opens a
 * confirmation dialog. Confirming sends a LoadBibleRequest, whose progress comes back through
 * update() as an Observer. downloadedBibleInfos, rebuilt from the database, flags rows that are
 * already installed and supplies the ids of bibles a new download replaces.
 */
package sk.sysara.matej.bible.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.AppFolder;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.base.utilities.NetworkUtils;
import sk.sysara.matej.bible.base.utilities.OnGestureListener;
import sk.sysara.matej.bible.base.utilities.StringUtils;
import sk.sysara.matej.bible.base.utilities.Utils;
import sk.sysara.matej.bible.base.widget.support.LocationSpinnerItem;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.DownloadModuleHelper;
import sk.sysara.matej.bible.core.interfaces.DbProvider;
import sk.sysara.matej.bible.core.interfaces.Observer;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.core.localservices.LoadBibleRequest;
import sk.sysara.matej.bible.core.localservices.LoadBibleResponse;
import sk.sysara.matej.bible.core.localservices.ServiceResponse;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.db.model.download.DFile;
import sk.sysara.matej.bible.db.model.download.DFolder;
import sk.sysara.matej.bible.db.model.download.DItem;
import sk.sysara.matej.bible.gui.support.ActivityUtilities;

/**
 * Activity for managing Bible modules download actions.
 */
public class LoadModuleActivity extends BaseListActivity implements Observer {

    /**
     * Scale of the progress dialog; the service reports a fraction that is multiplied by this, so
     * 0.37 becomes 37.
     */
    private static final int MAX_PROGRESS = 100;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 2;
    private static final int DIALOG_CONFIRM_DOWNLOAD = 1;

    private FilesLoader filesLoader;

    private LoadModuleBarView loadModuleBarView;
    private TextView textViewConError;
    private ProgressBar progresBar;
    private ListView listView;

    private ProgressDialog mProgressDialog;

    /**
     * Time the activity last stopped listening or last handled a final service response; update()
     * reports only responses stamped later, so a replayed response is not shown twice.
     */
    private long timestampUnregistration;

    /**
     * True for one second after the first back press at the root folder; a second press in that
     * window leaves the activity.
     */
    private boolean exitActivity = false;

    private Format dateFormatter;

    /**
     * Installed modules keyed by the path part of their download token (the text before the last
     * newline).
     */
    private Map<String, DownloadedBibleInfo> downloadedBibleInfos;

    /**
     * Shared by the list's touch listener and its item click handler, so a swipe does not also
     * count as a tap.
     */
    private OnGestureListener gestureListenerForList;

    /**
     * Rebuilt each time a listing arrives; null until the first listing is shown.
     */
    private ModuleAdapter adapter;

    /**
     * The loader starts null; onCreate either takes the retained one or creates a new one.
     */
    public LoadModuleActivity() {
        super();
        filesLoader = null;
    }

    /**
     * Builds the views, then reattaches or creates the loader, starts a load only when no running
     * loader was retained, and registers the activity last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pattern joins the date and time resource formats with two spaces; rows use it for
        // file modification times.
        dateFormatter = new SimpleDateFormat(getString(R.string.format_date) + "  " + getString(R.string.format_time), Locale.getDefault());

        setContentView(R.layout.load_module_layout);
        setEmptyText(R.string.string_empty);

        loadModuleBarView = new LoadModuleBarView(this);
        loadModuleBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Exit cancels the activity, and the parent and child buttons move one level up or down
        // the folder path.
        loadModuleBarView.setOnFileBarClickListener(new LoadModuleBarView.OnLoadModuleBarClickListener() {
            @Override
            public void onClick(LoadModuleBarView moduleBarView, int idButton) {
                switch (idButton) {
                    case LoadModuleBarView.BUTTON_EXIT:
                        setActivityResult(RESULT_CANCELED);
                        finish();
                        break;
                    case LoadModuleBarView.BUTTON_PARENT:
                        filesLoader.goOut();
                        break;
                    case LoadModuleBarView.BUTTON_CHILD:
                        filesLoader.goIn();
                        break;
                }
            }

            @Override
            public boolean onLongClick(LoadModuleBarView moduleBarView, int idButton) {
                // Long presses on the three folder labels share one handler; any other button
                // returns false, so its long press is not consumed.
                switch (idButton) {
                    case LoadModuleBarView.BUTTON_PARENT:
                    case LoadModuleBarView.BUTTON_CURRENT:
                    case LoadModuleBarView.BUTTON_CHILD:
                        return onTitleLongClick();
                }

                return false;
            }
        });
        setCustomTitleView(loadModuleBarView);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The argument grows with screen density, so it covers the same physical distance on every
        // screen: at 160 dpi it is about 37.8 pixels.
        gestureListenerForList = new OnGestureListener(dm.densityDpi * 0.23622048f) {
            @Override
            protected void onSwipeToLeft() {
                // A left swipe goes back down to the deeper folder visited before, if there is
                // one.
                filesLoader.goIn();
            }

            @Override
            protected void onSwipeToRight() {
                // A right swipe goes up to the parent folder.
                filesLoader.goOut();
            }
        };

        progresBar = (ProgressBar) findViewById(R.id.progressBar);
        textViewConError = (TextView) findViewById(R.id.textViewConError);
        textViewConError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the error text retries the folder that failed.
                filesLoader.startLoading(filesLoader.currentFolder);
            }
        });

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnTouchListener(gestureListenerForList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A swipe also ends in an item click, so clicks that belong to a recognized
                // gesture are ignored.
                if (gestureListenerForList.isRecognizedGesture()) {
                    return;
                }

                final DItem item = adapter.getItem(position);

                // Folders are opened in place, and files are kept for the confirmation dialog,
                // whose onPrepareDialog reads fileToDownload.
                if (item instanceof DFolder) {
                    filesLoader.startLoading(((DFolder) item).getPath());
                } else {
                    filesLoader.fileToDownload = (DFile) item;
                    showDialog(DIALOG_CONFIRM_DOWNLOAD);
                }
            }
        });

        // Present only after a configuration change, when it carries the map and the loader with
        // its running task.
        AssociatedData data = (AssociatedData) getLastNonConfigurationInstance();

        if (data != null) {
            this.downloadedBibleInfos = data.downloadedBibleInfos;
            this.filesLoader = data.filesLoader;
        }

        // The database query runs only when no map was retained.
        if (this.downloadedBibleInfos == null) {
            reloadDownloadedBibleInfo();
        }

        if (filesLoader == null) {
            filesLoader = new FilesLoader((BibleApplication) getApplication(), getString(R.string.load_module_root_folder));
        }

        // On a fresh start the last folder saved by onFinish is opened; a null path is passed when
        // none was saved.
        if (savedInstanceState == null) {
            filesLoader.startLoading(getPreferences(MODE_PRIVATE).getString(KEY_LAST_OPENED_PATH, null));
            // Service responses stamped before this moment are treated as already seen.
            timestampUnregistration = System.currentTimeMillis();
        } else {
            // The timestamp saved in onSaveInstanceState; it falls back to now when absent.
            timestampUnregistration = savedInstanceState.getLong(KEY_SAVE_TIMESTAMP_STATE, System.currentTimeMillis());

            // Without a retained loader (the process was recreated) the new loader starts its own load.
            if ((data == null) || (data.filesLoader == null)) {
                filesLoader.startLoading(getPreferences(MODE_PRIVATE).getString(KEY_LAST_OPENED_PATH, null));
            }
        }

        // Registering calls notifyAdapter at once, so the views show the loader's current state
        // even if its task already finished.
        filesLoader.registerActivity(this);
    }

    /**
     * Renders the loader's state in a fixed order: loading shows only the progress bar, a listing
     * shows the list, and an error shows the tappable error text. When none of these holds, the
     * views are left as they are.
     */
    private void notifyAdapter() {
        if (filesLoader != null) {
            // A null parent or child name disables that label in the bar.
            loadModuleBarView.setTexts(filesLoader.getParentName(), filesLoader.getCurrentName(), filesLoader.getChildName());

            if(filesLoader.isLoading()){
                listView.setAdapter(null);
                refreshEmptyMsgVisibility();
                textViewConError.setVisibility(View.GONE);
                progresBar.setVisibility(View.VISIBLE);
                return;
            }

            if (filesLoader.items != null) {
                progresBar.setVisibility(View.GONE);
                adapter = new ModuleAdapter(this,filesLoader.items);
                listView.setAdapter(adapter);
                refreshEmptyMsgVisibility();
                textViewConError.setVisibility(View.GONE);
                progresBar.setVisibility(View.GONE);
                // After moving up, the row leading back to the folder just left is selected; for
                // example, going from "a/b/c" to "a/b" selects the row whose path is a prefix of
                // "a/b/c". A null current folder is the root, which also counts.
                if ( (filesLoader.previousFolder != null) && ((filesLoader.currentFolder == null) || (filesLoader.previousFolder.startsWith(filesLoader.currentFolder)))){
                    int i = adapter.getPosition(filesLoader.previousFolder);
                    if (i != -1){
                        listView.setSelection(i);
                    }
                }
                return;
            }

            if (filesLoader.exception != null) {
                listView.setAdapter(null);
                refreshEmptyMsgVisibility();
                // A FileNotFoundException is shown through toString, which includes the class
                // name; other exceptions show only their message.
                textViewConError.setText(filesLoader.exception instanceof FileNotFoundException ? filesLoader.exception.toString() : filesLoader.exception.getMessage());
                textViewConError.setVisibility(View.VISIBLE);
                progresBar.setVisibility(View.GONE);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering and then asking for an immediate notification delivers the latest response,
        // so a download that progressed or ended while paused is reflected at once.
        Subject subject = (getApplication() instanceof Subject ? (Subject) getApplication() : null);

        if (subject != null) {
            subject.addObserver(BibleApplication.SERVICE_LOAD_BIBLE, this);
            subject.notifyObserver(BibleApplication.SERVICE_LOAD_BIBLE, this);
        }
    }

    @Override
    protected void onPause() {
        // Stamped before removing the observer, so any response produced while paused is newer and
        // is reported on resume.
        timestampUnregistration = System.currentTimeMillis();
        Subject subject = (getApplication() instanceof Subject ? (Subject) getApplication() : null);

        if (subject != null) {
            subject.removeObserver(BibleApplication.SERVICE_LOAD_BIBLE, this);
        }

        super.onPause();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_SAVE_TIMESTAMP_STATE, timestampUnregistration);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The loader and map survive the configuration change; the new instance picks them up in
        // onCreate.
        return new AssociatedData(downloadedBibleInfos, filesLoader);
    }

    @Override
    protected void onDestroy() {
        // Detaches the activity so that a task finishing later does not update views of a
        // destroyed activity.
        filesLoader.unregisterActivity();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With the error shown there is no navigation, so back leaves directly.
        if (textViewConError.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            // goOut returns false only at the root, which is where the double-press rule applies.
            if (!filesLoader.goOut()) {
                if (exitActivity) {
                    super.onBackPressed();
                } else {
                    exitActivity = true;
                    // Resets the flag after 1000 ms, so the second press must come within one
                    // second.
                    listView.postDelayed(new Runnable() {
                        public void run() {
                            exitActivity = false;
                        }
                    }, 1000L);
                    Toast.makeText(this, R.string.string_exit_double_click, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected boolean onFinish(int resultCode, Intent intent) {
        if (filesLoader != null) {
            // The running task is cancelled before the current folder is saved for the next start.
            filesLoader.cancelLoading();
        }

        // The saved folder is read back in onCreate; a null value makes the next start open the
        // root.
        getPreferences(MODE_PRIVATE).edit().putString(KEY_LAST_OPENED_PATH, filesLoader != null ? filesLoader.currentFolder : null).apply();

        return super.onFinish(resultCode, intent);
    }

    private static final String KEY_SAVE_TIMESTAMP_STATE = "save_timestamp_state";

    private static final String KEY_LAST_OPENED_PATH = "last_opened_path";

    private static final String KEY_LAST_DEST_LOCATION_SAVE = "key_last_dest_location";


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS:
                // Returning true from onSearchRequested keeps the search key from acting while the
                // dialog is shown.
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
                // The dialog cannot be dismissed by back or an outside touch; the neutral button
                // asks the application to cancel the load service, and update() then dismisses the
                // dialog when a final state arrives.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getResources().getText(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BibleApplication app = (getApplication() instanceof BibleApplication ? (BibleApplication) getApplication() : null);

                        if (app != null) {
                            app.cancelService(BibleApplication.SERVICE_LOAD_BIBLE, false);
                        }
                    }
                });

                dialog = mProgressDialog;
                break;
            case DIALOG_CONFIRM_DOWNLOAD:
                // One listener serves both buttons and the cancel event; cancelling is handled as
                // the negative button.
                class DownloadDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        Spinner spinner = (Spinner) alertDialog.findViewById(R.id.spinnerDestLocation);

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // No connection only shows a message; fileToDownload stays set, so
                                // trying again in the same dialog is possible.
                                if (!NetworkUtils.isOnline(LoadModuleActivity.this)) {
                                    Toast.makeText(LoadModuleActivity.this, R.string.load_module_no_connection, Toast.LENGTH_LONG).show();
                                } else {
                                    // A download starts only with a file chosen and a destination
                                    // selected in the spinner.
                                    if ((filesLoader != null) && (filesLoader.fileToDownload != null) && (spinner.getSelectedItem() != null)) {
                                        startLoading(filesLoader.fileToDownload, ((LocationSpinnerItem) spinner.getSelectedItem()).getAppFolder());
                                    }
                                }

                                break;
                            default:
                                if (filesLoader != null) {
                                    // Any choice other than download forgets the chosen file.
                                    filesLoader.fileToDownload = null;
                                }
                        }

                        ((ScrollView) alertDialog.findViewById(R.id.scrollView1)).fullScroll(View.FOCUS_UP);
                    }
                }

                DownloadDialogListener listener = new DownloadDialogListener();

                // onCreateDialog builds this view once per dialog id; the per-file contents and
                // spinner items are filled in onPrepareDialog each time it is shown.
                View view = LayoutInflater.from(this).inflate(R.layout.download_module_info_layout, null);
                ((Spinner) view.findViewById(R.id.spinnerDestLocation)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Every selection is saved, including the one made by setSelection in
                        // onPrepareDialog, so the last destination is preselected next time.
                        getPreferences(MODE_PRIVATE).edit().putString(KEY_LAST_DEST_LOCATION_SAVE, ((LocationSpinnerItem) parent.getItemAtPosition(position)).getAppFolder().getPath()).apply();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // do nothing
                    }
                });

                dialog = new AlertDialog.Builder(this)
                        .setIcon(new ShapeDrawable())
                        .setTitle(R.string.menu_download_bible)
                        .setView(view)
                        .setPositiveButton(R.string.alert_dialog_download, listener)
                        .setNegativeButton(R.string.alert_dialog_cancel, listener)
                        .setOnCancelListener(listener)
                        .setCancelable(true)
                        .create();
                break;
            default:
                return null;
        }
        return dialog;
    }

    /**
     * Builds a titled paragraph: the span is applied before the body is appended, so only the
     * title gets the small style. The body starts on a new line, indented by four non-breaking
     * spaces, with surrounding whitespace trimmed.
     */
    private CharSequence createDlgParagraph(int idTitle, String text) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(idTitle));
        ssb.setSpan(new TextAppearanceSpan(this, R.style.TextAppearance_Small), 0, ssb.length(), 0);
        ssb.append("\n\u00A0\u00A0\u00A0\u00A0");
        ssb.append(text.trim());
        return ssb;
    }

    /**
     * Fills the confirmation dialog for the current fileToDownload before each showing and hides
     * description, rights, coverage and source when they are null or blank. The estimated
     * installed size is shown as 2.5 to 5.2 times the download size; for a 10 MB file it reads
     * about 25 MB ~ 52 MB.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_CONFIRM_DOWNLOAD:
                if ((filesLoader != null) && (filesLoader.fileToDownload != null)) {
                    dialog.setTitle(filesLoader.fileToDownload.getName());

                    if ((filesLoader.fileToDownload.getDescription() != null) && (filesLoader.fileToDownload.getDescription().trim().length() != 0)) {
                        ((TextView) dialog.findViewById(R.id.textViewFileDesc)).setText(createDlgParagraph(R.string.download_info_desc, filesLoader.fileToDownload.getDescription()), TextView.BufferType.SPANNABLE);
                        dialog.findViewById(R.id.textViewFileDesc).setVisibility(View.VISIBLE);
                    } else {
                        dialog.findViewById(R.id.textViewFileDesc).setVisibility(View.GONE);
                    }

                    if ((filesLoader.fileToDownload.getRights() != null) && (filesLoader.fileToDownload.getRights().trim().length() != 0)) {
                        ((TextView) dialog.findViewById(R.id.textViewFileRights)).setText(createDlgParagraph(R.string.download_info_rights, filesLoader.fileToDownload.getRights()), TextView.BufferType.SPANNABLE);
                        dialog.findViewById(R.id.textViewFileRights).setVisibility(View.VISIBLE);
                    } else {
                        dialog.findViewById(R.id.textViewFileRights).setVisibility(View.GONE);
                    }

                    if ((filesLoader.fileToDownload.getCoverage() != null) && (filesLoader.fileToDownload.getCoverage().trim().length() != 0)) {
                        ((TextView) dialog.findViewById(R.id.textViewFileCoverage)).setText(createDlgParagraph(R.string.download_info_coverage, filesLoader.fileToDownload.getCoverage()), TextView.BufferType.SPANNABLE);
                        dialog.findViewById(R.id.textViewFileCoverage).setVisibility(View.VISIBLE);
                    } else {
                        dialog.findViewById(R.id.textViewFileCoverage).setVisibility(View.GONE);
                    }

                    if ((filesLoader.fileToDownload.getSource() != null) && (filesLoader.fileToDownload.getSource().trim().length() != 0)) {
                        ((TextView) dialog.findViewById(R.id.textViewFileSource)).setText(createDlgParagraph(R.string.download_info_source, filesLoader.fileToDownload.getSource()), TextView.BufferType.SPANNABLE);
                        dialog.findViewById(R.id.textViewFileSource).setVisibility(View.VISIBLE);
                    } else {
                        dialog.findViewById(R.id.textViewFileSource).setVisibility(View.GONE);
                    }

                    ((TextView) dialog.findViewById(R.id.textViewFileSize)).setText(createDlgParagraph(R.string.download_info_download_size, FileUtil.formatSize(filesLoader.fileToDownload.getSize())), TextView.BufferType.SPANNABLE);
                    ((TextView) dialog.findViewById(R.id.textViewFileEstimatedSize)).setText(createDlgParagraph(R.string.download_info_estimated_size, FileUtil.formatSize((long) (filesLoader.fileToDownload.getSize() * 2.5f)) + " ~ " + FileUtil.formatSize((long) (filesLoader.fileToDownload.getSize() * 5.2f))), TextView.BufferType.SPANNABLE);

                    final Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    // A match means the module was downloaded before; the button then reads as an
                    // override, and the names of the bibles that will be replaced are listed.
                    final DownloadedBibleInfo info = downloadedBibleInfos.get(DownloadModuleHelper.getPath(filesLoader.fileToDownload));
                    final TextView textViewOverrideBibles = (TextView) dialog.findViewById(R.id.textViewOverrideBibles);

                    if (info == null) {
                        button.setText(R.string.alert_dialog_download);
                        textViewOverrideBibles.setVisibility(View.GONE);
                    } else {
                        button.setText(R.string.alert_dialog_download_override);
                        textViewOverrideBibles.setVisibility(View.VISIBLE);
                        textViewOverrideBibles.setText(getString(R.string.download_info_override_bible, StringUtils.arrayToString(info.biblesNames, "; ", "\"", "\"") + " "));
                    }

                    Spinner spinnerDestLocation = (Spinner) dialog.findViewById(R.id.spinnerDestLocation);
                    // Restores the destination saved by the spinner's selection listener; idx
                    // stays 0, the first folder, when no saved path matches.
                    String selectedPath = getPreferences(MODE_PRIVATE).getString(KEY_LAST_DEST_LOCATION_SAVE, null);
                    int idx = 0;
                    List<LocationSpinnerItem> items = new ArrayList<>();


                    // The items are rebuilt from the current app folders on every showing, so the
                    // list follows changes in available storage.
                    for (AppFolder folder : AppFolder.getAppFolders(this)) {
                        items.add(new LocationSpinnerItem(folder, (ActivityUtilities.getStringForAppFolder(getResources(), folder))));

                        if (folder.getPath().equals(selectedPath)) {
                            // The position of the item just added, which is the matching folder.
                            idx = items.size() - 1;
                        }
                    }

                    ArrayAdapter<LocationSpinnerItem> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
                    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spinnerDestLocation.setAdapter(spinnerAdapter);
                    spinnerDestLocation.setSelection(idx);
                }
                break;
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * Handles only load-service responses. Final states close the progress dialog, and when the
     * response is newer than the last one handled they show its message and refresh the installed
     * markers. Running states update the dialog only while it is showing.
     */
    @Override
    public void update(ServiceResponse response) {
        if (response == null || response.getIdServise() != BibleApplication.SERVICE_LOAD_BIBLE || !(response instanceof LoadBibleResponse)) {
            return;
        }
        LoadBibleResponse rsp = ((LoadBibleResponse) response);

        switch (rsp.getServiceState()) {
            case Canceled:
            case Failed:
            case Finished:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    // Reset after dismissing so the next download starts from an empty bar.
                    mProgressDialog.setProgress(0);
                    mProgressDialog.setMessage("");
                }

                if (timestampUnregistration < rsp.getTimestamp()) {
                    // Moving the mark to now stops the same final response, delivered again by
                    // notifyObserver on resume, from repeating the toast.
                    timestampUnregistration = System.currentTimeMillis();

                    if (rsp.getMessage() != null) {
                        Toast.makeText(this, rsp.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    // The download may have added or replaced bibles, so the map is rebuilt and
                    // the rows redrawn to update their flags.
                    reloadDownloadedBibleInfo();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case Running:
                if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                    return;
                }

                // The fraction is rounded onto the 0 to 100 scale, for example 0.456 gives 46.
                mProgressDialog.setProgress(Math.round(rsp.getProgress() * MAX_PROGRESS));
                mProgressDialog.setMessage(rsp.getActivity() != null ? rsp.getActivity() : "");

                break;
        }
    }

    /**
     * Starts a download into the chosen folder. Only one load service may run at a time: when one
     * is running, or the application is not a Subject, a short message is shown instead. The
     * progress dialog opens only if the application accepts the request.
     */
    private void startLoading(DFile dFile, AppFolder appFolder) {
        Subject application = (getApplication() instanceof Subject ? (Subject) getApplication() : null);

        if ((application == null) || application.isRunningService(BibleApplication.SERVICE_LOAD_BIBLE)) {
            Toast.makeText(this, R.string.cannot_start_operation, Toast.LENGTH_SHORT).show();
            return;
        }

        String path = DownloadModuleHelper.getPath(dFile);
        LoadBibleRequest request = new LoadBibleRequest(BibleApplication.SERVICE_LOAD_BIBLE);

        request.setSourceDownloadUrlBible(DownloadModuleHelper.getDownloadFileURL(dFile));
        request.setAppFolder(appFolder);
        request.setSelectedBiblePaths(null);

        // The token is the module path, a newline and the modification time;
        // reloadDownloadedBibleInfo splits it at the last newline and compares the time part with
        // the listing.
        request.setDownloadToken(path + "\n" + dFile.getModified());

        // When the module was downloaded before, the bibles installed from it are passed for
        // deletion, so the new copy replaces them.
        if (downloadedBibleInfos.get(path) != null) {
            request.setBiblesToDelete(downloadedBibleInfos.get(path).biblesIds);
        }

        if (application.startService(request)) {
            showDialog(DIALOG_PROGRESS);
        }
    }

    /**
     * Rebuilds the installed-module map from every stored bible that has a download token. Bibles
     * are grouped by the path part of the token, so one module that installed several bibles gives
     * one entry. The map is cleared and refilled in place, so the same instance stays held by
     * AssociatedData. A database error leaves the map as it was and shows a message.
     */
    private void reloadDownloadedBibleInfo() {
        try {
            if (downloadedBibleInfos == null) {
                downloadedBibleInfos = new HashMap<>();
            }

            List<BibleInfo> infos = ((DbProvider) getApplication()).getAppDbHelper().getBibleInfoDao().queryBuilder().where().isNotNull("downloadToken").query();
            Map<String, List<BibleInfo>> infosByToken = new HashMap<>();

            for (BibleInfo bi : infos) {
                // For a token "m/x.zip\n1500" the key is "m/x.zip".
                String token = bi.getDownloadToken().substring(0, bi.getDownloadToken().lastIndexOf("\n"));
                List<BibleInfo> bis = infosByToken.get(token);

                if (bis == null) {
                    infosByToken.put(token, (bis = new ArrayList<BibleInfo>()));
                }

                bis.add(bi);
            }

            downloadedBibleInfos.clear();

            for (String token : infosByToken.keySet()) {
                List<BibleInfo> bis = infosByToken.get(token);

                DownloadedBibleInfo downloadedInfo = new DownloadedBibleInfo();

                // The text after the key and its newline, "1500" in the example; it is taken from
                // the first bible of the group.
                downloadedInfo.modified = bis.get(0).getDownloadToken().substring(token.length() + 1);
                downloadedInfo.biblesNames = new String[bis.size()];
                downloadedInfo.biblesIds = new int[bis.size()];

                for (int i = 0; i < bis.size(); i++) {
                    downloadedInfo.biblesNames[i] = bis.get(i).getName();
                    downloadedInfo.biblesIds[i] = bis.get(i).getId();
                }

                downloadedBibleInfos.put(token, downloadedInfo);
            }
        } catch (SQLException e) {
            Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
            Log.e("DB ERROR", e.getMessage(), e);
        }
    }

    /**
     * Bibles installed from one module: ids and names are parallel arrays of the same length, and
     * modified is the time part of their download token.
     */
    private static class DownloadedBibleInfo {
        private int[] biblesIds;
        private String[] biblesNames;
        private String modified;
    }

    /**
     * Carries the map and the loader across a configuration change through
     * onRetainNonConfigurationInstance.
     */
    private static class AssociatedData {
        private final Map<String, DownloadedBibleInfo> downloadedBibleInfos;
        private final FilesLoader filesLoader;

        private AssociatedData(Map<String, DownloadedBibleInfo> downloadedBibleInfos, FilesLoader filesLoader) {
            this.downloadedBibleInfos = downloadedBibleInfos;
            this.filesLoader = filesLoader;
        }
    }

    /**
     * Navigation state and the latest listing, independent of any activity instance, so a running
     * task can finish after a rotation and still reach the new activity. Each load clears the
     * listing and error, and its task fills one of them and clears retrieving.
     */
    private static class FilesLoader {

        private RetrieveAsyncTask task;

        private final BibleApplication app;
        private final String rootFolderName;

        private LoadModuleActivity activity;

        private String currentFolder;
        private String previousFolder;
        /**
         * Deepest folder visited on the current branch; goIn and getChildName walk back down
         * toward it.
         */
        private String deepestFolder;

        private List<DItem> items;
        private Exception exception;
        /**
         * While true, each load checks connectivity, supported version and server updates first.
         * It becomes false after the first load that ends without an exception and stays false.
         */
        private boolean needCheckUpdates;
        private boolean retrieving = false;

        /**
         * The file whose confirmation dialog is open; cleared when the dialog is declined.
         */
        private DFile fileToDownload;

        private FilesLoader(BibleApplication app, String rootFolderName) {
            this.app = app;
            this.rootFolderName = rootFolderName;

            this.activity = null;
            this.currentFolder = null;
            this.previousFolder = null;
            this.needCheckUpdates = true;
            this.items = null;
            this.exception = null;
            this.task = null;
            this.fileToDownload = null;
        }

        private boolean isLoading(){
            return retrieving;
        }

        /**
         * Cancels without interrupting, so onCancelled runs on the main thread instead of
         * onPostExecute.
         */
        private void cancelLoading() {
            if (task != null && AsyncTask.Status.RUNNING.equals(task.getStatus())) {
                task.cancel(false);
            }
        }

        /**
         * Starts loading a folder. The order matters: the state is changed and the progress view
         * shown before the old task is cancelled, so the old task's onCancelled sees a newer task
         * and leaves this state alone.
         */
        private void startLoading(String folderToLoad) {
            previousFolder = currentFolder;
            currentFolder = folderToLoad;
            // The deepest folder is kept while the new folder is one of its prefixes: with deepest
            // "a/b/c", loading "a/b" keeps it, but loading "a/d" replaces it with "a/d". A null
            // folder replaces it only when none is set.
            if ((deepestFolder == null) || ((folderToLoad != null) && (!deepestFolder.startsWith(folderToLoad)))) {
                deepestFolder = folderToLoad;
            }

            items = null;
            exception = null;

            retrieving = true;
            notifyListChange();

            cancelLoading();

            // An AsyncTask runs once, so a new task is made unless the existing one has never been
            // started.
            this.task = (task == null || task.getStatus().equals(AsyncTask.Status.FINISHED) || task.isCancelled()) ? new RetrieveAsyncTask(this) : task;
            task.executeOnExecutor(BibleApplication.THREAD_POOL_EXECUTOR, folderToLoad);
        }

        private boolean goOut() {
            // Null or empty means the root, where there is no parent.
            if ((currentFolder == null) || (currentFolder.length() == 0)) {
                return false;
            }

            startLoading(DownloadModuleHelper.getParentPath(currentFolder));

            return true;
        }

        private boolean goIn() {
            // Null when the current folder is already the deepest one.
            String childPath = DownloadModuleHelper.getDeeperFolder(currentFolder, deepestFolder);

            if (childPath == null) {
                return false;
            }

            startLoading(childPath);

            return true;
        }

        /**
         * Null at the root, which disables the parent label; a parent with an empty name is shown
         * as the root label.
         */
        private String getParentName() {
            if ((currentFolder == null) || (currentFolder.length() == 0)) {
                return null;
            }

            String name = DownloadModuleHelper.getParentFolderName(currentFolder);

            return (name == null || name.length() == 0) ? rootFolderName : name;
        }

        /**
         * The root has no name of its own, so the root label is shown.
         */
        private String getCurrentName() {
            String name = DownloadModuleHelper.getFolderName(currentFolder);

            return (name == null || name.length() == 0) ? rootFolderName : name;
        }

        private String getChildName() {
            String childPath = DownloadModuleHelper.getDeeperFolder(currentFolder, deepestFolder);

            if (childPath == null) {
                return null;
            }

            return DownloadModuleHelper.getFolderName(childPath);
        }

        private void unregisterActivity() {
            this.activity = null;
        }

        private void registerActivity(LoadModuleActivity activity) {
            this.activity = activity;
            notifyListChange();
        }

        private void notifyListChange(){
            if((activity != null)){
                activity.notifyAdapter();
            }
        }
    }

    /**
     * Fetches one folder listing off the main thread. The first load, and each load after a failed
     * one, may also refresh the catalog from the server and redirect to its default folder.
     * Results and failures are written back into the loader on the main thread.
     */
    private static class RetrieveAsyncTask extends AsyncTask<String, Void, RetrieveAsyncTask.RetrieveTaskResult> {

        private final FilesLoader filesLoader;
        private Exception thrownException;

        private RetrieveAsyncTask(FilesLoader filesLoader) {
            this.filesLoader = filesLoader;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // A task already replaced by a newer load leaves that load's state alone.
            if (filesLoader.task != this) {
                return;
            }

            this.filesLoader.items = null;
            // The error from the background run, if any; a plain cancellation leaves it null.
            this.filesLoader.exception = thrownException;
            this.filesLoader.retrieving = false;

            filesLoader.notifyListChange();
        }

        @Override
        protected void onPostExecute(RetrieveTaskResult result) {
            super.onPostExecute(result);

            // After the catalog was refreshed the navigation starts over at the default folder,
            // with no previous folder to select and no deeper branch.
            if (result.wasUpdate) {
                filesLoader.previousFolder = null;
                filesLoader.currentFolder = result.queriedPath;
                filesLoader.deepestFolder = result.queriedPath;
            }

            filesLoader.items = result.items;
            filesLoader.exception = thrownException;
            filesLoader.retrieving = false;
            // Once a load ends without an exception, later loads skip the update check.
            filesLoader.needCheckUpdates = filesLoader.needCheckUpdates && (filesLoader.exception != null);

            this.filesLoader.notifyListChange();
        }

        @Override
        protected RetrieveTaskResult doInBackground(String... params) {
            // The requested folder; it may be replaced by the default folder when updates were
            // applied.
            String queriedPath = params != null && params.length > 0 ? params[0] : null;
            DownloadModuleHelper helper;
            List<DItem> items;

            boolean wasUpdate = false;

            try {
                helper = filesLoader.app.getDownloadModuleHelper();

                if (filesLoader.needCheckUpdates) {
                    if (!NetworkUtils.isOnline(this.filesLoader.app)) {
                        // Connectivity is checked only together with updates; a later load reports
                        // its own failure through the catch below.
                        throw new Exception(filesLoader.app.getString(R.string.load_module_no_connection));
                    }

                    if (!helper.checkSupportedAppVersion()) {
                        throw new Exception(filesLoader.app.getString(R.string.load_module_supported_app_version, "3.1.7"));
                    }

                    // When the server has newer data, the catalog is refreshed and the listing
                    // switches to the default folder.
                    if (helper.checkUpdates()) {
                        helper.updateItems();
                        wasUpdate = true;
                        DFolder defaultFolder = helper.retrieveDefaultFolder();
                        queriedPath = defaultFolder != null ? defaultFolder.getPath() : null;
                    }
                }

                items = helper.retrieveItems(queriedPath);
            } catch (Exception e) {
                thrownException = e;
                items = null;
            }

            return new RetrieveTaskResult(queriedPath, items, wasUpdate);
        }

        /**
         * Bundles the path actually listed, the items (null on failure) and whether the catalog
         * was refreshed.
         */
        static class RetrieveTaskResult {
            private String queriedPath;
            private List<DItem> items;
            private boolean wasUpdate;

            private RetrieveTaskResult(String queriedPath, List<DItem> items, boolean wasUpdate) {
                this.queriedPath = queriedPath;
                this.items = items;
                this.wasUpdate = wasUpdate;
            }
        }
    }

    /**
     * Renders folders and files in one list; folder rows show their bible count, and file rows
     * show size, date and whether the module is installed.
     */
    private class ModuleAdapter extends ArrayAdapter<DItem> {

        private Context context;
        private int layoutResource;
        private List<DItem> items;

        private ModuleAdapter(Context context, List<DItem> items) {
            super(context, R.layout.load_module_row, items);
            this.context = context;
            this.layoutResource = R.layout.load_module_row;
            this.items = items;
        }

        @Override
        public DItem getItem(int position) {
            // Reads from the list given at construction, the same one the loader published.
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Recycled rows are reused; a new row is inflated only when none is given.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutResource, null);
            }

            DItem item = items.get(position);

            if (item != null) {

                TextView textViewName = (TextView) row.findViewById(R.id.textViewName);
                TextView textViewDescription = (TextView) row.findViewById(R.id.textViewDescription);
                TextView textViewModified = (TextView) row.findViewById(R.id.textViewModified);
                TextView textViewSize = (TextView) row.findViewById(R.id.textViewSize);
                TextView textViewFlag = (TextView) row.findViewById(R.id.textViewFlag);
                ImageView icon = (ImageView) row.findViewById(R.id.icon);


                if (item instanceof DFolder) {
                    DFolder folder = (DFolder) item;
                    // Folders on the path to the deepest visited folder get the opened icon, so
                    // the branch that goIn follows is visible.
                    icon.setImageResource((filesLoader.deepestFolder != null) && (folder.getPath() != null) && filesLoader.deepestFolder.startsWith(folder.getPath()) ? R.drawable.ic_action_opened_folder : R.drawable.ic_action_folder);
                    textViewName.setText(DownloadModuleHelper.getFolderName(folder.getPath()));
                    textViewDescription.setVisibility(View.GONE);
                    textViewModified.setText(getString(R.string.string_folder));
                    textViewSize.setText(String.format(Locale.getDefault(), "%d", folder.getCountBibles()));

                    textViewFlag.setVisibility(View.GONE);
                } else {
                    DFile file = (DFile) item;
                    String filePath = DownloadModuleHelper.getPath(file);

                    icon.setImageResource(R.drawable.ic_action_book);
                    textViewName.setText(file.getName());

                    // The description row is shown only when a description exists; a leading tab
                    // indents it.
                    if (file.getDescription() != null) {
                        textViewDescription.setVisibility(View.VISIBLE);
                        textViewDescription.setText("\t" + file.getDescription());
                    } else {
                        textViewDescription.setVisibility(View.GONE);
                    }

                    textViewModified.setText(dateFormatter.format(file.getModified()));
                    textViewSize.setText(FileUtil.formatSize(file.getSize()));

                    // An installed module is flagged: the same modification time reads as
                    // downloaded in blue, and a different one as an older version in orange.
                    if (downloadedBibleInfos.containsKey(filePath)) {
                        textViewFlag.setVisibility(View.VISIBLE);

                        if (downloadedBibleInfos.get(filePath).modified.equals(Long.toString(file.getModified()))) {
                            textViewFlag.setText(R.string.load_module_downloaded);
                            textViewFlag.setTextColor(LoadModuleActivity.this.getResources().getColor(android.R.color.holo_blue_light));
                        } else {
                            textViewFlag.setText(R.string.load_module_downloaded_older_version);
                            textViewFlag.setTextColor(LoadModuleActivity.this.getResources().getColor(android.R.color.holo_orange_light));
                        }
                    } else {
                        textViewFlag.setVisibility(View.GONE);
                    }
                }
            }

            return row;
        }

        /**
         * Returns the first folder row whose path is a prefix of the given path, or -1; the path
         * must not be null.
         */
        private int getPosition(String path){
            for(int i = 0; i < items.size(); i++){
                if(items.get(i) instanceof DFolder && path.startsWith(((DFolder)items.get(i)).getPath())){
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * A title bar with parent, current and child folder labels plus an exit button, which reports
     * presses as button ids to one listener. It accepts a single child, the bar layout it inflates
     * into itself.
     */
    private static class LoadModuleBarView extends LinearLayout {
        private static final int BUTTON_PARENT = 1;
        private static final int BUTTON_CURRENT = 2;
        private static final int BUTTON_CHILD = 3;
        private static final int BUTTON_EXIT = 4;

        private TextView textViewCurrent;
        private TextView textViewParent;
        private TextView textViewChild;
        private View buttonExit;

        private OnLoadModuleBarClickListener listener;

        private LoadModuleBarView(Context context) {
            super(context);
            init();
            processAttributes(null);
        }

        private LoadModuleBarView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
            processAttributes(attrs);
        }

        /**
         * View references are taken before Utils.removeAllIds runs on the inflated tree;
         * getIdButton then tells the buttons apart by those references.
         */
        private void init() {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.load_module_bar, this, true);
            setViewsReferences(v);
            Utils.removeAllIds(v);
        }

        private void processAttributes(AttributeSet attrs) {
        }

        /**
         * A null name disables its label, so there is nothing to press at the root or when no
         * deeper folder is known.
         */
        private void setTexts(String parentName, String currentName, String childName) {
            textViewParent.setText(parentName);
            textViewParent.setEnabled(parentName != null);
            textViewCurrent.setText(currentName);
            textViewChild.setText(childName);
            textViewChild.setEnabled(childName != null);
        }

        private interface OnLoadModuleBarClickListener {
            void onClick(LoadModuleBarView fileBarView, int idButton);

            boolean onLongClick(LoadModuleBarView fileBarView, int idButton);
        }

        private void setOnFileBarClickListener(OnLoadModuleBarClickListener l) {
            listener = l;
        }

        private void setViewsReferences(View view) {
            textViewParent = (TextView) findViewById(R.id.button1);
            textViewCurrent = (TextView) findViewById(R.id.button2);
            textViewChild = (TextView) findViewById(R.id.button3);
            buttonExit = findViewById(R.id.buttonExit);

            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener must be set before the first press; setOnFileBarClickListener
                    // does this in onCreate.
                    listener.onClick(LoadModuleBarView.this, getIdButton(v));
                }
            };

            textViewParent.setOnClickListener(clickListener);
            textViewCurrent.setOnClickListener(clickListener);
            textViewChild.setOnClickListener(clickListener);
            buttonExit.setOnClickListener(clickListener);

            OnLongClickListener longClickListener = new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return listener.onLongClick(LoadModuleBarView.this, getIdButton(v));
                }
            };

            textViewParent.setOnLongClickListener(longClickListener);
            textViewCurrent.setOnLongClickListener(longClickListener);
            textViewChild.setOnLongClickListener(longClickListener);
            buttonExit.setOnLongClickListener(longClickListener);
        }

        /**
         * Returns 0 for a view that is none of the four buttons, which the activity's handlers
         * ignore.
         */
        private int getIdButton(View v) {
            if (textViewParent.equals(v)) {
                return BUTTON_PARENT;
            } else if (textViewCurrent.equals(v)) {
                return BUTTON_CURRENT;
            } else if (textViewChild.equals(v)) {
                return BUTTON_CHILD;
            } else if (buttonExit.equals(v)) {
                return BUTTON_EXIT;
            } else {
                return 0;
            }
        }

        /**
         * Every addView overload checks first, so the bar keeps at most one child.
         */
        @Override
        public void addView(View child, int index, ViewGroup.LayoutParams params) {
            checkIfHasChild();
            super.addView(child, index, params);
        }

        @Override
        public void addView(View child, int width, int height) {
            checkIfHasChild();
            super.addView(child, width, height);
        }

        @Override
        public void addView(View child, int index) {
            checkIfHasChild();
            super.addView(child, index);
        }

        @Override
        public void addView(View child, ViewGroup.LayoutParams params) {
            checkIfHasChild();
            super.addView(child, params);
        }

        @Override
        public void addView(View child) {
            checkIfHasChild();
            super.addView(child);
        }

        /**
         * Throws IllegalStateException as soon as any child is present.
         */
        private void checkIfHasChild() {
            if (getChildCount() != 0) {
                throw new IllegalStateException("ColorPickerView cannot has more than 1 child!");
            }
        }
    }
}
