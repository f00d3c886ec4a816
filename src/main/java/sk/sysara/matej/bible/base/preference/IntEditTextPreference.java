/*
 * Persists the value as an int while the edit text dialog works with strings: reads and writes are
 * converted at the storage boundary, with unparseable text stored as 0. When the dialog closes,
 * the typed text is parsed, given a fallback bound if unusable, clamped to the optional min and
 * max, and written back before the base class saves it.
 */
package sk.sysara.matej.bible.base.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import sk.sysara.matej.bible.R;

public class IntEditTextPreference extends BaseEditTextPreference {
    /**
     * Null means unbounded on that side; set only from XML attributes.
     */
    private Integer minValue;
    private Integer maxValue;

    public IntEditTextPreference(Context context) {
        super(context);
        init(context, null);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IntEditTextPreference);

            minValue = a.hasValue(R.styleable.IntEditTextPreference_minValue) ? Integer.valueOf(a.getInteger(R.styleable.IntEditTextPreference_minValue, 0)) : null;
            maxValue = a.hasValue(R.styleable.IntEditTextPreference_maxValue) ? Integer.valueOf(a.getInteger(R.styleable.IntEditTextPreference_maxValue, 0)) : null;

            a.recycle();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returned as a string because the base preference keeps its value as text.
        return Integer.toString(a.getInt(index, 0));
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        // Only an Integer or null is accepted; a numeric string here still throws.
        if (defaultValue != null && !(defaultValue instanceof Integer)) {
            throw new IllegalArgumentException();
        }

        super.setDefaultValue(defaultValue != null ? defaultValue.toString() : null);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        int defaultValue;
        try {
            // A null or non-numeric default falls back to 0.
            defaultValue = Integer.parseInt(defaultReturnValue);
        } catch (Exception ex) {
            defaultValue = 0;
        }

        return Integer.toString(getPersistedInt(defaultValue));
    }

    @Override
    protected boolean persistString(String value) {
        int intValue;
        try {
            // Decimal text such as "3.5" does not parse as an int and is stored as 0.
            intValue = Integer.parseInt(value);
        } catch (Exception ex) {
            intValue = 0;
        }

        return persistInt(intValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        String value = getEditText().getText().toString().trim();

        int finalValue;

        try {
            finalValue = Integer.parseInt(value);
        } catch (Exception ex) {
            // For unparseable input, empty text takes the min. Other text takes the max if set,
            // otherwise the min. Without the chosen bound, it is stored as 0 like persistString.
            Integer fallbackValue = value.length() == 0 || maxValue == null ? minValue : maxValue;
            finalValue = fallbackValue != null ? fallbackValue : 0;
        }

        // The max is checked first; example with min 1 and max 10: "25" gives 10, "0" gives 1, ""
        // gives 1, and "x" or "3.5" gives 10.
        if (minValue != null || maxValue != null) {
            if (maxValue != null && finalValue > maxValue) {
                finalValue = maxValue;
            } else if (minValue != null && finalValue < minValue) {
                finalValue = minValue;
            }
        }

        // The clamped text replaces what was typed so the base class saves it on a positive
        // result.
        getEditText().setText(Integer.toString(finalValue));

        super.onDialogClosed(positiveResult);
    }
}
