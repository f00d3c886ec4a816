package sk.sysara.matej.bible.core.localservices;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import com.j256.ormlite.stmt.Where;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.sql.SQLException;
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
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.Bookmark;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.export.EBookmark;
import sk.sysara.matej.bible.export.ETitle;

/**
 * Asynchronous task used for import/export operations.
 */
public class ImportExportAsyncTask extends AsyncTask<ImportExportRequest, Float, Integer> {

    private final BibleApplication bibleApplication;

    private class ImportBookmarks implements Callable<Integer> {
        private BibleDbHelper bibleHelper;
        private Uri sourceFileUri;
        private int collisionAction;
        private Map<Integer, Integer> mapping;

        private ImportBookmarks(BibleDbHelper bibleHelper, Uri sourceFileUri, int collisionAction,
                                Map<Integer, Integer> mapping) {
            this.bibleHelper = bibleHelper;
            this.sourceFileUri = sourceFileUri;
            this.collisionAction = collisionAction;
            this.mapping = mapping;
        }

        @Override
        public Integer call() throws Exception {
            ObjectInputStream objectInputStream = null;
            try {
                Bible destinationBible;
                BibleMap parsedBibleMap = null;
                InputStream inputStream;
                Object read;
                destinationBible = bibleHelper.getBibleDao().queryForFirst(bibleHelper.getBibleDao().queryBuilder().prepare());
                publishProgress(0.01f);
                if (isCancelled()) {
                    fireRollback(null);
                }
                if (destinationBible == null || (destinationBible.getBibleMap() == null || destinationBible.getBibleMap().getMap() == null)) {
                    fireRollback(R.string.database_error);
                }
                inputStream = bibleApplication.getContentResolver().openInputStream(sourceFileUri);
                objectInputStream = new ObjectInputStream(inputStream);
                try {
                    objectInputStream.readInt();
                    read = objectInputStream.readObject();
                    if (read != null && read instanceof BibleMap) {
                        parsedBibleMap = (BibleMap) read;
                    }
                } catch (EOFException emptyFile) {
                    fireRollback(R.string.import_wrong_format_file);
                }
                if (parsedBibleMap == null) {
                    fireRollback(R.string.import_wrong_format_file);
                }
                publishProgress(0.02f);
                BiblePositionConverter converter = new BiblePositionConverter(parsedBibleMap, destinationBible.getBibleMap(), mapping,
                        3, true);
                int available = inputStream.available();
                EBookmark spm;
                try {
                    while ((spm = (EBookmark) objectInputStream.readObject()) != null) {
                        if (isCancelled()) {
                            fireRollback(null);
                        }
                        publishProgress(progress(available, inputStream.available()) * 0.97f + 0.02f);

                        Position newPos = converter.convertPosition(spm.getPosition());
                        if (newPos == null) {
                            continue;
                        }
                        spm.setPosition(newPos.asInt());

                        // skip bookmarks that already exist with the same position, name and description
                        if (collisionAction == 1) {
                            Where<Bookmark, Integer> where = bibleHelper.getBookmarkDao().queryBuilder().selectColumns()
                                    .where().eq("position", spm.getPosition());
                            if (spm.getName() != null) {
                                where = where.and().eq("name", spm.getName());
                            } else {
                                where = where.and().isNull("name");
                            }
                            if (spm.getDescription() != null) {
                                where = where.and().eq("description", spm.getDescription());
                            } else {
                                where = where.and().isNull("description");
                            }

                            Bookmark bookmark = bibleHelper.getBookmarkDao().queryForFirst(where.prepare());
                            if (bookmark != null) {
                                continue;
                            }
                        }
                        bibleHelper.getBookmarkDao().create(spm.toBookmark());
                    }
                } catch (EOFException ok) {
                }
            } catch (SQLException e) {
                Log.e("DB ERROR", e.getMessage(), e);
                fireRollback(R.string.database_error);
            } catch (OptionalDataException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } catch (ClassNotFoundException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } catch (FileNotFoundException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_file_does_not_exists);
            } catch (IOException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } finally {
                IOUtils.closeQuietly(objectInputStream);
            }

            if (isCancelled()) {
                fireRollback(null);
            }

            publishProgress(1.0f);
            return R.string.import_success_msg;
        }

        private float progress(int totalBytes, int availableBytes) {
            return ((float) (totalBytes - availableBytes)) / totalBytes;
        }
    }

    private class ImportTitles implements Callable<Integer> {
        private BibleDbHelper bibleHelper;
        private Uri sourceFileUri;
        private int collisionAction;
        private Map<Integer, Integer> mapping;

        private ImportTitles(BibleDbHelper bibleHelper, Uri sourceFileUri, int collisionAction,
                             Map<Integer, Integer> mapping) {
            this.bibleHelper = bibleHelper;
            this.sourceFileUri = sourceFileUri;
            this.collisionAction = collisionAction;
            this.mapping = mapping;
        }

        @Override
        public Integer call() throws Exception {
            Bible destinationBible;
            BibleMap parsedBibleMap = null;
            InputStream inputStream;
            Object read;
            ObjectInputStream objectInputStream = null;
            ETitle readTitle;
            ETitle erTitle;
            if (isCancelled()) {
                fireRollback(null);
            }
            publishProgress(0.01f);
            try {
                if (isCancelled()) {
                    fireRollback(null);
                }
                destinationBible = bibleHelper.getBibleDao().queryForFirst(bibleHelper.getBibleDao().queryBuilder().prepare());
                publishProgress(0.02f);
                if (isCancelled()) {
                    fireRollback(null);
                }
                if (destinationBible == null || (destinationBible.getBibleMap() == null || destinationBible.getBibleMap().getMap() == null)) {
                    fireRollback(R.string.database_error);
                }
                publishProgress(0.03f);
                inputStream = bibleApplication.getContentResolver().openInputStream(sourceFileUri);
                objectInputStream = new ObjectInputStream(inputStream);
                try {
                    objectInputStream.readInt();
                    read = objectInputStream.readObject();
                    if (read != null && read instanceof BibleMap) {
                        parsedBibleMap = (BibleMap) read;
                    }
                } catch (EOFException emptyFile) {
                    fireRollback(R.string.import_wrong_format_file);
                }
                if (parsedBibleMap == null) {
                    fireRollback(R.string.import_wrong_format_file);
                }
                BiblePositionConverter converter = new BiblePositionConverter(parsedBibleMap, destinationBible.getBibleMap(),
                        mapping, 3, true);
                int available = inputStream.available();
                try {
                    while ((readTitle = (ETitle) objectInputStream.readObject()) != null) {
                        if (isCancelled()) {
                            fireRollback(null);
                        }
                        publishProgress(progress(available, inputStream.available()) * 0.95f + 0.03f);

                        Position newPos = converter.convertPosition(readTitle.getPosition());
                        if (newPos == null) {
                            continue;
                        }
                        readTitle.setPosition(newPos.asInt());

                        List<Title> titlesAtPosition = bibleHelper.getTitleDao().queryBuilder()
                                .orderBy("position", true).where()
                                .eq("position", Position.convertToInt(readTitle.getBook(), readTitle.getChapter(), readTitle.getVerse()))
                                .query();
                        if (titlesAtPosition == null || titlesAtPosition.isEmpty()) {
                            bibleHelper.getTitleDao().create(readTitle.toTitle());
                            continue;
                        }
                        erTitle = titlesAtPosition.get(0);
                        titlesAtPosition.remove(0);
                        switch (collisionAction) {
                            case 1:
                                break;
                            case 2:
                                bibleHelper.getTitleDao().delete(titlesAtPosition);
                                erTitle.setText(readTitle.getText());
                                bibleHelper.getTitleDao().update(erTitle);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (EOFException spmFileEndMarkerReached) {
                    // ok
                }
            } catch (SQLException e) {
                Log.e("DB ERROR", e.getMessage(), e);
                fireRollback(R.string.database_error);
            } catch (OptionalDataException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } catch (ClassNotFoundException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } catch (FileNotFoundException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_file_does_not_exists);
            } catch (IOException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } finally {
                IOUtils.closeQuietly(objectInputStream);
            }

            if (isCancelled()) {
                fireRollback(null);
            }
            publishProgress(0.99f);
            BibleNavigator bibleNavigator = bibleApplication.getBibleNavigator();
            if (bibleHelper.getDatabasePath().equalsIgnoreCase(bibleNavigator.getDbPath())) {  // import to the current Bible
                bibleNavigator.reopenBible();
            }
            if (bibleNavigator.getParallelBibles().reloadPB(bibleHelper.getDatabasePath(), false)) {
                bibleNavigator.changeState();
            }
            publishProgress(1.0f);
            return R.string.import_success_msg;
        }

        private float progress(int totalBytes, int availableBytes) {
            return ((float) (totalBytes - availableBytes)) / totalBytes;
        }
    }

}
