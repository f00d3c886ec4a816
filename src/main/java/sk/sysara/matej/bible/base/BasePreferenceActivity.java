/*
 * PreferenceActivity base that swaps in its own layout with a title bar, a menu button and a
 * content area, and makes findViewById search only that content area. onCreate wires title clicks,
 * the menu button, window insets on Android R and later, and a shared-preference listener that
 * applies fullscreen and rotation settings now and on each change. The bar menu is a BasePopupMenu
 * built lazily through the onCreateBarMenu, onPrepareBarMenu and onBarMenuItemSelected hooks, and
 * whether it was open survives recreation. Results given to setActivityResult are remembered and
 * handed to onFinish, which can veto finish. refreshPreferences reattaches persistent preferences
 * to the manager and redraws the list.
 */
package sk.sysara.matej.bible.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.menu.BasePopupMenu;

public class BasePreferenceActivity extends PreferenceActivity {

	/**
	 * Bundle key recording whether the bar menu was showing when state was saved, so onCreate can
	 * reopen it.
	 */
	static final String KEY_OPEN_MENU = "key_open_menu";

	/**
	 * True between onResume and onPause.
	 */
	private boolean isActive = false;

	/**
	 * Last result passed to setActivityResult and handed to onFinish; RESULT_CANCELED with no data
	 * until one is set.
	 */
	private int resultCode = RESULT_CANCELED;
	private Intent resultData = null;

	private ViewGroup content;

	private ViewGroup titleBar;
	private View titleSeparator;
	private TextView textTitle;
	private TextView textTitle2;
	
	private RelativeLayout customTitleView;
	private OnClickListener onTitleClickListener;
	private OnLongClickListener onTitleLongClickListener;
	private ImageView menuButton;

	private SharedPreferences preferences;
	private OnSharedPreferenceChangeListener preferenceChangeListener;

	@SuppressLint({"InflateParams", "MissingInflatedId"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bar views are found with super.findViewById because the overridden findViewById searches
		// only the content area once content is assigned.
		super.setContentView(R.layout.base_preference_layout);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			View activityLayout = super.findViewById(R.id.baseActivityLayout);
			// Pads the root layout by the system bar and display cutout insets so nothing is drawn
			// under them; the insets are returned unconsumed so child views still receive them.
			activityLayout.setOnApplyWindowInsetsListener((v, insets) -> {
				@SuppressLint("InlinedApi")
				Insets windowInsets = insets.getInsets(
						WindowInsets.Type.systemBars() |
								WindowInsets.Type.displayCutout()
				);

				v.setPadding(
						windowInsets.left,
						windowInsets.top,
						windowInsets.right,
						windowInsets.bottom
				);

				// Return CONSUMED if you do not want the WindowInsets to keep being
				// passed down to descendant views.
				return insets;
			});
			// Requests a fresh dispatch so the listener runs for the current insets.
			activityLayout.requestApplyInsets();
		}

		content = (ViewGroup)super.findViewById(R.id.activityContent);

		titleBar = (ViewGroup)super.findViewById(R.id.activityTitle);
		titleSeparator = super.findViewById(R.id.separator);
		textTitle = (TextView)super.findViewById(R.id.textViewTitle);
		textTitle.setText(getTitle());
		customTitleView = (RelativeLayout)super.findViewById(R.id.customTitleView);
		onTitleClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onTitleClick();
			}
		};
		onTitleLongClickListener = new OnLongClickListener() {
			public boolean onLongClick(View v) {
				return onTitleLongClick();
			};
		};
		textTitle.setOnClickListener(onTitleClickListener);
		textTitle.setOnLongClickListener(onTitleLongClickListener);
		// textTitle2 is still null here, so only the default title is enabled.
		setTitleButtonEnabled(true);

		menuButton = (ImageView)super.findViewById(R.id.buttonMenu);
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openBarMenu();
			} });

		// Forwards to the overridable method so subclasses can react to other keys; the listener
		// is kept in a field because SharedPreferences holds registered listeners only weakly.
		preferenceChangeListener = new OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				BasePreferenceActivity.this.onSharedPreferenceChanged(sharedPreferences, key);
			}
		};
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

		// Applies fullscreen and rotation settings once at creation; the listener covers later
		// changes.
		loadPreferences();

		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_OPEN_MENU, false)) {
			// Posted so the menu opens after onCreate returns, once the anchor button is in the
			// window.
			menuButton.post(new Runnable() {
				@Override
				public void run() {
					openBarMenu();
				} });
		}
	}

	public void setTitleButtonEnabled(boolean enabled) {
		if (textTitle != null)
			textTitle.setEnabled(enabled);
		if (textTitle2 != null)
			textTitle2.setEnabled(enabled);
	}

	public boolean isTitleBarVisible() {
		return titleBar.getVisibility() == View.VISIBLE;
	}

	public void setTitleBarVisible(boolean visible) {
		titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		titleSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	protected boolean onTitleClick() {
		return false;
	}

	protected boolean onTitleLongClick() {
		// Long press runs the shortcut id stored in preferences, falling back to the default from
		// resources.
		return performShortcut(preferences.getString(getString(R.string.pref_key_title_button_shortcut), getString(R.string.pref_value_title_button_shortcut)));
	}

	protected View getCustomTitleView() {
		// Only the first child is returned; setCustomTitleView clears the container before adding,
		// so it holds at most one.
		if (customTitleView.getChildCount() > 0)
			return customTitleView.getChildAt(0);
		else
			return null;
	}

	protected void setCustomTitleView(View customTitleView) {
		this.customTitleView.removeAllViews();
		if (customTitleView != null) {
			this.customTitleView.setVisibility(View.VISIBLE);
			textTitle.setVisibility(View.GONE);
			this.customTitleView.addView(customTitleView);

			// If the custom view has its own title text view, it gets the same listeners, enabled
			// state and title as the default one, so setTitle and setTitleButtonEnabled keep both
			// in step.
			View titleTextView = customTitleView.findViewById(R.id.textViewTitle);
			if (titleTextView != null && titleTextView instanceof TextView)
				textTitle2 = (TextView)titleTextView;
			else
				textTitle2 = null;
			if (textTitle2 != null) {
				textTitle2.setOnClickListener(onTitleClickListener);
				textTitle2.setOnLongClickListener(onTitleLongClickListener);
				textTitle2.setEnabled(textTitle.isEnabled());
				textTitle2.setText(getTitle());
			}
		} else {
			this.customTitleView.setVisibility(View.GONE);
			textTitle.setVisibility(View.VISIBLE);
			textTitle2 = null;
		}
	}

	@SuppressLint("InflateParams")
	protected void setCustomTitleView(int layoutId) {
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated against the container for layout params but not attached;
		// setCustomTitleView(View) adds it.
		setCustomTitleView(layoutInflater.inflate(layoutId, customTitleView, false));
	}

	protected void setMenuButtonImage(int imageId) {
		menuButton.setImageResource(imageId);
	}

	/**
	 * Probes the hook with a null menu: an override that uses the menu throws and the button is
	 * shown, while the default hook returns without touching it and the button is hidden.
	 */
	protected boolean shouldBeShownMenu() {
		try {
			onCreateBarMenu(null);
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	private BasePopupMenu menu;

	public void openBarMenu() {
		// Built once and reused; onCreateBarMenu returning false ends this call before anything is
		// shown.
		if (menu == null) {
			menu = new BasePopupMenu(this);
			menu.setAnchorView(menuButton, 4.0f, 0.0f);
			menu.setOnMenuItemClickListener(new BasePopupMenu.OnMenuItemClickListener() {
				public void onMenuItemClick(BaseMenu.Item item) {
					onBarMenuItemSelected(item);
				}
			});
			if (!onCreateBarMenu(menu.getMenu()))
				return;
		}
		// Shown only if onPrepareBarMenu agrees and at least one item is visible.
		if (onPrepareBarMenu(menu.getMenu()) && menu.getMenu().hasVisibleItems())
			menu.show();
	}

	public boolean onCreateBarMenu(BaseMenu menu) {
		return true;
	}

	public boolean onPrepareBarMenu(BaseMenu menu) {
		return true;
	}

	public boolean onBarMenuItemSelected(BaseMenu.Item item) {
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware Menu key opens the bar menu only while the button is visible, as set from
		// shouldBeShownMenu in onStart.
		if (keyCode == KeyEvent.KEYCODE_MENU && menuButton.getVisibility() == View.VISIBLE)
			openBarMenu();
		return super.onKeyUp(keyCode, event);
	}

	private boolean performShortcut(String shortcutId) {
		// A null id or the "none" id does nothing and reports the event unhandled.
		if (shortcutId == null || shortcutId.equals(getString(R.string.shortcut_id_none)))
			return false;
		if (shortcutId.equals(getString(R.string.shortcut_id_status_bar))) {
			// The status-bar shortcut flips the fullscreen preference; the change listener then
			// applies it through loadPreferenceFullScreenMode.
			preferences.edit().putBoolean(
					getString(R.string.pref_key_fullscreen_mode),
					!preferences.getBoolean(getString(R.string.pref_key_fullscreen_mode), getResources().getBoolean(R.bool.pref_value_fullscreen_mode))
					).apply();
			return true;
		}
		return false;
	}

	protected boolean isActive() {
		return isActive;
	}

	protected boolean isPortraitOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		// A square display counts as portrait.
		return display.getWidth() <= display.getHeight();
	}

	@Override
	public void setTitle(CharSequence text) {
		super.setTitle(text);
		if (textTitle != null)
			textTitle.setText(text);
		if (textTitle2 != null)
			textTitle2.setText(text);
	}

	@Override
	public View findViewById(int id) {
		// Before onCreate assigns content the whole window is searched; after that, title views
		// must be reached with findViewByIdInTitleView.
		if (content != null)
			return content.findViewById(id);
		else
			return super.findViewById(id);
	}

	public View findViewByIdInTitleView(int id) {
		return customTitleView.findViewById(id);
	}

	protected void setBackgroundColor(int color) {
		// android.R.id.content is the window's content frame holding the base layout, so the color
		// lies behind the whole layout.
		super.findViewById(android.R.id.content).setBackgroundColor(color);
	}
	
	protected void setBackgroundResource(int resid) {
		super.findViewById(android.R.id.content).setBackgroundResource(resid);
	}
	
	protected void setBackgroundDrawable(Drawable background) {
		super.findViewById(android.R.id.content).setBackground(background);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rechecked on every start through the shouldBeShownMenu probe.
		menuButton.setVisibility(shouldBeShownMenu() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume() {
		isActive = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
	}

	@Override
	protected void onDestroy() {
		// Unregistered so the preferences object stops calling into this activity; an existing
		// menu is dismissed so its popup does not outlive the activity.
		preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
		if (menu != null)
			menu.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the showing state is saved; the menu itself is rebuilt by openBarMenu in the new
		// instance.
		outState.putBoolean(KEY_OPEN_MENU, menu != null && menu.isShowing());
	}

	protected SharedPreferences getSharedPreferences() {
		return preferences;
	}

	/**
	 * Handles only the fullscreen and rotation keys; overrides should call super to keep these.
	 */
	protected void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(getString(R.string.pref_key_fullscreen_mode))) {
			loadPreferenceFullScreenMode();
		} else if (key.equals(getString(R.string.pref_key_screen_rotation_mode))) {
			loadPreferenceScreenRotationMode();
		}
	}

	private void loadPreferences() {
		loadPreferenceFullScreenMode();
		loadPreferenceScreenRotationMode();
	}

	private void loadPreferenceFullScreenMode() {
		boolean fullScreenMode = preferences.getBoolean(getString(R.string.pref_key_fullscreen_mode), getResources().getBoolean(R.bool.pref_value_fullscreen_mode));
		if (fullScreenMode) {
			// Each branch sets one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN and clears the
			// other, so the window ends in one definite state.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private void loadPreferenceScreenRotationMode() {
		// On Android 8.0 (API 26) the requested orientation is left unchanged.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
			return;
		String screenRotationMode = preferences.getString(getString(R.string.pref_key_screen_rotation_mode), getString(R.string.pref_value_screen_rotation_mode));
		// Any stored value not matched below falls back to unspecified, the same as the system
		// option.
		if (screenRotationMode.equals(getString(R.string.pref_value_screen_rotation_system)))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else if (screenRotationMode.equals(getString(R.string.pref_value_screen_rotation_portrait)))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (screenRotationMode.equals(getString(R.string.pref_value_screen_rotation_landscape)))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (screenRotationMode.equals(getString(R.string.pref_value_screen_rotation_reverse_landscape)))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		else if (screenRotationMode.equals(getString(R.string.pref_value_screen_rotation_reverse_portrait)))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public final void setActivityResult(int resultCode) {
		setResult(resultCode);
		this.resultCode = resultCode;
		this.resultData = null;
	}

	public final void setActivityResult(int resultCode, Intent data) {
		// Copies the caller's context bundle extra into the reply so the caller receives it back
		// with the result.
		if (data != null && getIntent() != null && getIntent().hasExtra("key_context_bundle")) {
			data.putExtra("key_context_bundle", getIntent().getBundleExtra("key_context_bundle"));
		}
		setResult(resultCode, data);
		this.resultCode = resultCode;
		// A clone is stored so later changes to data by the caller do not alter what onFinish
		// receives.
		this.resultData = data != null ? (Intent)data.clone() : null;
	}

	@Override
	public void finish() {
		// onFinish can veto closing by returning false; it receives the values from the last
		// setActivityResult.
		if (onFinish(resultCode, resultData))
			super.finish();
	}

	protected boolean onFinish(int resultCode, Intent data) {
		return true;
	}

	protected final void refreshPreferences() {
		// Reattaches first, then notifies the root adapter so the list redraws with current
		// values.
		updatePreferences(getPreferenceScreen());
		ListAdapter rootAdapter = getPreferenceScreen().getRootAdapter();
		if (rootAdapter instanceof BaseAdapter)
			((BaseAdapter)rootAdapter).notifyDataSetChanged();
	}

	protected final void updatePreferences(Preference preference) {
		if (preference != null) {
			// Update Preference Manager variable
			if (preference.isPersistent()) {
				try {
					// onAttachedToHierarchy is not public, so it is invoked by reflection with
					// this activity's PreferenceManager; any failure is logged and that preference
					// is left as it was.
					Method onAttachedToHierarchy = Preference.class.getDeclaredMethod("onAttachedToHierarchy", PreferenceManager.class);
					onAttachedToHierarchy.setAccessible(true);
					onAttachedToHierarchy.invoke(preference, getPreferenceManager());
				} catch (Exception e) {
					Log.e("Exception", e.getMessage(), e);
				}
			}
			// Recursively call this method
			if (preference instanceof PreferenceGroup) {
				PreferenceGroup preferenceGroup = (PreferenceGroup)preference;
				for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++)
					updatePreferences(preferenceGroup.getPreference(i));
			}
		}
	}
}
