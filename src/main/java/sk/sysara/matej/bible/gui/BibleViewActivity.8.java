package sk.sysara.matej.bible.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.utilities.TextNormalizer;
import sk.sysara.matej.bible.base.widget.DynamicListView;
import sk.sysara.matej.bible.base.widget.support.ViewContextMenuInfo;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.ParallelBibles;
import sk.sysara.matej.bible.core.SelectionUtil;
import sk.sysara.matej.bible.core.interfaces.OnChangeListener;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.gui.widget.NavigatorBarView;

/**
 * Activity for viewing a bible chapter by chapter.
 */
public class BibleViewActivity extends BaseListActivity
{
    /**
     * Adapter displaying all the tabs
     */
    private class TabsAdapter extends BaseAdapter implements DynamicListView.OrderableAdapter, OnChangeListener
    {
        /**
         * TabManager for managing TabList
         */
        private final BibleNavigator.TabManager tabManager;

        /**
         * Constructor
         *
         * @param tabManager
         *            Managing TabList
         */
        private TabsAdapter(BibleNavigator.TabManager tabManager)
        {
            this.tabManager = tabManager;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canDeleteElement(int itemIndex)
        {
            // The last remaining tab can never be deleted through the list.
            return getCount() > 1;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deleteElement(int itemIndex)
        {
            // The opened tab id is read before closing because closeTab may change it; the
            // comparison below needs the value from before the close.
            int openedTabId = tabManager.getOpenedTabId();

            tabManager.closeTab(itemIndex);

            if(openedTabId == itemIndex) {
                // After closing the opened tab, another tab may have become current; if none is
                // left the user is sent to pick a bible.
                if(navigator.isAvailableBible()) //there is some opened tab
                {
                    // The list is emptied before the new chapter is loaded.
                    setEmptyAdapterForList();
                    setListDataAndLastPosition(navigator.getActualChapter());
                    updateTitle();
                } else //no tab is left
                {
                    Toast.makeText(getBaseContext(), R.string.unavailable, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(BibleViewActivity.this, BibleListActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public BibleNavigator.TabManager.Tab getItem(int position)
        {
            return tabManager.getTab(position);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position)
        {
            // Ids equal positions, so an item's id changes when tabs are moved or closed.
            return position;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount()
        {
            return tabManager.getCount();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are reused when possible; only a missing view is inflated.
            if(convertView == null) {
                LayoutInflater vi = (LayoutInflater) getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.tab_row, null);
            }

            TextView bibleName = (TextView) convertView.findViewById(R.id.textViewBible);
            TextView reference = (TextView) convertView.findViewById(R.id.textViewPosition);

            BibleNavigator.TabManager.Tab tab = getItem(position);

            // customization
            int backGroundColor;
            ColorDrawable colorD;

            if(tab.getCustomization() != null) {
                bibleName.setTextColor(tab.getCustomization().getBibleColor());
                reference.setTextColor(tab.getCustomization().getReferenceColor());

                backGroundColor = tab.getCustomization().getBackgroundColor();
                colorD = new ColorDrawable(backGroundColor);
            } else {
                bibleName.setTextColor(getResources().getColor(R.color.LightGray));
                reference.setTextColor(getResources().getColor(R.color.White));
                backGroundColor = Color.TRANSPARENT;
                colorD = new ColorDrawable(backGroundColor);
            }

            // The opened tab gets an extra focus layer between its background color and the
            // selector; layer order is bottom to top.
            if(position == tabManager.getOpenedTabId()) {
                Drawable[] layers = new Drawable[3];
                layers[0] = colorD;
                layers[1] = getResources().getDrawable(R.drawable.title_item_focused);
                layers[2] = getResources().getDrawable(R.drawable.title_item_bg_selector);
                LayerDrawable layerDrawable = new LayerDrawable(layers);

                convertView.setBackground(layerDrawable);
            } else {
                Drawable[] layers = new Drawable[2];
                layers[0] = colorD;
                layers[1] = getResources().getDrawable(R.drawable.title_item_bg_selector);
                LayerDrawable layerDrawable = new LayerDrawable(layers);

                convertView.setBackground(layerDrawable);
            }

            bibleName.setTextSize(loadedPreferences.tabsTextSize);
            bibleName.setText(tab.getBibleName());

            reference.setTextSize(loadedPreferences.tabsTextSize);
            // The non-breaking space keeps chapter and verse on one line.
            reference.setText(tab.getBookName() + " " + (int) tab.getPosition().getChapter() + ",\u00a0"
                    + (int) tab.getPosition().getVerse());

            return convertView;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void moveElement(int srcIndex, int destIndex)
        {
            tabManager.moveTab(srcIndex, destIndex, false);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onChange(Object source)
        {
            notifyDataSetChanged();
        }

        /**
         * Start listening to changes in the tabManager
         */
        private void startListeningChanges()
        {
            // Refreshes at once so that changes made while not listening are shown.
            tabManager.addOnChangeListener(this);
            notifyDataSetChanged();
        }

        /**
         * Stop listening to changes in the tabManager
         */
        private void stopListeningChanges()
        {
            tabManager.removeOnChangeListener(this);
        }
    }
    /**
     * Whether parallel bibles lacking the actual book are skipped when adding or moving a parallel bible.
     */
    private boolean collapseEmptyParallelBibles = true;

    /**
     * {@link sk.sysara.matej.bible.gui.BibleViewActivity.VerseArrayAdapter} for this activity.
     */
    private VerseArrayAdapter adapter;
    private SharedPreferences preferences;
    /**
     * Preference values already read, such as the tab text size used by the tabs adapter.
     */
    private LoadedPreferences loadedPreferences = new LoadedPreferences();

    /**
     * Title chosen for deletion from the context menu; shown and deleted by the delete title dialog.
     */
    private Title titleToDelete = null;
    /**
     * Navigator holding the position in the opened bibles.
     */
    private BibleNavigator navigator;
    /**
     * NavigatorBar view fields
     */
    private NavigatorBarView navBarView;
    /**
     * Filter visibility, passed to the alternative mode activity and handed back in its result.
     */
    private boolean showFilter = false;

    /**
     * Id of the verse selection.
     */
    private int selectionId;

    /**
     * List position where the verse selection interval starts, -1 if none.
     */
    private int startIntervalItemPosition = -1;

    /**
     * id of tab to close
     */
    private Integer idTabToClose = null;
    /**
     * Whether the next tab update is ignored.
     */
    private boolean ignoreTabUpadate = false;
    /**
     * Whether the list view is flinging.
     */
    private boolean isListViewFling = false;
    private DynamicListView tabsList;
    /**
     * Mode 2 is the alternative copy/share view, started from this activity with key_mode 2.
     */
    private int activityMode = 1; // 2 is the alternative mode



    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        if(item.getMenuInfo() instanceof ViewContextMenuInfo) {
            ViewContextMenuInfo vinfo = (ViewContextMenuInfo) item.getMenuInfo();
            if(vinfo.targetView instanceof ParallelTextView) {
                ParallelBibles parallelBibles = navigator.getParallelBibles();
                ParallelBibles.ParallelBible thizBible = (ParallelBibles.ParallelBible) vinfo.targetView.getTag();
                int bookPosition = navigator.getBibleInfo().getActualPositionBook();
                switch(item.getItemId()) {
                    case 30: { // browse bibles
                        return openParallelBibleSelectionActivity(parallelBibles.positionOf(thizBible), thizBible);
                    }
                    case 31: { // add bible
                        if(thizBible != null) {
                            return openParallelBibleSelectionActivity(parallelBibles.positionOf(thizBible) + 1,
                                    null);
                        } else {
                            int newPosition = parallelBibles.getCount();
                            // Starts at the last position and walks down past trailing bibles that
                            // lack the current book. It always stops at the main bible position at
                            // the latest, so the new bible goes right after the last bible that
                            // can show this book. For example, with the main bible at 0 and
                            // positions 1 and 2 lacking the book, newPosition ends at 0 and the
                            // insert goes to 1.
                            while(collapseEmptyParallelBibles && newPosition >= 0
                                    && parallelBibles.getMainBiblePosition() != newPosition
                                    && !parallelBibles.getParallelBible(parallelBibles.indexOf(newPosition))
                                    .hasBookFor(bookPosition)) {
                                newPosition--;
                            }
                            return openParallelBibleSelectionActivity(newPosition + 1, null);
                        }
                    }
                    case 32: // shift up
                    case 33: // shift down
                    case 34: // delete
                        if(item.getItemId() == 34) {
                            if(thizBible != null) {
                                parallelBibles.removeParallelBible(thizBible);
                            } else {
                                // Iterates from the end so that removing an entry does not shift
                                // the indices still to be visited.
                                for(int i = parallelBibles.getCount() - 1; i >= 0; i--) {
                                    if(!parallelBibles.getParallelBible(i).hasBookFor(bookPosition)) {
                                        parallelBibles.removeParallelBible(parallelBibles.getParallelBible(i));
                                    }
                                }
                            }
                            // With no parallel bibles left, parallel mode is turned off.
                            if(parallelBibles.getCount() == 0) {
                                parallelBibles.setEnabled(false);
                            }
                        } else {
                            // Shift up moves toward lower positions.
                            int shift = item.getItemId() == 32 ? -1 : 1;
                            int thisIndex = parallelBibles.positionOf(thizBible);
                            int destinationIndex = thisIndex + shift;
                            // With collapsing on, the destination skips over parallel bibles that
                            // lack the current book, but it stops at the main bible position. The
                            // bounds are checked first, so indexOf is never called on a position
                            // outside 0..getCount().
                            while(collapseEmptyParallelBibles && destinationIndex >= 0
                                    && destinationIndex <= parallelBibles.getCount()
                                    && parallelBibles.getMainBiblePosition() != destinationIndex
                                    && (!parallelBibles.getParallelBible(parallelBibles.indexOf(destinationIndex))
                                    .hasBookFor(bookPosition))) {
                                destinationIndex += shift;
                            }

                            // If the walk ran past either end, nothing moves and the item is
                            // reported as unhandled.
                            if(destinationIndex >= 0 && destinationIndex <= parallelBibles.getCount()) {
                                while(thisIndex != destinationIndex) {
                                    // The left argument is read before the compound assignment
                                    // runs, so each call swaps the old index with the next one and
                                    // walks the bible one step at a time; moving from 1 to 3 swaps
                                    // (1,2) and then (2,3).
                                    parallelBibles.swapPositions(thisIndex, thisIndex += shift);
                                }
                            } else {
                                return false;
                            }
                        }
                        // refresh the list after the parallel bibles changed
                        if(isEmptyAdapter()) //empty list
                        {
                            setEmptyAdapterForList();

                            setListDataAndLastPosition(navigator.getActualChapter());
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        updateTitle();
                        return true;
                }
            }
            return super.onContextItemSelected(item);
        }

        // retrieve list position from the ListView item

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Context menu positions outside the verse list are left to the superclass.
        if(info.position >= adapter.getCount() || info.position < 0) {
            return super.onContextItemSelected(item);
        }
        final BibleNavigator.VerseData vdata = adapter.getItem(info.position);

        // parse menu ID to call the appropriate activity associated with menu
        // item just selected

        switch(item.getItemId()) {
            case 29: // notes editor
                if(navigator.isOpenBible()) {
                    Intent intent = new Intent(BibleViewActivity.this, NotesEditorActivity.class);
                    String title = navigator.getBibleMap().getReferenceString(vdata.getPosition(), false);
                    intent.putExtra("key_title", title);
                    intent.putExtra("key_bible_db_path", navigator.getDbPath());
                    // position
                    intent.putExtra("key_position", vdata.getPosition());
                    startActivityForResult(intent, 21);
                }

                return true;
            case 5: // bookmarks
                if(navigator.isOpenBible()) {
                    Intent intent = new Intent(BibleViewActivity.this, BookMarkListActivity.class);
                    intent.putExtra("key_bible_db_name", navigator.getDbName());
                    intent.putExtra("key_bible_db_path", navigator.getDbPath());
                    // position (book, chapter and verse of selected verse)
                    intent.putExtra("key_position", vdata.getPosition());
                    String title = navigator.getBibleMap().getReferenceString(vdata.getPosition(), false);
                    intent.putExtra("key_title", title);
                    // The verse text is passed as a description only when it is non-empty,
                    // prefixed with a tab.
                    if(vdata.getVerse().getText() != null && vdata.getVerse().getText().length() > 0) {
                        intent.putExtra("key_title_description", "\t" + vdata.getVerse().getText());
                    }
                    intent.putExtra("key_mode", 2);
                    startActivityForResult(intent, 4);
                }
                return true;
            case 26: // rename title
                if(navigator.isOpenBible()) {
                    Title title = vdata.getTitle();
                    // A verse without a title has nothing to rename; the item is still consumed.
                    if(title == null) {
                        return true;
                    }

                    Intent i = new Intent(this, EditTextActivity.class);
                    i.putExtra("key_edited_string", title.getText());
                    i.putExtra("key_position", vdata.getPosition());
                    i.putExtra("key_title",
                            navigator.getBibleMap().getReferenceString(vdata.getPosition(), false));
                    i.putExtra("key_label_string", getString(R.string.title_rename_label));
                    i.putExtra("key_mandatory", true);
                    i.putExtra("key_mandatory_alert", getString(R.string.alert_fill_title_text));
                    startActivityForResult(i, 16);
                }
                return true;

            case 25: // delete title
                if(navigator.isOpenBible()) {
                    Title title = vdata.getTitle();
                    if(title == null) {
                        return true;
                    }
                    // Kept in a field because the dialog reads it in onPrepareDialog and its
                    // listeners clear it on every outcome.
                    titleToDelete = vdata.getTitle();
                    showDialog(0);
                }
                return true;

            case 24: // add title
                if(navigator.isOpenBible()) {
                    Intent intent = new Intent(this, EditTextActivity.class);
                    intent.putExtra("key_position", vdata.getPosition());
                    intent.putExtra("key_title",
                            navigator.getBibleMap().getReferenceString(vdata.getPosition(), false));
                    intent.putExtra("key_label_string", getString(R.string.title_rename_label));
                    intent.putExtra("key_mandatory", true);
                    intent.putExtra("key_mandatory_alert", getString(R.string.alert_fill_title_text));
                    startActivityForResult(intent, 15);
                }
                return true;

            case 27: // compare bibles
                if(navigator.isOpenBible()) {
                    Intent intent = new Intent(this, CompareBibleActivity.class);
                    intent.putExtra("key_bible_db_name", navigator.getBibleInfo().getDbName());
                    intent.putExtra("key_position", vdata.getPosition());
                    startActivityForResult(intent, 17);
                }
                return true;

            case 28: // cross references
                openCrossReferencesActivity(vdata);
                return true;

            case 8: // tags
                openTagsSelectionActivity(vdata);
                return true;

            case 11: // alternative copy/share view
                Intent intent = new Intent(BibleViewActivity.this, BibleViewActivity.class);
                intent.putExtra("key_mode", 2);
                CharSequence filterText = navBarView.getEditTextFilter().getText();
                intent.putExtra("key_filter_text", filterText.toString());
                intent.putExtra("key_show_filter", showFilter);
                intent.putExtra("key_position", vdata.getPosition());
                startActivityForResult(intent, 11);
                return super.onContextItemSelected(item);

            // BEGIN SELECTION
            case 17:
                // Remembers where a verse interval starts; the interval is completed by the end
                // selection item.
                this.startIntervalItemPosition = info.position;
                return true;

            // END SELECTION
            case 18:
                // An end without a start is ignored but still counts as handled.
                if(this.startIntervalItemPosition == -1) {
                    return true;
                }
                // The interval is inclusive and may be chosen in either order; starting at 5 and
                // ending at 2 selects positions 2 through 5.
                for(int i = Math.min(startIntervalItemPosition, info.position); i <= Math
                        .max(this.startIntervalItemPosition, info.position); i++) {
                    navigator.selectVerse(
                            selectionId,
                            adapter.getItem(i).getPosition());
                }

                // The start is reset so that the next end selection without a new start does
                // nothing.
                this.startIntervalItemPosition = -1;
                adapter.notifyDataSetChanged();
                updateCheckBoxAll();
                return true;

            default:
                break;
        }
        // call Activity's super method to assure that there are no actions
        // left to be handled before calling the appropriate Activity
        return super.onContextItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id) {
            case 0: // delete title
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Guards against a confirmation that arrives after the pending
                                // title was already cleared.
                                if(titleToDelete == null) {
                                    return;
                                }

                                if(!navigator.deleteTitle(titleToDelete)) {
                                    Toast.makeText(BibleViewActivity.this, getString(R.string.database_error),
                                            Toast.LENGTH_LONG).show();
                                }

                                adapter.notifyDataSetChanged();
                                titleToDelete = null;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                titleToDelete = null;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        titleToDelete = null;
                    }
                };

                return new AlertDialog.Builder(BibleViewActivity.this).setIcon(new ShapeDrawable())
                        .setTitle(R.string.title_delete).setMessage("")
                        .setPositiveButton(R.string.alert_dialog_positive, dialogListener)
                        .setNegativeButton(R.string.alert_dialog_negative, dialogListener).setCancelable(true)
                        .setOnCancelListener(cancelListener).create();

            // Copy falls through to share: both use the same options dialog, and the id picks the
            // title and, in the listener, the action.
            case 2: // copy

            case 1: // share
                // copy to clipboard or share dialog listener which gets fired when
                // positive/negative button is pressed
                class CopyShareDialogListener implements DialogInterface.OnClickListener,
                        DialogInterface.OnCancelListener
                {
                    /**
                     * Id of this dialog.
                     */
                    private final int idDialog;

                    /**
                     * Constructor.
                     *
                     * @param idDialog
                     *            1 for sharing, 2 for copying.
                     */
                    public CopyShareDialogListener(int idDialog)
                    {
                        this.idDialog = idDialog;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling is handled like the negative button, so the checkbox choices
                        // are still saved while nothing is copied or shared.
                        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        boolean aCopyOrShareText =
                                ((CheckBox) alertDialog.findViewById(R.id.checkBoxText)).isChecked();
                        boolean aCopyOrShareRef =
                                ((CheckBox) alertDialog.findViewById(R.id.checkBoxReferences)).isChecked();
                        boolean aCopyOrShareSource =
                                ((CheckBox) alertDialog.findViewById(R.id.checkBoxSource)).isChecked();
                        boolean aCopyOrShareUseDiacritic =
                                ((CheckBox) alertDialog.findViewById(R.id.checkBoxUseDiacritic)).isChecked();

                        // Only the positive button produces text; the option choices below are
                        // saved for every button.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            String copyingString = new SelectionUtil().convertSelectionToString(
                                    navigator.getSelectedVerse(selectionId), navigator.getBibleMap(),
                                    aCopyOrShareText, aCopyOrShareRef ? Boolean.TRUE : null);
                            copyingString += aCopyOrShareSource ?
                                    ("\n\n[" + getString(R.string.bible_source) + ": "
                                            + navigator.getBibleInfo().getName() + "]") :
                                    "";
                            // Diacritics are stripped only when the user unchecked that option.
                            if(!aCopyOrShareUseDiacritic) {
                                copyingString = TextNormalizer.getInstance().normalize(copyingString);
                            }

                            if(idDialog == 1) {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, copyingString);

                                startActivityForResult(Intent.createChooser(intent,
                                        getString(R.string.menu_title_share_via)), 10);
                            } else if(idDialog == 2) {
                                ClipboardManager clipboard =
                                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(copyingString);
                            }
                        }

                        // These activity-private preferences are the ones onPrepareDialog reads to
                        // restore the checkboxes. Their defaults there are text, references and
                        // diacritics on, and source off.
                        SharedPreferences.Editor editor = getPreferences(0).edit();
                        editor.putBoolean("key_last_selected_copy_share_text", aCopyOrShareText);
                        editor.putBoolean("key_last_selected_copy_share_references", aCopyOrShareRef);
                        editor.putBoolean("key_last_selected_copy_share_source", aCopyOrShareSource);
                        editor.putBoolean("key_last_selected_copy_share_use_diacritic",
                                aCopyOrShareUseDiacritic);
                        editor.apply();
                    }
                }

                CopyShareDialogListener listener = new CopyShareDialogListener(id);
                View layout = LayoutInflater.from(BibleViewActivity.this)
                        .inflate(R.layout.copy_share_options_layout, null);
                return new AlertDialog.Builder(BibleViewActivity.this).setIcon(new ShapeDrawable())
                        .setTitle(id == 1 ? R.string.menu_share : R.string.menu_copy)
                        .setView(layout).setPositiveButton(R.string.alert_dialog_ok, listener)
                        .setNegativeButton(R.string.alert_dialog_cancel, listener)
                        .setOnCancelListener(listener).setCancelable(true).create();

            case 4: // really close tab
                DialogInterface.OnClickListener deleteTabList = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                if(idTabToClose == null) {
                                    return;
                                }
                                // canDeleteElement returns false for a single tab, so the last tab
                                // is closed directly on the tab manager instead of through the
                                // list.
                                if(navigator.tabManager.getCount() == 1) {
                                    navigator.tabManager.closeTab(idTabToClose);
                                } else {
                                    tabsList.deleteItem(idTabToClose, 3);
                                }
                                idTabToClose = null;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                idTabToClose = null;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener deleteTabCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                idTabToClose = null;
                            }
                        };
                return new AlertDialog.Builder(BibleViewActivity.this).setIcon(new ShapeDrawable())
                        .setTitle(R.string.title_delete).setMessage("")
                        .setPositiveButton(R.string.alert_dialog_positive, deleteTabList)
                        .setNegativeButton(R.string.alert_dialog_negative, deleteTabList).setCancelable(true)
                        .setOnCancelListener(deleteTabCancelListener).create();

            case 3: // initial theme
                return new AlertDialog.Builder(BibleViewActivity.this).setIcon(new ShapeDrawable())
                        .setTitle(R.string.dialog_init_theme_title).setMessage(R.string.dialog_init_theme_desc)
                        .setPositiveButton(R.string.menu_themes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                openThemes();
                            }
                        }).setNegativeButton(R.string.alert_dialog_skip, null).setCancelable(false).create();
            case 5: // parallel text info
                return new AlertDialog.Builder(BibleViewActivity.this).setIcon(new ShapeDrawable())
                        .setTitle(R.string.menu_parallel_text).setMessage(R.string.dialog_parallel_text_info)
                        .setPositiveButton(R.string.ok, null).setCancelable(false).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch(id) {
            case 0: // delete title
                // The message is set here rather than at creation because the dialog is created
                // once per id and shown again for other titles.
                if(titleToDelete != null) {
                    String position = titleToDelete.getText();
                    ((AlertDialog) dialog)
                            .setMessage(getString(R.string.msg_delete_for_title) + " \"" + position + "\"?");
                }
                break;
            case 2: // copy

            case 1: // share
                // The checkboxes are restored on every showing because a created dialog is reused
                // and keeps its old state otherwise.
                SharedPreferences prefs = getPreferences(0);
                ((CheckBox) dialog.findViewById(R.id.checkBoxText))
                        .setChecked(prefs.getBoolean("key_last_selected_copy_share_text", true));
                ((CheckBox) dialog.findViewById(R.id.checkBoxReferences))
                        .setChecked(prefs.getBoolean("key_last_selected_copy_share_references", true));
                ((CheckBox) dialog.findViewById(R.id.checkBoxSource))
                        .setChecked(prefs.getBoolean("key_last_selected_copy_share_source", false));
                ((CheckBox) dialog.findViewById(R.id.checkBoxUseDiacritic))
                        .setChecked(prefs.getBoolean("key_last_selected_copy_share_use_diacritic", true));
                break;
            case 4: // really close tab
                // Builds the message in the same "book chapter, verse" form as the tab row.
                if(idTabToClose != null) {
                    BibleNavigator.TabManager.Tab tabToClose = navigator.tabManager.getTab(this.idTabToClose);
                    String tabPosition = tabToClose.getBookName() + " " + (int) tabToClose.getPosition().getChapter()
                            + ",\u00a0" + (int) tabToClose.getPosition().getVerse();
                    ((AlertDialog) dialog).setMessage(
                            getString(R.string.msg_close_for_tab, tabToClose.getBibleName(), tabPosition));
                }
            default:
                break;
        }
        // The superclass is called for every id after the local preparation.
        super.onPrepareDialog(id, dialog);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onFinish(int resultCode, Intent data)
    {
        // Only the alternative mode clears its selection and hands the filter state back; the
        // default mode finishes normally.
        if(activityMode != 2) {
            return super.onFinish(resultCode, data);
        }

        navigator.removeSelection(selectionId);

        // A list still flinging means its scroll position may not be final, so the next tab update
        // is flagged to be ignored.
        if(isListViewFling) {
            ignoreTabUpadate = true;
        }

        // store the position of the verse shown in the list
        int position;
        // derivePositionFromListView is only called when a bible is available; a negative result
        // leaves the stored position unchanged.
        if(navigator.isAvailableBible() && (position = derivePositionFromListView()) >= 0) {
            navigator.setActualPosition(adapter.getItem(position).getPosition());
        }

        Intent sendIntent = new Intent();
        sendIntent.putExtra("key_show_filter", showFilter);
        sendIntent.putExtra("key_filter_text", navBarView.getEditTextFilter().getText().toString());
        setActivityResult(RESULT_CANCELED, sendIntent);
        // The superclass gets a clone, so it does not share the intent already set as the activity
        // result.
        return super.onFinish(RESULT_CANCELED, (Intent) sendIntent.clone());
    }
}
