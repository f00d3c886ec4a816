/*
 * Lists the theme preference files found in the assets "themes" folder and applies one when it is
 * tapped. Applying stores the theme's path under the apply-colors key and imports the file's
 * values into shared preferences. Navigator colors, the selected theme and the compact-bar flag
 * are read from preferences into fields. onSharedPreferenceChanged reloads only the group whose
 * key changed, and rows, backgrounds and the compact-view checkbox are drawn from those fields. A
 * left swipe closes the screen, and every finish slides out to the left.
 */
package sk.sysara.matej.bible.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.drawable.CheckBoxDrawable;
import sk.sysara.matej.bible.base.utilities.OnGestureListener;
import sk.sysara.matej.bible.core.BiblePreferencesUtil;
import sk.sysara.matej.bible.core.PredefinedPreferencesUtil;
import sk.sysara.matej.bible.core.interfaces.Config;

public class ThemesListActivity extends BaseListActivity {

	private ListView listView;
	private BaseAdapter adapter;
	private String selectedPath;
	/**
	 * Index in themes of selectedPath, or -1 when no listed theme has that path; performSelectItem
	 * and the click handler rely on it.
	 */
	private int selectedItem;
	/**
	 * Path from getPrefDefaultValue, used when no theme path is stored yet.
	 */
	private String defaultPath;
	private Theme[] themes;
	private PredefinedPreferencesUtil prefUtil;
	private int colorSelectionText;
	private int colorSelectionBg;
	private int colorText;
	private int colorBg;
	private OnGestureListener gestureListenerForList;
	private CheckBox checkBoxCompactView;
	private boolean compactNavBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefUtil = new PredefinedPreferencesUtil(this);

		setTitleBarVisible(false); //no title needed
		setContentView(R.layout.themes_list_layout);

		findViewById(R.id.linearLayoutCompactView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences prf = getSharedPreferences();
				SharedPreferences.Editor e = prf.edit();
				// Stores the opposite of the checkbox's current state. The checkbox itself is
				// updated when the change reaches loadPreferencesForCompactView.
				e.putBoolean(getString(R.string.pref_key_navigator_bar_compact), !checkBoxCompactView.isChecked()).commit();
			}
		});

		checkBoxCompactView = (CheckBox) findViewById(R.id.checkBox);

		listView = (ListView) findViewById(android.R.id.list);
		// With a fully transparent selector, row highlighting comes only from the state drawables
		// set in setBGColorForThemeRow.
		listView.setSelector(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		listView.setVerticalScrollBarEnabled(false);
		// setData must come before loadPreferences, because the selected-theme lookup needs themes
		// and defaultPath.
		setData();

		//first load preferences and apply it to UI
		loadPreferences(getSharedPreferences());

		//disable divider
		listView.setDivider(null);

		//swipe to left closes the list
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The swipe distance scales with screen density; for example, 320 dpi gives about 75.6 px.
		gestureListenerForList = new OnGestureListener(displaymetrics.densityDpi * 0.23622048f) {

			@Override
			protected void onSwipeToLeft() {
				finish();
			}

		};
		listView.setOnTouchListener(gestureListenerForList);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Touches recognized as a gesture and taps on the already-selected theme are
				// ignored. The path is committed before the import, so it stays stored even when
				// the import fails and only an error toast is shown.
				if (!gestureListenerForList.isRecognizedGesture() && position != selectedItem) {
					SharedPreferences prf = getSharedPreferences();
					SharedPreferences.Editor e = prf.edit();
					e.putString(getString(R.string.pref_key_apply_colors), themes[position].path).commit();
					try {
						prefUtil.importPreferences(getSharedPreferences(), getAssets().open(themes[position].path), BiblePreferencesUtil.PREFS.THEME, getString(R.string.pref_key_apply_colors));
					} catch (Exception e1) {
						Log.e("Exception", e1.getMessage(), e1);//print only exception
						Toast.makeText(ThemesListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
					}

				}
			}
		});

		// Only on a fresh start. The first run happens before layout, when getHeight() is 0, so
		// the posted repeat fixes the offset once the list has a real height.
		if (savedInstanceState == null) {
			performSelectItem.run();
			listView.post(performSelectItem);//repeat once the list is laid out
		}
	}

	@Override
	protected void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// Color and text-style keys rebuild the colors, the apply-colors key recomputes the
		// selected index, and the compact key refreshes the checkbox.
		if (key.equals(getString(R.string.pref_key_navigator_textsize)) || //when user change preferences reload settings
				key.equals(getString(R.string.pref_key_navigator_textstyle)) ||
				key.equals(getString(R.string.pref_key_navigator_textcolor)) ||
				key.equals(getString(R.string.pref_key_navigator_selection_textcolor)) ||
				key.equals(getString(R.string.pref_key_navigator_backgroundcolor)) ||
				key.equals(getString(R.string.pref_key_navigator_selection_backgroundcolor))) {
			loadPreferencesForNavigator(sharedPreferences);
		} else if (key.equals(getString(R.string.pref_key_apply_colors))) {
			loadPreferencesForSelectedTheme(sharedPreferences);
		} else if (key.equals(getString(R.string.pref_key_navigator_bar_compact))) {
			loadPreferencesForCompactView(sharedPreferences);
		}
	}

	private void loadPreferences(SharedPreferences sharedPreferences) {
		loadPreferencesForNavigator(sharedPreferences);
		loadPreferencesForSelectedTheme(sharedPreferences);
		loadPreferencesForCompactView(sharedPreferences);
	}

	private void loadPreferencesForCompactView(SharedPreferences sharedPreferences) {
		compactNavBar = sharedPreferences.getBoolean(getString(R.string.pref_key_navigator_bar_compact), getResources().getBoolean(R.bool.pref_value_navigator_bar_compact));
		//refresh checkbox
		checkBoxCompactView.setChecked(compactNavBar);

		if (adapter != null) adapter.notifyDataSetChanged();
	}

	private void loadPreferencesForSelectedTheme(
			SharedPreferences sharedPreferences) {
		// A linear search where the first matching path wins; selectedItem stays -1 if the stored
		// path is not among the asset themes.
		selectedPath = sharedPreferences.getString(getString(R.string.pref_key_apply_colors), defaultPath);
		selectedItem = -1;
		for (int i = 0; i < themes.length; i++) {
			if (themes[i].path.equals(selectedPath)) {
				selectedItem = i;
				break;
			}
		}
	}

	private void loadPreferencesForNavigator(SharedPreferences sharedPreferences) {
		colorText = sharedPreferences.getInt(getString(R.string.pref_key_navigator_textcolor), getResources().getColor(R.color.pref_value_navigator_textcolor));
		colorSelectionText = sharedPreferences.getInt(getString(R.string.pref_key_navigator_selection_textcolor), getResources().getColor(R.color.pref_value_navigator_selection_textcolor));
		colorBg = sharedPreferences.getInt(getString(R.string.pref_key_navigator_backgroundcolor), getResources().getColor(R.color.pref_value_navigator_backgroundcolor));
		colorSelectionBg = sharedPreferences.getInt(getString(R.string.pref_key_navigator_selection_backgroundcolor), getResources().getColor(R.color.pref_value_navigator_selection_backgroundcolor));
		// A fully opaque selection background is lowered to alpha 254, keeping its RGB; any lower
		// alpha is left as is.
		if (Color.alpha(colorSelectionBg) > (0xFF - 1)) {
			//limit alpha to 254
			colorSelectionBg = Color.argb(0xFF - 1, Color.red(colorSelectionBg), Color.green(colorSelectionBg), Color.blue(colorSelectionBg));
		}

		// The window background is a left-to-right gradient from colorBg at 1.5 times its alpha to
		// fully transparent. For example, alpha 128 becomes 192, and alpha 200 gives 300, which is
		// capped at 255.
		int alpha = (int) ((float) Color.alpha(colorBg) * 1.5f);
		alpha = alpha > 0xFF ? 0xFF : alpha; //set max value
		int[] colors = new int[]{Color.argb(alpha, Color.red(colorBg), Color.green(colorBg), Color.blue(colorBg)),
				Color.argb(0, Color.red(colorBg), Color.green(colorBg), Color.blue(colorBg))};
		setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));

		if (adapter != null) adapter.notifyDataSetChanged();

		setCheckboxTitleAppearence();
	}

	private void setCheckboxTitleAppearence() {
		int size = getResources().getDimensionPixelSize(R.dimen.barSize);
		int padding = getResources().getDimensionPixelSize(R.dimen.barSizePadding2);
		View linearLayout = findViewById(R.id.linearLayoutCompactView);
		// The compact-view row and its title use the same state colors and backgrounds as the
		// theme rows.
		setBGColorForThemeRow(linearLayout, "");

		TextView textView = (TextView) findViewById(R.id.textViewTitle);
		setTextColorForTextView(textView, "");

		//TODO could be improved. create every time checkBox is ugly
		Drawable drawable = CheckBoxDrawable.getSelectorDrawable(
				colorText, colorText, colorBg,
				colorSelectionText, colorSelectionText, colorSelectionBg,
				colorText, colorText, colorBg, size, size,
				new int[]{padding, padding, padding, padding});

		checkBoxCompactView.setBackground(drawable);
	}

	private void setData() {
		// Names are matched to paths by index, so the two arrays are assumed to have the same
		// order and length.
		String[] themePaths = prefUtil.getAssetPrefPaths("themes");
		String[] themeNames = prefUtil.getPrefNames(themePaths);
		defaultPath = prefUtil.getPrefDefaultValue(themePaths);
		themes = new Theme[themePaths.length];

		for (int i = 0; i < themes.length; i++) {
			themes[i] = new Theme();
			themes[i].path = themePaths[i];
			themes[i].name = themeNames[i];
		}
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				if (themes != null)
					return themes.length;
				return 0;
			}

			@Override
			public Theme getItem(int position) {
				// A position past the end yields null rather than throwing.
				if (themes != null && themes.length > position)
					return themes[position];

				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				if (view == null) {
					LayoutInflater vi = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = vi.inflate(R.layout.theme_row, null);
				}
				String name = themes[position].name;
				if (name != null) {
					TextView textName = (TextView) view.findViewById(R.id.name);
					if (textName != null) {
						// The name is shown after a bullet and two non-breaking spaces.
						textName.setText("\u2022\u00A0\u00A0" + name);
						setTextColorForTextView(textName, themes[position].path);
					}
					// A theme with a null name keeps whatever text and background the recycled
					// view already had.
					setBGColorForThemeRow(view, themes[position].path);
				}
				return view;
			}
		};
		listView.setAdapter(adapter);
		refreshEmptyMsgVisibility();
	}

	private void setTextColorForTextView(TextView textView,
			String path) {
		// Pressed and focused states always use the selection text color; the default state uses
		// it only for the selected theme's path.
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_pressed},
				new int[]{android.R.attr.state_focused}, // focused
				new int[]{}};
		int[] colorStates = new int[]{
				colorSelectionText,
				colorSelectionText,
				path.equals(selectedPath) ? colorSelectionText : colorText};
		ColorStateList myList = new ColorStateList(states, colorStates);
		textView.setTextColor(myList);
	}

	private void setBGColorForThemeRow(View view, String path) {
		// Builds the same 1.5-times alpha gradient from the selection background; for example, the
		// capped alpha of 254 gives 381, which is clamped to 255.
		int alpha = (int) ((float) Color.alpha(colorSelectionBg) * 1.5f);
		alpha = alpha > 0xFF ? 0xFF : alpha; //set max value
		int[] colors = new int[]{Color.argb(alpha, Color.red(colorSelectionBg), Color.green(colorSelectionBg), Color.blue(colorSelectionBg)),
				Color.argb(0, Color.red(colorSelectionBg), Color.green(colorSelectionBg), Color.blue(colorSelectionBg))};
		GradientDrawable selectedBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		ColorDrawable transparentBackground = new ColorDrawable(Config.DEFAULT_COLOR_TRANSPARET);

		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, selectedBackground);
		drawable.addState(new int[]{android.R.attr.state_focused}, selectedBackground);
		// StateListDrawable picks the first matching state, and the empty state set matches
		// everything, so it must be added last. It is transparent unless the row holds the
		// selected theme.
		drawable.addState(new int[]{}, path.equals(selectedPath) ? selectedBackground : transparentBackground);

		view.setBackground(drawable);
	}

	private class Theme {
		private String name;
		private String path;
	}

	/**
	 * Places the selected theme a third of the list height from the top; it does nothing when
	 * selectedItem is -1.
	 */
	private final Runnable performSelectItem = new Runnable() {

		@Override
		public void run() {
			if (selectedItem >= 0)
				listView.setSelectionFromTop(selectedItem, listView.getHeight() / 3);
		}
	};

	@Override
	public void finish() {
		super.finish();
		// Applies the slide-left transition on every finish, including the swipe close.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
}
