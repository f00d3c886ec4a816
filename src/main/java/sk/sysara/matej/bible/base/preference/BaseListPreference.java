/*
 * List preference whose summary is a format pattern filled with the label of the chosen entry,
 * refreshed after a confirmed choice.
 */
package sk.sysara.matej.bible.base.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class BaseListPreference extends ListPreference {

    public BaseListPreference(Context context) {
        this(context, null);
    }

    public BaseListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Only a confirmed choice triggers notifyChanged, so the summary redraws with the new
        // entry.
        if (positiveResult) {
            notifyChanged();
        }
    }

    @Override
    public CharSequence getSummary() {
        final CharSequence summary = super.getSummary();
        if (summary != null) {
            // getEntry gives the displayed label of the current value, not the stored value; with
            // no match it is null and an empty string is used. Example: "Theme: %s" with entry
            // "Dark" gives "Theme: Dark".
            final CharSequence entry = getEntry();
            return String.format(summary.toString(), entry == null ? "" : entry);
        }

        return  null;
    }
}
