/*
 * Manages the cross reference system component of the app. It shows an enable checkbox, and its
 * enabled state and summary track whether the application's Bible navigator currently has a cross
 * reference system. Confirmation dialogs, built lazily from integer ids in onCreateDialog, recover
 * the system, replace it through ImportActivity, or remove it. Every path that can change whether
 * the system exists re-reads hasCrossReferenceSystem and adjusts the checkbox. Those paths are
 * onCreate, recovery, the import result and removal. After each one, applyState refreshes the
 * enabled state and the summary text, either directly or through onResume.
 */
package sk.sysara.matej.bible.gui.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BasePreferenceActivity;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.CrossReferenceSystem;
import sk.sysara.matej.bible.gui.ImportActivity;

/**
 * An activity for displaying Preferences having possibility to manage (Recover)
 * application components and set basic parameters for those components.
 * 
 */
public class ComponentsPreferencesActivity extends BasePreferenceActivity {

	/**
	 * Dialog id.
	 */
	private static final int DIALOG_CONFIRM_RECOVER_REF_SYSTEM = 0;
	/**
	 * Dialog id.
	 */
	private static final int DIALOG_CONFIRM_REPLACE_REF_SYSTEM = 1;
	/**
	 * Dialog id.
	 */
	private static final int DIALOG_CONFIRM_REMOVE_REF_SYSTEM = 2;

	/**
	 * Activity id.
	 */
	private static final int ACTIVITY_IMPORT_NEW_REF_SYSTEM = 1;
	/**
	 * Activity id.
	 */
	private static final int ACTIVITY_REPLACE_REF_SYSTEM = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_components);
		// With no system present, the checkbox is unchecked here. Because a CheckBoxPreference
		// persists its value, a stored true cannot claim that a missing system is switched on.
		if (!((BibleApplication) getApplication()).getBibleNavigator().hasCrossReferenceSystem()) {
			((CheckBoxPreference) findPreference(getString(R.string.pref_key_component_cross_reference_system_is_enabled)))
					.setChecked(false);
		}

		// manage cross reference system category is not offered
		getPreferenceScreen().removePreference(
				findPreference(getString(R.string.pref_key_categ_manage_cross_reference_system)));

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshing on every resume also covers the return from ImportActivity. Android delivers
		// onActivityResult before onResume, so the summary is rebuilt after the checkbox has been
		// adjusted.
		applyState();
	}

	/**
	 * Tries to recover the essential Cross Reference system.
	 */
	private void recoverEssentialCrossReferenceSystem() {
		BibleApplication application = (BibleApplication) getApplication();
		// The state is captured before restoring so that only a change flips the checkbox. Missing
		// to present checks it, present to missing unchecks it, and an unchanged state keeps the
		// user's own choice.
		boolean hadCrossReferenceSystemBeforeRecovery = application.getBibleNavigator().hasCrossReferenceSystem();
		application.restoreCrossReferencesData();
		if (!hadCrossReferenceSystemBeforeRecovery && application.getBibleNavigator().hasCrossReferenceSystem()) {
			((CheckBoxPreference) findPreference(getString(R.string.pref_key_component_cross_reference_system_is_enabled)))
					.setChecked(true);
		}
		if (hadCrossReferenceSystemBeforeRecovery && !application.getBibleNavigator().hasCrossReferenceSystem()) {
			((CheckBoxPreference) findPreference(getString(R.string.pref_key_component_cross_reference_system_is_enabled)))
					.setChecked(false);
		}
		applyState();
	}

	/**
	 * Starts activity of Import Manager for importing new Cross Reference
	 * system.
	 * 
	 * @param requestCode
	 *            request code for activity.
	 */
	private void startImportActivity(int requestCode) {
		// The request code travels with the intent so that onActivityResult can tell a new import
		// from a replacement. The mode extra tells ImportActivity to import cross references.
		Intent intent = new Intent(ComponentsPreferencesActivity.this, ImportActivity.class);
		intent.putExtra("key_import_mode", ImportActivity.MODE_IMPORT_CROSS_REFERENCES);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is ignored, and both branches only re-check the navigator's current
		// state. A new import checks the box once a system exists, and a replacement unchecks it
		// if none remains. Any other request code does nothing.
		switch (requestCode) {
		case ACTIVITY_IMPORT_NEW_REF_SYSTEM:
			if (((BibleApplication) getApplication()).getBibleNavigator().hasCrossReferenceSystem()) {
				((CheckBoxPreference) findPreference(getString(R.string.pref_key_component_cross_reference_system_is_enabled)))
						.setChecked(true);
			}
			break;
		case ACTIVITY_REPLACE_REF_SYSTEM:
			if (!((BibleApplication) getApplication()).getBibleNavigator().hasCrossReferenceSystem()) {
				((CheckBoxPreference) findPreference(getString(R.string.pref_key_component_cross_reference_system_is_enabled)))
						.setChecked(false);
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CONFIRM_RECOVER_REF_SYSTEM:
			// All three dialogs share one pattern: an empty ShapeDrawable as the icon, and a
			// negative button with no listener, so it only dismisses the dialog. Being cancelable,
			// each dialog can also be dismissed with back, with no action taken.
			dialog = new AlertDialog.Builder(ComponentsPreferencesActivity.this).setIcon(new ShapeDrawable())
					.setMessage(R.string.pref_recovery_cross_reference_system_dialog_msg)
					.setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							recoverEssentialCrossReferenceSystem();
						}
					}).setNegativeButton(R.string.alert_dialog_negative, null).setCancelable(true).create();
			break;
		case DIALOG_CONFIRM_REPLACE_REF_SYSTEM:
			dialog = new AlertDialog.Builder(ComponentsPreferencesActivity.this).setIcon(new ShapeDrawable())
					.setMessage(R.string.pref_replace_cross_reference_system_dialog_msg)
					.setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							startImportActivity(ACTIVITY_REPLACE_REF_SYSTEM);
						}
					}).setNegativeButton(R.string.alert_dialog_negative, null).setCancelable(true).create();
			break;
		case DIALOG_CONFIRM_REMOVE_REF_SYSTEM:
			dialog = new AlertDialog.Builder(ComponentsPreferencesActivity.this).setIcon(new ShapeDrawable())
					.setMessage(R.string.pref_remove_cross_reference_system_dialog_msg)
					.setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							((BibleApplication) getApplication()).getBibleNavigator().cleanUpCrossReferenceSystem();
							getDatabasePath("cross_references.db").delete();
							((CheckBoxPreference) findPreference(getString(R.string.pref_key_component_cross_reference_system_is_enabled)))
									.setChecked(false);
							// Refreshes the enabled state and the summary from the navigator after
							// removal.
							applyState();
						}
					}).setNegativeButton(R.string.alert_dialog_negative, null).setCancelable(true).create();
			break;
		}
		// Any id other than the three constants returns null.
		return dialog;
	}

	/**
	 * Applies state of application.
	 */
	private void applyState() {
		// The checkbox can be toggled only while a system exists. The summary has three lines:
		// name, number of references and formatted database size. When the navigator returns null
		// info, each value is empty but the labels still appear, e.g. "label: " followed by a
		// newline.
		boolean hasCrossReferenceSystem = ((BibleApplication) getApplication()).getBibleNavigator()
				.hasCrossReferenceSystem();
		findPreference(getString(R.string.pref_key_component_cross_reference_system_is_enabled)).setEnabled(
				hasCrossReferenceSystem);
		CrossReferenceSystem.Info info = ((BibleApplication) getApplication()).getBibleNavigator()
				.getCrossReferenceSystemInfo();
		StringBuilder builder = new StringBuilder();
		// name
		builder.append(getString(R.string.cross_reference_system_name));
		builder.append(": ");
		builder.append(info != null ? info.systemName : "");
		builder.append("\n");
		// number refs
		builder.append(getString(R.string.cross_reference_system_number_references));
		builder.append(": ");
		builder.append(info != null ? info.numberReferences : "");
		builder.append("\n");
		// db size
		builder.append(getString(R.string.cross_reference_system_db_size));
		builder.append(": ");
		// FileUtil.formatSize turns the raw dbSize number into display text.
		builder.append(info != null ? FileUtil.formatSize(info.dbSize) : "");
		findPreference(getString(R.string.pref_key_component_cross_reference_system_is_enabled)).setSummary(
				builder.toString());
	}

}
