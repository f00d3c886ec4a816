package sk.sysara.matej.bible.gui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BasePreferenceActivity;

/**
 * Preference activity for the controls, showing the titles navigator category only when titles are enabled.
 *
 */
public class ControlsPreferencesActivity extends BasePreferenceActivity {
    /**
     * This is kept in a field so the category can be added back after it has been removed from the
     * screen.
     */
    private Preference titleNavigatorCategory;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    	
        addPreferencesFromResource(R.xml.preferences_controls);
        
        // get preference categories
        titleNavigatorCategory = findPreference(getString(R.string.pref_key_categ_navigator_titles));
	
	// show only relevant preferences
        SharedPreferences preferences = getSharedPreferences();
	loadPreferencesForTitlesComponent(preferences);
    }

    @Override
    protected void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	super.onSharedPreferenceChanged(sharedPreferences, key);
	
	// show/hide preferences based on component activation changes
	if (key.equals(getString(R.string.pref_key_component_titles_is_enabled))) {
	    // Only the titles activation key affects this screen.
	    loadPreferencesForTitlesComponent(sharedPreferences);
	}
    }
    
    private void loadPreferencesForTitlesComponent(SharedPreferences sharedPreferences) {
	// show/hide based on active state
	boolean componentEnabled = sharedPreferences.getBoolean(
		getString(R.string.pref_key_component_titles_is_enabled), 
		getResources().getBoolean(R.bool.pref_value_component_titles_is_enabled));
	if (componentEnabled) {
	    // Adding a category that is already shown leaves it in place, so repeated changes are
	    // harmless.
	    getPreferenceScreen().addPreference(titleNavigatorCategory);
	}
	else {
	    getPreferenceScreen().removePreference(titleNavigatorCategory);
	}
    }

}
