/*
 * Pairs the books of two versification maps. When either map lacks book numbers, each book is
 * reduced to its chapter count and verse total, and the two sequences are matched with a
 * longest-common-subsequence search using a three-level match test. Short runs of matches can then
 * be dropped, and gaps can be filled from the previous book's partner. Otherwise, books are paired
 * by equal book numbers. The result's keys and values are 1-based book positions.
 */
package sk.sysara.matej.bible.core;

import android.util.SparseIntArray;

import java.util.HashMap;
import java.util.Map;

import sk.sysara.matej.bible.base.utilities.DiffTool;
import sk.sysara.matej.bible.core.data.BibleMap;

public class BookMappingTool {

    private final DiffTool<Book> diffTool;

    public BookMappingTool() {
        this.diffTool = new DiffTool<Book>(Book.class) {
            @Override
            protected boolean match(Book b1, Book b2, int level) {
                // Level 0 needs equal chapter counts and verse totals differing by fewer than the
                // larger chapter count and by under 5%. Level 1 drops the chapter test, and level
                // 2 doubles the absolute tolerance and allows 10%. Example: totals 1000 and 960 in
                // 40 chapters differ by 40, which is not below 40, so they fail levels 0 and 1 but
                // pass level 2 (40 < 80, 4%).
                switch (level) {
                    case 0:
                        return b1.countChapter == b2.countChapter &&
                                (Math.abs(b1.countVerse - b2.countVerse) < Math.max(b1.countChapter, b2.countChapter)) &&
                                (1 - (((double)Math.min(b1.countVerse, b2.countVerse))/Math.max(b1.countVerse, b2.countVerse)) < 0.05);
                    case 1:
                        return (Math.abs(b1.countVerse - b2.countVerse) < Math.max(b1.countChapter, b2.countChapter)) &&
                                (1 - (((double)Math.min(b1.countVerse, b2.countVerse))/Math.max(b1.countVerse, b2.countVerse)) < 0.05);
                    case 2:
                        return (Math.abs(b1.countVerse - b2.countVerse) < Math.max(b1.countChapter, b2.countChapter) * 2) &&
                                (1 - (((double)Math.min(b1.countVerse, b2.countVerse))/Math.max(b1.countVerse, b2.countVerse)) < 0.10);
                    default:
                        return false;
                }
            }

            @Override
            protected int maxLevel() {
                return 2;
            }
        };
    }

    public Map<Integer, Integer> generate(BibleMap bmSrc, BibleMap bmDst, int minInterval, boolean fillHoles) {

        Map<Integer, Integer> mapping = new HashMap<Integer, Integer>();

        if (bmSrc.getBookNumbers() == null || bmDst.getBookNumbers() == null) {

            // Book i+1 of each map becomes array index i.
            Book bSrc[] = new Book[bmSrc.getCountBooks()];
            for (int i=0; i<bSrc.length; i++) {
                bSrc[i] = new Book(bmSrc.getCountChapters(i+1), bmSrc.getCountVerseInBook(i+1));
            }
            Book bDst[] = new Book[bmDst.getCountBooks()];
            for (int i=0; i<bDst.length; i++) {
                bDst[i] = new Book(bmDst.getCountChapters(i+1), bmDst.getCountVerseInBook(i+1));
            }
            // The lesser array under compare goes first, and key and value are swapped back below,
            // so the result still runs source to destination.
            boolean reverse = compare(bSrc, bDst) >= 0;
            SparseIntArray result = reverse ? this.diffTool.getLCSIndices(bDst, bSrc) : this.diffTool.getLCSIndices(bSrc, bDst);

            // A minInterval of 0 or 1 keeps every match.
            if (minInterval > 1) {
                removeShortIntervalMapping(result, minInterval);
            }
            for (int i=0; i<result.size(); i++) {
                // SparseIntArray indices are 0-based; the map stores 1-based book numbers.
                mapping.put((reverse ? result.valueAt(i) : result.keyAt(i)) + 1, (reverse ? result.keyAt(i) : result.valueAt(i)) + 1);
            }
            if (fillHoles) {
                fillHolesByLinearAssignment(mapping, bmSrc.getCountBooks(), bmDst.getCountBooks());
            }

        } else {
            int srcBookNumbers[] = bmSrc.getBookNumbers();
            int dstBookNumbers[] = bmDst.getBookNumbers();
            // A source book takes the first destination position with the same number; books with
            // no equal number stay unmapped.
            for (int i = 0; i < srcBookNumbers.length; i++) {
                for (int j = 0; j < dstBookNumbers.length; j++) {
                    if (srcBookNumbers[i] == dstBookNumbers[j]) {
                        mapping.put(i + 1, j + 1);
                        break;
                    }
                }
            }
        }
        return mapping;
    }

    /**
     * Drops every run of consecutive matches (index and partner both rising by one) that is
     * shorter than minInterval.
     */
    private void removeShortIntervalMapping(SparseIntArray result, int minInterval) {
        int origin1 = Integer.MIN_VALUE;
        int origin2 = Integer.MIN_VALUE;
        int start = 0;
        int i;
        for (i=0; i<result.size(); i++) {
            int key = result.keyAt(i);
            int value = result.valueAt(i);
            // Starting from MIN_VALUE makes the first entry open a run.
            if (++origin1 != key || ++origin2 != value) {
                if ((i - start) < minInterval) {
                    // Removal shifts later entries down, so i ends on the entry that broke the
                    // run, which becomes the new start. Example: with minInterval 3,
                    // (0,0),(1,1),(5,4),(6,5),(7,6) loses only its first two pairs.
                    while (i > start) {
                        result.removeAt(--i);
                    }
                }
                start = i;
            }
            origin1 = key;
            origin2 = value;
        }
        // The final run is checked after the loop.
        if ((i - start) < minInterval) {
            while (i > start) {
                result.removeAt(--i);
            }
        }
    }

    /**
     * Gives each unmapped source book the destination after its predecessor's partner, if that
     * book exists and is still unused; since books are visited in order, a gap after a mapped book
     * fills consecutively.
     */
    private void fillHolesByLinearAssignment(Map<Integer, Integer> mapping, int countSrcBook, int countDstBook) {
        for (int i = 1; i<=countSrcBook; i++) {
            if (!mapping.containsKey(i)) {
                Integer v = mapping.get(i-1);
                if (v != null && v+1 <= countDstBook && !mapping.containsValue(v+1)) {
                    mapping.put(i, v+1);
                }
            }
        }
    }

    /**
     * Lexicographic over the books, then the shorter array first.
     */
    private int compare(Book v1[], Book v2[]) {
        for (int i=0; i<v1.length && i<v2.length; i++) {
            int cmp = v1[i].compareTo(v2[i]);
            if (cmp != 0) {
                return cmp;
            }
        }
        return v1.length - v2.length;
    }

    /**
     * Size of a book, ordered by chapter count and then by total verses.
     */
    private class Book implements Comparable<Book> {
        private final int countChapter;
        private final int countVerse;
        private Book(int countChapter, int countVerse) {
            this.countChapter = countChapter;
            this.countVerse = countVerse;
        }
        @Override
        public int compareTo(Book book) {
            int c = this.countChapter - book.countChapter;
            if (c == 0) {
                c = this.countVerse - book.countVerse;
            }
            return c;
        }
    }
}
