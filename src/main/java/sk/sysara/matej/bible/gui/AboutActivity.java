/*
 * Shows a static about screen: after the base setup it sets the about title and inflates the about
 * layout.
 */
package sk.sysara.matej.bible.gui;

import android.os.Bundle;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_about_application_title);
        setContentView(R.layout.about_layout);
    }

}
