/*
 * Base class for preference screens whose list preferences choose among predefined preference sets
 * stored as assets. onCreate fills each mapped ListPreference with entries and values built from
 * the asset paths in its folder. These definitions are cached and passed to the next instance
 * across configuration changes. Choosing an entry opens that asset and imports it into shared
 * preferences with the mapped import type, then refreshes the screen. Subclasses supply only the
 * preference XML resource.
 */
package sk.sysara.matej.bible.gui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BasePreferenceActivity;
import sk.sysara.matej.bible.core.BiblePreferencesUtil;
import sk.sysara.matej.bible.core.PredefinedPreferencesUtil;

/**
 * Common logic for applicative preference activities. 
 * It holds the logic that is tightly coupled with predefined preferencies applicator utility where the asset paths represent predefined preferences
 * in form of assets. 
 *
 */
public abstract class AbstractApplicatorPreferencesActivity extends
		BasePreferenceActivity {

	/**
	 * Maps a preference key to a pair: element 0 is the asset folder (a String) and element 1 is
	 * the import type (cast to Integer on import). It must be filled before
	 * getPreferenceDefinition runs.
	 */
	private final Map<String,Object[]> applicablePrefs = new HashMap<String,Object[]>();
	/**
	 * Cache of list contents derived from assets, keyed by preference key; it is reused after a
	 * configuration change so the asset folders are not scanned again.
	 */
	private Map<String,PreferenceDefinition> definitions;
	private PredefinedPreferencesUtil util;
	
	/**
	 * Preference XML resource added at the start of onCreate, before any key is looked up.
	 */
	protected abstract int getIdPreferencesXML();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getIdPreferencesXML());
		
		// key -> {asset path, import type}
		applicablePrefs.put(getString(R.string.pref_key_apply_colors),new Object[]{"themes", BiblePreferencesUtil.PREFS.THEME});
		
		// Relies on the retained object being the map returned by
		// onRetainNonConfigurationInstance.
		definitions = getLastNonConfigurationInstance() != null ? (HashMap<String,PreferenceDefinition>) getLastNonConfigurationInstance() : new HashMap<String,PreferenceDefinition>();
		
		util = new PredefinedPreferencesUtil(this);
		for(String key : applicablePrefs.keySet()){
			ListPreference lp = (ListPreference) findPreference(key);
			// Keys that the loaded XML does not define are skipped.
			if(lp != null){
				PreferenceDefinition definition = getPreferenceDefinition(key);
				lp.setEntries(definition.entries);
				lp.setEntryValues(definition.values);
				if(definition.defaultValue != null){
					lp.setDefaultValue(definition.defaultValue);
					updatePreferences(lp);
				}
				// The summary shows the display name of the asset path currently stored as the
				// value.
				lp.setSummary(util.getPrefName(lp.getValue()));
			}
		}
	}
	
	/**
	 * Builds a definition lazily on first request: the values are asset paths, the entries are
	 * their display names, and the default is chosen from among those paths. It returns null only
	 * for a key that is in neither map.
	 */
	private PreferenceDefinition getPreferenceDefinition(String key){
		if(!definitions.containsKey(key) && applicablePrefs.containsKey(key)){
			PreferenceDefinition def = new PreferenceDefinition();
			//initialize it
			def.values = util.getAssetPrefPaths((String) applicablePrefs.get(key)[0]);
			def.entries = util.getPrefNames(def.values);
			def.defaultValue = util.getPrefDefaultValue(def.values);
			definitions.put(key, def);
		}
		return definitions.get(key);
	}
	
	@Override
	protected void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// Only keys in the applicator map trigger an import; all other keys are left to the base
		// class.
		if(key != null && applicablePrefs.containsKey(key)){
			//its gonna be listpreference
			if(sharedPreferences.getString(key, null) == null){
				//nothing selected, nothing to apply
				return;
			}
			ListPreference lp = (ListPreference) findPreference(key);
			if(lp != null){
				lp.setSummary(util.getPrefName(lp.getValue()));
			}
			try{
				// The stored value is an asset path; it is opened and imported with the mapped
				// import type, and the key is passed along.
				util.importPreferences(getSharedPreferences(), getAssets().open(sharedPreferences.getString(key, null)), (Integer) applicablePrefs.get(key)[1], key);
				refreshPreferences();
			}catch(Exception e){
				Log.e("Exception", e.getMessage(),e);
				Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
				// The screen is refreshed on failure too, so it shows whatever the import managed
				// to write.
				refreshPreferences();
			}
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Read back through getLastNonConfigurationInstance in the next onCreate.
		return definitions;
	}
	
	private class PreferenceDefinition{
		private String[] values;
		private String[] entries;
		private String defaultValue;
	}
	
}
