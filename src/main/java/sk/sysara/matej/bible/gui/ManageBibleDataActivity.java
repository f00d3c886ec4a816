/*
 * Shows one Bible database, named by the "key_bible_db_path" extra: its translation name and how
 * many titles, bookmarks, notes and tags it holds, with buttons to export the Bible and to import,
 * export or delete each kind of data. onCreate binds every button to one shared listener, gets the
 * database helper from the application, caches the component-enabled flags in a Bundle, and then
 * fills each section. Import and export buttons start ImportActivity or ExportActivity for a
 * result, and a finished import refreshes only its own section. Delete buttons open a confirmation
 * dialog whose positive button clears the data, reloads the navigator when the same database is
 * open there, and refreshes the section.
 */
package sk.sysara.matej.bible.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.data.TagManager;
import sk.sysara.matej.bible.core.interfaces.DbProvider;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.model.Bible;

/**
 * Activity for managing data (import, export, delete) and displaying some details about selected Bible translation
 */
public class ManageBibleDataActivity extends BaseActivity {

    /**
     * Request codes for startActivityForResult. onActivityResult uses only the import codes; the
     * export codes identify the request but trigger no refresh.
     */
    private static final int ACTIVITY_EXPORT_BIBLE = 1;
    private static final int ACTIVITY_IMPORT_TITLES = 2;
    private static final int ACTIVITY_EXPORT_TITLES = 3;
    private static final int ACTIVITY_IMPORT_BOOKMARKS = 4;
    private static final int ACTIVITY_EXPORT_BOOKMARKS = 5;
    private static final int ACTIVITY_IMPORT_NOTES = 6;
    private static final int ACTIVITY_EXPORT_NOTES = 7;
    private static final int ACTIVITY_IMPORT_TAGS = 8;
    private static final int ACTIVITY_EXPORT_TAGS = 9;

    /**
     * Dialog ids for showDialog and onCreateDialog. They share values with the request codes,
     * which is fine because the two sets are never compared with each other.
     */
    private static final int DIALOG_CONFIRM_DELETE_TITLES = 1;
    private static final int DIALOG_CONFIRM_DELETE_BOOKMARKS = 2;
    private static final int DIALOG_CONFIRM_DELETE_NOTES = 3;
    private static final int DIALOG_CONFIRM_DELETE_TAGS = 4;

    //buttons
    private Button buttonExportBible;
    private Button buttonImportTitles;
    private Button buttonDeleteTitles;
    private Button buttonExportTitles;
    private Button buttonImportBookmarks;
    private Button buttonDeleteBookmarks;
    private Button buttonExportBookmarks;
    private Button buttonImportNotes;
    private Button buttonDeleteNotes;
    private Button buttonExportNotes;
    private Button buttonImportTags;
    private Button buttonDeleteTags;
    private Button buttonExportTags;

    /**
     * Cached component flags under local keys of the form "preference_component_*_enabled". The
     * refresh methods read only this Bundle, so loadPreferences must run before any of them.
     */
    private Bundle loadedPreferencesForComponents;

    /**
     * Helper for the Bible database this screen manages. It is set once in onCreate and used by
     * every refresh and delete.
     */
    private BibleDbHelper bibleDbHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflates the layout first, because every findViewById below and in the refresh methods
        // needs the inflated views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_bible_data_layout);
        setTitle(R.string.title_manage_bible_data);

        buttonExportBible = (Button) findViewById(R.id.buttonExportBible);
        buttonImportTitles = (Button) findViewById(R.id.buttonImportTitles);
        buttonExportTitles = (Button) findViewById(R.id.buttonExportTitles);
        buttonDeleteTitles = (Button) findViewById(R.id.buttonDeleteTitles);
        buttonImportBookmarks = (Button) findViewById(R.id.buttonImportBookmarks);
        buttonExportBookmarks = (Button) findViewById(R.id.buttonExportBookmarks);
        buttonDeleteBookmarks = (Button) findViewById(R.id.buttonDeleteBookmarks);
        buttonImportNotes = (Button) findViewById(R.id.buttonImportNotes);
        buttonExportNotes = (Button) findViewById(R.id.buttonExportNotes);
        buttonDeleteNotes = (Button) findViewById(R.id.buttonDeleteNotes);
        buttonImportTags = (Button) findViewById(R.id.buttonImportTags);
        buttonExportTags = (Button) findViewById(R.id.buttonExportTags);
        buttonDeleteTags = (Button) findViewById(R.id.buttonDeleteTags);

        // One listener serves all thirteen buttons and tells them apart by comparing the clicked
        // view against each field by reference. A new button must be added both here and to the
        // setOnClickListener calls below.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == buttonExportBible) {
                    // Export buttons build the common export intent, add the mode under
                    // "key_export_mode", start it with their own request code, and turn off the
                    // transition animation with overridePendingTransition(0, 0).
                    Intent intent = createIntentForExport();
                    intent.putExtra("key_export_mode", ExportActivity.MODE_EXPORT_BIBLE);
                    startActivityForResult(intent, ACTIVITY_EXPORT_BIBLE);
                    overridePendingTransition(0, 0);
                } else if (v == buttonImportTitles) {
                    // Import buttons add the mode under "key_import_mode". Their request code
                    // later tells onActivityResult which section to recount.
                    Intent intent = createIntentForImport();
                    intent.putExtra("key_import_mode", ImportActivity.MODE_IMPORT_TITLES);
                    startActivityForResult(intent, ACTIVITY_IMPORT_TITLES);
                } else if (v == buttonExportTitles) {
                    Intent intent = createIntentForExport();
                    intent.putExtra("key_export_mode", ExportActivity.MODE_EXPORT_TITLES);
                    startActivityForResult(intent, ACTIVITY_EXPORT_TITLES);
                    overridePendingTransition(0, 0);
                } else if (v == buttonDeleteTitles) {
                    // Delete buttons only open a confirmation dialog. The deletion itself happens
                    // in the positive-button handler built in onCreateDialog.
                    showDialog(DIALOG_CONFIRM_DELETE_TITLES);
                } else if (v == buttonImportBookmarks) {
                    Intent intent = createIntentForImport();
                    intent.putExtra("key_import_mode", ImportActivity.MODE_IMPORT_BOOKMARKS);
                    startActivityForResult(intent, ACTIVITY_IMPORT_BOOKMARKS);
                } else if (v == buttonExportBookmarks) {
                    Intent intent = createIntentForExport();
                    intent.putExtra("key_export_mode", ExportActivity.MODE_EXPORT_BOOKMARKS);
                    startActivityForResult(intent, ACTIVITY_EXPORT_BOOKMARKS);
                    overridePendingTransition(0, 0);
                } else if (v == buttonDeleteBookmarks) {
                    showDialog(DIALOG_CONFIRM_DELETE_BOOKMARKS);
                } else if (v == buttonImportNotes) {
                    Intent intent = createIntentForImport();
                    intent.putExtra("key_import_mode", ImportActivity.MODE_IMPORT_NOTES);
                    startActivityForResult(intent, ACTIVITY_IMPORT_NOTES);
                } else if (v == buttonExportNotes) {
                    Intent intent = createIntentForExport();
                    intent.putExtra("key_export_mode", ExportActivity.MODE_EXPORT_NOTES);
                    startActivityForResult(intent, ACTIVITY_EXPORT_NOTES);
                    overridePendingTransition(0, 0);
                } else if (v == buttonDeleteNotes) {
                    showDialog(DIALOG_CONFIRM_DELETE_NOTES);
                } else if (v == buttonImportTags) {
                    Intent intent = createIntentForImport();
                    intent.putExtra("key_import_mode", ImportActivity.MODE_IMPORT_TAGS);
                    startActivityForResult(intent, ACTIVITY_IMPORT_TAGS);
                } else if (v == buttonExportTags) {
                    Intent intent = createIntentForExport();
                    intent.putExtra("key_export_mode", ExportActivity.MODE_EXPORT_TAGS);
                    startActivityForResult(intent, ACTIVITY_EXPORT_TAGS);
                    overridePendingTransition(0, 0);
                } else if (v == buttonDeleteTags) {
                    showDialog(DIALOG_CONFIRM_DELETE_TAGS);
                }
            }
        };

        buttonExportBible.setOnClickListener(onClickListener);
        buttonImportTitles.setOnClickListener(onClickListener);
        buttonExportTitles.setOnClickListener(onClickListener);
        buttonDeleteTitles.setOnClickListener(onClickListener);
        buttonImportBookmarks.setOnClickListener(onClickListener);
        buttonExportBookmarks.setOnClickListener(onClickListener);
        buttonDeleteBookmarks.setOnClickListener(onClickListener);
        buttonImportNotes.setOnClickListener(onClickListener);
        buttonExportNotes.setOnClickListener(onClickListener);
        buttonDeleteNotes.setOnClickListener(onClickListener);
        buttonImportTags.setOnClickListener(onClickListener);
        buttonExportTags.setOnClickListener(onClickListener);
        buttonDeleteTags.setOnClickListener(onClickListener);

        // The database path comes from the launching intent. The application must implement
        // DbProvider, or this cast throws ClassCastException.
        bibleDbHelper = ((DbProvider) getApplication()).getBibleDbHelper(getIntent().getStringExtra("key_bible_db_path"));
        // Must run before the refresh calls below, which read loadedPreferencesForComponents and
        // would hit a null field otherwise.
        loadPreferences(getSharedPreferences());

        // Fills every section once at start-up. After this, sections refresh only after an import
        // or a delete.
        refreshBibleSection();
        refreshTitlesSection();
        refreshBookmarksSection();
        refreshNotesSection();
        refreshTagsSection();
    }

    /**
     * Shows the translation name from the first Bible row. This method also sets the text that
     * createIntentForExport later turns into a file name.
     */
    private void refreshBibleSection() {
        try {
            // selectColumns("name") loads only the name column. If the table has no rows,
            // queryForFirst yields null and getName throws a NullPointerException. The catch below
            // handles that case too, because it catches Exception.
            Bible bible = bibleDbHelper.getBibleDao().queryBuilder().selectColumns("name").queryForFirst();
            ((TextView) findViewById(R.id.textViewBibleDetail)).setText(bible.getName());
        } catch (Exception e) {
            // On any failure the user sees a toast, the error is logged, and the name text is
            // cleared.
            Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
            Log.e("DB ERROR", e.getMessage(), e);
            ((TextView) findViewById(R.id.textViewBibleDetail)).setText(null);
        }
        // The Bible export button is enabled whether or not the name loaded.
        buttonExportBible.setEnabled(true);
    }

    /**
     * Shows or hides the titles section according to the cached flag. When it is shown, the title
     * count goes into the detail text and enables or disables the export and delete buttons.
     */
    private void refreshTitlesSection() {
        if (loadedPreferencesForComponents.getBoolean("preference_component_titles_enabled")) {
            findViewById(R.id.linearLayoutTitles).setVisibility(View.VISIBLE);

            // Starts at 0 so that a failed count shows "0" and leaves both buttons disabled.
            long count = 0;
            try {
                count = bibleDbHelper.getTitleDao().countOf();
            } catch (SQLException e) {
                Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
                Log.e("DB ERROR", e.getMessage(), e);
            }
            // With an empty table nothing can be exported or deleted, so both buttons turn off
            // when the count is 0.
            buttonExportTitles.setEnabled(count != 0);
            buttonDeleteTitles.setEnabled(count != 0);
            ((TextView) findViewById(R.id.textViewTitlesDetail)).setText(Long.toString(count));
        } else {
            findViewById(R.id.linearLayoutTitles).setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as the titles section, applied to bookmark rows and the bookmark buttons.
     */
    private void refreshBookmarksSection() {
        if (loadedPreferencesForComponents.getBoolean("preference_component_bookmarks_enabled")) {
            findViewById(R.id.linearLayoutBookmarks).setVisibility(View.VISIBLE);

            // Stays 0 if countOf throws, which disables the buttons and shows "0".
            long count = 0;
            try {
                count = bibleDbHelper.getBookmarkDao().countOf();
            } catch (SQLException e) {
                Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
                Log.e("DB ERROR", e.getMessage(), e);
            }
            buttonExportBookmarks.setEnabled(count != 0);
            buttonDeleteBookmarks.setEnabled(count != 0);
            ((TextView) findViewById(R.id.textViewBookmarksDetail)).setText(Long.toString(count));
        } else {
            findViewById(R.id.linearLayoutBookmarks).setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as the titles section, applied to note rows and the note buttons.
     */
    private void refreshNotesSection() {
        if (loadedPreferencesForComponents.getBoolean("preference_component_notes_enabled")) {
            findViewById(R.id.linearLayoutNotes).setVisibility(View.VISIBLE);

            // Stays 0 if countOf throws, which disables the buttons and shows "0".
            long count = 0;
            try {
                count = bibleDbHelper.getNoteDao().countOf();
            } catch (SQLException e) {
                Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
                Log.e("DB ERROR", e.getMessage(), e);
            }
            buttonExportNotes.setEnabled(count != 0);
            buttonDeleteNotes.setEnabled(count != 0);
            ((TextView) findViewById(R.id.textViewNotesDetail)).setText(Long.toString(count));
        } else {
            findViewById(R.id.linearLayoutNotes).setVisibility(View.GONE);
        }
    }

    /**
     * Tags are not counted from a table. They come from the TagManager stored in the first Bible
     * row, and the section shows active and free counts side by side.
     */
    private void refreshTagsSection() {
        if (loadedPreferencesForComponents.getBoolean("preference_component_tags_enabled")) {
            findViewById(R.id.linearLayoutTags).setVisibility(View.VISIBLE);

            int countActiveTags = 0;
            int countFreeTags = 0;
            try {
                // Loads only the tagManager column of the first Bible row. A missing row causes a
                // NullPointerException, which the Exception catch handles, so both counts stay 0.
                TagManager tagManager = bibleDbHelper.getBibleDao().queryBuilder().selectColumns("tagManager").queryForFirst().getTagManager();
                countActiveTags = tagManager.getCountActiveTags();
                // Free tags are the total minus the active ones. For example, a total of 10 with 3
                // active displays 3 created and 7 free.
                countFreeTags = tagManager.getCountTags() - countActiveTags;
            } catch (Exception e) {
                Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
                Log.e("DB ERROR", e.getMessage(), e);
            }
            // Export and delete depend only on the active count. Free tags alone leave both
            // buttons disabled.
            buttonExportTags.setEnabled(countActiveTags != 0);
            buttonDeleteTags.setEnabled(countActiveTags != 0);
            ((TextView) findViewById(R.id.textViewTagsDetail)).setText(getString(R.string.number_created_tags) + ": " + countActiveTags + "   " + getString(R.string.number_free_tags) + ": " + countFreeTags);
        } else {
            findViewById(R.id.linearLayoutTags).setVisibility(View.GONE);
        }
    }

    /**
     * Create intent for import activity.
     * @return intent for import activity with set extra for bible database
     */
    private Intent createIntentForImport() {
        // The import screen receives the database path under the key "key_bible_db_name", not
        // under the key this activity read it from.
        Intent intent = new Intent(this, ImportActivity.class);
        intent.putExtra("key_bible_db_name", getIntent().getStringExtra("key_bible_db_path"));
        return intent;
    }

    /**
     * Create intent for export activity.
     * @return intent for export activity with set extras for bible database and file name
     */
    private Intent createIntentForExport() {
        // Uses the same path extra as createIntentForImport and adds a suggested file name taken
        // from the displayed translation name.
        Intent intent = new Intent(this, ExportActivity.class);
        intent.putExtra("key_bible_db_name", getIntent().getStringExtra("key_bible_db_path"));
        TextView bibleName = ((TextView) findViewById(R.id.textViewBibleDetail));
        if (bibleName != null && bibleName.getText() != null) {
            // Turns double quotes into single quotes and replaces each run of whitespace or of \ /
            // * ? : < > | ` with one space, then trims. For example, Moja "Biblia"/nova becomes
            // Moja 'Biblia' nova.
            intent.putExtra("key_file_name", bibleName.getText().toString().replaceAll("\"", "'").replaceAll("[\\s\\\\/\\*?:<>|\\`]+", " ").trim());
        }
        return intent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reloads the cached flags only when one of the four component keys changes. The visible
        // sections keep their state until a refresh method runs again.
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (key.equals(getString(R.string.pref_key_component_titles_is_enabled)) ||
                key.equals(getString(R.string.pref_key_component_bookmarks_is_enabled)) ||
                key.equals(getString(R.string.pref_key_component_notes_is_enabled)) ||
                key.equals(getString(R.string.pref_key_component_tags_is_enabled))) {
            // Replaces the whole Bundle, so every flag is read afresh from sharedPreferences.
            loadPreferences(sharedPreferences);
        }
    }

    /**
     * Load specified set of preferences of shared preferences.
     * @param sharedPreferences shared preferences to use for loading data
     */
    private void loadPreferences(SharedPreferences sharedPreferences) {
        //components
        loadedPreferencesForComponents = new Bundle();
        // Each flag falls back to its boolean resource default when the preference has never been
        // set. The Bundle key must match the key used by the matching refresh method.
        loadedPreferencesForComponents.putBoolean("preference_component_titles_enabled", sharedPreferences.getBoolean(getString(R.string.pref_key_component_titles_is_enabled), getResources().getBoolean(R.bool.pref_value_component_titles_is_enabled)));
        loadedPreferencesForComponents.putBoolean("preference_component_bookmarks_enabled", sharedPreferences.getBoolean(getString(R.string.pref_key_component_bookmarks_is_enabled), getResources().getBoolean(R.bool.pref_value_component_bookmarks_is_enabled)));
        loadedPreferencesForComponents.putBoolean("preference_component_notes_enabled", sharedPreferences.getBoolean(getString(R.string.pref_key_component_notes_is_enabled), getResources().getBoolean(R.bool.pref_value_component_notes_is_enabled)));
        loadedPreferencesForComponents.putBoolean("preference_component_tags_enabled", sharedPreferences.getBoolean(getString(R.string.pref_key_component_tags_is_enabled), getResources().getBoolean(R.bool.pref_value_component_tags_is_enabled)));
    }

    /**
     * Only imports can change the counts shown, so only they refresh a section. This runs for
     * every result code, including a cancelled import.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Each import code refreshes just its own section. Export codes and unknown codes
            // match no case and change nothing.
            case ACTIVITY_IMPORT_TITLES:
                refreshTitlesSection();
                break;
            case ACTIVITY_IMPORT_BOOKMARKS:
                refreshBookmarksSection();
                break;
            case ACTIVITY_IMPORT_NOTES:
                refreshNotesSection();
                break;
            case ACTIVITY_IMPORT_TAGS:
                refreshTagsSection();
                break;
        }
    }

    /**
     * Builds one confirmation dialog per delete id, with the positive button doing the deletion
     * and the negative button doing nothing. Ids not handled here go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_CONFIRM_DELETE_TITLES:
                // An empty ShapeDrawable serves as the dialog icon.
                return new AlertDialog.Builder(this).setIcon(new ShapeDrawable()).setTitle(R.string.title_delete)
                        .setMessage(R.string.msg_delete_all_for_titles_in_bible)
                        .setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // A delete builder with no where clause removes every title
                                    // row in this database.
                                    bibleDbHelper.getTitleDao().deleteBuilder().delete();
                                } catch (SQLException e) {
                                    // The activity is named explicitly because a plain this here
                                    // would be the anonymous listener, not a Context.
                                    Toast.makeText(ManageBibleDataActivity.this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
                                    Log.e("DB ERROR", e.getMessage(), e);
                                }
                                //reload navigator header if opened bible is affected
                                BibleNavigator nav = ((BibleApplication) getApplication()).getBibleNavigator();
                                // The paths are compared case-insensitively. A match means the
                                // open Bible is the one just changed, so the navigator reopens it
                                // to reload its data.
                                if (bibleDbHelper.getDatabasePath().equalsIgnoreCase(nav.getDbPath())) {
                                    nav.reopenBible();
                                }
                                //reload pb image if opened pb is affected
                                if (nav.getParallelBibles().reloadPB(bibleDbHelper.getDatabasePath(), false)) {
                                    nav.changeState();
                                }
                                // Recounts after the delete. Any SQLException was already
                                // reported, so the count reflects whatever actually remains.
                                refreshTitlesSection();
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_negative, null)
                        .setCancelable(true).create();

            case DIALOG_CONFIRM_DELETE_BOOKMARKS:
                return new AlertDialog.Builder(this).setIcon(new ShapeDrawable()).setTitle(R.string.title_delete)
                        .setMessage(R.string.msg_delete_all_for_bookmarks)
                        .setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Removes every bookmark row. Unlike the other deletes, this
                                    // one leaves the navigator and parallel Bibles untouched and
                                    // only recounts the section.
                                    bibleDbHelper.getBookmarkDao().deleteBuilder().delete();
                                } catch (SQLException e) {
                                    Toast.makeText(ManageBibleDataActivity.this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
                                    Log.e("DB ERROR", e.getMessage(), e);
                                }
                                refreshBookmarksSection();
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_negative, null)
                        .setCancelable(true).create();

            case DIALOG_CONFIRM_DELETE_NOTES:
                return new AlertDialog.Builder(this).setIcon(new ShapeDrawable()).setTitle(R.string.title_delete)
                        .setMessage(R.string.msg_delete_all_for_notes)
                        .setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Removes every note row. The navigator handling that follows
                                    // matches the titles case, including passing false to
                                    // reloadPB.
                                    bibleDbHelper.getNoteDao().deleteBuilder().delete();
                                } catch (SQLException e) {
                                    Toast.makeText(ManageBibleDataActivity.this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
                                    Log.e("DB ERROR", e.getMessage(), e);
                                }
                                //reload navigator header if opened bible is affected
                                BibleNavigator nav = ((BibleApplication) getApplication()).getBibleNavigator();
                                if (bibleDbHelper.getDatabasePath().equalsIgnoreCase(nav.getDbPath())) {
                                    nav.reopenBible();
                                }
                                //reload pb image if opened pb is affected
                                if (nav.getParallelBibles().reloadPB(bibleDbHelper.getDatabasePath(), false)) {
                                    nav.changeState();
                                }
                                refreshNotesSection();
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_negative, null)
                        .setCancelable(true).create();

            case DIALOG_CONFIRM_DELETE_TAGS:
                return new AlertDialog.Builder(this).setIcon(new ShapeDrawable()).setTitle(R.string.title_delete)
                        .setMessage(R.string.msg_delete_all_for_tags)
                        .setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Tags live inside the Bible row, so they are cleared by
                                    // loading the full first row, emptying its TagManager and
                                    // writing the row back with update.
                                    Bible bible = bibleDbHelper.getBibleDao().queryBuilder().queryForFirst();
                                    bible.getTagManager().removeAllTags();
                                    // Without this update the removal would stay in memory only
                                    // and the stored tags would not change.
                                    bibleDbHelper.getBibleDao().update(bible);
                                } catch (SQLException e) {
                                    Toast.makeText(ManageBibleDataActivity.this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
                                    Log.e("DB ERROR", e.getMessage(), e);
                                }
                                //reload navigator header if opened bible is affected
                                BibleNavigator nav = ((BibleApplication) getApplication()).getBibleNavigator();
                                if (bibleDbHelper.getDatabasePath().equalsIgnoreCase(nav.getDbPath())) {
                                    nav.reopenBible();
                                }
                                //reload pb image if opened pb is affected
                                if (nav.getParallelBibles().reloadPB(bibleDbHelper.getDatabasePath(), true)) {
                                    nav.changeState();
                                }
                                // Recounts tags from the stored row. If the update succeeded, the
                                // active count is 0 and both tag buttons turn off.
                                refreshTagsSection();
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_negative, null)
                        .setCancelable(true).create();
        }
        // Lets the superclass handle any dialog id that this activity does not define.
        return super.onCreateDialog(id);
    }
}
