/*
 * Wires the tools screen to the import and export activities. Four preferences get fixed intents
 * carrying a mode extra, so tapping them launches preferences import, preferences export, data
 * backup or data recovery without any click listener. The initial-recovery category is removed
 * from the screen in onCreate. A confirmation dialog with id 0 can still be built in
 * onCreateDialog, and its positive button asks the application to restore the bible data.
 */
package sk.sysara.matej.bible.gui.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.preference.Preference;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BasePreferenceActivity;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.gui.ExportActivity;
import sk.sysara.matej.bible.gui.ImportActivity;

/**
 * An activity for displaying Tools preferences.
 * 
 */
public class ToolsPreferencesActivity extends BasePreferenceActivity {

    /**
     * Dialog id.
     */
    private static final int DIALOG_CONFIRM_INITIAL_DATA_RECOVER = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_tools);

        // setIntent makes the preference start the activity on click. The key_import_mode extra
        // selects what ImportActivity imports, the same key the components screen uses for cross
        // references.
        Intent importPreferencesIntent = new Intent(this, ImportActivity.class);
        importPreferencesIntent.putExtra("key_import_mode", ImportActivity.MODE_IMPORT_PREFERENCES);
        Preference importPreferencesPref = findPreference(getString(R.string.pref_key_import_preferences));
        importPreferencesPref.setIntent(importPreferencesIntent);

        Intent exportPreferencesIntent = new Intent(this, ExportActivity.class);
        exportPreferencesIntent.putExtra("key_export_mode", ExportActivity.MODE_EXPORT_PREFERENCES);
        Preference exportPreferencesPref = findPreference(getString(R.string.pref_key_export_preferences));
        exportPreferencesPref.setIntent(exportPreferencesIntent);

        // Backup and recovery reuse ExportActivity and ImportActivity, differing from the
        // preference import and export only in the mode constant.
        Intent systemBackupIntent = new Intent(this, ExportActivity.class);
        systemBackupIntent.putExtra("key_export_mode", ExportActivity.MODE_DATA_BACKUP);
        Preference systemBackupPref = findPreference(getString(R.string.pref_key_system_backup));
        systemBackupPref.setIntent(systemBackupIntent);

        Intent systemRecoveryIntent = new Intent(this, ImportActivity.class);
        systemRecoveryIntent.putExtra("key_import_mode", ImportActivity.MODE_DATA_RECOVERY);
        Preference systemRecoveryPref = findPreference(getString(R.string.pref_key_system_recovery));
        systemRecoveryPref.setIntent(systemRecoveryIntent);

        getPreferenceScreen().removePreference(
                findPreference(getString(R.string.pref_key_categ_system_recovery_initial)));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CONFIRM_INITIAL_DATA_RECOVER:
            // The negative button has no listener and only dismisses the dialog. Being cancelable,
            // it can also be closed with back without restoring anything.
            dialog = new AlertDialog.Builder(ToolsPreferencesActivity.this).setIcon(new ShapeDrawable())
                    .setMessage(R.string.pref_data_recovery_initial_dialog_msg)
                    .setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            recoverEssentialApplicationData();
                        }
                    }).setNegativeButton(R.string.alert_dialog_negative, null).setCancelable(true).create();
            break;
        }
        // Any id other than DIALOG_CONFIRM_INITIAL_DATA_RECOVER returns null.
        return dialog;
    }

    /**
     * Tries to recover the essential application data (bibles).
     */
    private void recoverEssentialApplicationData() {
        BibleApplication application = (BibleApplication) getApplication();
        // Nothing on this screen is refreshed after the restore.
        application.restoreBiblesData();
    }

}
