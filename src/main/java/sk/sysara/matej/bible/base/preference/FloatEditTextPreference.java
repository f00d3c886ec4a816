/*
 * Persists the value as a float while the edit text dialog works with strings: string reads and
 * writes are converted at the storage boundary, with unparseable text stored as 0, and defaults
 * are turned into strings. When the dialog closes, the typed text is parsed, replaced by a bound
 * if unusable, clamped, optionally rounded and written back into the field before the base class
 * handles it.
 */
package sk.sysara.matej.bible.base.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.utilities.Utils;

/**
 * Edit text preference which allows setting float number, clamped to the optional
 * min and max values and rounded to the optional scale when the dialog closes
 */
public class FloatEditTextPreference extends BaseEditTextPreference {
    /**
     * Null means no bound on that side, or no rounding for scale; set only from XML attributes.
     */
    private Float minValue;
    private Float maxValue;
    private Integer scale;

    public FloatEditTextPreference(Context context) {
        super(context);
        init(context, null);
    }

    public FloatEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FloatEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatEditTextPreference);

            minValue = a.hasValue(R.styleable.FloatEditTextPreference_minValue) ? Float.valueOf(a.getFloat(R.styleable.FloatEditTextPreference_minValue, 0)) : null;
            maxValue = a.hasValue(R.styleable.FloatEditTextPreference_maxValue) ? Float.valueOf(a.getFloat(R.styleable.FloatEditTextPreference_maxValue, 0)) : null;
            scale = a.hasValue(R.styleable.FloatEditTextPreference_scale) ? Integer.valueOf(a.getInteger(R.styleable.FloatEditTextPreference_scale, 0)) : null;

            a.recycle();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returned as a string because the base preference keeps its value as text.
        return Float.toString(a.getFloat(index, 0f));
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        if (defaultValue != null && !(defaultValue instanceof Float)) {
            // validates the value, throws NumberFormatException if it is not a float
            Float.parseFloat(defaultValue.toString());
        }
        // Stored as a string, matching onGetDefaultValue.
        super.setDefaultValue(defaultValue != null ? defaultValue.toString() : null);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        float defaultValue;
        try {
            // A null or non-numeric default falls back to 0.
            defaultValue = Float.parseFloat(defaultReturnValue);
        } catch (Exception ex) {
            defaultValue = 0;
        }

        // Reads the stored float and formats it; example: a stored 2 comes back as "2.0".
        return Float.toString(getPersistedFloat(defaultValue));
    }

    @Override
    protected boolean persistString(String value) {
        float floatValue;
        try {
            // Text that does not parse, such as "abc", is stored as 0.
            floatValue = Float.parseFloat(value);
        } catch (Exception ex) {
            floatValue = 0;
        }

        return persistFloat(floatValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        String value = getEditText().getText().toString().trim();

        float finalValue;

        try {
            finalValue = Float.parseFloat(value);
        } catch (Exception ex) {
            // For unparseable input, empty text takes the min. Other text takes the max if set,
            // otherwise the min. Without that bound, it falls back to 0.
            Float fallbackValue = value.length() == 0 || maxValue == null ? minValue : maxValue;
            finalValue = fallbackValue != null ? fallbackValue : 0;
        }

        // The max is checked before the min; example with min 0.5, max 2 and no scale: "3" gives
        // 2.0, "0.1" gives 0.5, "" gives 0.5 and "abc" gives 2.0.
        if (minValue != null || maxValue != null) {
            if (maxValue != null && finalValue > maxValue) {
                finalValue = maxValue;
            } else if (minValue != null && finalValue < minValue) {
                finalValue = minValue;
            }
        }

        // Writing the cleaned value back means the base class, which saves the field's text on a
        // positive result, stores the clamped value; on cancel the field is rewritten but nothing
        // is saved.
        getEditText().setText(Float.toString(scale != null ? Utils.round(finalValue, scale) : finalValue));

        super.onDialogClosed(positiveResult);
    }
}
