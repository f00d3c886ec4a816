/*
 * Base screen that wraps every subclass layout in a shared frame holding a title bar, an optional
 * custom title view, a menu button and a content area. onCreate inflates that frame first and
 * caches its views, and the overridden setContentView and findViewById then work only inside the
 * content area. Title clicks, the menu button and the hardware menu key go to overridable hooks
 * and to a popup menu that is built on first use. Fullscreen, rotation and screen-sleep
 * preferences are applied at creation and reapplied through a listener until onDestroy. A result
 * set through setActivityResult is handed to onFinish, which can cancel finish.
 */
package sk.sysara.matej.bible.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.menu.BasePopupMenu;
import sk.sysara.matej.bible.gui.BibleViewActivity;

public class BaseActivity extends Activity {
    
    /**
     * Bundle key that records whether the popup menu was open, so onCreate can reopen it after the
     * activity is recreated.
     */
    static final String KEY_OPEN_MENU = "key_open_menu";
    
    private View.OnClickListener onTitleClickListener;
    private View.OnLongClickListener onTitleLongClickListener;
    /**
     * Container that receives subclass layouts, and the only place findViewById searches.
     */
    private ViewGroup content;
    private ViewGroup titleBar;
    private View titleSeparator;
    private TextView textTitle;
    /**
     * Title text found inside the custom title view when that view has a TextView with the default
     * title's id. It is kept in sync with the title text and the enabled state.
     */
    private TextView textTitle2;
    private RelativeLayout customTitleView;
    private ImageView menuButton;
    
    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    
    private BasePopupMenu menu;
    
    /**
     * True only between onResume and onPause, and used so the menu is not reopened on a screen
     * that is not in the foreground.
     */
    private boolean isActive = false;
    /**
     * These mirror the last values passed to setActivityResult so that finish can pass them to
     * onFinish. With no call, they stay RESULT_CANCELED with no data.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    private Intent resultData = null;
    
    protected boolean onTitleClick() { return false; }
    
    protected boolean onTitleLongClick() {
        // Reads the configured shortcut name for a long press, falling back to the resource
        // default, and reports whether performShortcut acted on it.
        return performShortcut(this.preferences.getString(getString(R.string.pref_key_title_button_shortcut), getString(R.string.pref_value_title_button_shortcut)));
    }
    
    protected boolean onBarMenuButtonLongClick() { return false; }
    
    public boolean onCreateBarMenu(BaseMenu menu) { return true; }
    
    public boolean onPrepareBarMenu(BaseMenu menu) { return true; }
    
    public boolean onBarMenuItemSelected(BaseMenu.Item item) { return true; }
    
    /**
     * Returning false cancels finish. The arguments are the result recorded by setActivityResult.
     */
    protected boolean onFinish(int resultCode, Intent data) { return true; }
    
    protected View getCustomTitleView() {
        // Only the first child counts, because setCustomTitleView clears the container before
        // adding its single view.
        return this.customTitleView.getChildCount() > 0 ? this.customTitleView.getChildAt(0) : null;
    }
    
    protected void setCustomTitleView(View v) {
        this.customTitleView.removeAllViews();
        if (v != null) {
            this.customTitleView.setVisibility(View.VISIBLE);
            this.textTitle.setVisibility(View.GONE);
            this.customTitleView.addView(v);
            // Looks up the same id as the default title, so a custom layout can reuse the click,
            // long-click, enabled and text handling.
            View view = v.findViewById(R.id.textViewTitle);
            this.textTitle2 = view instanceof TextView ? (TextView) view : null;
            if (this.textTitle2 != null) {
                this.textTitle2.setOnClickListener(this.onTitleClickListener);
                this.textTitle2.setOnLongClickListener(this.onTitleLongClickListener);
                // Copies the enabled state from the now hidden default title, so a
                // setTitleButtonEnabled call made earlier still holds after the swap.
                this.textTitle2.setEnabled(this.textTitle.isEnabled());
                this.textTitle2.setText(getTitle());
            }
        } else {
            this.customTitleView.setVisibility(View.GONE);
            this.textTitle.setVisibility(View.VISIBLE);
            this.textTitle2 = null;
        }
    }
    
    public void setTitleButtonEnabled(boolean enable) {
        if (this.textTitle != null) {
            this.textTitle.setEnabled(enable);
        }
        if (this.textTitle2 != null) {
            this.textTitle2.setEnabled(enable);
        }
    }
    
    public boolean isTitleBarVisible() {
        return this.titleBar.getVisibility() == View.VISIBLE;
    }
    
    public void setTitleBarVisible(boolean visible) {
        this.titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.titleSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    protected void setCustomTitleView(int resource) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with the container as parent so layout params resolve, but does not attach,
        // because setCustomTitleView adds the view itself.
        setCustomTitleView(inflater.inflate(resource, this.customTitleView, false));
    }
    
    protected void setMenuButtonImage(int resource) {
        this.menuButton.setImageResource(resource);
    }
    
    /**
     * Probes the subclass by calling onCreateBarMenu with null. The base version returns true
     * without touching its argument, so the button is hidden. An override that uses its menu
     * throws, so the button is shown. Any exception counts as having a menu.
     */
    protected boolean shouldBeShownMenu() {
        try {
            this.onCreateBarMenu(null);
            return false;
        } catch (Exception ex) {
            return true;
        }
    }
    
    public void openBarMenu() {
        // The popup and its items are created only once. Later opens run only onPrepareBarMenu, so
        // changes needed on each open belong there.
        if (menu == null) {
            menu = new BasePopupMenu(this);
            menu.setAnchorView(menuButton, 4, 0);
            menu.setOnMenuItemClickListener(new BasePopupMenu.OnMenuItemClickListener() {
                @Override
                public void onMenuItemClick(BaseMenu.Item item) {
                    onBarMenuItemSelected(item);
                }
            });
            // When onCreateBarMenu returns false, the popup object is still kept. The next call
            // therefore skips creation and goes straight to onPrepareBarMenu.
            if (!onCreateBarMenu(menu.getMenu())) {
                return;
            }
        }
        // Shows only when preparation agrees and at least one item is visible, so an empty menu
        // never opens.
        if (onPrepareBarMenu(menu.getMenu()) && menu.getMenu().hasVisibleItems()) {
            menu.show();
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the same popup, but only when onStart decided the button
        // should be visible.
        if (keyCode == KeyEvent.KEYCODE_MENU && this.menuButton.getVisibility() == View.VISIBLE) {
            openBarMenu();
        }
        return super.onKeyUp(keyCode, event);
    }
    
    private boolean performShortcut(String shortcutName) {
        // Only the status-bar shortcut is acted on. It flips the stored fullscreen flag, and the
        // preference listener registered in onCreate then applies the new window flags.
        if (shortcutName != null && !shortcutName.equals(getString(R.string.shortcut_id_none)) && shortcutName.equals(getString(R.string.shortcut_id_status_bar))) {
            this.preferences.edit().putBoolean(getString(R.string.pref_key_fullscreen_mode), !this.preferences.getBoolean(getString(R.string.pref_key_fullscreen_mode), getResources().getBoolean(R.bool.pref_value_fullscreen_mode))).apply();
            return true;
        }
        return false;
    }
    
    protected boolean isActive() {
        return this.isActive;
    }
    
    protected boolean isPortraitOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        // A square display counts as portrait.
        return display.getWidth() <= display.getHeight();
    }
    
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The null checks cover calls made before onCreate has found the title views, and the case
        // where the custom title has no title text.
        if (this.textTitle != null) {
            this.textTitle.setText(title);
        }
        if (this.textTitle2 != null) {
            this.textTitle2.setText(title);
        }
    }
    
    @Override
    public void setContentView(int layoutId) {
        // Replaces rather than appends, so each call leaves only the new layout in the content
        // area.
        this.content.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this.content, true);
    }
    
    @Override
    public void setContentView(View view) {
        this.content.removeAllViews();
        this.content.addView(view);
    }
    
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.content.removeAllViews();
        this.content.addView(view, params);
    }
    
    @Override
    public View findViewById(int id) {
        // Scoped to the content area. Views in the custom title are reached through
        // findViewByIdInTitleView, and others in the frame through super.findViewById.
        return this.content.findViewById(id);
    }
    
    public View findViewByIdInTitleView(int id) {
        return this.customTitleView.findViewById(id);
    }
    
    protected void setBackgroundColor(int color) {
        // Targets the window's root content view, so the colour sits behind both the title bar and
        // the content area.
        super.findViewById(android.R.id.content).setBackgroundColor(color);
    }
    
    protected void setBackgroundResource(int resid) {
        super.findViewById(android.R.id.content).setBackgroundResource(resid);
    }
    
    protected void setBackgroundDrawable(Drawable background) {
        super.findViewById(android.R.id.content).setBackground(background);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the frame through the superclass, because the overridden setContentView would
        // target the content area, which does not exist yet.
        super.setContentView(R.layout.base_layout);
    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11
            View parentLayout = super.findViewById(R.id.baseActivityLayout);
            // From API level 30, the root layout pads itself by the system bar and display cutout
            // insets so that the title and content are not drawn under them. Returning the insets
            // unchanged still passes them on to children.
            parentLayout.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            });
            // Asks for a new inset pass so the listener runs even if insets were already
            // dispatched.
            parentLayout.requestApplyInsets();
        }
        
        this.content = super.findViewById(R.id.activityContent);
        this.titleBar = super.findViewById(R.id.activityTitle);
        this.titleSeparator = super.findViewById(R.id.separator);
        this.textTitle = super.findViewById(R.id.textViewTitle);
        // The default title starts with the title the activity already has.
        this.textTitle.setText(getTitle());
        this.customTitleView = super.findViewById(R.id.customTitleView);
        
        this.onTitleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTitleClick();
            }
        };
        this.onTitleLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onTitleLongClick();
            }
        };
        this.textTitle.setOnClickListener(this.onTitleClickListener);
        this.textTitle.setOnLongClickListener(this.onTitleLongClickListener);
        setTitleButtonEnabled(true);
        
        this.menuButton = super.findViewById(R.id.buttonMenu);
        this.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBarMenu();
            }
        });
        this.menuButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return onBarMenuButtonLongClick();
            }
        });
        
        this.preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                BaseActivity.this.onSharedPreferenceChanged(sharedPreferences, key);
            }
        };
        // The listener is kept in a field because SharedPreferences holds registered listeners
        // weakly. Without a strong reference, it could be garbage collected and stop firing.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.preferences.registerOnSharedPreferenceChangeListener(this.preferenceChangeListener);
        // Applies the current values once, because the listener reports only later changes.
        loadPreferences();
        
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_OPEN_MENU, false)) {
            // Posted to the button's queue so it runs after the view is attached. By then it is
            // skipped if the screen is no longer resumed or is finishing.
            this.menuButton.post(new Runnable() {
                @Override
                public void run() {
                    if (BaseActivity.this.isActive() && !BaseActivity.this.isFinishing()) {
                        BaseActivity.this.openBarMenu();
                    }
                }
            });
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Decided at every start, before onResume, so the menu key check in onKeyUp sees the
        // current visibility.
        this.menuButton.setVisibility(shouldBeShownMenu() ? View.VISIBLE : View.GONE);
    }
    
    @Override
    protected void onResume() {
        // Set before super, so code running during resume already sees the screen as active.
        this.isActive = true;
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        this.isActive = false;
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters the listener and dismisses any popup, so neither outlives the destroyed
        // activity.
        this.preferences.unregisterOnSharedPreferenceChangeListener(this.preferenceChangeListener);
        if (this.menu != null) {
            this.menu.dismiss();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only whether the popup was showing is saved. After recreation its items are rebuilt by
        // onCreateBarMenu.
        outState.putBoolean(KEY_OPEN_MENU, this.menu != null && this.menu.isShowing());
    }
    
    protected SharedPreferences getSharedPreferences() {
        return this.preferences;
    }
    
    protected void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these three keys trigger work here, and any other key is ignored by this base
        // version.
        if (key.equals(getString(R.string.pref_key_fullscreen_mode))) {
            loadPreferenceFullScreenMode();
        } else if (key.equals(getString(R.string.pref_key_screen_rotation_mode))) {
            loadPreferenceScreenRotationMode();
        } else if (key.equals(getString(R.string.pref_key_screen_sleep_mode))) {
            loadPreferencesForDisableSleep();
        }
    }
    
    private void loadPreferences() {
        loadPreferenceFullScreenMode();
        loadPreferenceScreenRotationMode();
        loadPreferencesForDisableSleep();
    }
    
    private void loadPreferenceFullScreenMode() {
        boolean isFullScreen = this.preferences.getBoolean(getString(R.string.pref_key_fullscreen_mode), getResources().getBoolean(R.bool.pref_value_fullscreen_mode));
        if (isFullScreen) {
            // Each branch adds one flag and clears the opposing one, so the window never carries
            // both.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    
    @SuppressLint("ObsoleteSdkInt")
    private void loadPreferenceScreenRotationMode() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }
        // A stored value that matches none of the known options falls through to the last branch
        // and leaves rotation to the system.
        String value = this.preferences.getString(getString(R.string.pref_key_screen_rotation_mode), getString(R.string.pref_value_screen_rotation_mode));
        if (value.equals(getString(R.string.pref_value_screen_rotation_system))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (value.equals(getString(R.string.pref_value_screen_rotation_portrait))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (value.equals(getString(R.string.pref_value_screen_rotation_landscape))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (value.equals(getString(R.string.pref_value_screen_rotation_reverse_landscape))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (value.equals(getString(R.string.pref_value_screen_rotation_reverse_portrait))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
    
    private void loadPreferencesForDisableSleep() {
        String value = this.preferences.getString(getString(R.string.pref_key_screen_sleep_mode), getString(R.string.pref_value_screen_sleep_mode));
        // The second option keeps the screen on only for the Bible view screen. Every other
        // subclass clears the flag under that setting.
        if (value.equals(getString(R.string.pref_value_screen_sleep_mode_disabled)) || (this instanceof BibleViewActivity && value.equals(getString(R.string.pref_value_screen_sleep_mode_disabled_bible_view)))) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
    public final void setActivityResult(int resultCode) {
        super.setResult(resultCode);
        this.resultCode = resultCode;
        this.resultData = null;
    }
    
    public final void setActivityResult(int resultCode, Intent data) {
        // If the starting intent carried a context bundle, it is copied into the result so the
        // caller gets it back with the answer.
        if (data != null && super.getIntent() != null && super.getIntent().hasExtra("key_context_bundle")) {
            data.putExtra("key_context_bundle", super.getIntent().getBundleExtra("key_context_bundle"));
        }
        super.setResult(resultCode, data);
        this.resultCode = resultCode;
        // Stores a clone, so later edits by the caller to data do not change what onFinish
        // receives.
        this.resultData = data != null ? (Intent) data.clone() : null;
    }
    
    @Override
    public void finish() {
        // A result set only through super.setResult is not seen here, because these fields change
        // only in setActivityResult.
        if (onFinish(this.resultCode, this.resultData)) {
            super.finish();
        }
    }
}
