package sk.sysara.matej.bible.core.localservices;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.compress.utils.IOUtils;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.utilities.ColorUtils;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BiblePreferencesUtil;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.Tag;
import sk.sysara.matej.bible.core.data.TagManager;
import sk.sysara.matej.bible.core.localservices.support.WhereConditionBuilder;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.Note;
import sk.sysara.matej.bible.db.model.Verse;
import sk.sysara.matej.bible.export.ENote;
import sk.sysara.matej.bible.export.ENotes;
import sk.sysara.matej.bible.export.ETag;

/**
 * Progress values run from 0 to 1. The result is a string resource id for the outcome, or null
 * when cancelled.
 */
public class ImportExportAsyncTask extends AsyncTask<ImportExportRequest, Float, Integer> {
    private final BibleApplication bibleApplication;


    /**
     * If textfile is non-null, a readable dump is written alongside the binary stream.
     */
    private Integer exportNotes(String dbtoUse, Uri destinationUri, PrintWriter textfile){
        publishProgress(0.0f);
        if (!new File(dbtoUse).exists()) return R.string.export_missing_resources;
        if (isCancelled()) return null;

        BibleDbHelper dbHelper = bibleApplication.getBibleDbHelper(dbtoUse);
        ObjectOutputStream destinationStream = null;
        publishProgress(0.01f);
        BibleMap bibleMap = null;
        Bible bible;
        try {
            // Only the name and bibleMap columns are loaded. Other Bible fields stay unset here.
            bible = dbHelper.getBibleDao().queryForFirst(dbHelper.getBibleDao().queryBuilder().selectColumns("name","bibleMap").prepare());
            if (bible != null) {
                bibleMap = bible.getBibleMap();
            }
            publishProgress(0.02f);
            if (bibleMap == null) return R.string.database_error;
            if (isCancelled()) return null;
            publishProgress(0.04f);
            float numOfNotes = dbHelper.getNoteDao().countOf();
            publishProgress(0.05f);
            destinationStream = new ObjectOutputStream(bibleApplication.getContentResolver().openOutputStream(destinationUri));
            // Stream layout is an int hash, then the BibleMap, then one ENotes object per verse
            // that has notes. A table with no notes writes only the header.
            destinationStream.writeInt(bibleMap.getHash());
            destinationStream.writeObject(bibleMap);
            if (textfile!=null) {
                textfile.println("Source Bible Name: "+bible.getName());
                textfile.println("Bible Map Hash: "+bibleMap.getHash());
                textfile.println();
            }
            publishProgress(0.06f);
            CloseableIterator<Note> iterator = dbHelper.getNoteDao().queryBuilder().orderBy("position",true).orderBy("order",true).iterator();
            ENotes currentENotes = null;
            int counter = 0;
            try{
                while(iterator.hasNext()){
                    counter++;
                    Note current=iterator.nextThrow();
                    // Notes come sorted by position and then order, so all notes of one verse
                    // arrive together and form one ENotes record. The previous record is written
                    // when the position changes. Without that ordering, one verse would be split
                    // into several records.
                    if (currentENotes==null || (current.getPosition()!=currentENotes.getPosition())){
                        if (currentENotes!=null) {
                            destinationStream.writeObject(currentENotes);
                        }
                        Verse verse = dbHelper.getVerseDao().queryForId(current.getPosition());
                        currentENotes = new ENotes();
                        currentENotes.setPosition(current.getPosition());
                        currentENotes.setVerseText(verse.getText());
                        currentENotes.setNotes(new ArrayList<ENote>());

                    }
                    currentENotes.getNotes().add(ENote.toENote(current));
                    if (textfile!=null) {
                        textfile.println(bibleMap.getReferenceString(current.getPosition(),true)+"\n\tindex:"+current.getIndex()+"\n\ttext:"+current.getText()+"\n\tcolor:"+ ColorUtils.colorToString(current.getColor(),true)+"\n\tcreatedByUser:"+current.isCreatedByUser()+"\n\tverseText:"+currentENotes.getVerseText()+"\n\n");
                    }
                    // Progress is 0.06 plus a 0.94 share. For example, note 50 of 200 gives 0.06 +
                    // 0.235 = 0.295. The float count keeps the division fractional.
                    publishProgress(0.06f + 0.94f*counter/numOfNotes);
                    // A null result means cancelled. The finally blocks still close the iterator
                    // and the stream, leaving a partial file.
                    if (isCancelled()) return null;
                }
                // This flushes the last verse's group, which no position change will trigger.
                if (currentENotes!=null) {
                    destinationStream.writeObject(currentENotes);
                }
            }
            finally {
                iterator.close();
            }
        } catch (SQLException e) {
            Log.e("DB ERROR",e.getMessage(),e);
            return R.string.database_error;
        } catch (Exception e) {
            Log.e("IO EXCEPTION",e.getMessage(),e);
            return R.string.io_exception;
        }finally {
            // closeQuietly accepts null, which covers returns before the stream is opened.
            IOUtils.closeQuietly(destinationStream);
        }
        publishProgress(1.f);
        // A cancel that arrives after a complete write still yields null rather than success.
        if (isCancelled()) return null;
        return R.string.export_success_msg;
    }

    private Integer exportTags(String dbtoUse, Uri destinationUri, PrintWriter textfile){
        publishProgress(0.0f);
        if (!new File(dbtoUse).exists()) return R.string.export_missing_resources;
        if (isCancelled()) return null;

        BibleDbHelper dbHelper = bibleApplication.getBibleDbHelper(dbtoUse);
        ObjectOutputStream destinationStream = null;
        publishProgress(0.01f);
        TagManager manager = null;
        BibleMap bibleMap = null;
        Bible bible;
        try {
            // The full row is loaded because the tag manager is needed besides the map.
            bible = dbHelper.getBibleDao().queryForFirst(dbHelper.getBibleDao().queryBuilder().prepare());
            if (bible!=null) {
                manager = bible.getTagManager();
                bibleMap = bible.getBibleMap();
            }
            publishProgress(0.02f);
            if (manager==null || bibleMap==null) return R.string.database_error;
            List<Tag> relevantTags = manager.getActiveTags();
            ETag[] eTags = new ETag[relevantTags.size()];
            for (int i = 0; i < eTags.length; i++){
                eTags[i] = ETag.toETag(relevantTags.get(i));
            }

            // open stream to write tags
            destinationStream = new ObjectOutputStream(bibleApplication.getContentResolver().openOutputStream(destinationUri));
            // Stream layout is an int hash, the BibleMap, an ETag[] of active tags without
            // positions, then position-carrying ETag records.
            destinationStream.writeInt(bibleMap.getHash());
            destinationStream.writeObject(bibleMap);
            destinationStream.writeObject(eTags);
            publishProgress(0.03f);
            if (textfile!=null) {
                textfile.println("Source Bible Name: "+bible.getName());
                textfile.println("Bible Map Hash: "+bibleMap.getHash());
                textfile.println();
                for (Tag t:relevantTags){
                    textfile.println("[name='"+t.getName()+"' desc='"+t.getDescription()+"' color='"+ColorUtils.colorToString(t.getColor(),true)+"']");
                }
                textfile.println();
            }

            // iterate verses
            QueryBuilder<Verse, Integer> queryBuilder = dbHelper.getVerseDao().queryBuilder().selectColumns("position","upSet","downSet");
            // This restricts the query to verses whose tag blocks match the active tags' blocks.
            queryBuilder.where().raw(new WhereConditionBuilder().createCondition(manager.getLongBlocks(relevantTags),1));
            publishProgress(0.04f);
            float numOfVerses = dbHelper.getVerseDao().countOf(queryBuilder.setCountOf(true).prepare());
            Map<Tag,ArrayList<Integer>> tagIntegerMap = new HashMap<>();
            // The same builder was switched to count mode for the count above. It must be switched
            // back, or the iterator would run the count query instead of returning verses.
            CloseableIterator<Verse> iterator = queryBuilder.setCountOf(false).iterator();
            int counter = 0;
            publishProgress(0.05f);
            try{
                while(iterator.hasNext()){
                    counter++;
                    Verse current=iterator.nextThrow();
                    if (textfile!=null) {
                        textfile.println(bibleMap.getReferenceString(current.getPositionObj(),true)+"   "+manager.toString(current.getTagBlocks()));
                    }
                    List<Tag> tags = manager.getActiveTags(current.getTagBlocks());
                    for (Tag tag:tags){
                        if (tagIntegerMap.get(tag)==null) tagIntegerMap.put(tag,new ArrayList<Integer>());
                        tagIntegerMap.get(tag).add(current.getPosition());
                        // Positions are flushed in chunks of 32 so memory stays bounded. remove()
                        // clears the buffer, so the same tag can appear in several ETag records,
                        // each holding at most 32 positions.
                        if (tagIntegerMap.get(tag).size()==32){ // write tag once its positions array reaches 32 entries
                            destinationStream.writeObject(ETag.toETag(tag).setPositions(tagIntegerMap.remove(tag)));
                        }
                    }
                    publishProgress(0.05f + 0.95f*counter/numOfVerses);
                    if (isCancelled()) return null;
                }
            }
            finally {
                iterator.close();
            }
            // write remaining positions in buffer
            for (Tag tag : tagIntegerMap.keySet()){
                ETag eTag = ETag.toETag(tag).setPositions(tagIntegerMap.get(tag));
                destinationStream.writeObject(eTag);
            }
        } catch (SQLException e) {
            Log.e("DB ERROR",e.getMessage(),e);
            return R.string.database_error;
        } catch (Exception e) {
            Log.e("IO EXCEPTION",e.getMessage(),e);
            return R.string.io_exception;
        }finally {
            IOUtils.closeQuietly(destinationStream);
        }
        publishProgress(1.f);
        if (isCancelled()) return null;
        return R.string.export_success_msg;
    }

    private Integer exportPreferences(Uri destinationUri){
        publishProgress(0.0f);
        BiblePreferencesUtil pu = new BiblePreferencesUtil(bibleApplication);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(bibleApplication);
        try {
            publishProgress(0.04f);
            if (isCancelled()) return null;
            pu.exportPreferences(sharedPreferences,bibleApplication.getContentResolver().openOutputStream(destinationUri),0);
            publishProgress(0.99f);
        } catch (IOException e) {
            Log.e("IO Exception",e.getMessage(),e);
            return R.string.io_exception;
        }
        publishProgress(1.f);
        if (isCancelled()) return null;
        return R.string.export_success_msg;
    }
}
