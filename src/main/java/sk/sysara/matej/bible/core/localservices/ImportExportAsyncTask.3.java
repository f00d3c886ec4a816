package sk.sysara.matej.bible.core.localservices;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import org.apache.commons.compress.utils.IOUtils;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.data.TagManager;
import sk.sysara.matej.bible.core.localservices.support.TransactionException;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.CrossReferenceDbHelper;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.Bookmark;
import sk.sysara.matej.bible.db.model.CrossReferenceInfo;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.export.EBookmark;
import sk.sysara.matej.bible.export.ETitle;

/**
 * Runs one import or export in the background. Progress is published as a fraction from 0 to 1,
 * and the result is a string resource id for the message to show. The result is null when the task
 * was cancelled.
 */
public class ImportExportAsyncTask extends AsyncTask<ImportExportRequest, Float, Integer>{
	
	private final BibleApplication bibleApplication;
	
	/* IMPORT/Export CROSS_REFERENCES from system */	
	private Integer importCrossReferencesSystem(Uri fileToImport){
		try{
			publishProgress(0f);
			
			String fileName = FileUtil.getFileName(bibleApplication, fileToImport);
			
			Integer result = R.string.import_wrong_format_file;
			
			// Only names ending in .xml are parsed. Every other name, including a null one, is
			// treated as a ready database file.
			if (fileName!=null && fileName.toLowerCase().endsWith(".xml")){
				//XML source is parsed into a temporary database inside a transaction
				
				File targetTemporaryDatabase = bibleApplication.getDatabasePath("cross_references.db.tmp");
				
				// A stale temporary file from an earlier run must go first. If it cannot be
				// deleted, the import stops before anything is written.
				if (targetTemporaryDatabase.exists() && !targetTemporaryDatabase.delete()){
					return R.string.io_exception;
				}
				
				CrossReferenceDbHelper dbHelper = new CrossReferenceDbHelper(bibleApplication, "cross_references.db.tmp");
				
				try{
									
					result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new ImportCrossReferencesSystem(dbHelper, fileToImport));
					
				}catch (SQLException e) {
					Log.e("SQLException", e.getMessage(), e);
					// A TransactionException wrapped as the cause carries its own result code. Any
					// other SQL failure is reported as a wrong format.
					result = e.getCause() instanceof TransactionException ?
							(Integer) ((TransactionException) e.getCause()).getResult()
							: R.string.import_wrong_format_file;
				}			
				finally{
					if (dbHelper.isOpen()){
						dbHelper.close();
					}
				}
				
				publishProgress(0.98f);
				
				try{
					// The live database is replaced only after the XML parsed successfully. Any
					// other result leaves it untouched.
					if (result!=null && result==R.string.import_success_msg){
						//delete existing database and overwrite
						bibleApplication.getBibleNavigator().cleanUpCrossReferenceSystem();
						
						File crossReferencesDatabase = bibleApplication.getDatabasePath("cross_references.db");
						
						if (crossReferencesDatabase.exists() && !crossReferencesDatabase.delete()){
							return R.string.io_exception;
						}
						
						FileUtil.copyFile(targetTemporaryDatabase, crossReferencesDatabase);
					}
					publishProgress(1f);
				}
				catch(IOException e){
					Log.e("IOException", e.getMessage(), e);
					result = R.string.io_exception;
				}
				finally{
					//initialize again
					bibleApplication.getBibleNavigator().initializeCrossReferenceSystem();
					// The temporary database is removed whatever the outcome, and the delete
					// result is ignored.
					targetTemporaryDatabase.delete();
				}
				
				return result;
			}//if file name ends ".xml"
			else{
				//import from database file 
				publishProgress(0.01f);
				
				if (isCancelled()){
					return null;
				}
				
				File temporaryCrossReferences = bibleApplication.getDatabasePath("cross_references.db.tmp");
				CrossReferenceDbHelper dbHelper = null;
				try{
					
					if (temporaryCrossReferences.exists() && !temporaryCrossReferences.delete()){
						return R.string.io_exception;
					}
					
					// The incoming file is copied to a temporary database and validated before the
					// live one is touched.
					FileUtil.copyFile(bibleApplication, fileToImport, temporaryCrossReferences);
					
					dbHelper = new CrossReferenceDbHelper(bibleApplication, temporaryCrossReferences.getAbsolutePath());
					
					CrossReferenceInfo crossReferenceInfo = (CrossReferenceInfo) dbHelper.getCrossReferenceInfoDao().queryBuilder().queryForFirst();
					
					// A usable file must have an info row whose bible map reports itself
					// consistent.
					if (crossReferenceInfo!=null && crossReferenceInfo.getBibleMap()!=null && crossReferenceInfo.getBibleMap().checkConsistent()){
						publishProgress(0.02f);
						// An empty cross reference table returns the initial result, which is
						// wrong format.
						if (dbHelper.getCrossReferenceDao().queryBuilder().queryForFirst()==null){
							//no cross reference entry present
							return result;
						}
						publishProgress(0.03f);
					
					}//if bible map is consistent
					
					else{
						return R.string.import_wrong_format_file;
					}
					
				}catch(IOException e){
					Log.e("IOException", e.getMessage(), e);
					return R.string.io_exception;
				}catch(SQLException e){
					Log.e("SQLException", e.getMessage(), e);
					// The result here is still wrong format.
					return result;
				}
				finally{
					if (dbHelper!=null && dbHelper.isOpen()){
						dbHelper.close();
					}
					// A return inside finally replaces any earlier return value. So a temporary
					// file that cannot be deleted always ends as io_exception, even after success
					// or a format error.
					if (temporaryCrossReferences.exists() && !temporaryCrossReferences.delete()){
						return R.string.io_exception;
					}
				}
				
				// Once past this point the live database will be replaced.
				if (isCancelled()) return null;
				
				try{
					//delete existing database and overwrite
					bibleApplication.getBibleNavigator().cleanUpCrossReferenceSystem();
					
					File crossReferencesDatabase = bibleApplication.getDatabasePath("cross_references.db");
					if (crossReferencesDatabase.exists() && !crossReferencesDatabase.delete()){
						return R.string.io_exception;
					}
					
					publishProgress(0.04f);				
					
					// This copies again from the source Uri, not from the temporary copy, because
					// the finally above has already deleted the temporary file.
					FileUtil.copyFile(bibleApplication, fileToImport, crossReferencesDatabase);
					
					publishProgress(0.95f);
					
				}catch(IOException e){
					Log.e("IOException", e.getMessage(), e);
					return R.string.io_exception;
				}
				finally{
					//initialize again
					bibleApplication.getBibleNavigator().initializeCrossReferenceSystem();
				}
				publishProgress(1f);
				return R.string.import_success_msg;
			
			}//end import from database file
		}catch(Throwable undeclared$){
			throw rethrow$(undeclared$);
		}
		
	}//end function

	//splits a position encoded as book*1000000 + chapter*1000 + verse
	private int convertToInternalPosition(int position){
		
		// The position is split into its digits. For example, 43002016 gives verse 16, chapter 2
		// and book 43. The book keeps only its last three digits.
		int verse=position%1000;
		position/=1000;
		
		int chapter=position%1000;
		position/=1000;
		
		int book=position%1000;		
		
		return Position.convertToInt(book, chapter, verse);
		
	}
	
	//clears unused tag bits in all verses
	private Integer defragmentation(BibleDbHelper bibleDbHelper, TagManager tagManager){
		
		long[] maskForDefragmentation = tagManager.getLongMaskForDefragmentation();
		
		// The mask needs one long for upSet and one for downSet.
		if (maskForDefragmentation.length!=2){
			return R.string.database_error;
		}
		
		Log.d("DEFRAG", "start defragmenattiaon");
		
		try{
			// The masks are numbers, so appending them builds the SQL directly. AND clears every
			// tag bit that is not set in the mask.
			StringBuffer sql = new StringBuffer("UPDATE verse SET upSet = upSet & ")
					.append(maskForDefragmentation[0]).append(" , downSet = downSet & ")
					.append(maskForDefragmentation[1]);
			bibleDbHelper.getVerseDao().updateRaw(sql.toString());
		}catch(Exception e){
			Log.e("DB ERROR", e.getMessage(), e);
			return R.string.database_error;
		}
		
		// Tag states change only after the update succeeded, so a failed update leaves them as
		// they were.
		tagManager.setDefragmentedTagStates(maskForDefragmentation);
		Log.d("DEFRAG", "SUCCESSFULL defragmenattiaon");
		
		// Null means defragmentation ran without error.
		return null;
	}
	
	//writes the bible map followed by all bookmarks as serialized objects
	private Integer exportBookmarks(String exportSettingsFilePath, Uri exportFileUri, PrintWriter printWriter){
		try{
			publishProgress(0f);
			
			if (!new File(exportSettingsFilePath).exists()){
				return R.string.export_missing_resources;
			}
			
			if (isCancelled()){
				return null;
			}
			
			Integer result = R.string.export_success_msg;
			
			BibleDbHelper bibleDbHelper = bibleApplication.getBibleDbHelper(exportSettingsFilePath);
			
			publishProgress(0.01f);
			
			ObjectOutputStream out = null;
			try{
				// Only the name and bibleMap columns are loaded.
				Bible bible = (Bible) bibleDbHelper.getBibleDao().queryForFirst(bibleDbHelper.getBibleDao().queryBuilder().selectColumns("name", "bibleMap").prepare());
				BibleMap bibleMap;
				
				bibleMap = bible!=null
						? bible.getBibleMap()
						: null;
				publishProgress(0.02f);
				if (bibleMap==null){
					return R.string.database_error;
				}
				
				if (isCancelled()){
					return null;
				}
				publishProgress(0.04f);
				// This is a float so the progress division below is fractional. A count of zero
				// means the loop never runs, so there is no division by zero.
				float totalItemCount = bibleDbHelper.getBookmarkDao().countOf();
				publishProgress(0.05f);
				int index=0;
				
				out = new ObjectOutputStream(bibleApplication.getContentResolver().openOutputStream(exportFileUri));
				
				// File layout: the int hash first, then the BibleMap object, then one object per
				// row.
				out.writeInt(bibleMap.getHash()); //export sample bible hash
				out.writeObject(bibleMap); //export bible map
				
				if (printWriter!=null){
					printWriter.println("Source Bible Name: "+bible.getName());
					printWriter.println("Bible Map Hash: "+bibleMap.getHash());
					printWriter.println();
				}
				
				publishProgress(0.06f);
				
				try (CloseableIterator<Bookmark> it = bibleDbHelper.getBookmarkDao().closeableIterator()){
					Bookmark bookmark;
					
					while(it.hasNext()){		
						
						index++;
						bookmark = it.nextThrow();
						
						out.writeObject(EBookmark.toEBookmark(bookmark));
						
						if (printWriter!=null){
							printWriter.println(bibleMap.getReferenceString(new Position(bookmark.getPosition()), true)+(bookmark.getName()!=null?"   "+bookmark.getName(): ""));						
						}
						
						// Rows fill the range from 0.06 to 1. For example, row 50 of 100 gives
						// 0.06 + 0.5 × 0.94 = 0.53.
						publishProgress(0.06f+(index/(float)totalItemCount)*0.94f);
						
						if (isCancelled()){
							// A cancel here leaves a partially written file.
							return null;
						}//if cancelled
						
					}
					
				}
				
			}catch(SQLException e){
				Log.e("DB ERROR", e.getMessage(), e);
				return R.string.database_error;
			}catch(Exception e){
				Log.e("IO EXCEPTION", e.getMessage(), e);
				return R.string.io_exception;
			}
			finally{
				// This closes the stream on every path. It also accepts null when the stream was
				// never opened.
				IOUtils.closeQuietly(out);
			}
			
			
			publishProgress(1f);
			
			if (isCancelled()){
				return null;
			}
			
			return result;
		}catch(Throwable undeclared$){
			throw rethrow$(undeclared$);
		}
	}
	
	//writes the bible map followed by all titles as serialized objects
	private Integer exportTitles(String exportSettingsFilePath, Uri exportFileUri, PrintWriter printWriter){
		try{
			publishProgress(0f);
			
			if (!new File(exportSettingsFilePath).exists()){
				return R.string.export_missing_resources;
			}
			
			if (isCancelled()){
				return null;
			}
			
			Integer result = R.string.export_success_msg;
			
			BibleDbHelper bibleDbHelper = bibleApplication.getBibleDbHelper(exportSettingsFilePath);
			
			publishProgress(0.01f);
			
			ObjectOutputStream out = null;
			try{
				Bible bible = (Bible) bibleDbHelper.getBibleDao().queryForFirst(bibleDbHelper.getBibleDao().queryBuilder().selectColumns("name", "bibleMap").prepare());
				BibleMap bibleMap;			
				bibleMap = bible!=null
						? bible.getBibleMap()
						: null;
				publishProgress(0.02f);
				if (bibleMap==null){
					return R.string.database_error;
				}
				
				if (isCancelled()){
					return null;
				}
				publishProgress(0.04f);
				float totalItemCount = bibleDbHelper.getTitleDao().countOf();
				publishProgress(0.05f);
				int index=0;
				
				out = new ObjectOutputStream(bibleApplication.getContentResolver().openOutputStream(exportFileUri));
				
				out.writeInt(bibleMap.getHash()); //export sample bible hash
				out.writeObject(bibleMap); //export bible map
				
				if (printWriter!=null){
					printWriter.println("Source Bible Name: "+bible.getName());
					printWriter.println("Bible Map Hash: "+bibleMap.getHash());
					printWriter.println();
				}
				
				publishProgress(0.06f);
				
				try (CloseableIterator<Title> it = bibleDbHelper.getTitleDao().closeableIterator()){
					Title title;
					
					while(it.hasNext()){		
						
						index++;
						title = it.nextThrow();
						
						out.writeObject(ETitle.toETitle(title));
						
						if (printWriter!=null){
							printWriter.println(bibleMap.getReferenceString((title.getPositionObj()), true)+(title.getText()!=null?"   "+title.getText(): ""));						
						}
						
						// Same scaling as for bookmarks.
						publishProgress(0.06f+(index/(float)totalItemCount)*0.94f);
						
						if (isCancelled()){
							return null;
						}//if cancelled
						
					}
					
				}
				
			}catch(SQLException e){
				Log.e("DB ERROR", e.getMessage(), e);
				return R.string.database_error;
			}catch(Exception e){
				Log.e("IO EXCEPTION", e.getMessage(), e);
				return R.string.io_exception;
			}
			finally{
				IOUtils.closeQuietly(out);
			}
			
			publishProgress(1f);
			
			if (isCancelled()){
				return null;
			}
					
			return result;
		}catch(Throwable undeclared$){
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * The database file is copied as it is, byte for byte, with no conversion.
	 */
	private Integer exportBible(String exportSettingsFilePath, Uri exportFileUri){		
		publishProgress(0.01f);
		
		File file=new File(exportSettingsFilePath);
		
		if (!file.exists()){	
			return R.string.export_missing_resources;
		}
		
		if (isCancelled()){
			return null;
		}

		publishProgress(0.15f);
		
		try {
			FileUtil.copyFile(bibleApplication, file, exportFileUri);
			
		} catch (IOException e) {
			Log.e("IO EXCEPTION", e.getMessage(), e);
			return R.string.io_exception;
		}
		publishProgress(1f);
		
		if (isCancelled()){
			return null;
		}
		
		return R.string.export_success_msg;
	}	

}
