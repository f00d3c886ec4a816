/*
 * Shows or hides the titles, tags and cross-reference preference categories of the chapter area
 * according to whether each component is enabled. The three categories are looked up once at
 * creation and then added to or removed from the preference screen, first all together and later
 * one at a time when the matching enable key changes. The cross-reference category also requires
 * the app's Bible navigator to support cross-references.
 */
package sk.sysara.matej.bible.gui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.core.BibleApplication;

/**
 * Preference activity for the chapter area, showing only the categories of enabled components.
 *
 */
public class ChapterAreaPreferencesActivity extends UIPreferencesActivity {
    /**
     * The categories are kept in fields because a category removed from the screen can no longer
     * be found with findPreference, yet it must stay available to be added back.
     */
    private Preference titlesCategory;
    private Preference tagsCategory;
    private Preference refsCategory;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// get component preference categories
	titlesCategory = findPreference(getString(R.string.pref_key_categ_titles));
	// These lookups run before any category is removed, so all three are still in the hierarchy.
	tagsCategory = findPreference(getString(R.string.pref_key_categ_tags));
	refsCategory = findPreference(getString(R.string.pref_key_categ_refs));
	
	// show only relevant preferences
	loadPreferencesForComponents(getSharedPreferences());
    }

    @Override
    protected void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	// Only the three enable keys matter here; any other key leaves visibility unchanged.
	super.onSharedPreferenceChanged(sharedPreferences, key);
	
	// show/hide component preferences based on component activation changes
	if (key.equals(getString(R.string.pref_key_component_tags_is_enabled))) {
	    loadPreferencesForTagsComponent(sharedPreferences);
	}
	else if (key.equals(getString(R.string.pref_key_component_titles_is_enabled))) {
	    loadPreferencesForTitlesComponent(sharedPreferences);
	}
	else if (key.equals(getString(R.string.pref_key_component_cross_reference_system_is_enabled))) {
	    loadPreferencesForRefsComponent(sharedPreferences);
	}
    }
    
    private void loadPreferencesForComponents(SharedPreferences sharedPreferences) {
	// Each category is updated on its own, so their visibility does not depend on one another.
	loadPreferencesForTagsComponent(sharedPreferences);
	loadPreferencesForTitlesComponent(sharedPreferences);
	loadPreferencesForRefsComponent(sharedPreferences);
    }
    
    private void loadPreferencesForTagsComponent(SharedPreferences sharedPreferences) {
	// show/hide based on active state
	boolean componentEnabled = sharedPreferences.getBoolean(
		getString(R.string.pref_key_component_tags_is_enabled ), 
		getResources().getBoolean(R.bool.pref_value_component_tags_is_enabled ));
	// When the key has never been stored, the resource default decides visibility.
	if (componentEnabled) {
	    getPreferenceScreen().addPreference(tagsCategory);
	}
	else {
	    getPreferenceScreen().removePreference(tagsCategory);
	}
    }
    
    private void loadPreferencesForTitlesComponent(SharedPreferences sharedPreferences) {
	// show/hide based on active state
	boolean componentEnabled = sharedPreferences.getBoolean(
		getString(R.string.pref_key_component_titles_is_enabled), 
		getResources().getBoolean(R.bool.pref_value_component_titles_is_enabled));
	if (componentEnabled) {
	    getPreferenceScreen().addPreference(titlesCategory);
	}
	else {
	    getPreferenceScreen().removePreference(titlesCategory);
	}
    }
    
    /**
     * Both conditions must hold, so a navigator without cross-references keeps the category hidden
     * even when the setting is on, and the setting is then not read at all.
     */
    private void loadPreferencesForRefsComponent(SharedPreferences sharedPreferences) {
	// show/hide based on support, then active state
	if (((BibleApplication)getApplication()).getBibleNavigator().hasCrossReferenceSystem() && 
		sharedPreferences.getBoolean(
			getString(R.string.pref_key_component_cross_reference_system_is_enabled), 
			getResources().getBoolean(R.bool.pref_value_component_cross_reference_system_is_enabled))) {
	    getPreferenceScreen().addPreference(refsCategory);
	}
	else {
	    getPreferenceScreen().removePreference(refsCategory);
	}
    }

}
