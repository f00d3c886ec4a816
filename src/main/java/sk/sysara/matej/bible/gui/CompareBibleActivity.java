/*
 * Shows one verse as it reads in several bibles and lets the user jump to any of them. A load is
 * started through the application acting as Subject; the activity, registered as an Observer while
 * resumed, receives progress and results in update(), drives a progress dialog, and stores a
 * finished Comparison in the navigator under comparisonId. loadContent() then rebuilds the list
 * from that stored comparison. Swipes change positionOffset and start a new load, and the Bibles
 * button edits which bibles are comparable through SimpleListActivity and the database.
 * timestampUnregistration filters results: a finished response is applied only when its timestamp
 * is later than that field.
 */
package sk.sysara.matej.bible.gui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.activity.SimpleListActivity;
import sk.sysara.matej.bible.base.utilities.OnGestureListener;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.data.ComparedVerse;
import sk.sysara.matej.bible.core.data.Comparison;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.interfaces.Observer;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.core.localservices.InterBibleLoadRequest;
import sk.sysara.matej.bible.core.localservices.InterBibleLoadResponse;
import sk.sysara.matej.bible.core.localservices.ServiceResponse;
import sk.sysara.matej.bible.db.AppDbHelper;
import sk.sysara.matej.bible.db.model.BibleInfo;

/**
 * Activity for displaying the results of bible comparison.
 *
 */
public class CompareBibleActivity extends BaseListActivity implements Observer {
    /**
     * Saved-state keys for the comparison handle, the result filter time, the cancel button state
     * and the swipe offset.
     */
    private static final String KEY_COMPARISON_ID = "key_comparison_id";
    private static final String KEY_SAVE_TIMESTAMP_STATE = "save_timestamp_state";
    private static final String KEY_ENABLED_CANCEL_BUTTON = "enabled_cancel_button";
    private static final String KEY_POSITION_OFFSET = "position_offset";
    private static final int OPEN_IN_NEW_TAB = Menu.FIRST;
    /**
     * The dialog's maximum; the service's progress is scaled by it, so a progress of 0.374 becomes
     * Math.round(37.4) = 37.
     */
    private static final int MAX_PROGRESS = 100;
    private static final int DIALOG_PROGRESS = 1;
    private static final int ACTIVITY_SELECTION = 0;
    private ListView listView;
    private BibleNavigator navigator;
    private BibleApplication bibleApplication;
    private ProgressDialog progressDialog;
    /**
     * Handle of this activity's comparison in the navigator: created with createComparison,
     * recreated whenever existsComparison fails, and removed in onFinish.
     */
    private int comparisonId;
    /**
     * Set on pause and at each new load; a Finished response whose timestamp is not later than
     * this is ignored.
     */
    private long timestampUnregistration;
    /**
     * Kept in saved state so Cancel stays disabled after one press, even when the dialog is
     * prepared again.
     */
    private boolean enabledCancelButton = true;
    private String bibleDbName = null;
    /**
     * Base position from the intent; swipes never change it and only move positionOffset, which is
     * passed to the service along with it.
     */
    private int position;
    private int positionOffset;
    private OnGestureListener gestureListenerForList;
    private ComparedVerseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        bibleApplication = (getApplication() instanceof BibleApplication ? (BibleApplication) getApplication() : null);
        // The screen needs a navigator with a current BibleInfo; without one it finishes with
        // RESULT_CANCELED.
        navigator = (bibleApplication.getBibleNavigator() != null && bibleApplication.getBibleNavigator().getBibleInfo() != null
                ? bibleApplication
                .getBibleNavigator() : null);
        if (navigator == null) {
            setActivityResult(RESULT_CANCELED);
            finish();
            // Returning here stops the rest of setup from running on an activity that is already
            // finishing.
            return;
        }

        final Intent intent = getIntent();
        position = -1;
        // The bible db name is required; a missing position falls back to new Position().asInt().
        if (intent != null && intent.getStringExtra("key_bible_db_name") != null) {
            bibleDbName = intent.getStringExtra("key_bible_db_name");
            position = intent.getIntExtra("key_position", (new Position()).asInt());
        } else {
            setActivityResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.list_layout);

        setCustomTitleView(R.layout.compare_bible_bar);
        findViewByIdInTitleView(R.id.buttonBibles).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (navigator != null) {
                    // Builds four arrays in the same order as bibleList, so index i in each refers
                    // to the same bible.
                    final List<BibleInfo> bibleList = navigator.bibleDbUtil.getAllBibles(bibleApplication.getAppDbHelper());
                    // With no bibles there is nothing to choose, so no selection screen is opened.
                    if (bibleList == null || bibleList.isEmpty()) return;
                    int id[] = new int[bibleList.size()];
                    boolean checked[] = new boolean[bibleList.size()];
                    String readableName[] = new String[bibleList.size()];
                    String description[] = new String[bibleList.size()];
                    for (int i = 0; i < id.length; i++) {
                        id[i] = bibleList.get(i).getId();
                        checked[i] = bibleList.get(i).isComparable();
                        readableName[i] = bibleList.get(i).getName();
                        description[i] = bibleList.get(i).getLanguage();
                    }
                    final Intent intent = new Intent(CompareBibleActivity.this, SimpleListActivity.class);
                    intent.putExtra("key_activity_identifier", "BibleForComparisonSelection");
                    // multi choice mode
                    intent.putExtra("key_mode", SimpleListActivity.MODE_MULTI_CHOICE);
                    intent.putExtra("key_title_res_id", R.string.title_bibles_for_comparison);
                    intent.putExtra("key_items", SimpleListActivity.createItems(readableName, description, null));
                    intent.putExtra("key_row_res_id", R.layout.bible_for_compare_list_row);
                    intent.putExtra("key_items_selection", checked);
                    intent.putExtra("key_flags", SimpleListActivity.FLAG_FILTER_ENABLED | SimpleListActivity.FLAG_SCROLL_TO_SELECTED_ROW | SimpleListActivity.FLAG_SHOW_CHECKBOX);

                    // The ids travel in the context bundle; onActivityResult reads them back and
                    // pairs id i with selection flag i.
                    final Bundle bundle = new Bundle();
                    bundle.putIntArray("key_identifiers", id);
                    intent.putExtra("key_context_bundle", bundle);

                    startActivityForResult(intent, ACTIVITY_SELECTION);
                }
            }
        });

        final DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        {
            // Swipe threshold in pixels scales with screen density: at 480 dpi it is 480 *
            // 0.23622048, about 113.4 pixels.
            final float MIN_DISTANCE = metrics.densityDpi * 0.23622048F;
            gestureListenerForList = new OnGestureListener(MIN_DISTANCE) {

                @Override
                protected void onSwipeToLeft() {
                    // A left swipe moves the offset up by one and a right swipe moves it down;
                    // either way the list is cleared and a new load starts.
                    positionOffset++;
                    loadNewPosition();
                }

                @Override
                protected void onSwipeToRight() {
                    positionOffset--;
                    loadNewPosition();
                }
            };
        }
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnTouchListener(gestureListenerForList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A touch that ended as a swipe must not also open the row it started on.
                if (gestureListenerForList.isRecognizedGesture()) return;
                openPosition(position, false);
            }
        });

        // After recreation the old comparison may be gone from the navigator, so a new one is
        // made; no load is started here, unlike a fresh start.
        if (savedInstanceState != null) {
            comparisonId = savedInstanceState.getInt(KEY_COMPARISON_ID);
            if (!navigator.existsComparison(comparisonId)) {
                comparisonId = navigator.createComparison();
            }
            timestampUnregistration = savedInstanceState.getLong(KEY_SAVE_TIMESTAMP_STATE, System.currentTimeMillis());
            enabledCancelButton = savedInstanceState.getBoolean(KEY_ENABLED_CANCEL_BUTTON, true);
            positionOffset = savedInstanceState.getInt(KEY_POSITION_OFFSET, 0);
        } else {
            comparisonId = navigator.createComparison();
            timestampUnregistration = System.currentTimeMillis();
            enabledCancelButton = true;
            startInterBibleLoading(position, positionOffset);
        }

        // Shows the stored comparison if there is one, otherwise an empty list with the loading
        // title.
        loadContent();

        registerForContextMenu(listView);
    }

    /**
     * Returns the tapped row's bible db name and verse position to the caller as RESULT_OK;
     * finishing also removes this comparison through onFinish.
     */
    private void openPosition(int aPosition, boolean openInNewTab) {
        final ComparedVerse item = adapter.getItem(aPosition);
        final Intent intent = new Intent();
        intent.putExtra("key_bible_db_name", item.getBibleDbName());
        intent.putExtra("key_position", item.getVerse().getPosition());
        intent.putExtra("key_open_in_new_tab", openInNewTab);
        setActivityResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, OPEN_IN_NEW_TAB, 1, R.string.open_in_new_tab);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the row index in the list, which openPosition looks up in the adapter.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case OPEN_IN_NEW_TAB:
                openPosition(info.position, true);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bibleApplication != null) {
            // The observer is added here and removed in onPause under the same key, so update() is
            // wired up only between resume and pause.
            bibleApplication.addObserver(3, this);
            bibleApplication.notifyObserver(3, this);
        }
        // Recreates the comparison if the navigator lost it while the activity was in the
        // background.
        if (!navigator.existsComparison(comparisonId)) {
            comparisonId = navigator.createComparison();
        }
    }

    @Override
    protected void onPause() {
        // Marks the pause time so that a Finished response stamped at or before this moment is not
        // applied.
        timestampUnregistration = System.currentTimeMillis();
        if (bibleApplication != null) bibleApplication.removeObserver(3, this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_COMPARISON_ID, comparisonId);
        // Stored as a Serializable Long, which getLong in onCreate reads back.
        outState.putSerializable(KEY_SAVE_TIMESTAMP_STATE, timestampUnregistration);
        outState.putBoolean(KEY_ENABLED_CANCEL_BUTTON, enabledCancelButton);
        outState.putInt(KEY_POSITION_OFFSET, positionOffset);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACTIVITY_SELECTION:
                if (resultCode == RESULT_OK) {
                    // Both extras must be present; the loop also relies on resultSelectedItems
                    // being at least as long as identifiers.
                    final boolean[] resultSelectedItems = data.getBooleanArrayExtra("key_items_selection");
                    final int[] identifiers = (data.getBundleExtra("key_context_bundle") != null ? data
                            .getBundleExtra("key_context_bundle") .getIntArray(
                            "key_identifiers") : null);
                    if (resultSelectedItems == null || identifiers == null || navigator == null)
                        break;
                    // Every offered bible ends up in exactly one set, so both true and false flags
                    // are written.
                    final Set<Integer> allIdSelected = new HashSet<Integer>();
                    final Set<Integer> allIdDeselected = new HashSet<Integer>();
                    for (int i = 0; i < identifiers.length; i++) {
                        if (resultSelectedItems[i]) allIdSelected.add(identifiers[i]);
                        else allIdDeselected.add(identifiers[i]);
                    }

                    try {
                        final AppDbHelper dbHelper = bibleApplication.getAppDbHelper();
                        // Two updates set the comparable column: true for the selected ids and
                        // false for the rest.
                        UpdateBuilder<BibleInfo, Integer> ub = dbHelper.getBibleInfoDao().updateBuilder();
                        ub.updateColumnValue("comparable", true);
                        ub.where().in("id", allIdSelected);
                        ub.update();

                        ub = dbHelper.getBibleInfoDao().updateBuilder();
                        ub.updateColumnValue("comparable", false);
                        ub.where().in("id", allIdDeselected);
                        ub.update();

                        // Mirrors the new flag into the navigator's in-memory BibleInfo for the
                        // current bible so it matches the database.
                        if (allIdSelected.contains(navigator.getBibleInfo().getId())) navigator.getBibleInfo().setComparable(true);
                        else if (allIdDeselected.contains(navigator.getBibleInfo().getId())) navigator.getBibleInfo().setComparable(false);

                        // Restarts the load so the list reflects the new set of comparable bibles.
                        loadNewPosition();
                    } catch (SQLException e) {
                        // On a database error the user sees a toast, the error is logged and no
                        // reload happens.
                        Toast.makeText(CompareBibleActivity.this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
                        Log.e("DB ERROR", e.getMessage(), e);
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS:
                progressDialog = new ProgressDialog(this) {
                    // Returning true without starting a search keeps the search key from opening a
                    // search over the dialog.
                    @Override
                    public boolean onSearchRequested() {
                        return true;
                    }
                };
                progressDialog.setTitle(R.string.progress_title_loading);
                {
                    final ShapeDrawable shape = new ShapeDrawable();
                    progressDialog.setIcon(shape);
                }
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(MAX_PROGRESS);
                // Back cannot dismiss the dialog; it closes only when update() sees the load end.
                progressDialog.setCancelable(false);
                // The null listener is replaced in onPrepareDialog by one set on the button view
                // itself, so pressing Cancel does not dismiss the dialog directly.
                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.alert_dialog_cancel), (DialogInterface.OnClickListener) null);

                return progressDialog;
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PROGRESS:
                // Only the dialog this activity created is wired up; the button's enabled state
                // follows the saved flag.
                if (progressDialog.equals(dialog)) {
                    progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(enabledCancelButton);
                    progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (bibleApplication != null) {
                                // Disabling the button first allows only one cancel request; the
                                // dialog closes when update() receives Canceled or Failed.
                                enabledCancelButton = false;
                                v.setEnabled(enabledCancelButton);
                                bibleApplication.cancelService(BibleApplication.SERVICE_INTER_BIBLE_LOAD, true);
                            }
                        }
                    });
                }
        }
    }

    @Override
    protected boolean onFinish(int resultCode, Intent resultData) {
        // The comparison is removed only when the base class accepts the finish.
        if (!super.onFinish(resultCode, resultData)) return false;
        if (navigator != null) navigator.removeComparison(comparisonId);
        return true;
    }

    private void loadNewPosition() {
        // A new timestamp makes any older Finished response stale, and clearing the stored
        // comparison makes loadContent show the loading state until new data arrives.
        timestampUnregistration = System.currentTimeMillis();
        enabledCancelButton = true;
        navigator.setComparison(comparisonId, null);
        loadContent();
        startInterBibleLoading(position, positionOffset);
    }

    private void loadContent() {
        // Without a current bible nothing is shown and the list is left as it was.
        if (navigator == null || navigator.getBibleInfo() == null) {
            return;
        }
        final Comparison comparison = navigator.getComparison(comparisonId);
        // An empty or missing comparison clears the adapter and shows the loading title; otherwise
        // the title becomes the reference of the original verse.
        if (comparison != null && !comparison.isEmpty()) {
            adapter = new ComparedVerseAdapter(comparison);
            listView.setAdapter(adapter);
            setTitle(comparison.getOriginal().getReferenceString());
        } else {
            adapter = null;
            listView.setAdapter(null);
            setTitle(R.string.progress_title_loading);
        }
        refreshEmptyMsgVisibility();
    }

    private void startInterBibleLoading(int aPosition, int aPositionOffset) {
        final Subject subject = (getApplication() instanceof Subject ? (Subject) getApplication() : null);
        // Only one load may run at a time; a second request only shows a toast.
        if (subject == null || subject.isRunningService(BibleApplication.SERVICE_INTER_BIBLE_LOAD)) {
            Toast.makeText(this, R.string.cannot_start_operation, Toast.LENGTH_SHORT).show();
            return;
        }
        final InterBibleLoadRequest serviceRequest = new InterBibleLoadRequest(bibleDbName, aPosition, aPositionOffset);
        // The progress dialog appears only if the service accepted the request.
        if (subject.startService(serviceRequest)) {
            showDialog(DIALOG_PROGRESS);
        }
    }

    @Override
    public void update(ServiceResponse serviceResponse) {
        // Responses from other services or of another type are ignored.
        if (serviceResponse != null && serviceResponse.getIdServise() == BibleApplication.SERVICE_INTER_BIBLE_LOAD && serviceResponse instanceof InterBibleLoadResponse) {
            final InterBibleLoadResponse interBibleLoadResponse = (InterBibleLoadResponse) serviceResponse;
            switch (interBibleLoadResponse.getServiceState()) {
                case Running:
                    // Progress is applied only while the dialog is visible.
                    if (progressDialog == null || !progressDialog.isShowing()) return;
                    progressDialog.setProgress(Math.round(interBibleLoadResponse.getProgress() * MAX_PROGRESS));
                    break;
                case Canceled:
                case Failed:
                    // Canceled or Failed closes the screen with RESULT_CANCELED only if the dialog
                    // was showing; otherwise the response is ignored.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog.setProgress(0);

                        setActivityResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    break;
                case Finished:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog.setProgress(0);
                    }
                    // Example: paused at 1000 and a response stamped 900 is dropped, while one
                    // stamped 1200 is stored, the service state is reset and the list is rebuilt.
                    if (timestampUnregistration < interBibleLoadResponse.getTimestamp()) {
                        timestampUnregistration = System.currentTimeMillis();
                        navigator.setComparison(comparisonId, interBibleLoadResponse.getComparison());
                        bibleApplication.resetStateService(BibleApplication.SERVICE_INTER_BIBLE_LOAD);

                        loadContent();
                    }
                    break;
            }
        }
    }

    /**
     * Lists the original verse first, then the others in comparison order; chapterSize is the
     * original's verse count, which other rows are checked against.
     */
    private class ComparedVerseAdapter extends ArrayAdapter<ComparedVerse> {
        private Comparison comparison;
        private short chapterSize = 0;

        private ComparedVerseAdapter(Comparison aComparison) {
            super(CompareBibleActivity.this, R.layout.compared_verse_row, new ArrayList<ComparedVerse>());
            comparison = aComparison;
            clear();
            if (comparison.getOriginal() != null) {
                add(comparison.getOriginal());
                // The verse count of the original verse's chapter, looked up by its position; it
                // stays 0 when there is no original.
                chapterSize = comparison.getOriginal().getBibleMap().getCountVerse(comparison.getOriginal().getVerse().getPosition());
            }
            for (ComparedVerse comparedVerse : comparison.getOthers()) {
                add(comparedVerse);
            }
        }

        @Override
        public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
            View view = aConvertView;
            if (view == null) {
                final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.compared_verse_row, null);
            }
            final ComparedVerse comparedVerse = getItem(aPosition);
            // The original verse's row gets white at alpha 25 of 255 as its background; every
            // other row is transparent.
            view.setBackground(new ColorDrawable(
                    comparedVerse.equals(comparison.getOriginal()) ? Color.argb(25, Color.red(Color.WHITE), Color.green(Color.WHITE),
                            Color.blue(Color.WHITE)) : Color.TRANSPARENT));
            ((TextView) view.findViewById(R.id.text1)).setText(comparedVerse.getBibleReadableName());
            // The warning shows when this bible counts a different number of verses at that
            // position than the original, for example 30 against 31.
            view.findViewById(R.id.exclamation).setVisibility(
                    chapterSize == comparedVerse.getBibleMap().getCountVerse(comparedVerse.getVerse().getPosition()) ? View.GONE : View.VISIBLE);
            ((TextView) view.findViewById(R.id.text2)).setText("\t" + comparedVerse.getVerse().getText());
            ((TextView) view.findViewById(R.id.text3)).setText(comparedVerse.getLanguage());
            ((TextView) view.findViewById(R.id.text4)).setText(comparedVerse.getReferenceString());
            return view;
        }
    }
}
