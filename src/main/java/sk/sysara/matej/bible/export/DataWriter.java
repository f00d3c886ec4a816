/*
 * Writes a plain text data file made of short tag-like elements, one per line, each ending in
 * "\r\n". The constructor opens the file; writeBibleMap emits a whole bible map block in one call,
 * while cross references are streamed, each through its own writeCrossReferences call, between
 * startWriteCrossReferences and finishWriteCrossReferences, with the inCrossReferences flag
 * enforcing that order. Output goes through one shared BufferedWriter, so nothing is guaranteed to
 * reach the file until close is called.
 */
package sk.sysara.matej.bible.export;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.db.model.CrossReference;

/** 
 * Helper class which help write data into file. 
 * It writes data to file as short text elements, one per line.
 *
 */
public class DataWriter {

	// -------------------------------------------------------------------------
	// INSTANCE VARIABLES
	// -------------------------------------------------------------------------
	
	private BufferedWriter writer;

	/**
	 * True only between startWriteCrossReferences and finishWriteCrossReferences; it blocks a
	 * second start, a finish without a start, and any reference written outside the block.
	 */
	private boolean inCrossReferences = false;
	
	/**
	 * Templates for String.format: %d takes the numeric values and %s takes book names, inserted
	 * as they are.
	 */
	final private String DATA_ELEMENT_BIBLEMAP_START = "<BIBLEMAP hash='%d'>";
	final private String DATA_ELEMENT_BIBLEMAP_BOOK = "<BB number='%d' name='%s' sname='%s'/>";
	final private String DATA_ELEMENT_BIBLEMAP_ENTRY = "<BE key='%s' value='%d'/>";
	final private String DATA_ELEMENT_BIBLEMAP_END = "</BIBLEMAP>";
	
	final private String DATA_ELEMENT_CROSS_REFERENCES_START = "<CROSSREFERENCES>";
	/**
	 * Used when a reference points at a single verse; each '%d %d %d' triple is book, chapter and
	 * verse.
	 */
	final private String DATA_ELEMENT_CROSS_REFERENCE = "<REF src='%d %d %d' dst1='%d %d %d' w='%d'/>";
	/**
	 * Used for a verse range: dst1 is the first verse and dst2 the last.
	 */
	final private String DATA_ELEMENT_CROSS_REFERENCE_INTERVAL = "<REF src='%d %d %d' dst1='%d %d %d' dst2='%d %d %d' w='%d'/>";
	final private String DATA_ELEMENT_CROSS_REFERENCES_END = "</CROSSREFERENCES>";
	
	// -------------------------------------------------------------------------
	// METHODS
	// -------------------------------------------------------------------------
	
	/**
	 * Default constructor.
	 * 
	 * @param fileName file name of destination file
	 * @throws IOException if something goes wrong when opening
	 * destination file for writing
	 */
	public DataWriter(String fileName) throws IOException {
		// FileWriter replaces any existing content of the file and encodes with the platform
		// default charset.
		this.writer = new BufferedWriter( new FileWriter( new File( fileName ) ) );
	}
	
	/**
	 * Turns a null argument into a checked DataWriterException before anything is written, so a
	 * null never leaves a partial element in the file.
	 */
	private void checkNull( Object o ) throws DataWriterException {
		if ( o == null )
			throw new DataWriterException("Object passed to write cannot be null!");
	}
	
	/**
	 * Emits the opening tag with the map's hash, then the book lines, then the key/value entries,
	 * then the closing tag, all indented with tabs.
	 */
	public void writeBibleMap( BibleMap biblemap ) throws IOException, DataWriterException {
		checkNull( biblemap );		
		
		writer.write("\t");
		writer.write( String.format( DATA_ELEMENT_BIBLEMAP_START, biblemap.getHash() ) );
		writer.write("\r\n");
		
		// Books are numbered from 1 to getCountBooks() inclusive; with 3 books this writes BB
		// lines for books 1, 2 and 3.
		for ( int book = 1; book <= biblemap.getCountBooks(); book++ ) {
			writer.write("\t\t");
			writer.write( String.format( DATA_ELEMENT_BIBLEMAP_BOOK, book, biblemap.getBookName( book ), biblemap.getBookShortName( book ) ) );
			writer.write("\r\n");
		}
		
		// Entries are written in the iteration order of the map that getMap() returns.
		for ( Map.Entry<String, Short> element : biblemap.getMap() .entrySet() ) {
			writer.write("\t\t");
			writer.write( String.format( DATA_ELEMENT_BIBLEMAP_ENTRY, element.getKey(), element.getValue() ) );
			writer.write("\r\n");
		}
		
		writer.write("\t");
		writer.write( DATA_ELEMENT_BIBLEMAP_END );
		writer.write("\r\n");
	}
	
	/**
	 * The check runs before anything is written, so a repeated start leaves the file unchanged.
	 */
	public void startWriteCrossReferences() throws IOException, DataWriterException {
		if ( inCrossReferences )
			throw new DataWriterException("Cross references are started already");
		
		writer.write( DATA_ELEMENT_CROSS_REFERENCES_START );
		writer.write("\r\n");
		
		this.inCrossReferences = true;
	}
	
	public void finishWriteCrossReferences() throws IOException, DataWriterException {
		if ( !inCrossReferences )
			throw new DataWriterException("Cross references are finished already");
		
		writer.write( DATA_ELEMENT_CROSS_REFERENCES_END );
		writer.write("\r\n");
		
		this.inCrossReferences = false;
	}
	
	/**
	 * Requires a prior startWriteCrossReferences; the null check runs first, so a null reference
	 * fails even outside the block.
	 */
	public void writeCrossReferences( CrossReference ref ) throws IOException, DataWriterException {
		checkNull( ref );
		
		if ( !inCrossReferences )
			throw new DataWriterException("To write cross reference must by first startWriteCrossReferences()");
		
		// Each packed int position is split into book, chapter and verse for the output triples.
		final Position src = new Position( ref.getSrc() );
		final Position dstBegin = new Position( ref.getDestBegin() );
		final Position dstEnd = new Position( ref.getDestEnd() );
		
		writer.write("\t");
		// Equal begin and end select the shorter single-destination form; otherwise the interval
		// form writes both ends.
		if ( ref.getDestBegin() == ref.getDestEnd() ) {			
			writer.write( String.format( DATA_ELEMENT_CROSS_REFERENCE, src.getBook(), src.getChapter(), src.getVerse(),
					dstBegin.getBook(), dstBegin.getChapter(), dstBegin.getVerse(),
					ref.getWeight() ) );
		} else {
			writer.write( String.format( DATA_ELEMENT_CROSS_REFERENCE_INTERVAL, src.getBook(), src.getChapter(), src.getVerse(),
					dstBegin.getBook(), dstBegin.getChapter(), dstBegin.getVerse(),
					dstEnd.getBook(), dstEnd.getChapter(), dstEnd.getVerse(),
					ref.getWeight() ) );
		}		
		writer.write("\r\n");
	}
	
	/**
	 * Closing flushes the buffered output to the file.
	 */
	public void close() throws IOException {
		if ( this.writer != null ) {
			this.writer.close();
		}
	}
	
	// -------------------------------------------------------------------------
	// NESTED CLASSES
	// -------------------------------------------------------------------------

	/**
	 * Exception of {@link DataWriter}.
	 *
	 */
	public static class DataWriterException extends Exception {

		// ---------------------------------------------------------------------
		// CONSTANTS
		// ---------------------------------------------------------------------
		
		/** Serial version uid. */
		private static final long serialVersionUID = 707929712183505719L;

		/** @see Exception#Exception()  */
		public DataWriterException() {
			super();
		}

		/** @see Exception#Exception(String, Throwable)  */
		public DataWriterException(String message, Throwable cause) {
			super(message, cause);
		}

		/** @see Exception#Exception(String)  */
		public DataWriterException(String message) {
			super(message);
		}

		/** @see Exception#Exception(Throwable)  */
		public DataWriterException(Throwable cause) {
			super(cause);
		}
	}
}
