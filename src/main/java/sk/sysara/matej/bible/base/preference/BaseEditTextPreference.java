/*
 * Edit text preference whose summary is a format pattern filled with the current text, refreshed
 * after the dialog is confirmed.
 */
package sk.sysara.matej.bible.base.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class BaseEditTextPreference extends EditTextPreference {


    public BaseEditTextPreference(Context context) {
        super(context);
    }

    public BaseEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Only a confirmed dialog triggers notifyChanged, so the summary redraws with the new
        // text.
        if (positiveResult) {
            notifyChanged();
        }
    }

    @Override
    public CharSequence getSummary() {
        // The summary is a String.format pattern with the text as its one argument; example:
        // "Size: %s" with text "12" gives "Size: 12", and a null text gives "Size: ".
        final CharSequence summary = super.getSummary();
        if (summary != null) {
            return String.format(summary.toString(), getText() != null ? getText() : "");
        }

        return  null;
    }
}
