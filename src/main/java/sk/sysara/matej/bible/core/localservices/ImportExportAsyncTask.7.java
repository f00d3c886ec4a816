package sk.sysara.matej.bible.core.localservices;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import com.j256.ormlite.stmt.DeleteBuilder;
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
import sk.sysara.matej.bible.core.NotesMerger;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.Note;
import sk.sysara.matej.bible.db.model.Verse;
import sk.sysara.matej.bible.export.ENotes;

public class ImportExportAsyncTask extends AsyncTask<ImportExportRequest, Float, Integer> {

	private final BibleApplication bibleApplication;

	private class ImportNotes implements Callable<Integer> {
		private BibleDbHelper bibleHelper;
		private int importMode;
		private Uri sourceFileUri;
		private int collisionAction;
		private Map<Integer, Integer> mapping;

		private ImportNotes(BibleDbHelper bibleHelper, Uri sourceFileUri,
				int collisionAction, int importMode, Map<Integer, Integer> mapping) {
			this.bibleHelper = bibleHelper;
			this.sourceFileUri = sourceFileUri;
			this.collisionAction = collisionAction;
			this.importMode = importMode;
			this.mapping = mapping;
		}

		@Override
		public Integer call() throws Exception
		{
			if(isCancelled()) { fireRollback(null); }
			
			publishProgress(0.01f);
			
		    ObjectInputStream ois = null;
			try {
				if(isCancelled()) { fireRollback(null); }
				Bible notesBible = bibleHelper.getBibleDao().queryForFirst(bibleHelper.getBibleDao().queryBuilder().prepare());
				publishProgress(0.02f);
				if(isCancelled()) { fireRollback(null); }
				if(notesBible == null 
						|| notesBible.getBibleMap() == null
						|| notesBible.getBibleMap().getMap() == null)
				{
					fireRollback(R.string.database_error);
				}
				
				publishProgress(0.03f);
				InputStream is = bibleApplication.getContentResolver().openInputStream(sourceFileUri);
				ois = new ObjectInputStream(is);
				BibleMap from = null;
				try {
					ois.readInt();
					Object oFrom = ois.readObject();
					if(oFrom instanceof BibleMap)
					{
						from = (BibleMap) oFrom;
					}
				}
				catch (EOFException e) {
					fireRollback(R.string.import_wrong_format_file);
				}
				if(from == null) { fireRollback(R.string.import_wrong_format_file); }
				int removeDuplicates = collisionAction == 4 ? 1 : 0;
				boolean needConversion = from.getCountBooks() != notesBible.getBibleMap().getCountBooks() || from.getHash() != notesBible.getBibleMap().getHash();
				BiblePositionConverter converter = new BiblePositionConverter(from, notesBible.getBibleMap(), mapping, 3, true);
				int streamInitialAvailableLength = is.available();
				while(true) 
				{			
					try {
						ENotes notes = (ENotes) ois.readObject();
						if(notes != null)
						{
							if(isCancelled()) { fireRollback(null); }
							publishProgress(0.95f * progress(streamInitialAvailableLength, is.available()) + 0.03f);
							Position converted = converter.convertPosition(notes.getPosition());
							if (converted != null) {
								notes.setPosition(converted.asInt());
								Verse verse = bibleHelper.getVerseDao().queryForId(notes.getPosition());
								if(verse == null) { continue; }
								List<Note> existingNotes = bibleHelper.getNoteDao().queryBuilder().orderBy("order", true).where().eq("position", notes.getPosition()).query();
								if(!existingNotes.isEmpty() && collisionAction == 1) { continue; }
								DeleteBuilder<Note, Void> dBuilder = bibleHelper.getNoteDao().deleteBuilder();
								dBuilder.where().eq("position", notes.getPosition());
								dBuilder.delete();
								NotesMerger merger = new NotesMerger(notes.getVerseText(), notes.toNotes(needConversion), verse.getText(), existingNotes, removeDuplicates, importMode);
								List<Note> mergedNotes = merger.mergeNotes();
								for(Note n : mergedNotes)
								{
									bibleHelper.getNoteDao().create(n);
								}
							}
						}
						else { break; }
					}
					catch (EOFException e) {
						break;
					}
				}
			}
			catch (SQLException e) {
				Log.e("DB ERROR", e.getMessage(), e);
				fireRollback(R.string.database_error);
			}
			catch (OptionalDataException e) {
				Log.e("STREAM", e.getMessage(), e);
				fireRollback(R.string.import_wrong_format_file);
			}
			catch (ClassNotFoundException e) {
				Log.e("STREAM", e.getMessage(), e);
				fireRollback(R.string.import_wrong_format_file);
			}
			catch (FileNotFoundException e) {
				Log.e("STREAM", e.getMessage(), e);
				fireRollback(R.string.import_file_does_not_exists);
			}
			catch (IOException e) {
				Log.e("STREAM", e.getMessage(), e);
				fireRollback(R.string.import_wrong_format_file);
			}
			finally
			{
				IOUtils.closeQuietly(ois);
			}
			
			if(isCancelled()) { fireRollback(null); }
			
			ImportExportAsyncTask.this.publishProgress(0.99f);
			BibleNavigator navigator = bibleApplication.getBibleNavigator();						
			if(bibleHelper.getDatabasePath().equalsIgnoreCase(navigator.getDbPath()))
			{
				navigator.reopenBible();
			}
			if(navigator.getParallelBibles().reloadPB(bibleHelper.getDatabasePath(), false))
			{
				navigator.changeState();
			}
			ImportExportAsyncTask.this.publishProgress(1f);
			
			return R.string.import_success_msg;
		}
		
		private float progress(int initialAvailableLength, int leftAvailableLength) {
			return (float)(initialAvailableLength - leftAvailableLength) / (float)initialAvailableLength;
		}
	}
	
	private class ImportTags implements Callable<Integer> {
		private BibleDbHelper bibleHelper;
		private Uri sourceFileUri;
		private int collisionAction;
		private Map<Integer, Integer> mapping;

		private ImportTags(BibleDbHelper bibleHelper, Uri sourceFileUri,
				int collisionAction, Map<Integer, Integer> mapping) {
			this.bibleHelper = bibleHelper;
			this.sourceFileUri = sourceFileUri;
			this.collisionAction = collisionAction;
			this.mapping = mapping;
		}
	}
}
