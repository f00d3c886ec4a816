/*
 * Adds a launcher for the navigator bar gradient editor on top of the UI preference screen.
 * Clicking the gradient preference sends GradientActivity the stored gradient color and background
 * color as separate red, green and blue extras, plus the intensity, each falling back to resource
 * defaults. When that activity returns OK with complete extras, the chosen color and intensity are
 * written back to shared preferences. UIPreferencesActivity.onCreate loads the XML named in the
 * intent, so super.onCreate must run first and the launching intent must select the navigator bar
 * resource for findPreference to find the gradient key.
 */
package sk.sysara.matej.bible.gui.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.gui.GradientActivity;

/**
 * An activity for displaying settings of the Navigator Bar parts of the User
 * Interface.
 * 
 */
public class NavigatorBarPreferencesActivity extends UIPreferencesActivity {

	/**
	 * Request code to be used for setting NavigatorBar gradient.
	 */
	private static final int REQUEST_SET_NAVIGATOR_BAR_GRADIENT = 1;

	/**
	 * Preference - Navigator Bar gradient.
	 */
	private Preference prefNavigatorBarGradient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefNavigatorBarGradient = findPreference(getString(R.string.pref_key_navigator_bar_gradient));

		prefNavigatorBarGradient.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(NavigatorBarPreferencesActivity.this, GradientActivity.class);

				// Only the RGB channels are sent; any alpha in the stored color is not passed to
				// the editor.
				int colorGradient = getSharedPreferences().getInt(
						getString(R.string.pref_key_navigator_bar_gradient_color),
						getResources().getColor(R.color.pref_value_navigator_bar_gradient_color));
				intent.putExtra("color_red", Color.red(colorGradient));
				intent.putExtra("color_green", Color.green(colorGradient));
				intent.putExtra("color_blue", Color.blue(colorGradient));
				int colorBackGround = getSharedPreferences().getInt(
						getString(R.string.pref_key_navigator_bar_backgroundcolor),
						getResources().getColor(R.color.pref_value_navigator_bar_backgroundcolor));
				intent.putExtra("color_red_bgcolor", Color.red(colorBackGround));
				intent.putExtra("color_green_bgcolor", Color.green(colorBackGround));
				intent.putExtra("color_blue_bgcolor", Color.blue(colorBackGround));
				intent.putExtra(
						"key_intensity_value",
						getSharedPreferences().getInt(
								getString(R.string.pref_key_navigator_bar_gradient_intensity),
								getResources().getInteger(R.integer.pref_value_navigator_bar_gradient_intensity)));
				startActivityForResult(intent, REQUEST_SET_NAVIGATOR_BAR_GRADIENT);

				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_SET_NAVIGATOR_BAR_GRADIENT:
			if (resultCode == RESULT_OK && data != null) {
				// -1 marks a missing extra. If any of the four is missing, nothing is saved. For
				// example, red=255, green=0, blue=0 with no intensity returns early and leaves the
				// preferences unchanged.
				int intensity = data.getIntExtra("key_intensity_value", -1);
				int red = data.getIntExtra("color_red", -1);
				int green = data.getIntExtra("color_green", -1);
				int blue = data.getIntExtra("color_blue", -1);
				if (red == -1 || green == -1 || blue == -1 || intensity == -1) {
					return;
				}
				// Color.rgb builds a fully opaque color, so the saved value carries alpha 255
				// whatever the previous one held.
				int newColor = Color.rgb(red, green, blue);
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.putInt(getString(R.string.pref_key_navigator_bar_gradient_color), newColor);
				editor.putInt(getString(R.string.pref_key_navigator_bar_gradient_intensity), intensity);
				// commit writes synchronously, so the new values are stored before this callback
				// returns.
				editor.commit();
			}
		default:
			break;
		}
	}
}
