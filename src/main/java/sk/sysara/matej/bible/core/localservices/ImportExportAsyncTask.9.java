package sk.sysara.matej.bible.core.localservices;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;
import com.j256.ormlite.dao.Dao;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.base.utilities.ProgressInputStream;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.localservices.support.XmlElement;
import sk.sysara.matej.bible.db.CrossReferenceDbHelper;
import sk.sysara.matej.bible.db.model.CrossReference;
import sk.sysara.matej.bible.db.model.CrossReferenceInfo;

public class ImportExportAsyncTask extends AsyncTask<ImportExportRequest, Float, Integer> {

    private final BibleApplication bibleApplication;

    // Imports a cross-reference system from an XML file: the bible map and the references are written to the database.
    private class ImportCrossReferencesSystem implements Callable<Integer>, XmlElement {

        private CrossReferenceDbHelper referencesDbHelper;
        private Uri sourceFileUri;

        @Override
        public Integer call() throws Exception {

            // The system name defaults to the file name without its extension, e.g. "Refs.XML"
            // becomes "Refs"; a name attribute on CROSSREFERENCESYSTEM overrides it.
            String systemName = FileUtil.getFileName(bibleApplication, sourceFileUri);
            if (systemName.toLowerCase().endsWith(".xml")) {
                systemName = systemName.substring(0, systemName.length() - 4);
            }

            XmlPullParser parser = Xml.newPullParser();
            int progressMax = 0;
            int progress;
            boolean endOfBibleMap = false;
            boolean endOfCrossReferences = false;
            boolean startOfCrossReferences = false;
            ProgressInputStream stream = null;
            HashMap<String, Short> map = null;
            SparseIntArray orderMap = null;

            String sysName = systemName;
            int tagCount = 0;
            int bookCount = 0;

            try {
                Dao<CrossReference, Integer> crossReferenceDao = referencesDbHelper.getCrossReferenceDao();
                Dao<CrossReferenceInfo, Integer> crossReferenceInfoDao = referencesDbHelper.getCrossReferenceInfoDao();

                stream = new ProgressInputStream(bibleApplication.getContentResolver().openInputStream(sourceFileUri));
                // available() serves as the total for progress, so progress is the fraction of
                // that byte count read so far.
                progressMax = stream.available();
                parser.setInput(stream, null);

                int eventType = parser.getEventType();

                SparseArray<String> bookNameSet = null;
                SparseArray<String> shortNameSet= null;

                if (isCancelled()) {
                    throw new Exception("Request Stop");
                }

                // Stops once both BIBLEMAP and CROSSREFERENCES have closed, so anything after them
                // is never parsed; hitting the end of the document first leaves a flag unset for
                // the format check below.
                while (eventType != XmlPullParser.END_DOCUMENT && (!endOfBibleMap || !endOfCrossReferences)) {
                    String tagName;
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            tagName = parser.getName();

                            if (tagName.equalsIgnoreCase("CROSSREFERENCESYSTEM")) {
                                String attrib = parser.getAttributeValue(null, "name");
                                if (attrib != null) {
                                    sysName = attrib;
                                }
                            }

                            // BB and BE tags are read only after a BIBLEMAP start tag has created
                            // the maps; before it they are ignored.
                            if (map == null) {
                                if (tagName.equalsIgnoreCase("BIBLEMAP")) {
                                    map = new HashMap<String, Short>();
                                    orderMap = new SparseIntArray();
                                    bookNameSet = new SparseArray<String>();
                                    shortNameSet = new SparseArray<String>();
                                }
                            } else { // map != null
                                if (tagName.equalsIgnoreCase("BB")) {
                                    tagCount++;
                                    int id;
                                    int order;
                                    String attrib;
                                    attrib = parser.getAttributeValue(null, "id");

                                    // A BB tag without an id stores nothing but still counts
                                    // toward tagCount.
                                    if (attrib != null) {
                                        id = Integer.parseInt(attrib);
                                        if (orderMap != null) {
                                            attrib = parser.getAttributeValue(null, "number");
                                            if (attrib != null) {
                                                order = Integer.parseInt(attrib);
                                                // Book order is kept only while every BB has a
                                                // distinct "number"; one duplicate or missing number
                                                // drops the whole order map, and the BibleMap is
                                                // then built without an order array.
                                                if (orderMap.indexOfValue(order) < 0) {
                                                    orderMap.put(id, order);
                                                } else {
                                                    orderMap = null;
                                                }
                                            } else {
                                                orderMap = null;
                                            }
                                        }

                                        attrib = parser.getAttributeValue(null, "name");
                                        if (attrib == null) {
                                            attrib = "No Name Book";
                                        }
                                        bookNameSet.put(id, attrib);

                                        // The short name falls back to the full name, which itself
                                        // defaults to "No Name Book".
                                        attrib = parser.getAttributeValue(null, "sname");
                                        if (attrib == null) {
                                            attrib = bookNameSet.get(id);
                                        }
                                        shortNameSet.put(id, attrib);
                                    }

                                    // Runs on the 1st, 129th, 257th... counted tag, so
                                    // cancellation and progress are checked once per 128 BB, BE or
                                    // REF tags instead of on every one.
                                    if ((tagCount & 127) == 1) {
                                        if (isCancelled()) {
                                            fireRollback(null);
                                        }

                                        publishProgress(progress(stream.getProgress(), progressMax));
                                    }
                                } else if (tagName.equalsIgnoreCase("BE")) {
                                    tagCount++;
                                    String key = parser.getAttributeValue(null, "key");
                                    if (key != null) {
                                        String attribValue = parser.getAttributeValue(null, "value");
                                        Short decodeValue;
                                        if (attribValue != null) {
                                            decodeValue = Short.parseShort(attribValue);
                                        } else {
                                            decodeValue = null;
                                        }
                                        // A BE tag without a value stores the key with a null
                                        // value.
                                        map.put(key, decodeValue);
                                    }

                                    if ((tagCount & 127) == 1) {
                                        if (isCancelled()) {
                                            fireRollback(null);
                                        }

                                        publishProgress(progress(stream.getProgress(), progressMax));
                                    }
                                }
                            }

                            // REF tags count only between the CROSSREFERENCES start and end tags;
                            // the start tag itself sets the flag in the else branch.
                            if (startOfCrossReferences) {
                                if (tagName.equalsIgnoreCase("REF")) {
                                    tagCount++;
                                    // A missing src or dst1 attribute, or any non-numeric
                                    // attribute, throws NumberFormatException, which none of the
                                    // catch clauses below handles, so it leaves call() directly.
                                    int src = convertToInternalPosition(Integer.parseInt(parser.getAttributeValue(null, "src")));
                                    int dst1 = convertToInternalPosition(Integer.parseInt(parser.getAttributeValue(null, "dst1")));
                                    // Without dst2 the target is the single position dst1; without
                                    // w the weight is 0. Byte.parseByte accepts only -128..127.
                                    int dst2 = parser.getAttributeValue(null, "dst2") != null ?
                                            convertToInternalPosition(Integer.parseInt(parser.getAttributeValue(null, "dst2")))
                                                : dst1;
                                    byte weight = parser.getAttributeValue(null, "w") != null ?
                                            Byte.parseByte(parser.getAttributeValue(null, "w")) : 0;
                                    CrossReference ref = new CrossReference(src, dst1, dst2, weight);
                                    crossReferenceDao.create(ref);
                                    // Counts created REF rows; the total is stored in the
                                    // CrossReferenceInfo.
                                    bookCount++;

                                    if ((tagCount & 127) == 1) {
                                        if (isCancelled()) {
                                            fireRollback(null);
                                        }

                                        publishProgress(progress(stream.getProgress(), progressMax));
                                    }
                                }
                            } else {
                                if (tagName.equalsIgnoreCase("CROSSREFERENCES")) {
                                    startOfCrossReferences = true;
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            tagName = parser.getName();
                            if (tagName.equalsIgnoreCase("BIBLEMAP")) {
                                if (map != null) {
                                    endOfBibleMap = true;
                                }
                            } else if (tagName.equalsIgnoreCase("CROSSREFERENCES")) {
                                if (startOfCrossReferences) {
                                    endOfCrossReferences = true;
                                    startOfCrossReferences = false;
                                }
                            }
                            break;
                    }

                    // Cancellation is also checked after every parser event, not only every 128
                    // tags.
                    eventType = parser.next();
                    if (isCancelled()) {
                        fireRollback(null);
                    }
                }

                // Reached when the document ended before both sections closed.
                if (!endOfBibleMap || !endOfCrossReferences) {
                    fireRollback(R.string.import_wrong_format_file);
                }

                // The array length comes from the "1x" entry of the bible map; without that entry
                // every array is empty.
                short bmSize = 0;
                if (map.get("1x") != null) {
                    bmSize = map.get("1x");
                }
                String[] names = new String[bmSize];
                String[] shortNames = new String[bmSize];
                int[] order = null;
                if (orderMap != null) {
                    order = new int[bmSize];
                }

                // Book ids are 1-based: slot j holds id j+1, so ids above bmSize are dropped and
                // ids never given get the default name.
                for (int j = 0; j < names.length; j++) {
                    progress = j+1;
                    if (order != null) {
                        // SparseIntArray.get yields 0 for an id that has no entry, so a book id
                        // below bmSize that had no BB tag gets order 0.
                        order[j] = orderMap.get(progress);
                    }
                    names[j] = bookNameSet.get(progress);
                    if (names[j] == null) {
                        names[j] = "No Name Book";
                    }
                    shortNames[j] = shortNameSet.get(progress);
                    if (shortNames[j] == null) {
                        shortNames[j] = names[j];
                    }
                }

                BibleMap bibleMap = new BibleMap(map, names, shortNames, order);
                CrossReferenceInfo info = new CrossReferenceInfo(sysName, bibleMap, bookCount);

                // The info row is written only after every reference row has been created.
                crossReferenceInfoDao.create(info);

            } catch (SQLException e) {
                Log.e ("DB ERROR", e.getMessage(), e);
                fireRollback(R.string.database_error);
            } catch (XmlPullParserException e) {
                Log.e("MYAPP", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } catch (FileNotFoundException e) {
                Log.e("MYAPP", e.getMessage(), e);
                fireRollback(R.string.import_file_does_not_exists);
            } catch (IOException e) {
                Log.e("MYAPP", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        Log.e("IOException", ex.getMessage(), ex);
                    }
                }
            }

            if (isCancelled()) {
                fireRollback(null);
            }
            // Last progress value published before returning; the success result is a string
            // resource id.
            publishProgress(0.98f);
            return R.string.import_success_msg;

        }
    }

}
