/*
 * Shows the user guide screen by loading the preferences_user_guide XML, with no behaviour beyond
 * the base preference activity.
 */
package sk.sysara.matej.bible.gui.preferences;

import android.os.Bundle;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BasePreferenceActivity;

/**
 * An activity for displaying User guide preferences.
 * 
 */
public class UserGuidePreferencesActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_user_guide);
    }

}
