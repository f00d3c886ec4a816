/*
 * Color and theme settings screen built on the applicator base, so its apply-colors list imports
 * theme assets. It shows or hides the titles, tags, notes and cross-reference categories according
 * to each component's enabled flag, and re-checks a category whenever its flag changes. The
 * navigator bar gradient entry opens GradientActivity with the current gradient color, background
 * color and intensity, then saves the color and intensity it returns. A context menu on enabled
 * color preferences copies a color into ActivityUtilities or pastes it from there.
 */
package sk.sysara.matej.bible.gui.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.preference.ColorPreference;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.gui.GradientActivity;
import sk.sysara.matej.bible.gui.support.ActivityUtilities;

/**
 * Preferences activity representing color, theme and layout behavior settings.
 *
 */
public class ColorThemePreferencesActivity extends AbstractApplicatorPreferencesActivity {

	/**
	 * Request code matched in onActivityResult to recognise the gradient result.
	 */
	private static final int REQUEST_SET_NAVIGATOR_BAR_GRADIENT = 1;
	/**
	 * Context menu item ids; menu items are checked only against these two values.
	 */
	private static final int COPY_COLOR_ID = 1;
	private static final int PASTE_COLOR_ID = 2;
	
	/**
	 * Captured after super.onCreate, which has already loaded the preference XML.
	 */
	private SharedPreferences preferences;

	/**
	 * Category references are taken while all categories are still on the screen, because a
	 * removed category can only be added back through these fields.
	 */
	private Preference titlesCategory;
	private Preference tagsCategory;
	private Preference notesCategory;
	private Preference refsCategory;
	private Preference prefNavigatorBarGradient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences();
		titlesCategory = findPreference(getString(R.string.pref_key_categ_titles));
		tagsCategory = findPreference(getString(R.string.pref_key_categ_tags));
		notesCategory = findPreference(getString(R.string.pref_key_categ_notes));
		refsCategory = findPreference(getString(R.string.pref_key_categ_refs));
		prefNavigatorBarGradient = findPreference(getString(R.string.pref_key_navigator_bar_gradient)); 
		
		prefNavigatorBarGradient.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(ColorThemePreferencesActivity.this, GradientActivity.class);
				// Colors are passed as separate red, green and blue extras, so alpha is not sent;
				// resource defaults apply when nothing is stored.
				int color = preferences.getInt(getString(R.string.pref_key_navigator_bar_gradient_color), getResources().getColor(R.color.pref_value_navigator_bar_gradient_color));
				intent.putExtra("color_red", Color.red(color));
				intent.putExtra("color_green", Color.green(color));
				intent.putExtra("color_blue", Color.blue(color));
				
				int bgColor = preferences.getInt(getString(R.string.pref_key_navigator_bar_backgroundcolor), getResources().getColor(R.color.pref_value_navigator_bar_backgroundcolor));
				intent.putExtra("color_red_bgcolor", Color.red(bgColor));
				intent.putExtra("color_green_bgcolor", Color.green(bgColor));
				intent.putExtra("color_blue_bgcolor", Color.blue(bgColor));
				
				intent.putExtra("key_intensity_value", preferences.getInt(getString(R.string.pref_key_navigator_bar_gradient_intensity), getResources().getInteger(R.integer.pref_value_navigator_bar_gradient_intensity)));
				startActivityForResult(intent, REQUEST_SET_NAVIGATOR_BAR_GRADIENT);
				// Returning true marks the click as handled.
				return true;
			}
		});
		
		registerForContextMenu(getListView());
		
		// Sets the visibility of all four categories once, after their references are captured.
		loadPreferencesForComponents(preferences);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The row under the press is found from the menu info's position; only an enabled
		// ColorPreference gets items, and Paste appears only when a color has been copied.
		Object item = getListView().getAdapter().getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		if(item instanceof ColorPreference && ((ColorPreference) item).isEnabled()){
			menu.add(0, COPY_COLOR_ID, 1, R.string.menu_copy);
			if(ActivityUtilities.isCopiedColor(this)){
				menu.add(0, PASTE_COLOR_ID, 2, R.string.menu_paste);
			}
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ListAdapter adapter = getListView().getAdapter();
		ColorPreference colorPref = null;
		if(adapter.getItem(info.position) instanceof ColorPreference){
			colorPref = (ColorPreference) adapter.getItem(info.position);
		}
		switch(item.getItemId()){
		// Copy stores the color together with whether the preference uses alpha.
		case COPY_COLOR_ID: if(colorPref != null){ ActivityUtilities.copyColor(this, colorPref.getColor(), colorPref.isAlpha());} break;
		case PASTE_COLOR_ID : if(colorPref != null && ActivityUtilities.isCopiedColor(this)){ colorPref.setColor(ActivityUtilities.getCopiedColor(this));} break; 
		}
		// The result of the superclass call is returned for both handled and unhandled items.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_SET_NAVIGATOR_BAR_GRADIENT && resultCode == RESULT_OK && data != null){
			// Each extra defaults to -1, so if any value is missing the saved settings stay as
			// they are.
			int intensity = data.getIntExtra("key_intensity_value", -1);
			int red = data.getIntExtra("color_red", -1);
			int green = data.getIntExtra("color_green", -1);
			int blue = data.getIntExtra("color_blue", -1);
			if(red != -1 && green != -1 && blue != -1 && intensity != -1){
				// Color.rgb sets full opacity, e.g. 10, 20, 30 becomes 0xFF0A141E.
				int color = Color.rgb(red, green, blue);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(getString(R.string.pref_key_navigator_bar_gradient_color), color);
				editor.putInt(getString(R.string.pref_key_navigator_bar_gradient_intensity), intensity);
				editor.commit();
			}
		}
	}
	
	@Override
	protected void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		
		// Only the category whose flag changed is re-checked; other keys fall through unchanged.
		if(key.equals(getString(R.string.pref_key_component_tags_is_enabled))){
			loadPreferencesForTagsComponent(sharedPreferences);
		}else if(key.equals(getString(R.string.pref_key_component_titles_is_enabled))){
			loadPreferencesForTitlesComponent(sharedPreferences);
		}else if(key.equals(getString(R.string.pref_key_component_notes_is_enabled))){
			loadPreferencesForNotesComponent(sharedPreferences);
		}else if(key.equals(getString(R.string.pref_key_component_cross_reference_system_is_enabled))){
			loadPreferencesForRefsComponent(sharedPreferences);
		}
	}
	
	/**
	 * Called from onCreate to apply the current flag of every component at once.
	 */
	private void loadPreferencesForComponents(SharedPreferences preferences){
		loadPreferencesForTagsComponent(preferences);
		loadPreferencesForTitlesComponent(preferences);
		loadPreferencesForNotesComponent(preferences);
		loadPreferencesForRefsComponent(preferences);
	}
	
	private void loadPreferencesForNotesComponent(SharedPreferences sharedPreferences){
		// The resource default applies when the flag was never stored.
		boolean isNotes = sharedPreferences.getBoolean(getString(R.string.pref_key_component_notes_is_enabled), getResources().getBoolean(R.bool.pref_value_component_notes_is_enabled));
		if(isNotes){
			getPreferenceScreen().addPreference(notesCategory);
		}else{
			getPreferenceScreen().removePreference(notesCategory);
		}
	}
	
	private void loadPreferencesForTagsComponent(SharedPreferences sharedPreferences){
		boolean isTags = sharedPreferences.getBoolean(getString(R.string.pref_key_component_tags_is_enabled), getResources().getBoolean(R.bool.pref_value_component_tags_is_enabled));
		if(isTags){
			getPreferenceScreen().addPreference(tagsCategory);
		}else{
			getPreferenceScreen().removePreference(tagsCategory);
		}
	}
	
	private void loadPreferencesForTitlesComponent(SharedPreferences sharedPreferences){
		boolean isTitles = sharedPreferences.getBoolean(getString(R.string.pref_key_component_titles_is_enabled), getResources().getBoolean(R.bool.pref_value_component_titles_is_enabled));
		if(isTitles){
			getPreferenceScreen().addPreference(titlesCategory);
		}else{
			getPreferenceScreen().removePreference(titlesCategory);
		}
	}
	
	private void loadPreferencesForRefsComponent(SharedPreferences sharedPreferences){
		// If the navigator has no cross-reference system, the category stays hidden whatever the
		// flag says.
		boolean isRefs = ((BibleApplication) getApplication()).getBibleNavigator().hasCrossReferenceSystem() && sharedPreferences.getBoolean(getString(R.string.pref_key_component_cross_reference_system_is_enabled), getResources().getBoolean(R.bool.pref_value_component_cross_reference_system_is_enabled));
		if(isRefs){
			getPreferenceScreen().addPreference(refsCategory);
		}else{
			getPreferenceScreen().removePreference(refsCategory);
		}
	}

	@Override
	protected int getIdPreferencesXML() {
		// The base onCreate adds this XML before this class looks up its categories.
		return R.xml.preferences_ui_color_theme;
	}
}
