/*
 * Base screen for UI preferences. It loads one of nine preference XML resources, chosen by an
 * integer extra in the launching intent, and adds a copy/paste context menu for color preferences.
 * Long-pressing an enabled ColorPreference offers Copy, and Paste only when ActivityUtilities
 * reports a stored copied color. On selection, the item at the pressed list position is looked up
 * again and its color is copied out or replaced. Subclasses such as
 * NavigatorBarPreferencesActivity call super.onCreate first and then look up preferences in the
 * loaded XML.
 */
package sk.sysara.matej.bible.gui.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListAdapter;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BasePreferenceActivity;
import sk.sysara.matej.bible.base.preference.ColorPreference;
import sk.sysara.matej.bible.gui.support.ActivityUtilities;

/**
 * Basic activity for displaying UI preferences.
 * 
 */
public class UIPreferencesActivity extends BasePreferenceActivity {

    /**
     * Id for context menu - copy color.
     */
    protected static final int COPY_COLOR_ID = Menu.FIRST;

    /**
     * Id for context menu - paste color.
     */
    protected static final int PASTE_COLOR_ID = Menu.FIRST + 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // determine which preferences to display based on intent given
        if (getIntent() != null && getIntent().hasExtra(getString(R.string.intent_key_id_pref_res))) {
            // hasExtra is checked first, so the default 0 is used only if the extra is not an int.
            // A value that matches none of the nine ids adds no XML, leaving the screen empty,
            // though the context menu is still registered.
            int prefRes = getIntent().getIntExtra(getString(R.string.intent_key_id_pref_res), 0);

            // The extra is compared with R.integer values rather than R.xml ids, so the sender
            // must pass the matching integer resource.
            if (prefRes == getResources().getInteger(R.integer.id_xml_preferences_ui_navigator)) {
                addPreferencesFromResource(R.xml.preferences_ui_navigator);
            } else if (prefRes == getResources().getInteger(R.integer.id_xml_preferences_ui_navigator_bar)) {
                addPreferencesFromResource(R.xml.preferences_ui_navigator_bar);
            } else if (prefRes == getResources().getInteger(R.integer.id_xml_preferences_ui_tabs)) {
                addPreferencesFromResource(R.xml.preferences_ui_tabs);
            } else if (prefRes == getResources().getInteger(R.integer.id_xml_preferences_ui_chapter_area_basic)) {
                addPreferencesFromResource(R.xml.preferences_ui_chapter_area_basic);
            } else if (prefRes == getResources().getInteger(R.integer.id_xml_preferences_ui_parallel_text)) {
                addPreferencesFromResource(R.xml.preferences_ui_parallel_text);
            } else if (prefRes == getResources().getInteger(R.integer.id_xml_preferences_ui_titles)) {
                addPreferencesFromResource(R.xml.preferences_ui_titles);
            } else if (prefRes == getResources().getInteger(R.integer.id_xml_preferences_ui_notes)) {
                addPreferencesFromResource(R.xml.preferences_ui_notes);
            } else if (prefRes == getResources().getInteger(R.integer.id_xml_preferences_ui_refs)) {
                addPreferencesFromResource(R.xml.preferences_ui_refs);
            } else if (prefRes == getResources().getInteger(R.integer.id_xml_preferences_ui_tags)) {
                addPreferencesFromResource(R.xml.preferences_ui_tags);
            }
        }

        // context menu
        registerForContextMenu(getListView());

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The list position from the menu info indexes the preference list adapter, giving the
        // preference shown at the long-pressed row.
        Object obj = getListView().getAdapter().getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
        // Rows that are not color preferences, or are disabled, get no items from this method.
        if ((obj instanceof ColorPreference) && ((Preference)obj).isEnabled()) {
            // there is colour property that can be copied
            menu.add(Menu.NONE, COPY_COLOR_ID, COPY_COLOR_ID, R.string.menu_copy);
            // Paste is offered only once a color has been copied on some earlier long-press.
            if (ActivityUtilities.isCopiedColor(this)) {
                // it has sense to paste color
                menu.add(Menu.NONE, PASTE_COLOR_ID, PASTE_COLOR_ID, R.string.menu_paste);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
        ListAdapter listAdapter = getListView().getAdapter();
        ColorPreference preference = null;
        // Rows that are not color preferences leave preference null, so both menu actions below do
        // nothing for them.
        Object obj = listAdapter.getItem(info.position);
        if (obj instanceof ColorPreference) {
            preference = (ColorPreference)listAdapter.getItem(info.position);
        }

        switch (item.getItemId()) {
        case COPY_COLOR_ID:
            if (preference != null) {
                // The alpha flag is stored with the color, so the copy records whether that
                // preference uses alpha.
                ActivityUtilities.copyColor(this, preference.getColor(), preference.isAlpha());
            }
            break;
        case PASTE_COLOR_ID:
            // The copied color is checked again before it is read, because the menu can outlive
            // the state it was built from.
            if (preference != null && ActivityUtilities.isCopiedColor(this)) {
                preference.setColor(ActivityUtilities.getCopiedColor(this));
            }
            break;
        }
        // The superclass result is returned even when an action was handled here.
        return super.onContextItemSelected(item);
    }

}
