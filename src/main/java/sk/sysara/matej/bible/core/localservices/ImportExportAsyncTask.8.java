package sk.sysara.matej.bible.core.localservices;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import com.j256.ormlite.stmt.UpdateBuilder;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.apache.commons.compress.utils.IOUtils;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.BiblePositionConverter;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.data.Tag;
import sk.sysara.matej.bible.core.data.TagManager;
import sk.sysara.matej.bible.core.localservices.support.XmlElement;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.CrossReferenceDbHelper;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.export.ETag;

public class ImportExportAsyncTask extends AsyncTask<ImportExportRequest, Float, Integer> {

    private final BibleApplication bibleApplication;

    private class ImportCrossReferencesSystem implements Callable<Integer>, XmlElement {

        private CrossReferenceDbHelper referencesDbHelper;
        private Uri sourceFileUri;

        private ImportCrossReferencesSystem(CrossReferenceDbHelper referencesDbHelper, Uri sourceFileUri) {
            this.referencesDbHelper = referencesDbHelper;
            this.sourceFileUri = sourceFileUri;
        }
    }
    
    
    private class ImportTags implements Callable<Integer> {

        private BibleDbHelper bibleHelper;
        private Uri sourceFileUri;
        private int collisionAction;
        private Map<Integer, Integer> mapping;

        @Override
        public Integer call() throws Exception {
            ObjectInputStream objectStream = null;
            try {
                TagManager tm = null;
                try {
                    publishProgress(new Float[]{0F});
                    Bible bible = bibleHelper.getBibleDao().queryForFirst(bibleHelper.getBibleDao().queryBuilder().prepare());
                    if (bible == null || (bible.getTagManager() == null) || (bible.getBibleMap() == null) || (bible.getBibleMap().getMap() == null)) {
                        fireRollback(R.string.database_error);
                    }
                    if (isCancelled()) {
                        fireRollback(null);
                    }
                    tm = bible.getTagManager();
                    publishProgress(new Float[]{0.01F});
                    InputStream inputStream = bibleApplication.getContentResolver().openInputStream(sourceFileUri);
                    objectStream = new ObjectInputStream(inputStream);
                    try {
                        objectStream.readInt();
                    } catch (EOFException eof) {
                        fireRollback(R.string.import_wrong_format_file);
                    }
                    BibleMap bm = null;
                    try {
                        Object bmObj = objectStream.readObject();
                        bm = bmObj != null && bmObj instanceof BibleMap ? (BibleMap) bmObj : null;
                    } catch (EOFException eof) {
                        fireRollback(R.string.import_wrong_format_file);
                    }
                    if (bm == null) {
                        fireRollback(R.string.import_wrong_format_file);
                    }

                    ETag[] etags = null;
                    try {
                        etags = (ETag[]) objectStream.readObject();
                    } catch (EOFException eof) {
                        fireRollback(R.string.import_wrong_format_file);
                    }
                    if (etags == null) {
                        fireRollback(R.string.import_wrong_format_file);
                    }

                    //prepared, start import

                    List<Tag> activeTags = tm.getActiveTags();
                    Map<ETag, Integer> addedTags = new HashMap<>();
                    Tag similar;
                    for (ETag tag : etags) {
                        if (isCancelled()) {
                            fireRollback(null);
                        }
                        similar = null;
                        for (Tag atag : activeTags) {
                            if (atag.getName().equalsIgnoreCase(tag.getName())) {
                                similar = atag;
                                break;
                            }
                        }
                        if (similar != null) {
                            // collision action 2: overwrite the existing tag with the imported one
                            if (collisionAction == 2) {
                                tm.updateTag(similar.getIdTag(), tag.getName(), tag.getDescription(), tag.getColor());
                                addedTags.put(tag, similar.getIdTag());
                            }
                        } else if (tm.canCreateNewTag()) {
                            addedTags.put(tag, tm.createNewTag(tag.getName(), tag.getDescription(), tag.getColor()));
                        } else if (tm.existsNotDefragmenetedTags()) {
                            if (defragmentation(bibleHelper, tm) == null) {
                                addedTags.put(tag, tm.createNewTag(tag.getName(), tag.getDescription(), tag.getColor()));
                            }
                        }
                    }

                    if (isCancelled()) {
                        fireRollback(null);
                    }
                    bible.setTagManager(tm);
                    bibleHelper.getBibleDao().update(bible);
                    publishProgress(new Float[]{0.02F});
                    if (isCancelled()) {
                        fireRollback(null);
                    }

                    BiblePositionConverter converter = new BiblePositionConverter(bm, bible.getBibleMap(), mapping, 3, true);

                    int size = inputStream.available();
                    ETag tag;
                    List<Integer> posList = new ArrayList<>();
                    try {
                        while ((tag = (ETag) objectStream.readObject()) != null) {
                            publishProgress(new Float[]{progress(size, inputStream.available()) * 0.97F + 0.02F});
                            if (isCancelled()) {
                                fireRollback(null);
                            }
                            Integer idTag = addedTags.get(tag);
                            if (idTag == null) {
                                continue;
                            }
                            posList.clear();
                            for (int pos : tag.getPositions()) {
                                Position converted = converter.convertPosition(pos);
                                if (converted != null) {
                                    posList.add(converted.asInt());
                                }
                            }
                            long[] longBlocks = tm.getLongBlocks(new int[]{idTag});
                            UpdateBuilder ub = bibleHelper.getVerseDao().updateBuilder();
                            ub.updateColumnExpression("upSet", "upSet | " + longBlocks[0]);
                            ub.updateColumnExpression("downSet", "downSet | " + longBlocks[1]);
                            ub.where().in("position", posList);
                            ub.update();

                        }
                    } catch (EOFException eof) {
                        //ignore
                    }

                    if (isCancelled()) {
                        fireRollback(null);
                    }
                    publishProgress(new Float[]{0.99F});
                    //reload views showing this bible
                    BibleNavigator bn = bibleApplication.getBibleNavigator();
                    if (bibleHelper.getDatabasePath().equalsIgnoreCase(bn.getDbPath())) {
                        bn.reopenBible();
                    }
                    if (bn.getParallelBibles().reloadPB(bibleHelper.getDatabasePath(), true)) {
                        bn.changeState();
                    }
                    publishProgress(new Float[]{1F});
                    return R.string.import_success_msg;
                } catch (SQLException sqle) {
                    Log.e("DB ERROR", sqle.getMessage(), sqle);
                    fireRollback(R.string.database_error);
                } catch (OptionalDataException ode) {
                    Log.e("STREAM", ode.getMessage(), ode);
                    fireRollback(R.string.import_wrong_format_file);
                } catch (ClassNotFoundException cnfe) {
                    Log.e("STREAM", cnfe.getMessage(), cnfe);
                    fireRollback(R.string.import_wrong_format_file);
                } catch (FileNotFoundException fnfe) {
                    Log.e("STREAM", fnfe.getMessage(), fnfe);
                    fireRollback(R.string.import_file_does_not_exists);
                } catch (IOException ioe) {
                    Log.e("STREAM", ioe.getMessage(), ioe);
                    fireRollback(R.string.import_wrong_format_file);
                }

            } finally {
                IOUtils.closeQuietly(objectStream);
            }
            return R.string.import_success_msg;
        }

        private float progress(int max, int val) {
            return (max - val) / (float) max;
        }
    }

}
