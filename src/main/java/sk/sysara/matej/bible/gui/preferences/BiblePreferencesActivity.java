/*
 * Root preference screen whose reset entry opens a confirmation dialog. Confirming resets every
 * preference through BiblePreferencesUtil. It then looks up the default theme asset in the
 * "themes" folder and stores its path under the apply-colors key. If such a theme exists, its
 * preferences are imported so the colors match the reset state. The dialog uses the showDialog and
 * onCreateDialog pair, keyed by a single id.
 */
package sk.sysara.matej.bible.gui.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BasePreferenceActivity;
import sk.sysara.matej.bible.core.BiblePreferencesUtil;
import sk.sysara.matej.bible.core.PredefinedPreferencesUtil;

/**
 * Preferences activity representing basic root activity, with 
 * options to go through. 
 *
 */
public class BiblePreferencesActivity extends BasePreferenceActivity {

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_CONFIRM_RESET_PREFERENCES = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_main);
		findPreference(getString(R.string.pref_key_reset_preferences)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A disabled entry opens nothing; both paths return false.
				if(!preference.isEnabled()){
					return false;
				}
				showDialog(DIALOG_CONFIRM_RESET_PREFERENCES);
				return false;
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CONFIRM_RESET_PREFERENCES:
			return new AlertDialog.Builder(BiblePreferencesActivity.this)
				.setIcon(new ShapeDrawable())
				.setMessage(R.string.pref_reset_preferences_dialog_msg)
				.setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	(new BiblePreferencesUtil(BiblePreferencesActivity.this)).resetPreferences(getSharedPreferences(), BiblePreferencesUtil.PREFS.ALL);
			        	PredefinedPreferencesUtil util = new PredefinedPreferencesUtil(BiblePreferencesActivity.this);
			        	// The same default-theme lookup that the applicator screens use for the
			        	// "themes" folder.
			        	String theme = util.getPrefDefaultValue(util.getAssetPrefPaths("themes"));
			        	// The path is committed before the import, and it is stored even when no
			        	// default theme was found.
			        	getSharedPreferences().edit().putString(getString(R.string.pref_key_apply_colors), theme).commit();
			        	if(theme != null){
				        	//we also have to update colours when resetting...
							try{
								// A failed import is logged and shown as a short error toast; the
								// reset committed above still stands.
								util.importPreferences(getSharedPreferences(), getAssets().open(theme), BiblePreferencesUtil.PREFS.THEME, getString(R.string.pref_key_apply_colors));
							}catch(Exception e){
								Log.e("Exception", e.getMessage(), e);
								Toast.makeText(BiblePreferencesActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
							}
			        	}
			        }
				})
				.setNegativeButton(R.string.alert_dialog_negative, null)
		                             .setCancelable(true)
		                             .create();
		}
		// Any other id yields no dialog.
		return null;
	}

}
