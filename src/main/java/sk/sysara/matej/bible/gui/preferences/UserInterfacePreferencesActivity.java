package sk.sysara.matej.bible.gui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BasePreferenceActivity;
import sk.sysara.matej.bible.core.BibleApplication;

/**
 * An activity for displaying preferences having possible management of user
 * interface components.
 * 
 */
public class UserInterfacePreferencesActivity extends BasePreferenceActivity {

	/**
	 * Category for displaying settings of Chapter area of Core Reader.
	 */
	private PreferenceCategory chapterAreaCateg;

	/**
	 * Category for displaying settings of titles of Chapter area of Core
	 * Reader.
	 */
	private Preference titlesPrefs;
	/**
	 * Category for displaying settings of notes of Chapter area of Core Reader.
	 */
	private Preference notesPrefs;
	/**
	 * Category for displaying settings of tags of Chapter area of Core Reader.
	 */
	private Preference tagsPrefs;
	/**
	 * Category for displaying settings of refs system of Chapter area of Core
	 * Reader.
	 */
	private Preference refsPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_user_interface);

		chapterAreaCateg = (PreferenceCategory) findPreference(getString(R.string.pref_key_categ_chapter_area));
		// Sub-entries are looked up once and kept in fields. Once removed from the category,
		// findPreference no longer finds them, and they could not be added back without these
		// references.
		titlesPrefs = chapterAreaCateg.findPreference(getString(R.string.pref_key_categ_titles));
		notesPrefs = chapterAreaCateg.findPreference(getString(R.string.pref_key_categ_notes));
		tagsPrefs = chapterAreaCateg.findPreference(getString(R.string.pref_key_categ_tags));
		refsPrefs = chapterAreaCateg.findPreference(getString(R.string.pref_key_categ_refs));

		// Visibility is applied once here; later changes arrive through onSharedPreferenceChanged.
		loadPreferencesForComponents(getSharedPreferences());

	}

	@Override
	protected void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// Each enable key toggles only its own entry, and all other keys are ignored.
		if (key.equals(getString(R.string.pref_key_component_tags_is_enabled))) {
			loadPreferencesForTagsComponent(sharedPreferences);
		} else if (key.equals(getString(R.string.pref_key_component_titles_is_enabled))) {
			loadPreferencesForTitlesComponent(sharedPreferences);
		} else if (key.equals(getString(R.string.pref_key_component_notes_is_enabled))) {
			loadPreferencesForNotesComponent(sharedPreferences);
		} else if (key.equals(getString(R.string.pref_key_component_cross_reference_system_is_enabled))) {
			loadPreferencesForRefsComponent(sharedPreferences);
		}
	}

	/**
	 * Loads preferences for all components.
	 * 
	 * @param sharedPreferences
	 *            preferences.
	 */
	private void loadPreferencesForComponents(SharedPreferences sharedPreferences) {
		loadPreferencesForTagsComponent(sharedPreferences);
		loadPreferencesForTitlesComponent(sharedPreferences);
		loadPreferencesForNotesComponent(sharedPreferences);
		loadPreferencesForRefsComponent(sharedPreferences);
	}

	/**
	 * Loads notes preferences.
	 * 
	 * @param sharedPreferences
	 *            preferences.
	 */
	private void loadPreferencesForNotesComponent(SharedPreferences sharedPreferences) {
		// The resource default applies while the key has not been stored yet.
		boolean isEnabled = sharedPreferences.getBoolean(getString(R.string.pref_key_component_notes_is_enabled),
				getResources().getBoolean(R.bool.pref_value_component_notes_is_enabled));
		if (isEnabled) {
			// The group ignores an entry that is already in it, so repeated calls do not duplicate
			// it.
			chapterAreaCateg.addPreference(notesPrefs);
		} else {
			chapterAreaCateg.removePreference(notesPrefs);
		}
	}

	/**
	 * Loads tags preferences.
	 * 
	 * @param sharedPreferences
	 *            preferences.
	 */
	private void loadPreferencesForTagsComponent(SharedPreferences sharedPreferences) {
		boolean isEnabled = sharedPreferences.getBoolean(getString(R.string.pref_key_component_tags_is_enabled),
				getResources().getBoolean(R.bool.pref_value_component_tags_is_enabled));
		if (isEnabled) {
			chapterAreaCateg.addPreference(tagsPrefs);
		} else {
			chapterAreaCateg.removePreference(tagsPrefs);
		}
	}

	/**
	 * Load titles preferences.
	 * 
	 * @param sharedPreferences
	 *            preferences.
	 */
	private void loadPreferencesForTitlesComponent(SharedPreferences sharedPreferences) {
		boolean isEnabled = sharedPreferences.getBoolean(getString(R.string.pref_key_component_titles_is_enabled),
				getResources().getBoolean(R.bool.pref_value_component_titles_is_enabled));
		if (isEnabled) {
			chapterAreaCateg.addPreference(titlesPrefs);
		} else {
			chapterAreaCateg.removePreference(titlesPrefs);
		}
	}

	/**
	 * Load refs preferences.
	 * 
	 * @param sharedPreferences
	 *            preferences.
	 */
	private void loadPreferencesForRefsComponent(SharedPreferences sharedPreferences) {
		// The refs entry is shown only when a system exists and the flag is on. The flag alone is
		// not enough, since it can remain true after the system is gone.
		boolean hasCrossReferenceSystem = ((BibleApplication) getApplication()).getBibleNavigator()
				.hasCrossReferenceSystem();
		if (hasCrossReferenceSystem && sharedPreferences.getBoolean(
				getString(R.string.pref_key_component_cross_reference_system_is_enabled), getResources().getBoolean(
						R.bool.pref_value_component_cross_reference_system_is_enabled))) {
			chapterAreaCateg.addPreference(refsPrefs);
		} else {
			chapterAreaCateg.removePreference(refsPrefs);
		}
	}

}
