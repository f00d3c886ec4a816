/*
 * Preference that stores a color as an int and shows it as a swatch and in its summary. A click
 * registers this instance in a static map under its key and starts ColorPreferenceEditorActivity
 * with the current color, the alpha flag and the key. When that activity finishes with a color, it
 * finds the preference through the same key and calls setColor, which persists and redraws. The
 * activity then removes the key from the map.
 */
package sk.sysara.matej.bible.base.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.activity.ColorCreateActivity;
import sk.sysara.matej.bible.base.drawable.SquaresDrawable;
import sk.sysara.matej.bible.base.utilities.ColorUtils;

public class ColorPreference extends Preference implements Preference.OnPreferenceClickListener {

    /**
     * Shared between preferences and the editor activity; an entry lives from a click until the
     * editor finishes.
     */
    private static final Map<String, ColorPreference> changedPreferences = new HashMap<String, ColorPreference>();

    private int currentColor;
    /**
     * Whether the alpha channel is kept; it stays false when no attributes are given and defaults
     * to true from XML.
     */
    private boolean alpha;

    private int defaultColor = 0;

    public ColorPreference(Context context) {
        this(context, null);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        currentColor = 0;
        setWidgetLayoutResource(R.layout.color_widget);

        processAttributes(attrs);

        setOnPreferenceClickListener(this);

        // If an editor is already open for this key, the entry is pointed at this newer instance,
        // so the result updates it rather than the earlier one.
        if (changedPreferences.containsKey(getKey())) {
            changedPreferences.put(getKey(), this);
        }
    }

    private void processAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColorPreference, 0, 0);

        alpha = a.getBoolean(R.styleable.ColorPreference_alpha, true);

        // A missing defaultValue attribute falls back to opaque black.
        setDefaultValue(a.getColor(R.styleable.ColorPreference_defaultValue, Color.rgb(0, 0, 0)));

        a.recycle();
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);

        // Only Integer defaults update defaultColor, used when no color has been persisted yet;
        // notifyChanged then redraws.
        if (defaultValue instanceof Integer) {
            defaultColor = (int) defaultValue;
        }

        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View colorFrame = view.findViewById(R.id.colorFrame);

        if (colorFrame != null) {
            // Shows the persisted color, not currentColor; the two match because setColor persists
            // before redrawing.
            colorFrame.setBackgroundColor(getPersistedInt(defaultColor));
        }

        colorFrame = view.findViewById(R.id.linearLayoutColor);
        if (colorFrame != null) {
            colorFrame.setBackground(new SquaresDrawable((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getContext().getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getContext().getResources().getDisplayMetrics()), Color.WHITE, Color.GRAY));
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // currentColor is still 0 here, so with nothing persisted the restored color is 0.
            currentColor = getPersistedInt(currentColor);
        } else {
            // The cast needs an Integer default; it is persisted at once so later reads find it.
            currentColor = (int) defaultValue;
            persistInt(currentColor);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(getContext(), ColorPreferenceEditorActivity.class);
        intent.putExtra("color_value", currentColor);
        intent.putExtra("enabled_alpha", alpha);
        intent.putExtra(ColorPreferenceEditorActivity.KEY_PREFERENCE_VALUE, getKey());

        // Registered before starting the editor so the activity can find this instance by key when
        // it finishes.
        changedPreferences.put(getKey(), this);

        getContext().startActivity(intent);

        return true;
    }

    public boolean isAlpha() {
        return alpha;
    }

    public void setAlpha(boolean alpha) {
        this.alpha = alpha;
    }

    public int getColor() {
        return currentColor;
    }

    public void setColor(int currentColor) {
        // Without alpha the color is forced opaque; example: 0x80FF0000 becomes Color.rgb(255, 0,
        // 0), that is 0xFFFF0000.
        this.currentColor = alpha ? currentColor : Color.rgb(Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor));

        persistInt(this.currentColor);

        notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        final CharSequence summary = super.getSummary();
        if (summary != null) {
            // The pattern is filled with the text ColorUtils.colorToString gives for the current
            // color and alpha flag.
            return String.format(summary.toString(), ColorUtils.colorToString(currentColor, alpha));
        }

        return  null;
    }

    /**
     * Static nested class so it can reach the private map; the key extra set in onPreferenceClick
     * ties it to one preference.
     */
    public static class ColorPreferenceEditorActivity extends ColorCreateActivity {
        public static final String KEY_PREFERENCE_VALUE = "key_preference_value";

        @Override
        protected boolean onFinish(int result, Intent data) {
            // When the base class declines, the map entry is left untouched and false is passed
            // on.
            if (!super.onFinish(result, data)) {
                return false;
            }

            try {
                if (result == RESULT_OK) {
                    // Only an OK result carrying a color_value extra, from an intent that named a
                    // key, changes the preference; a key missing from the map is skipped.
                    if (getIntent() != null && getIntent().getStringExtra(KEY_PREFERENCE_VALUE) != null && data != null && data.hasExtra("color_value")) {
                        int color = data.getIntExtra("color_value", 0);
                        ColorPreference preference = changedPreferences.get(getIntent().getStringExtra(KEY_PREFERENCE_VALUE));
                        if (preference != null) {
                            preference.setColor(color);
                        }
                    }
                }
            } finally {
                // In finally so the entry is removed on every handled finish, including cancel and
                // a failing setColor, and the map does not keep the instance.
                if (getIntent() != null && getIntent().getStringExtra(KEY_PREFERENCE_VALUE) != null) {
                    changedPreferences.remove(getIntent().getStringExtra(KEY_PREFERENCE_VALUE));
                }
            }

            return true;
        }
    }
}
