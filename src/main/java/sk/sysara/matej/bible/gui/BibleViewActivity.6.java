package sk.sysara.matej.bible.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;
import java.util.Iterator;
import java.util.Set;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.ParallelBibles;
import sk.sysara.matej.bible.core.data.CrossRef;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.db.model.Verse;
import sk.sysara.matej.bible.gui.widget.NavigatorBarView;

public class BibleViewActivity extends BaseListActivity {

    private VerseArrayAdapter   adapter;
    private NavigatorBarView    navBarView;
    private BibleNavigator      navigator;
    private SharedPreferences   preferences;
    private int                 selectionId;
    private boolean openNavigator     = false;
    private boolean startBibleListOnResume = true;
    private LoadedPreferences   loadedPreferences = new LoadedPreferences();
    private boolean             showFilter = false;
    private boolean             showTabs = false;
    private int         activityMode = 1;


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );


        // Request 1 comes back from the bible list, so it is handled even when no bible is
        // available. Every other result is ignored until a bible is open, because those branches
        // read chapters, verses and tabs from the navigator.
        if ( requestCode == 1 || navigator.isAvailableBible() == true ) {

            switch ( requestCode ) {
                case 1:
                    if ( resultCode == RESULT_OK ) {
                        navBarView.getEditTextFilter().setText( "" );
                        hideFilterWithKeyboard();
                    }
                    else if (resultCode == RESULT_CANCELED) {
                        navigator.setOpenedBible();
                        boolean finish =
                                navigator.isAvailableBible() == false ||
                                        (data != null && data.getBooleanExtra( "key_need_to_exit_app", false ));
                        // The activity finishes when no bible could be reopened or when the list
                        // asked to exit. RESULT_OK is passed on to the caller.
                        if (finish == true ) {
                            setActivityResult( RESULT_OK );
                            finish();
                            // Cleared before returning so the activity does not open the bible
                            // list again while it is finishing.
                            startBibleListOnResume = false;
                            return;
                        }
                    }

                    // The list is reloaded only if it was emptied before the child activity
                    // started. Otherwise it keeps its contents and scroll position.
                    if (isEmptyAdapter() == true) {
                        setEmptyAdapterForList();
                        setListDataAndLastPosition(navigator.getActualChapter());
                        updateTitle();
                    }
                break;

                case 2:
                    if ( resultCode == RESULT_OK ) {
                        int position = data.getIntExtra( "key_position", -1 );
                        if ( position >= 0 ) {
                            setEmptyAdapterForList();
                            setListDataAndLastPosition(navigator.getChapter(position));
                            updateTitle();
                        }
                    }
                    else if ( resultCode == RESULT_CANCELED && isEmptyAdapter() == true ) {
                        setEmptyAdapterForList();
                        setListDataAndLastPosition(navigator.getActualChapter());
                        updateTitle();
                    }
                    // Reset on any result code once the navigator has returned.
                    openNavigator = false;
                    break;

                case 3:
                case 9:
                case 14:
                case 17:
                    {
                        if ( resultCode == RESULT_OK ) {

                            navBarView.getEditTextFilter().setText( "" );
                            hideFilterWithKeyboard();

                            int position = data.getIntExtra( "key_position", -1 );
                            if ( position >= 0 ) {
                                boolean open_new_tab = data.getBooleanExtra( "key_open_in_new_tab", false );
                                if ( open_new_tab ) {
                                    // The new tab is created before the bible is set, so the
                                    // chosen bible opens in the new tab rather than replacing the
                                    // current one.
                                    navigator.tabManager.createTab( null );
                                }
                                String bibleDbName = data.getStringExtra( "key_bible_db_name" );
                                if ( bibleDbName != null ) {
                                    navigator.setNewBible(bibleDbName);
                                    if (navigator.isAvailableBible() == false) {
                                        // If the chosen bible cannot be opened, the opened tab is
                                        // closed, and the break leaves the switch without
                                        // reloading the list.
                                        navigator.tabManager.closeOpenedTab();
                                        break;
                                    }
                                }
                                // The new-tab extra is read again here. Tabs are shown and the
                                // choice is saved, so the tab bar stays visible after a restart.
                                if ( data.getBooleanExtra( "key_open_in_new_tab", false ) ) {
                                    showTabs();
                                    SharedPreferences.Editor       editor          = getPreferences( MODE_PRIVATE ).edit();
                                    showTabs  = true;
                                    editor.putBoolean( "key_show_tabs", true ).apply();
                                    scrollToActiveTab();
                                }
                                setEmptyAdapterForList();
                                setListDataAndLastPosition(navigator.getChapter(position));
                                updateTitle();
                            }
                        }
                        else if ( resultCode == RESULT_CANCELED ) {
                            if (isEmptyAdapter() == true) {
                                setEmptyAdapterForList();
                                setListDataAndLastPosition(navigator.getActualChapter());
                                updateTitle();
                            }
                            else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                case 19:
                case 21:
                    {
                        // These requests return no data to read. The list is either reloaded, if
                        // it was emptied, or just redrawn to pick up changes made by the child.
                        if (isEmptyAdapter() == true) {
                            setEmptyAdapterForList();
                            setListDataAndLastPosition(navigator.getActualChapter());
                            updateTitle();
                        }
                        else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 11:
                    {
                        // The list is emptied first and reloaded after the filter state is
                        // restored, for any result code. Without returned data the filter is left
                        // as it was.
                        setEmptyAdapterForList();
                        if ( data != null ) {
                            showFilter = data.getBooleanExtra( "key_show_filter", false );
                            navBarView.getEditTextFilter().setText( (data.hasExtra( "key_filter_text" ) ? data.getStringExtra( "key_filter_text" ) : "") );
                            if ( showFilter ) {
                                showFilter();
                            }
                            else {
                                hideFilter();
                            }
                        }
                        setListDataAndLastPosition(navigator.getActualChapter());
                        updateTitle();
                    }
                    break;

                case 12:
                    {
                        if (resultCode == RESULT_OK) {
                            if (data != null ) {
                                // Changes apply to the verses selected under selectionId. An empty
                                // or missing selection does nothing.
                                Set<Integer> selection = navigator.getSelectedPositions(selectionId);
                                if (selection != null && selection.isEmpty() == false) {
                                    long[]   highlight_tags_idx = data.getLongArrayExtra( "key_tags_blocks" );
                                    if (highlight_tags_idx == null) {
                                        break;
                                    }
                                    Iterator<Integer>   iterator = selection.iterator();
                                    StringBuilder updateQuery = new StringBuilder( "UPDATE verse " );
                                    // The tags extra holds two bit masks: index 0 is ORed into
                                    // upSet and index 1 into downSet. ORing only adds tags, for
                                    // example an upSet of 0b0101 with a mask of 0b0010 becomes
                                    // 0b0111. The bits already set on a verse are kept.
                                    updateQuery.append( "SET upSet = upSet | " ).append( highlight_tags_idx[0] ).append( " , downSet = downSet | " ).append( highlight_tags_idx[1] );
                                    updateQuery.append( " WHERE position IN ( " );
                                    boolean firstRun = true;
                                    // The selection was checked to be non-empty, so the IN list
                                    // always gets at least one position. The comma goes before
                                    // every item except the first.
                                    while (iterator.hasNext() == true) {
                                        if (firstRun == true) {
                                            firstRun = false;
                                        }
                                        else {
                                            updateQuery.append( ", " );
                                        }
                                        Integer item = iterator.next();
                                        updateQuery.append( item );
                                        // Only verses already loaded in memory are patched here,
                                        // so the list shows the new tags at once. Other selected
                                        // verses are changed only by the database update.
                                        Verse   verse_to_update = navigator.getVerseIfLoaded( item );
                                        if (verse_to_update != null) {
                                            long[]  tag_blocks_for_verse = verse_to_update.getTagBlocks();
                                            // This loop runs over the verse's tag blocks, so the
                                            // returned mask array must have at least that many
                                            // entries. The query above also needs at least two.
                                            for (int i=0; i < tag_blocks_for_verse.length; i++) {
                                                tag_blocks_for_verse[i] |= highlight_tags_idx[i];
                                            }
                                            verse_to_update.setTagBlocks( tag_blocks_for_verse );
                                        }
                                    }
                                    updateQuery.append( " )" );
                                    if (navigator.updateRaw( updateQuery.toString() ) == false) {
                                        Toast.makeText( this, getString( R.string.database_error ), Toast.LENGTH_LONG ).show();
                                    }
                                    // The list is refreshed even when the update fails, because
                                    // the loaded verses were already changed above.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    {
                        if (resultCode == RESULT_OK) {
                            if (data != null ) {
                                Set<Integer> selection = navigator.getSelectedPositions(selectionId);
                                if (selection != null && selection.isEmpty() == false) {
                                    long[]   highlight_tags_idx = data.getLongArrayExtra( "key_tags_blocks" );
                                    if (highlight_tags_idx == null) {
                                        break;
                                    }
                                    // invert the tag mask so that the selected tags get cleared
                                    for (int i=0; i < highlight_tags_idx.length; i++) {
                                        // XOR with all 64 bits set is a bitwise NOT. The array
                                        // returned in the intent is overwritten in place, and the
                                        // in-memory loop below reuses it.
                                        highlight_tags_idx[i] = highlight_tags_idx[i] ^ 0xFFFFFFFFFFFFFFFFL;
                                    }
                                    Iterator<Integer>   iterator = selection.iterator();
                                    StringBuilder updateQuery = new StringBuilder( "UPDATE verse " );
                                    // Because the masks were inverted above, ANDing clears only
                                    // the chosen bits. For example, a mask of 0b0010 becomes
                                    // ...11111101, so an upSet of 0b0111 becomes 0b0101.
                                    updateQuery.append( "SET upSet = upSet & " ).append( highlight_tags_idx[0] ).append( " , downSet = downSet & " ).append( highlight_tags_idx[1] );
                                    updateQuery.append( " WHERE position IN ( " );
                                    boolean firstRun = true;
                                    while (iterator.hasNext() == true) {
                                        if (firstRun == true) {
                                            firstRun = false;
                                        }
                                        else {
                                            updateQuery.append( ", " );
                                        }
                                        Integer item = iterator.next();
                                        updateQuery.append( item );
                                        Verse   verse_to_update = navigator.getVerseIfLoaded( item );
                                        if (verse_to_update != null) {
                                            long[]  tag_blocks_for_verse = verse_to_update.getTagBlocks();
                                            // Same rule as for adding tags: the mask array must be
                                            // at least as long as the verse's tag blocks.
                                            for (int i=0; i < tag_blocks_for_verse.length; i++) {
                                                tag_blocks_for_verse[i] &= highlight_tags_idx[i];
                                            }
                                            verse_to_update.setTagBlocks( tag_blocks_for_verse );
                                        }
                                    }
                                    updateQuery.append( " )" );
                                    if (navigator.updateRaw( updateQuery.toString() ) == false) {
                                        Toast.makeText( this, getString( R.string.database_error ), Toast.LENGTH_LONG ).show();
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 15:
                    if (resultCode == RESULT_OK) {
                        int position = data.getIntExtra( "key_position", -1 );
                        if ( position >= 0 ) {

                            String  newTitle = data.getStringExtra( "key_edited_string" );

                            // create new title record
                            Title title = new Title( newTitle, position );

                            // A failed insert only shows a message. The list is refreshed below
                            // either way.
                            if (navigator.createTitle( title ) == false) {
                                Toast.makeText( this, R.string.alert_cannot_create_title, Toast.LENGTH_SHORT ).show();
                            }

                        }
                    }
                    
                    if (isEmptyAdapter() == true) {
                        setEmptyAdapterForList();
                        setListDataAndLastPosition(navigator.getActualChapter());
                        updateTitle();
                    }
                    else {
                        adapter.notifyDataSetChanged();
                    }
                    
                    break;

                case 16:
                    {
                        if (resultCode == RESULT_OK && navigator.isOpenBible() == true) {
                            int position = data.getIntExtra( "key_position", -1 );
                            if ( position >= 0 ) {

                                BibleNavigator.VerseData    verseData = navigator.getVerseDataForPosition( position );
                                // Only an existing title is edited. Positions without a title are
                                // ignored.
                                if (verseData != null && verseData.getTitle() != null) {
                                    String  newTitle = data.getStringExtra( "key_edited_string" );
                                    verseData.getTitle().setText(newTitle);
                                    if (navigator.updateTitle( verseData.getTitle() ) == false) {
                                        Toast.makeText( this, R.string.database_error, Toast.LENGTH_SHORT ).show();
                                    }
                                }
                                
                            }
                        }

                        if (isEmptyAdapter() == true) {
                            setEmptyAdapterForList();
                            setListDataAndLastPosition(navigator.getActualChapter());
                            updateTitle();
                        }
                        else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 18:
                    {
                        if ( resultCode == RESULT_OK ) {
                            int position;
                            if ( data.getBundleExtra( "key_context_bundle" ) != null ) {
                                position = data.getBundleExtra( "key_context_bundle" ).getInt( "key_position", -1 );
                            }
                            else {
                                position = -1;
                            }
                            boolean[] itemsSelection = data.getBooleanArrayExtra( "key_items_selection" );
                            if ( position != -1 && itemsSelection != null ) {
                                BibleNavigator.VerseData    verseData = navigator.getVerseDataForPosition( position );
                                // The selection flags map one to one onto this verse's references.
                                // If the counts differ the indices would not match, so the
                                // selection is ignored.
                                if ( verseData != null && verseData.getReferences() != null
                                        && verseData.getReferences().size() == itemsSelection.length ) {
                                    // open the first selected cross reference
                                    for ( int i = 0; i < itemsSelection.length; i++ ) {
                                        if ( itemsSelection[i] ) {
                                            // The chosen context item is compared with the string
                                            // resource id used as its identifier.
                                            if ( data.hasExtra( "key_selected_by_context_item" )
                                                    && R.string.open_in_new_tab == data.getIntExtra( "key_selected_by_context_item", 0 ) ) {
                                                navigator.tabManager.createTab( null );
                                                showTabs();
                                                SharedPreferences.Editor       editor          = getPreferences( MODE_PRIVATE ).edit();
                                                showTabs  = true;
                                                editor.putBoolean( "key_show_tabs", true ).apply();
                                                scrollToActiveTab();
                                            }
                                            setEmptyAdapterForList();
                                            // Jumps to the chapter that contains the start of the
                                            // reference's destination.
                                            setListDataAndLastPosition(navigator.getChapter(((CrossRef) verseData.getReferences().get( i )).getDestBegin()));
                                            updateTitle();
                                            // Only the first selected reference is opened. This
                                            // break leaves the loop, not the switch.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else if ( resultCode == RESULT_CANCELED && isEmptyAdapter() == true ) {
                            setEmptyAdapterForList();
                            setListDataAndLastPosition(navigator.getActualChapter());
                            updateTitle();
                        }
                        openNavigator = false;
                    }
                    break;

                case 20:
                    {
                        if (isEmptyAdapter() == true) {
                            setEmptyAdapterForList();
                            setListDataAndLastPosition(navigator.getActualChapter());
                            updateTitle();
                        }
                        else {
                            adapter.notifyDataSetChanged();
                        }

                        // The list is refreshed before the new tab is created, whatever the result
                        // code.
                        if (resultCode == RESULT_OK) {
                            BibleNavigator.TabManager.Tab.Customization customization;
                            if (data != null) {
                                // Missing color extras fall back to light gray, white and 0. With
                                // no data at all, the tab is created with a null customization.
                                customization = new BibleNavigator.TabManager.Tab.Customization(
                                        data.getIntExtra("key_color_bible_name", getResources().getColor(R.color.LightGray)),
                                        data.getIntExtra("key_color_reference", getResources().getColor(R.color.White)),
                                        data.getIntExtra("key_color_background", 0));
                            }
                            else {
                                customization = null;
                            }
                            navigator.tabManager.createTab(customization);
                            scrollToActiveTab();
                        }
                    }
                    break;

                case 22:
                    {
                        if ( resultCode == RESULT_OK ) {
                            boolean[] itemsSelection = data.getBooleanArrayExtra( "key_items_selection" );
                            Bundle contextBundle = data.getBundleExtra( "key_context_bundle" );
                            if ( contextBundle != null && itemsSelection != null ) {
                                int[] identifiers = contextBundle.getIntArray( "key_identifiers" );
                                for ( int i = 0; i < itemsSelection.length; i++ ) {
                                    if ( itemsSelection[i] ) {
                                        // Identifiers are read by the same index as the selection
                                        // flags, so both arrays must line up.
                                        int bibleId = identifiers[i];
                                        int position = contextBundle.getInt( "key_position" );
                                        ParallelBibles parallelBibles = navigator.getParallelBibles();
                                        // Choosing any bible turns parallel view on, even if it
                                        // was off.
                                        parallelBibles.setEnabled( true );
                                        if ( contextBundle.getBoolean( "key_add_new_parallel_text" ) == false ) {
                                            // replace the parallel text at this position, unless the same bible was chosen
                                            ParallelBibles.ParallelBible parallelBible = parallelBibles.getParallelBible( parallelBibles.indexOf( position ) );
                                            if ( parallelBible.getBi().getId() == bibleId ) {
                                                break;
                                            }
                                            // The old entry is removed before the new bible is
                                            // added at the same position.
                                            parallelBibles.removeParallelBible( parallelBible );
                                        }
                                        parallelBibles.addParallelBible( bibleId, position );
                                        setEmptyAdapterForList();
                                        setListDataAndLastPosition(navigator.getActualChapter());
                                        updateTitle();
                                        // The parallel text info dialog is shown once, only when
                                        // the first parallel text is added. The preference is
                                        // written before the dialog so it never appears again.
                                        if ( parallelBibles.isEnabled()
                                                && contextBundle.getBoolean( "key_add_new_parallel_text" )
                                                && parallelBibles.getCount() == 1
                                                && preferences.contains( getString( R.string.pref_key_parallel_text_info_shown ) ) == false ) {
                                            preferences.edit()
                                                    .putBoolean( getString( R.string.pref_key_parallel_text_info_shown ), true )
                                                    .apply();
                                            showDialog( 5 );    // parallel text info
                                            return;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        else if ( resultCode == RESULT_CANCELED && isEmptyAdapter() == true ) {
                            setEmptyAdapterForList();
                            setListDataAndLastPosition(navigator.getActualChapter());
                            updateTitle();
                        }
                    }
                    break;

                default:
                    break;

            }
        }
    }


    @Override
    public boolean onCreateBarMenu( BaseMenu menu ) {
        super.onCreateBarMenu( menu );

        // Mode 1 builds the reading menu and mode 2 the menu for selected verses. Other modes add
        // nothing beyond the base menu. Item ids here must match the ones looked up in
        // onPrepareBarMenu.
        switch (activityMode) {
            case 1:
                menu.addItem( 23, 5, R.string.menu_titles ).setIcon( R.drawable.ic_action_headlines );
                menu.addItem( 2, 7, R.string.menu_bookmarks ).setIcon( R.drawable.ic_action_bookmarks );
                menu.addItem( 12, 9, R.string.menu_tabs );
                menu.addItem( 13, 11, R.string.menu_parallel_text ).setIcon( R.drawable.ic_action_headlines );
                menu.addItem( 14, 16, R.string.menu_themes ).setIcon( R.drawable.ic_action_theme );
                menu.addItem( 3, 20, R.string.menu_preferences ).setIcon( R.drawable.ic_action_settings );
            break;
            
            case 2:
                menu.addItem( 15, 5, R.string.menu_share ).setIcon( R.drawable.ic_action_share );
                menu.addItem( 19, 7, R.string.menu_copy ).setIcon( R.drawable.ic_action_copy );
                menu.addItem( 16, 12, R.string.menu_tags ).setIcon( R.drawable.ic_action_tags );
            break;

        }

        return true;
    }

    @Override
    public boolean onPrepareBarMenu( BaseMenu menu ) {
        super.onPrepareBarMenu( menu );

        switch (activityMode) {
            case 1:
                // The titles item is shown only when the titles component is enabled and the
                // opened bible has titles.
                if (loadedPreferences.componentTitlesEnabled == true) {
                    menu.findItem( 23 ).setVisible( navigator.hasTitles() );
                }
                else {
                    menu.findItem( 23 ).setVisible( false );
                }

                menu.findItem( 2 ).setVisible( loadedPreferences.componentBookmarksEnabled );

                menu.findItem( 12 ).setIcon( showTabs ? R.drawable.ic_action_tabs_on : R.drawable.ic_action_tabs_off );

                BibleDbUtil   util = navigator.bibleDbUtil;
                // The parallel item stays visible while parallel text is on, so it can be turned
                // off. Otherwise it is shown only when another bible is available. Its icon shows
                // the state the item will switch to.
                boolean enabled = navigator.getParallelBibles().isEnabled() ||
                         util.containsAvailableBible( getHelper(), null, Boolean.valueOf( false ) );
                if (enabled == false) {
                    menu.findItem( 13 ).setVisible( false );
                }
                else {
                    menu.findItem( 13 ).setVisible( true )
                            .setIcon( navigator.getParallelBibles().isEnabled() ? R.drawable.ic_action_parallel_bibles_off :
                            R.drawable.ic_action_parallel_bibles_on);
                }
                break;

            case 2:
                // Share, copy and tags need a selection. Tags are also hidden when the tags
                // component is disabled.
                boolean hasSelection = navigator.isEmptySelection( selectionId ) == false;
                menu.findItem( 16 ).setEnabled( hasSelection ).setVisible( loadedPreferences.componentTagsEnabled );
                menu.findItem( 15 ).setEnabled( hasSelection );
                menu.findItem( 19 ).setEnabled( hasSelection );
            break;

        }
        
        return true;
    }

    @Override
    protected boolean onTitleClick(){
        // The bible list is opened only in mode 1. Its result comes back as request 1 above.
        if (activityMode != 1) {
            return false;
        }

        Intent  intent = new Intent( this, BibleListActivity.class );
        // The current bible's database name is passed only when a bible is open.
        if ( navigator.isOpenBible() == true ) {
            intent.putExtra( "KEY_SELECTED_BIBLE_PATH", navigator.getBibleInfo().getDbName());
        }
        intent.putExtra( "key_mode", 1 );

        startActivityForResult( intent, 1 );

        return true;
    }

    @Override
    protected boolean onBarMenuButtonLongClick() {
        // Outside mode 1 a long click keeps the base behaviour instead of toggling tabs.
        if (activityMode != 1) {
            return super.onBarMenuButtonLongClick();
        }

        if ( showTabs ) {
            hideTabs();
        }
        else {
            showTabs();
        }
        // The tab bar state is saved on every toggle so it is restored on the next start.
        getPreferences( MODE_PRIVATE ).edit().putBoolean( "key_show_tabs", showTabs ).apply();

        return true;
    }


    private boolean startFilter() {
        if ( showFilter == false ) {
            showFilterWithKeyboard();
        }
        else {
            navBarView.getEditTextFilter().setText( "" );
            hideFilterWithKeyboard();
        }
        return true;
    }

    private boolean startSearch() {
        if (activityMode != 1) {
            return false;
        }

        Intent intent = new Intent( this, SearchActivity.class );
        // Request 9 shares its result handling with requests 3, 14 and 17.
        startActivityForResult( intent, 9 );
        return true;
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open filter. When the activity was started with the filter shown,
        // back leaves the activity instead.
        if ( showFilter == true && (getIntent() == null || !getIntent().getBooleanExtra( "key_show_filter", false )) ) {
            navBarView.getEditTextFilter().setText( "" );
            hideFilterWithKeyboard();
        }
        else {
            super.onBackPressed();
        }
    }
    
}
