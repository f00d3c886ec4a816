package sk.sysara.matej.bible.core;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.db.model.Bookmark;
import sk.sysara.matej.bible.db.model.Verse;

/**
 * Manages bookmarks. They are stored in each bible's own database, so every operation first opens
 * the helper for the bible the bookmark belongs to.
 */
public class BookmarkSystem {

	private final BibleApplication application;
	private final BibleDbUtil bibleDbUtil;

	/**
	 * Pairs a stored bookmark with its bible and that bible's map. The id is a sequence number
	 * given on loading, not the database key.
	 */
	public static class BibleBookmark {
		private int id;
		private BibleInfo bibleInfo;
		private BibleMap bibleMap;
		private Bookmark bookmark;
		private String referenceString;

		/**
		 * Creates a bookmark holder with the given identifier only
		 *
		 * @param id
		 */
		public BibleBookmark(int id) {
			super();
			this.id = id;
		}

		public BibleBookmark(int id, BibleInfo bibleInfo, BibleMap bibleMap, Bookmark bookmark) {
			this(id);
			this.bibleInfo = bibleInfo;
			this.bibleMap = bibleMap;
			this.bookmark = bookmark;
			// The bible map and bookmark must be non-null here. The reference string is computed
			// once and does not follow later position changes, so whoever moves the bookmark must
			// reset it.
			referenceString = bibleMap.getReferenceString(bookmark.getPosition(), false);
		}

		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public BibleInfo getBibleInfo() {
			return bibleInfo;
		}
		public void setBibleInfo(BibleInfo bibleInfo) {
			this.bibleInfo = bibleInfo;
		}
		public BibleMap getBibleMap() {
			return bibleMap;
		}
		public void setBibleMap(BibleMap bibleMap) {
			this.bibleMap = bibleMap;
		}
		public Bookmark getBookmark() {
			return bookmark;
		}
		public void setBookmark(Bookmark bookmark) {
			this.bookmark = bookmark;
		}

		public String getReferenceString() {
			return referenceString;
		}

		public void setReferenceString(String referenceString) {
			this.referenceString = referenceString;
		}

		/**
		 * Returns a text which should represent a bookmark (bookmark, description, book name and bible name separated with spaces)
		 * @return
		 */
		public String getCompletionText() {
			// Only the bookmark is required; the book name and bible name are added only when the
			// map and info are present.
			StringBuilder sb = new StringBuilder(bookmark.toString());
			if (bookmark.getDescription() != null) {
				sb.append(" ");
				sb.append(bookmark.getDescription());
			}
			if (bibleMap != null) {
				sb.append(" ");
				sb.append(bibleMap.getBookName(bookmark.getBook()));
			}
			if (bibleInfo != null) {
				sb.append(" ");
				sb.append(bibleInfo.getName());
			}
			return sb.toString();
		}
	}

	public BookmarkSystem(BibleApplication application) {
		this.application = application;
		// The application's navigator must already exist, because its database utility is shared
		// here.
		bibleDbUtil = this.application.getBibleNavigator().bibleDbUtil;
	}

	/**
	 * Loads a list of all bookmarks for all bibles
	 * @return list of all bookmarks for all bibles, possibly empty, but not null
	 * @throws SQLException
	 */
	public List<BibleBookmark> loadAllBookmarks() throws SQLException {
		List<BibleBookmark> result = new ArrayList<>();
		List<BibleInfo> allBibles = bibleDbUtil.getAllBibles(application.getAppDbHelper());
		List<BibleInfo> availableBibles = bibleDbUtil.getAvailableBibles(allBibles);
		BibleDbHelper bdh;
		if ((availableBibles != null) && (!availableBibles.isEmpty())) {
			// Ids start at 1 and run on across all bibles in list order. They are unique only
			// within one returned list and change between loads.
			int bookmarkId = 1;
			for (BibleInfo bInfo : availableBibles) {
				bdh = application.getBibleDbHelper(bibleDbUtil.getDbPath(bInfo));
				List<Bookmark> bookmarks = bdh.getBookmarkDao().queryForAll();
				if ((bookmarks != null) && (!bookmarks.isEmpty())) {
					// The map is read from the first bible row, and only for bibles that have
					// bookmarks.
					BibleMap bMap = bdh.getBibleDao().queryBuilder().queryForFirst().getBibleMap();
					for (Bookmark b : bookmarks) {
						result.add(new BibleBookmark(bookmarkId, bInfo, bMap, b));
						bookmarkId++;
					}
				}
			}

		}
		return result;
	}

	/**
	 * Creates a new bookmark in the given Bible database.
	 * The verse is determined by its position in that particular bible
	 *
	 * @param bibleDbName
	 * @param position
	 * @throws SQLException
	 */
	public void createBookmark(String bibleDbName, String name, String description, int position) throws SQLException {
		createOrUpdateBookmark(bibleDbName, name, description,
				position, null);
	}

	/**
	 * Creates a new bookmark with bookmark attributes from the given existing bookmark (the existing bookmark will be deleted)
	 * The given bibleDbName will be used to specify the new location (the new bookmark may or may not be in the same bible)
	 *
	 * @param bibleDbName
	 * @param position
	 * @param bookmark
	 * @throws SQLException
	 */
	public void createBookmark(String bibleDbName, int position, BibleBookmark bookmark) throws SQLException {
		createOrUpdateBookmark(bibleDbName, null, null,
				position, bookmark);
	}

	/**
	 * Creates or updates a bookmark in the given Bible database.
	 *
	 * If bookmark parameter is not null and belongs to the specified bible database, it will be updated to the new position.
	 * If it belongs to another bible database, a bookmark in the specified bible database will be created with attributes of the bookmark parameter, then the bookmark will be deleted.
	 *
	 * If bookmark parameter is null, a new bookmark will be created.
	 *
	 * The verse is determined by its position in that particular bible
	 *
	 * @param bibleDbName
	 * @param position
	 * @throws SQLException
	 */
	private void createOrUpdateBookmark(String bibleDbName, String name, String description,
			int position, BibleBookmark bookmark) throws SQLException {
		// The name selects the target bible, so null is rejected before any database access.
		if (bibleDbName == null) {
			throw new IllegalArgumentException("Parameter bibleDBName must be not null.");
		}
		BibleInfo bInfo = application.getAppDbHelper().getBibleInfoDao().queryBuilder().where().eq("dbName", bibleDbName).queryForFirst();
		if (bInfo == null) {
			// An unknown database name is an error rather than a reason to create anything.
			throw new IllegalStateException("Bible with dbName " + bibleDbName + " doesn't exist in app DB.");
		}
		BibleDbHelper bdh = application.getBibleDbHelper(bibleDbUtil.getDbPath(bInfo));
		// Moving within the same bible keeps the same row and only updates position and date.
		if ((bookmark != null) && (bibleDbName.equals(bookmark.getBibleInfo().getDbName()))) {
			bookmark.getBookmark().setPosition(position);
			bookmark.getBookmark().setDate(new Date());
			// The cached reference string must be refreshed, or the holder would still show the
			// old verse.
			bookmark.setReferenceString(bookmark.getBibleMap().getReferenceString(position, false));
			bdh.getBookmarkDao().update(bookmark.getBookmark());
			return;
		}
		// For a move to another bible, name and description come from the old bookmark and the
		// given arguments are ignored. The position is read in the target bible's numbering.
		String name_ = (bookmark != null) ? bookmark.getBookmark().getName() : name;
		String description_ = (bookmark != null) ? bookmark.getBookmark().getDescription() : description;
		Date date = new Date();
		Bookmark newBookmark = new Bookmark(name_, description_, position, date);
		// The new bookmark is created before the old one is deleted, so if creation throws, the
		// original still exists.
		bdh.getBookmarkDao().create(newBookmark);
		if (bookmark != null) {
			//originalni bookmark v ineho prekladu sa vymaze len ak sa vytvara na novom preklade
			deleteBookmark(bookmark);
		}
	}

	/**
	 * Edits the given bookmark to preserve given parameter changes (name, description)
	 * @param bookmark
	 * @param name
	 * @param description
	 * @throws SQLException
	 */
	public void updateBookmark(BibleBookmark bookmark, String name, String description) throws SQLException {
		// A null bookmark is ignored.
		if (bookmark == null) {
			return;
		}
		BibleDbHelper bdh = application.getBibleDbHelper(bibleDbUtil.getDbPath(bookmark.getBibleInfo()));
		bookmark.getBookmark().setName(name);
		bookmark.getBookmark().setDescription(description);
		bdh.getBookmarkDao().update(bookmark.getBookmark());
	}

	/**
	 * Deletes a bookmark
	 * @param bookmark
	 * @throws SQLException
	 */
	public void deleteBookmark(BibleBookmark bookmark) throws SQLException {
		// A null bookmark is ignored.
		if (bookmark == null) {
			return;
		}
		BibleDbHelper bdh = application.getBibleDbHelper(bibleDbUtil.getDbPath(bookmark.getBibleInfo()));
		bdh.getBookmarkDao().delete(bookmark.getBookmark());
	}

	/**
	 * Deletes all bookmarks for all bibles
	 * @throws SQLException
	 */
	public void deleteAllBookmarks() throws SQLException {
		List<BibleInfo> allBibles = bibleDbUtil.getAllBibles(application.getAppDbHelper());
		List<BibleInfo> availableBibles = bibleDbUtil.getAvailableBibles(allBibles);
		BibleDbHelper bdh;
		if ((availableBibles != null) && (!availableBibles.isEmpty())) {
			for (BibleInfo bInfo : availableBibles) {
				bdh = application.getBibleDbHelper(bibleDbUtil.getDbPath(bInfo));
				// Without a where clause this removes every bookmark row. Bibles that are not
				// available are left untouched.
				bdh.getBookmarkDao().deleteBuilder().delete();
			}
		}
	}

	/**
	 * Retrieves a Verse there this bookmark refers to
	 * @param bm
	 * @return
	 * @throws SQLException
	 */
	public Verse retrieveVerse(BibleBookmark bm) throws SQLException {
		if (bm == null) {
			return null;
		}
		BibleDbHelper bdh = application.getBibleDbHelper(bibleDbUtil.getDbPath(bm.getBibleInfo()));
		// The bookmark position is used directly as the verse id.
		return bdh.getVerseDao().queryForId(bm.getBookmark().getPosition());
	}

}
