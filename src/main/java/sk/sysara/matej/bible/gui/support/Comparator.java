/*
 * Comparators for sorting bookmarks and BibleInfo entries. BookmarkByPutDate orders by date,
 * newest first. BookmarkByName and BookmarkByReference extend BookmarkComparator, which rejects
 * null bookmarks, optionally groups them by bible through BibleInfoAdaptively, and then calls
 * compareBookmarks. BibleInfoAdaptively places bibles that resemble a given top bible first, then
 * orders the rest by name.
 */
package sk.sysara.matej.bible.gui.support;

import sk.sysara.matej.bible.core.BookmarkSystem;
import sk.sysara.matej.bible.core.BookmarkSystem.BibleBookmark;
import sk.sysara.matej.bible.db.model.BibleInfo;

/**
 * Utility class which composes comparators for sorting bookmarks and bible infos in Bible application.
 */
public final class Comparator {

	private Comparator() {
		// utility
	}
	
	public static class BookmarkByPutDate implements java.util.Comparator<BookmarkSystem.BibleBookmark> {

		@Override
		public int compare(BibleBookmark lhs, BibleBookmark rhs) {

			if (lhs == null || lhs.getBookmark() == null || rhs == null || rhs.getBookmark() == null) {
				throw new NullPointerException("Cannot compare. Compared object must be not null");
			}
			
			// rhs is compared with lhs, which reverses the order so newer dates come first.
			return rhs.getBookmark().getDate().compareTo(lhs.getBookmark().getDate());
			
		}

	}

	public static class BookmarkByName extends BookmarkComparator {

		public BookmarkByName(boolean groupingByBible, BibleInfo topBibleInfo) {
			super(groupingByBible, topBibleInfo);
		}

		/**
		 * The title is the bookmark name, or the reference string when there is no name, compared
		 * ignoring case. A null title sorts before a non-null one. Ties are broken by position
		 * ascending, then by date oldest first.
		 */
		@Override
		public int compareBookmarks(BibleBookmark lhs, BibleBookmark rhs) {

			int result = 0;
			String lhsTitle = lhs.getBookmark().getName() != null ? lhs.getBookmark().getName() : lhs.getReferenceString();
			String rhsTitle = rhs.getBookmark().getName() != null ? rhs.getBookmark().getName() : rhs.getReferenceString();

			if (lhsTitle != null && rhsTitle != null) {
				result = lhsTitle.compareToIgnoreCase(rhsTitle);
			} else if (lhsTitle != null) {
				result = 1;
			} else if (rhsTitle != null) {
				result = -1;
			}
			
			if (result == 0) {
				result = lhs .getBookmark().getPosition() - rhs.getBookmark().getPosition();
			}
			
			if (result !=  0) {
				return result;
			}
			
			return  lhs.getBookmark().getDate().compareTo(rhs.getBookmark().getDate());
		}

	}

	/**
	 * Always groups by bible. Within a bible the order is position first, then title, then date
	 * newest first, which is the reverse of BookmarkByName's date order.
	 */
	public static class BookmarkByReference extends BookmarkComparator {

		public BookmarkByReference(BibleInfo topBibleInfo) {
			super(true, topBibleInfo);
		}

		@Override
		public int compareBookmarks(BibleBookmark lhs, BibleBookmark rhs) {

			int result = lhs .getBookmark().getPosition() - rhs.getBookmark().getPosition();
			String lhsTitle = lhs.getBookmark().getName() != null ? lhs.getBookmark().getName() : lhs.getReferenceString();
			String rhsTitle = rhs.getBookmark().getName() != null ? rhs.getBookmark().getName() : rhs.getReferenceString();

			if (result == 0) {
				if (lhsTitle != null && rhsTitle != null) {
					result = lhsTitle.compareToIgnoreCase(rhsTitle);
				} else if (lhsTitle != null) {
					result = 1;
				} else if (rhsTitle != null) {
					result = -1;
				}
			}
			
			if (result !=  0) {
				return result;
			}
			
			return rhs.getBookmark().getDate().compareTo(lhs.getBookmark().getDate());
		}

	}
	
	/**
	 * Shared base class: the null checks, then the optional bible grouping, then the subclass's
	 * compareBookmarks.
	 */
	private static abstract class BookmarkComparator implements java.util.Comparator<BookmarkSystem.BibleBookmark> {

		private final boolean groupingByBible; 
		private final BibleInfoAdaptively biComparator;
		
		private BookmarkComparator(boolean groupingByBible, BibleInfo topBibleInfo) {
			this.groupingByBible = groupingByBible;
			this.biComparator = new BibleInfoAdaptively(topBibleInfo);
		}

		@Override
		public int compare(BibleBookmark lhs, BibleBookmark rhs) {

			if (lhs == null || lhs.getBookmark() == null || rhs == null || rhs.getBookmark() == null) {
				throw new NullPointerException("Cannot compare. Compared object must be not null");
			}

			if (!groupingByBible) {
				return compareBookmarks(lhs, rhs);
			}
			
			// Bookmarks are grouped by bible using the top-bible-aware order, and compareBookmarks
			// only runs within one bible.
			int result = biComparator.compare(lhs.getBibleInfo(), rhs.getBibleInfo());
			if (result != 0) {
				return result;
			}

			return compareBookmarks(lhs, rhs);
			
		}

		abstract int compareBookmarks(BibleBookmark lhs, BibleBookmark rhs);

	}

	public static class BibleInfoAdaptively implements java.util.Comparator<BibleInfo>  {

		private final BibleInfo topBibleInfo;
		
		public BibleInfoAdaptively(BibleInfo topBibleInfo) {
			this.topBibleInfo = topBibleInfo;
		}
		
		@Override
		public int compare(BibleInfo lhs, BibleInfo rhs) {

			// A language matches the top bible's when both are null or they are equal ignoring
			// case. If only one side matches, it goes first. If both match, names are checked the
			// same way. Example: with top (sk, "A"), lhs (sk, "B") comes before rhs (en, "A").
			if (topBibleInfo != null) {
				
				boolean lhsLanguage = (topBibleInfo.getLanguage() == null && lhs.getLanguage() == null) || 
						(topBibleInfo.getLanguage() != null && topBibleInfo.getLanguage().equalsIgnoreCase(lhs.getLanguage()));

				boolean rhsLanguage = (topBibleInfo.getLanguage() == null && rhs.getLanguage() == null) ||
						(topBibleInfo.getLanguage() != null && topBibleInfo.getLanguage().equalsIgnoreCase(rhs.getLanguage()));

				if (lhsLanguage ^ rhsLanguage) {
					if (lhsLanguage) {
						return -1;
					} else {
						return  1;
					}
				} else if (lhsLanguage) {

					boolean lhsName = (topBibleInfo.getName() == null && lhs.getName() == null) || 
							(topBibleInfo.getName() != null && topBibleInfo.getName().equalsIgnoreCase(lhs.getName()));

					boolean rhsName = (topBibleInfo.getName() == null && rhs.getName() == null) || 
							(topBibleInfo.getName() != null && topBibleInfo.getName().equalsIgnoreCase(rhs.getName()));

					if (lhsName ^ rhsName) {
						if (lhsName) {
							return -1;
						} else {
							return  1;
						}
					} 
					
				}
				
			}

			// The fallback order is by name ignoring case, with null names placed before named
			// bibles.
			if (lhs.getName() != null && rhs.getName() != null) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			} else if (lhs.getName() != null) {

				return 1;

			} else if (rhs.getName() != null) {

				return -1;

			} else {

				return 0;

			}
		}
		

	}
	
}
