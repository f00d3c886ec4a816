/*
 * Keeps the list of parallel bibles shown beside a main bible, saves it to shared preferences, and
 * loads each one's verses and notes for the chapter being read. The main bible and the parallel
 * bibles share one ordering of slots: parallelBibles holds only the parallel ones, and
 * mainBiblePosition marks the slot the main bible takes, so positionOf and indexOf translate
 * between list indexes and slots. changeMainBible supplies the main bible map that the position
 * converters need. loadChapter then calls loadData, which caches each bible's data for the current
 * chapter, and attaches the grouped parallel verses to every main verse. Changes to the list clear
 * the per-book count cache and mostly rewrite the saved state string.
 */
package sk.sysara.matej.bible.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.db.model.Note;
import sk.sysara.matej.bible.db.model.Verse;

public class ParallelBibles
{
    /**
     * Saved under its own preference key; while false, needReload reports nothing to load and
     * loadChapter does no work.
     */
    private boolean enabled;
    /**
     * Like a disabled state for loadChapter and needReload: no parallel verses are loaded while
     * this is set.
     */
    private boolean onlyTabsMode;
    private final BibleApplication app;
    private final BibleDbUtil bibleDbUtil;
    private BibleInfo mainBI;
    /**
     * Map of the main bible, needed to build the converters of every parallel bible and to find a
     * chapter's last verse.
     */
    private BibleMap mainBM;
    /**
     * Set once the saved list has been parsed, so later loadStateIfNeeded calls do not add the
     * same bibles again.
     */
    private boolean loadedState;
    /**
     * Slot of the main bible among count+1 slots. With main at 1 and list [A, B], A is in slot 0
     * and B in slot 2.
     */
    private int mainBiblePosition;
    private List<ParallelBible> parallelBibles;
    /**
     * Forces needReload to report true even when the chapter has not changed, for example after
     * the list or the main bible changed.
     */
    private boolean requiredReload;
    /**
     * Chapter whose verses are held in data; compared by book and chapter only.
     */
    private Position forPosition;
    /**
     * Cached verses and notes for forPosition, keyed by BibleInfo id.
     */
    private SparseArray<BibleData> data;
    /**
     * Memo of getCountParallelBiblesHasNotBook, keyed by book position; cleared whenever the list
     * or the main bible changes.
     */
    private SparseIntArray countParallelBiblesHasNotBook;

    ParallelBibles(BibleApplication application, BibleDbUtil dbUtil)
    {
        app = application;
        bibleDbUtil = dbUtil;
        parallelBibles = new ArrayList<>();
        data = new SparseArray<>();
        countParallelBiblesHasNotBook = new SparseIntArray();
        requiredReload = true;

        // Both flags come from preferences; the saved list is parsed only when the feature is
        // enabled, and otherwise on first use through loadStateIfNeeded.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        enabled =
            prefs.getBoolean(application.getString(R.string.pref_key_parallel_bibles_enabled_saved_state), false);
        onlyTabsMode =
            prefs.getBoolean(application.getString(R.string.pref_key_parallel_bibles_only_tabs_mode_saved_state), false);
        if (enabled)
        {
            loadStateIfNeeded();
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        // Returning early keeps the remembered main bible id from being overwritten or removed by
        // a repeated call.
        if (this.enabled == enabled)
        {
            return;
        }

        this.enabled = enabled;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(app.getString(R.string.pref_key_parallel_bibles_enabled_saved_state), this.enabled);

        // Read before the editor is applied, so this is the id remembered at the last disable and
        // not the value written below.
        String lastMainIDPrefKey = app.getString(R.string.pref_key_parallel_bibles_last_main_bible_saved_state);
        Integer lastMainBibleID = null;
        if (prefs.contains(lastMainIDPrefKey))
        {
            lastMainBibleID = prefs.getInt(lastMainIDPrefKey, -1);
        }

        // On disable the current main bible id is remembered, so that on re-enable
        // switchMainBibleForPB can notice the main bible was changed in the meantime.
        if (!enabled && mainBI != null)
        {
            editor.putInt(lastMainIDPrefKey, mainBI.getId());
        }
        else
        {
            editor.remove(lastMainIDPrefKey);
        }
        editor.apply();

        // Parse the saved list first, so the switch below can search the parallel bibles for the
        // new main bible.
        if (this.enabled)
        {
            loadStateIfNeeded();
            switchMainBibleForPB(lastMainBibleID);
        }
    }

    public boolean isOnlyTabsMode()
    {
        return onlyTabsMode;
    }

    public void setOnlyTabsMode(boolean onlyTabsMode)
    {
        if (this.onlyTabsMode == onlyTabsMode)
        {
            return;
        }
        this.onlyTabsMode = onlyTabsMode;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(app.getString(R.string.pref_key_parallel_bibles_only_tabs_mode_saved_state), this.onlyTabsMode);
        editor.apply();
    }

    /**
     * Parses the saved string "main;id1;id2…", for example "1;5;7" gives bibles 5 and 7 with main
     * in slot 1. If parsing throws, the error is logged and loadedState stays false.
     */
    public void loadStateIfNeeded()
    {
        if (loadedState)
        {
            return;
        }
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            String parallelBiblesState = prefs.getString(app.getString(R.string.pref_key_parallel_bibles_saved_state), null);
            if (parallelBiblesState != null && parallelBiblesState.length() != 0)
            {
                String[] parts = parallelBiblesState.split(";");
                // While this runs mainBiblePosition is still 0, so slot i maps to index i-1 and
                // main is never shifted; ids whose bible no longer loads are skipped.
                for (int i = 1; i < parts.length; i++)
                {
                    addParallelBible(Integer.parseInt(parts[i]), i, false);
                }
                // Set after the loop, so the inserts above are not shifted by the saved main slot.
                mainBiblePosition = Integer.parseInt(parts[0]);
            }
            loadedState = true;
        }
        catch (Exception e)
        {
            Log.e("NAVIGATOR", "loadParallelBibles", e);
        }
    }

    private void saveState()
    {
        try
        {
            // Writes main slot first, then each bible id in list order, the format
            // loadStateIfNeeded parses.
            StringBuilder parallelBiblesState = new StringBuilder(Integer.toString(mainBiblePosition));
            for (int i = 0; i < parallelBibles.size(); i++)
            {
                parallelBiblesState.append(";").append(parallelBibles.get(i).bi.getId());
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(app.getString(R.string.pref_key_parallel_bibles_saved_state), parallelBiblesState.toString());
            editor.apply();
        }
        catch (Exception e)
        {
            Log.e("NAVIGATOR", "saveParallelBibles", e);
        }
    }

    /**
     * Null arguments only clear the main bible. Passing the same id as the current one does
     * nothing, so a new map for the same id is ignored.
     */
    public void changeMainBible(BibleInfo bi, BibleMap bibleMap)
    {
        if (bi == null || bibleMap == null)
        {
            mainBI = null;
            mainBM = null;
        }
        else if (mainBI == null || mainBI.getId() != bi.getId())
        {
            // Kept so switchMainBibleForPB can put the previous main bible back into the list when
            // the new one was a parallel bible.
            Integer lastMainID = mainBI == null ? null : mainBI.getId();
            mainBI = bi;
            mainBM = bibleMap;
            // Converters depend on the main map, so each one is rebuilt in both directions; cached
            // chapter data and book counts no longer match and are dropped.
            for (ParallelBible parallelBible : parallelBibles)
            {
                parallelBible.converterTo =
                    new BiblePositionConverter(mainBM, parallelBible.bible.getBibleMap(), true);
                parallelBible.converterFrom =
                    new BiblePositionConverter(parallelBible.bible.getBibleMap(), mainBM, true);
                data.clear();
                countParallelBiblesHasNotBook.clear();
                requiredReload = true;
            }
            switchMainBibleForPB(lastMainID);
        }
    }

    /**
     * When the new main bible is also in the parallel list, the previous main takes its place.
     * Trace: main slot 0, list [X, Y] with X as new main in slot 1; old main M is inserted to give
     * [M, X, Y], X is removed, then swapping slots 0 and 1 leaves M in slot 0, main in slot 1 and
     * Y in slot 2.
     */
    private void switchMainBibleForPB(Integer lastMainBibleID)
    {
        // Integer compared with int unboxes, so ids are compared by value.
        if (lastMainBibleID == null || !enabled || mainBI == null || lastMainBibleID == mainBI.getId())
        {
            return;
        }

        loadStateIfNeeded();
        ParallelBible newMainPB = null;
        for (ParallelBible pb : parallelBibles)
        {
            if (pb.getBi().getId() == mainBI.getId())
            {
                newMainPB = pb;
                break;
            }
        }

        if (newMainPB != null)
        {
            int newMainPBPosition = positionOf(newMainPB);
            // Only when the previous main bible can still be loaded is the new main removed from
            // the list; otherwise the list stays as it is.
            if (addParallelBible(lastMainBibleID, newMainPBPosition, false))
            {
                removeParallelBible(newMainPB, false);
                swapPositions(getMainBiblePosition(), newMainPBPosition);
            }
        }
    }

    /**
     * Refreshes the parallel bibles stored in the given database file, or all of them when dbPath
     * is null. With forceLoad each one is loaded again and dropped if that fails; returns true if
     * any bible matched.
     */
    public boolean reloadPB(String dbPath, boolean forceLoad)
    {
        boolean result = false;
        boolean needSave  = false;
        for (int i = 0; i < parallelBibles.size(); i++)
        {
            ParallelBible pb = parallelBibles.get(i);
            if (dbPath != null && !dbPath.equals(bibleDbUtil.getDbPath(pb.getBi())))
            {
                continue;
            }
            if (forceLoad && !initializeParallelBible(pb, pb.getBi().getId()))
            {
                // Removal shifts later entries down, so i is decremented to revisit the same
                // index, and the main slot moves left when the removed entry lay before it.
                parallelBibles.remove(i);
                if (mainBiblePosition > positionOf(i))
                {
                    mainBiblePosition--;
                }
                i--;
                needSave = true;
            }
            else
            {
                requiredReload = true;
            }
            // Drops the cached chapter data so loadData queries this bible again.
            data.delete(pb.getBi().getId());
            result = true;
        }
        // An empty list turns the feature off, even when no bible matched dbPath.
        if (parallelBibles.size() == 0)
        {
            setEnabled(false);
        }
        if (needSave)
        {
            countParallelBiblesHasNotBook.clear();
            saveState();
        }
        return result;
    }

    /**
     * A null id removes every parallel bible; otherwise every entry with that id is removed. The
     * state is saved even when nothing matched.
     */
    public boolean removePB(Integer bibleInfoID)
    {
        loadStateIfNeeded();

        boolean result = false;
        for (int i = 0; i < parallelBibles.size(); i++)
        {
            if (bibleInfoID == null || bibleInfoID == parallelBibles.get(i).getBi().getId())
            {
                parallelBibles.remove(i);
                if (mainBiblePosition > positionOf(i))
                {
                    mainBiblePosition--;
                }
                i--;
                countParallelBiblesHasNotBook.clear();
                result = true;
            }
        }

        if (parallelBibles.size() == 0)
        {
            setEnabled(false);
        }

        saveState();
        return result;
    }

    public ParallelBible getParallelBible(int positionIndex)
    {
        return parallelBibles.get(positionIndex);
    }

    public int getCount()
    {
        return parallelBibles.size();
    }

    public int getMainBiblePosition()
    {
        return mainBiblePosition;
    }

    public void setMainBiblePosition(int mainBiblePosition)
    {
        this.mainBiblePosition = mainBiblePosition;
    }

    /**
     * Includes the main bible id, so callers get every bible already on screen; duplicates
     * collapse in the set.
     */
    public Set<Integer> getUsedBibleInfoIds()
    {
        loadStateIfNeeded();

        Set<Integer> result = new HashSet<>();
        if (mainBI != null)
        {
            result.add(mainBI.getId());
        }
        for (ParallelBible pb : parallelBibles)
        {
            result.add(pb.getBi().getId());
        }
        return result;
    }

    /**
     * Counted once per book and memoized; the cache is cleared on any change to the list or to the
     * main bible.
     */
    public int getCountParallelBiblesHasNotBook(int bookPosition)
    {
        if (countParallelBiblesHasNotBook.indexOfKey(bookPosition) < 0)
        {
            int count = 0;
            for (int i = 0; i < getCount(); i++)
            {
                ParallelBible pb = getParallelBible(i);
                if (!pb.hasBookFor(bookPosition))
                {
                    count++;
                }
            }
            countParallelBiblesHasNotBook.put(bookPosition, count);
        }
        return countParallelBiblesHasNotBook.get(bookPosition);
    }

    /**
     * Returns the slot for a list entry by skipping the main slot; with main at 1, index 1 becomes
     * slot 2.
     */
    public int positionOf(ParallelBible pb)
    {
        return positionOf(parallelBibles.indexOf(pb));
    }

    public int positionOf(int index)
    {
        return index >= mainBiblePosition ? index + 1 : index;
    }

    public int indexOf(ParallelBible pb)
    {
        return parallelBibles.indexOf(pb);
    }

    /**
     * Inverse of positionOf for slots other than main; the main slot itself maps to the index of
     * the bible right after it.
     */
    public int indexOf(int position)
    {
        return position > mainBiblePosition ? position - 1 : position;
    }

    /**
     * Public form that also saves the state string.
     */
    public boolean addParallelBible(int bibleInfoID, int position)
    {
        return addParallelBible(bibleInfoID, position, true);
    }

    private boolean addParallelBible(int bibleInfoID, int position, boolean save)
    {
        ParallelBible pb = new ParallelBible();
        if (!initializeParallelBible(pb, bibleInfoID))
        {
            return false;
        }
        // Clamped so any slot, even one past the end, gives a valid insert index. With main at 2
        // and list [A, B], slot 2 gives index 2, so the new bible goes after B and main moves to
        // slot 3.
        int index = Math.min(Math.max(indexOf(position), 0), parallelBibles.size());
        parallelBibles.add(index, pb);
        // A bible inserted at or before the main slot pushes main one slot right.
        if (mainBiblePosition >= position)
        {
            mainBiblePosition++;
        }
        countParallelBiblesHasNotBook.clear();
        requiredReload = true;

        if (save)
        {
            saveState();
        }
        return true;
    }

    /**
     * Fills pb from the app database and the bible's own database; returns false when either row
     * is missing or a query fails, leaving pb partly set.
     */
    private boolean initializeParallelBible(ParallelBible pb, int bibleInfoID)
    {
        try
        {
            pb.bi = app.getAppDbHelper().getBibleInfoDao().queryForId(bibleInfoID);
            if (pb.bi == null)
            {
                return false;
            }

            BibleDbHelper dbHelper = app.getBibleDbHelper(bibleDbUtil.getDbPath(pb.bi));
            // Only these columns are read, so other fields of the Bible row stay unset.
            pb.bible =
                dbHelper.getBibleDao().queryBuilder().selectColumns(
                        "id", "name", "description", "bibleMap", "language", "downloadToken").queryForFirst();
            if (pb.bible == null)
            {
                return false;
            }

            // Without a main map the converters stay null until changeMainBible builds them.
            if (mainBM != null)
            {
                pb.converterTo = new BiblePositionConverter(mainBM, pb.bible.getBibleMap(), true);
                pb.converterFrom = new BiblePositionConverter(pb.bible.getBibleMap(), mainBM, true);
            }
            return true;
        }
        catch (SQLException e)
        {
            Log.e("DB ERROR", e.getMessage(), e);
            return false;
        }
    }

    public boolean removeParallelBible(ParallelBible pb)
    {
        return removeParallelBible(pb, true);
    }

    /**
     * Returns false when pb is not in the list.
     */
    private boolean removeParallelBible(ParallelBible pb, boolean save)
    {
        int index = parallelBibles.indexOf(pb);
        if (index < 0)
        {
            return false;
        }

        parallelBibles.remove(index);
        // Checked after removal: with main at 1 and list [A, B], removing A (index 0, slot 0)
        // moves main to 0, while removing B (slot 2) leaves main at 1.
        if (mainBiblePosition > positionOf(index))
        {
            mainBiblePosition--;
        }
        countParallelBiblesHasNotBook.clear();

        if (save)
        {
            saveState();
        }
        return true;
    }

    /**
     * Swaps two slots out of count+1 including the main slot. Slots out of range or equal return
     * false without saving.
     */
    public boolean swapPositions(int fromPosition, int toPosition)
    {
        if (fromPosition == toPosition ||
                fromPosition < 0 || fromPosition > parallelBibles.size() ||
                toPosition < 0 || toPosition > parallelBibles.size())
        {
            return false;
        }

        // Two parallel bibles just trade list entries; the main slot stays.
        if (fromPosition != mainBiblePosition && toPosition != mainBiblePosition)
        {
            int fromIndex = indexOf(fromPosition);
            int toIndex = indexOf(toPosition);
            ParallelBible parallelBible = parallelBibles.get(fromIndex);
            parallelBibles.set(fromIndex, parallelBibles.get(toIndex));
            parallelBibles.set(toIndex, parallelBible);
            saveState();
            return true;
        }

        // Moving main is done by removing the bible in the other slot and inserting it where main
        // was. Trace: main 0, list [A, B], swap(0, 2): B is removed, main becomes 2, B goes in at
        // 0, giving B, A, main.
        int targetPosition = fromPosition == mainBiblePosition ? fromPosition : toPosition;
        int newMainPosition = fromPosition == mainBiblePosition ? toPosition : fromPosition;
        // the index is resolved against the current main bible position
        int index = indexOf(newMainPosition);
        ParallelBible parallelBible = parallelBibles.remove(index);
        mainBiblePosition = newMainPosition;
        // After main moves left of the old main slot, that slot lies one index lower in the list:
        // main 2, list [A, B], swap(2, 0) removes A, sets main to 0 and inserts A at index 1,
        // giving main, B, A.
        if (targetPosition > mainBiblePosition)
        {
            targetPosition--;
        }
        parallelBibles.add(targetPosition, parallelBible);
        saveState();
        return true;
    }

    /**
     * Reports true only when the feature is active and the loaded chapter differs from position or
     * a reload was flagged.
     */
    public boolean needReload(Position position)
    {
        if (!enabled || onlyTabsMode)
        {
            return false;
        }
        return requiredReload ||
                forPosition == null ||
                forPosition.getBook() != position.getBook() ||
                forPosition.getChapter() != position.getChapter();
    }

    public void loadChapter(Position position, List<BibleNavigator.VerseData> verses)
    {
        if (!enabled || onlyTabsMode)
        {
            // Flagged so the next load after re-enabling or leaving tabs mode is not skipped.
            requiredReload = true;
            return;
        }
        // Copied so loadData and the grouping below work on a snapshot of the list.
        List<ParallelBible> bibles = new ArrayList<>(parallelBibles);
        requiredReload = false;
        loadData(mainBM, position, bibles);

        // Outer key is the BibleInfo id, inner key the main bible verse position, and each value
        // the parallel verses shown beside that main verse.
        SparseArray<SparseArray<List<BibleNavigator.VerseData>>> parallelVerses = new SparseArray<>();
        for (ParallelBible pb : bibles)
        {
            // The same bible can appear more than once; its verses are grouped only once.
            if (parallelVerses.get(pb.bi.getId()) != null)
            {
                continue;
            }

            BibleData bibleData = data.get(pb.bi.getId());
            if (bibleData == null)
            {
                // A bible whose queries failed in loadData has no entry and gets no parallel
                // column.
                continue;
            }

            SparseArray<List<BibleNavigator.VerseData>> bibleVerses = new SparseArray<>();
            // Parallel verses that map to no main verse join the last mapped one; before any
            // mapped verse they fall on verse 1 of the chapter.
            int currentVersePosition = Position.convertToInt(position.getBook(), position.getChapter(), 1);

            for (Verse verse : bibleData.getVerses())
            {
                Position pb_pos = pb.converterFrom.convertPosition(verse.getPosition());
                if (pb_pos != null)
                {
                    currentVersePosition = pb_pos.asInt();
                }

                List<BibleNavigator.VerseData> parallelVerse = bibleVerses.get(currentVersePosition);
                if (parallelVerse == null)
                {
                    parallelVerse = new ArrayList<>();
                    bibleVerses.put(currentVersePosition, parallelVerse);
                }

                BibleNavigator.VerseData newVerseData = new BibleNavigator.VerseData();
                newVerseData.setVerse(verse);
                // Notes are looked up by the parallel verse's own position, the key used when
                // loadData grouped them.
                newVerseData.setNotes(bibleData.getNotes().get(verse.getPosition()));

                parallelVerse.add(newVerseData);
            }
            parallelVerses.put(pb.bi.getId(), bibleVerses);
        }

        for (BibleNavigator.VerseData verse : verses)
        {
            // Every main verse gets a fresh map; a bible with no verse mapped to this position
            // gets a null list.
            verse.setParallelVerse(new SparseArray<List<BibleNavigator.VerseData>>());
            for (int i = 0; i < parallelVerses.size(); i++)
            {
                verse
                    .getParallelVerse()
                    .put(parallelVerses.keyAt(i), parallelVerses.valueAt(i).get(verse.getPosition()));
            }
        }
    }

    /**
     * Builds a new cache for position, reusing stored entries when the chapter is unchanged.
     * Bibles not in the list are dropped from the cache.
     */
    private void loadData(BibleMap mainBibleMap, Position position, List<ParallelBible> bibles)
    {
        boolean isNewState = forPosition == null ||
                forPosition.getBook() != position.getBook() ||
                forPosition.getChapter() != position.getChapter();

        SparseArray<BibleData> newData = new SparseArray<>();
        if (!bibles.isEmpty())
        {
            Position startVerse = new Position(position.getBook(), position.getChapter(), 1);
            Position endVerse = mainBibleMap.getLastVerseOfChapter(startVerse);
            for (ParallelBible parallelBible : bibles)
            {
                if (newData.get(parallelBible.bi.getId()) != null)
                {
                    continue;
                }

                BibleData bibleData = data.get(parallelBible.bi.getId());
                try
                {
                    if (bibleData == null)
                    {
                        bibleData = new BibleData();
                    }

                    // Queries run only for a new chapter or for an entry without verses; otherwise
                    // the cached verses stay.
                    if (isNewState || bibleData.getVerses() == null)
                    {
                        // find the first verse of the chapter in the main bible that maps to the parallel bible
                        Position parallelChapterStartVerse = null;
                        Position searchStartVerse = startVerse;
                        // Walks forward from verse 1 until a main verse has a counterpart,
                        // stopping at the chapter's end.
                        while (parallelChapterStartVerse == null && searchStartVerse.equalsChapter(position))
                        {
                            parallelChapterStartVerse = parallelBible.converterTo.convertPosition(searchStartVerse);
                            searchStartVerse = mainBibleMap.getNextVersePosition(searchStartVerse);
                        }

                        // same for the end verse of the selected chapter, searching backwards
                        Position parallelChapterEndVerse = parallelBible.converterTo.convertPosition(endVerse);
                        if (parallelChapterEndVerse == null)
                        {
                            Position searchEndVerse = mainBibleMap.getPreviousVersePosition(endVerse);
                            while (parallelChapterEndVerse == null && searchEndVerse.equalsChapter(position))
                            {
                                parallelChapterEndVerse = parallelBible.converterTo.convertPosition(searchEndVerse);
                                searchEndVerse = mainBibleMap.getPreviousVersePosition(searchEndVerse);
                            }
                        }
                        else
                        {
                            // extend the end verse over following verses of the same chapter
                            // that have no counterpart in the main bible
                            Position nextVerse = parallelBible.bible.getBibleMap().getNextVersePosition(parallelChapterEndVerse);
                            // Parallel verses after the mapped end that no main verse maps to are
                            // included, so text one edition has and the other lacks is not lost.
                            while (nextVerse.equalsChapter(parallelChapterEndVerse)
                                    && parallelBible.converterFrom.convertPosition(nextVerse) == null)
                            {
                                parallelChapterEndVerse = nextVerse;
                                nextVerse = parallelBible.bible.getBibleMap().getNextVersePosition(nextVerse);
                            }
                        }

                        // No mapped verse in this chapter gives an empty list, which loadChapter
                        // then groups into nothing.
                        if (parallelChapterStartVerse == null || parallelChapterEndVerse == null)
                        {
                            bibleData.setVerses(Collections.<Verse>emptyList());
                            bibleData.setNotes(null);
                        }
                        else
                        {
                            BibleDbHelper dbHelper = app.getBibleDbHelper(bibleDbUtil.getDbPath(parallelBible.bi));
                            // Both bounds are whole positions as ints, so the between range covers
                            // every parallel verse from start to end, ordered by position.
                            bibleData.setVerses(
                                dbHelper
                                    .getVerseDao()
                                    .queryBuilder()
                                    .orderBy("position", true)
                                    .where()
                                    .between(
                                        "position",
                                        parallelChapterStartVerse.asInt(),
                                        parallelChapterEndVerse.asInt())
                                    .query());
                            // Notes are grouped by verse position, keeping the order column within
                            // each position.
                            SparseArray<List<Note>> notes = new SparseArray<>();
                            for (Note note: dbHelper
                                .getNoteDao()
                                .queryBuilder()
                                .orderBy("order", true)
                                .where()
                                .between(
                                    "position",
                                    parallelChapterStartVerse.asInt(),
                                    parallelChapterEndVerse.asInt())
                                .query())
                            {
                                List<Note> positionNotes = notes.get(note.getPosition());
                                if (positionNotes == null)
                                {
                                    positionNotes = new ArrayList<>();
                                    notes.put(note.getPosition(), positionNotes);
                                }
                                positionNotes.add(note);
                            }
                            bibleData.setNotes(notes);
                        }
                    }
                }
                catch (SQLException e)
                {
                    Log.e("DB ERROR", e.getMessage(), e);
                    // The bible is left out of newData, so its previous cache is also discarded.
                    continue;
                }
                newData.put(parallelBible.bi.getId(), bibleData);
            }
        }
        // Recorded even when the list is empty, so needReload compares against this chapter next
        // time.
        forPosition = position;
        data = newData;
    }

    /**
     * Chapter data for one parallel bible: its verses and their notes keyed by verse position.
     * Notes are null when verses is the empty list.
     */
    private class BibleData
    {
        private List<Verse> verses;
        private SparseArray<List<Note>> notes;

        public List<Verse> getVerses()
        {
            return verses;
        }

        public void setVerses(List<Verse> verses)
        {
            this.verses = verses;
        }

        public SparseArray<List<Note>> getNotes()
        {
            return notes;
        }

        public void setNotes(SparseArray<List<Note>> notes)
        {
            this.notes = notes;
        }
    }

    /**
     * One parallel bible: its info row, its bible row and converters between positions of the main
     * bible and of this bible.
     */
    public static class ParallelBible
    {
        private BibleInfo bi;
        private Bible bible;
        /**
         * Maps main bible positions to this bible's positions; null until a main map is known.
         */
        private BiblePositionConverter converterTo;
        /**
         * Maps this bible's positions back to the main bible; null results mark verses the main
         * bible lacks.
         */
        private BiblePositionConverter converterFrom;

        public BibleInfo getBi()
        {
            return bi;
        }

        public Bible getBible()
        {
            return bible;
        }

        public BiblePositionConverter getConverterTo()
        {
            return converterTo;
        }

        public BiblePositionConverter getConverterFrom()
        {
            return converterFrom;
        }

        /**
         * True when the main bible's book has a counterpart in this bible.
         */
        public boolean hasBookFor(int bookPosition)
        {
            return converterTo.convertBookPosition(bookPosition) != null;
        }
    }
}
