/*
 * Shows the application-wide settings screen and registers its list for context menus. The screen
 * rotation mode entry is removed on API level 26 only. When the fullscreen mode preference
 * changes, that preference is updated and the root adapter is told to redraw the list.
 */
package sk.sysara.matej.bible.gui.preferences;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BasePreferenceActivity;

/**
 * Preferences activity representing global application behavior settings.
 *
 */
public class ApplicationPreferencesActivity extends BasePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_application);
		// screen rotation mode is not offered on Android 8.0
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
			Preference screenRotationModePref = this.findPreference(getString(R.string.pref_key_screen_rotation_mode));
			if(screenRotationModePref != null){
				getPreferenceScreen().removePreference(screenRotationModePref);
			}
		}
		
		registerForContextMenu(getListView());
	}
	
	@Override
	protected void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		if(key.equals(getString(R.string.pref_key_fullscreen_mode))){
			Preference pref = findPreference(key);
			if(pref != null){
				updatePreferences(pref);	
				// Notifying the root adapter makes the list draw its rows again, so the updated
				// preference shows without reopening the screen.
				ListAdapter adapter = getPreferenceScreen().getRootAdapter();
				if(adapter instanceof BaseAdapter){
					((BaseAdapter) adapter).notifyDataSetChanged();
				}
			}
		}
	}

	

}
