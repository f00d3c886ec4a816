package sk.sysara.matej.bible.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import java.util.List;
import java.util.Set;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.activity.SimpleListActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.utilities.OnGestureListener;
import sk.sysara.matej.bible.base.widget.support.ViewContextMenuInfo;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.ParallelBibles;
import sk.sysara.matej.bible.core.SelectionUtil;
import sk.sysara.matej.bible.core.data.CrossRef;
import sk.sysara.matej.bible.core.interfaces.DbProvider;
import sk.sysara.matej.bible.db.AppDbHelper;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.db.model.Verse;
import sk.sysara.matej.bible.gui.preferences.BiblePreferencesActivity;

public class BibleViewActivity extends BaseListActivity {

    private BibleNavigator navigator;

    private boolean loadedPreferenceReadOnlyTitles;

    private boolean showFilter = false;
    private boolean collapseEmptyParallelBibles = true;
    /**
     * -1 means no interval start has been chosen.
     */
    private int startIntervalItemPosition = -1;

    // 1 = normal mode, 2 = interval selection mode
    private int activityMode = 1;

    private int selectionId;

    private VerseArrayAdapter adapter;
    private OnGestureListener gestureListenerForList;
    private LoadedPreferences loadedPreferences = new LoadedPreferences();

    @Override
    public boolean onBarMenuItemSelected(final BaseMenu.Item item) {
        switch (item.getId()) {
            case 1:
                Intent myIntent = new Intent(this, BibleListActivity.class);
                // The current bible path is passed only when a bible is open, so the list can
                // receive no preselection.
                if (navigator.isOpenBible()) {
                    myIntent.putExtra("KEY_SELECTED_BIBLE_PATH", navigator.getBibleInfo().getDbName());
                }
                myIntent.putExtra("key_mode", 1);
                startActivityForResult(myIntent, 1);
                return true;
            case 2:
                openBookmarksActivity();
                return true;
            case 3:
                myIntent = new Intent(this, BiblePreferencesActivity.class);
                startActivityForResult(myIntent, 5);
                return true;
            case 9:
                myIntent = new Intent(this, TagManagerListActivity.class);
                startActivityForResult(myIntent, 8);
                return true;
            case 12:
                onBarMenuButtonLongClick();
                return true;
            case 13:
                openCloseParallelBibles();
                return true;
            case 14:
                openThemes();
                return true;
            case 15:
                if (navigator.isOpenBible()) {
                    showDialog(1);
                }
                return true;
            case 19:
                if (navigator.isOpenBible()) {
                    showDialog(2);
                }
                return true;
            case 23:
                myIntent = new Intent(this, TitleListActivity.class);
                startActivityForResult(myIntent, 14);
                return true;
            case 16:
                new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.menu_add_tags),
                                getString(R.string.menu_remove_tags), getString(R.string.menu_remove_all_tags)}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
							case 0:
							case 1:
								intent = new Intent(BibleViewActivity.this, TagSimpleSelectionListActivity.class);
								intent.putExtra("key_tags_blocks",
										navigator.getTagManager().getLongBlocks(new int[0]));
								// Adding and removing tags open the same activity; only the
								// request code (12 or 13) tells the result handler which one was
								// chosen.
								startActivityForResult(intent, which == 0 ? 12 : 13);
								break;
							case 2:
								Set<Integer> ids = navigator.getSelectedPositions(selectionId);

								// With no selection the dialog closes without touching the
								// database.
								if (ids != null && !ids.isEmpty()) {
									long[] blocks = navigator.getTagManager().getLongBlocks(new int[0]);
									StringBuilder sb = new StringBuilder();
									// The same mask is written to the database rows and ANDed into
									// any verse already loaded in memory. This keeps the visible
									// list in step without a reload. Verses that are not loaded
									// change only in the database.
									sb.append("UPDATE verse SET upSet = upSet & ").append(blocks[0]).append(" , ");
									sb.append("downSet = downSet & ").append(blocks[1]).append(" ");
									sb.append("WHERE position IN ( ");
									boolean first = true;
									Verse verse;
									long[] tmpBlocks;
									for (Integer id : ids) {
										if (first) {
											first = false;
										} else {
											sb.append(", ");
										}
										// The ids are Integers appended as digits, so the IN list
										// needs no quoting.
										sb.append(id);
										if ((verse = navigator.getVerseIfLoaded(id)) != null) {
											tmpBlocks = verse.getTagBlocks();
											// This assumes the blocks from getLongBlocks are at
											// least as long as the verse's own tag blocks; a
											// shorter array would throw here.
											for (int i = 0; i < tmpBlocks.length; i++) {
												tmpBlocks[i] &= blocks[i];
											}
											verse.setTagBlocks(tmpBlocks);
										}
									}
									sb.append(" )");
									if (!navigator.updateRaw(sb.toString())) {
										Toast.makeText(BibleViewActivity.this, getString(R.string.database_error),
												Toast.LENGTH_LONG).show();
									}
									// The list is redrawn after the update whether or not the
									// database call succeeded.
									adapter.notifyDataSetChanged();
								}
								break;
						}
					}
				}).show();
                return true;
            default:
                return super.onBarMenuItemSelected(item);
        }
    }

    /**
     * This returns false and opens nothing when bookmarks are disabled or no bible is open.
     */
    private boolean openBookmarksActivity() {
        if (loadedPreferences.componentBookmarksEnabled &&
                navigator.isOpenBible()) {
            Intent myIntent = new Intent(this, BookMarkListActivity.class);

            myIntent.putExtra("key_bible_db_name",
                    navigator.getDbName());
            myIntent.putExtra("key_bible_db_path",
                    navigator.getDbPath());
            myIntent.putExtra("key_mode", 1);
            startActivityForResult(myIntent, 3);
            return true;
        }
        return false;
    }

    private void openThemes() {
        Intent intent = new Intent(this, ThemesListActivity.class);
        startActivityForResult(intent, 19);
        // The slide animation is set right after starting the activity so it applies to this
        // transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

	private void openCrossReferencesActivity(final BibleNavigator.VerseData verseData) {
		if (navigator.isOpenBible()) {
			List<CrossRef> refs = verseData.getReferences();
			if (refs != null && !refs.isEmpty()) {
				SelectionUtil selectionUtil = new SelectionUtil();
				String[] descriptionStrings = selectionUtil.convertIntervalsToStrings(refs, navigator.getBibleMap(),
						"\t", true, true, "\n\t", null);
				// There is one row per description string, and refs.get(i) is read for the same
				// index. So the conversion must return exactly one string per reference, in the
				// same order.
				SimpleListActivity.Item[] crossRefItems = new SimpleListActivity.Item[descriptionStrings.length];
				for (int i = 0; i < crossRefItems.length; i++) {
					crossRefItems[i] = new SimpleListActivity.Item(
							navigator.getBibleMap().getReferenceString(refs.get(i).getDestBegin(), refs.get(i).getDestEnd(), false),
							descriptionStrings[i], null);
				}
				Intent intent = new Intent(this, SimpleListActivity.class);
				intent.putExtra("key_activity_identifier", "CrossReferencesForVerse");
				intent.putExtra("key_mode", 1);
				intent.putExtra("key_title", navigator.getBibleMap().getReferenceString(verseData.getVerse()
								.getPositionObj(), false));
				// A description is added only for a verse with non-empty text.
				if(verseData.getVerse().getText() != null && verseData.getVerse().getText().length() > 0) {
					intent.putExtra("key_title_description", "\t" + verseData.getVerse().getText());
				}
				intent.putExtra("key_items", crossRefItems);
				intent.putExtra("key_flags", 14);
				intent.putExtra("key_context_items_for_single_selection",
						new int[]{R.string.open_in_new_tab});
				intent.putExtra("key_row_res_id", R.layout.cross_refs_row);
				Bundle bundle = new Bundle();
				// The verse position goes in the context bundle so the result for request 18 can
				// be tied back to this verse.
				bundle.putInt("key_position", verseData.getPosition());
				intent.putExtra("key_context_bundle", bundle);

				startActivityForResult(intent, 18);
			}
		}
	}

    private void openTagsSelectionActivity(final BibleNavigator.VerseData verseData) {
        if (navigator.isOpenBible()) {
            Intent myIntent = new Intent(this, TagSelectionListActivity.class);
            myIntent.putExtra("key_position", verseData.getPosition());
            myIntent.putExtra("key_title", navigator.getBibleMap().getReferenceString(verseData.getVerse().getPositionObj(), false));
            if(verseData.getVerse().getText() != null && verseData.getVerse().getText().length() > 0) {
                myIntent.putExtra("key_title_description", "\t" + verseData.getVerse().getText());
            }
            startActivityForResult(myIntent, 7);
        }
    }

    /**
     * Opens or closes parallel bibles, or opens the parallel bible selection activity
     * when no parallel bible has been added yet.
     */
    protected void openCloseParallelBibles() {
        ParallelBibles parallelBibles = navigator.getParallelBibles();
        parallelBibles.loadStateIfNeeded();

        // If parallel bibles are off and none has been added yet, the add-bible selection opens
        // instead of a toggle. Position 1 and a null bible mean "add new".
        if (!parallelBibles.isEnabled() && parallelBibles.getCount() == 0) {
            openParallelBibleSelectionActivity(1, null);
        } else {
            parallelBibles.setEnabled(!parallelBibles.isEnabled());
            if (navigator.isOpenBible()) {
                // The list is rebuilt when parallel text is shown in rows, when the filter is
                // shown, or when the adapter is empty. Otherwise the existing rows are only
                // redrawn.
                if ((parallelBibles.isEnabled() && !parallelBibles.isOnlyTabsMode()) || showFilter || isEmptyAdapter()) {
                    //set content for listView
                    setEmptyAdapterForList();
                    setListDataAndLastPosition(navigator.getActualChapter());
                } else if (!isEmptyAdapter()) {
                    adapter.notifyDataSetChanged();
                }
            }
            // The title is refreshed after both toggle paths, even when no bible is open.
            updateTitle();
        }
    }

    private boolean openParallelBibleSelectionActivity(final int position, final ParallelBibles.ParallelBible parallelBible) {
        if (navigator == null) {
            return false;
        }

        List<BibleInfo> bibleInfoList = navigator.bibleDbUtil.getAllBibles(getHelper(), navigator.getParallelBibles()
                .getUsedBibleInfoIds());
        bibleInfoList = navigator.bibleDbUtil.getAvailableBibles(bibleInfoList);

        if (bibleInfoList != null && !bibleInfoList.isEmpty()) {
            int[] identifiers = new int[bibleInfoList.size()];
            boolean[] items_selection = new boolean[identifiers.length];

            String[] itemNames = new String[identifiers.length];
            String[] itemDescription = new String[identifiers.length];

            for (int i = 0; i < identifiers.length; i++) {
                identifiers[i] = bibleInfoList.get(i).getId();
                // Only when changing an existing slot is its current bible preselected; when
                // adding, nothing is preselected.
                items_selection[i] = (parallelBible != null) && bibleInfoList.get(i).getId() == (parallelBible.getBi().getId());
                itemNames[i] = bibleInfoList.get(i).getName();
                itemDescription[i] = bibleInfoList.get(i).getLanguage();
            }

            Intent intent = new Intent(this, SimpleListActivity.class);
            intent.putExtra("key_activity_identifier", "ParallelBibleSelection");
            intent.putExtra("key_mode", 1);
            intent.putExtra("key_title_res_id",
                    parallelBible != null ? R.string.title_pt_change_bible_of_parallel_text
                            : R.string.title_pt_add_bible_as_parallel_text);
            intent.putExtra("key_items", SimpleListActivity.createItems(itemNames, itemDescription, null));
            intent.putExtra("key_row_res_id", R.layout.bible_for_compare_list_row);
            intent.putExtra("key_items_selection", items_selection);
            intent.putExtra("key_flags", 14);
            Bundle bundle = new Bundle();
            // The identifiers are in the same index order as the item rows, so the result can map
            // a chosen row back to a bible id.
            bundle.putIntArray("key_identifiers", identifiers);
            bundle.putInt("key_position", position);
            // A null parallelBible marks this as an add rather than a change, matching the title
            // chosen above.
            bundle.putBoolean("key_add_new_parallel_text", parallelBible == null);
            intent.putExtra("key_context_bundle", bundle);
			startActivityForResult(intent, 22);
            return true;
        } else {
            return false;
        }
    }
	public AppDbHelper getHelper() {
		return ((DbProvider)getApplication()).getAppDbHelper();
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A ViewContextMenuInfo comes from a parallel-text header view; any other info is treated
        // as a list row below.
        if (menuInfo instanceof ViewContextMenuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            ViewContextMenuInfo viewInfo = (ViewContextMenuInfo) menuInfo;
            if (viewInfo.targetView instanceof ParallelTextView) {
                ParallelBibles parallelBibles = navigator.getParallelBibles();
                ParallelBibles.ParallelBible parallelText = (ParallelBibles.ParallelBible) viewInfo.targetView.getTag();
                // A header with no bible tag offers only add and remove.
                if (parallelText != null) {
                    int curPosition = parallelBibles.positionOf(parallelText);
                    int min, max;
                    // Moves are bounded by the main bible and by the parallel bibles that contain
                    // the current book. With collapsing on, bibles without the book are hidden, so
                    // a move is offered only when a visible neighbour exists.
                    if (collapseEmptyParallelBibles) {
                        min = max = parallelBibles.getMainBiblePosition();
                        for (int i = 0; i < parallelBibles.getCount(); i++) {
                            if (parallelBibles.getParallelBible(i).hasBookFor(navigator.getBibleInfo()
                                    .getActualPositionBook())) {
                                min = Math.min(min, parallelBibles.positionOf(i));
                                max = Math.max(max, parallelBibles.positionOf(i));
                            }
                        }
                    } else {
                        // Without collapsing, every slot from 0 to getCount() is a valid target.
                        min = 0;
                        max = parallelBibles.getCount();
                    }
                    // Change and add are offered only when containsAvailableBible reports one,
                    // given the ids already in use.
                    if (navigator.bibleDbUtil.containsAvailableBible(getHelper(), parallelBibles.getUsedBibleInfoIds(), null)) {
                        // The third argument of menu.add is the sort order, so items appear by
                        // that number, not by the order they are added.
                        menu.add(0, 30, 1, R.string.menu_pt_change_bible);
                        menu.add(0, 31, 3, R.string.menu_pt_add_text);
                    }
                    if (curPosition > min) {
                        menu.add(0, 32, 5, R.string.menu_pt_move_left);
                    }
                    if (curPosition < max) {
                        menu.add(0, 33, 7, R.string.menu_pt_move_right);
                    }
                    menu.add(0, 34, 9, R.string.menu_pt_remove_text);
                } else {
                    if (navigator.bibleDbUtil.containsAvailableBible(getHelper(), parallelBibles.getUsedBibleInfoIds(), null)) {
                        menu.add(0, 31, 3, R.string.menu_pt_add_text);
                    }
                    menu.add(0, 34, 9, R.string.menu_pt_remove_text);
                }
            }
        } else if (!gestureListenerForList.isRecognizedGesture()) {
            super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // This guards against a stale or out-of-range position before the adapter is indexed.
            if (info.position < adapter.getCount() && info.position >= 0) {
                switch (activityMode) {
                    case 1:
                        BibleNavigator.VerseData verseData = adapter.getItem(info.position);
                        if (navigator.bibleDbUtil.containsAvailableBible(getHelper(), null, false)) {
                            menu.add(0, 27, 1, R.string.menu_compare_bibles);
                        }
                        if (loadedPreferences.componentCrossRefsSystemEnabled && navigator.hasCrossReferenceSystem() &&
                                verseData != null && verseData.getReferences() != null &&
                                !verseData.getReferences().isEmpty()) {
                            menu.add(0, 28, 2, R.string.menu_cross_references);
                        }
                        menu.add(0, 11, 3, R.string.menu_select);
                        if (loadedPreferences.componentTitlesEnabled && verseData != null) {
                            // Read-only titles hide all title editing, even when titles are
                            // enabled.
                            if (!loadedPreferenceReadOnlyTitles) {
                                if (verseData.getTitle() == null) {
                                    menu.add(0, 24, 5, R.string.menu_new_title);
                                } else {
                                    menu.add(0, 26, 5, R.string.menu_edit_title);
                                    menu.add(0, 25, 6, R.string.menu_delete_title);
                                }
                            }
                        }
                        if (loadedPreferences.componentBookmarksEnabled) {
                            menu.add(0, 5, 7, R.string.menu_put_bookmark);
                        }
                        if (loadedPreferences.componentNotesEnabled) {
                            menu.add(0, 29, 9, R.string.menu_notes);
                        }
                        if (loadedPreferences.componentTagsEnabled) {
                            menu.add(0, 8, 11, R.string.menu_show_tags);
                        }
                        break;
                    case 2:
                        menu.add(0, 17, 0, R.string.menu_start_interval);
                        // Finish is offered only after a start row has been chosen; -1 means none
                        // yet.
                        if (startIntervalItemPosition != -1) {
                            menu.add(0, 18, 2, R.string.menu_finish_interval);
                        }
                        break;
                }
            }
        }
    }
}
