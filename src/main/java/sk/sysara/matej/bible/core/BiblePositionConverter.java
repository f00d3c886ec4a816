/*
 * Translates a verse position from one Bible versification to another. Books are paired first,
 * through a supplied map or one built by BookMappingTool. Then, for each book, the inner class
 * lines up the two chapter lists by verse counts, grouping chapters where one side joins or splits
 * them. The conversion shifts the verse number according to that group and the verse difference
 * recorded for it. Chapter alignments can be cached per source book and reused, and each public
 * conversion is checked against the destination map, yielding null when the result does not exist
 * there.
 */
package sk.sysara.matej.bible.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.Position;

public class BiblePositionConverter {

    private final BibleMap bmSrc;
    private final BibleMap bmDst;
    /**
     * Source book number to destination book number, both 1-based; a source book with no key
     * cannot be converted.
     */
    private final Map<Integer, Integer> mapping;
    private final boolean performCaching;
    /**
     * Chapter alignment per source book; null when caching is off, in which case every conversion
     * rebuilds the alignment.
     */
    private final TreeMap<Integer,MappingChapter> cache;

    public BiblePositionConverter(BibleMap bmSrc, BibleMap bmDst, boolean performCaching) {
        // Passes minInterval 0 with hole filling on, so unmatched books after a matched one get
        // linear assignments.
        this(bmSrc, bmDst, null, 0, true, performCaching);
    }

    public BiblePositionConverter(BibleMap bmSrc, BibleMap bmDst, int minInterval, boolean performCaching) {
        this(bmSrc, bmDst, null, minInterval, performCaching);
    }

    public BiblePositionConverter(BibleMap bmSrc, BibleMap bmDst, Map<Integer, Integer> bookMapping, int minInterval, boolean performCaching) {
        // Holes are filled only when no minimum run length is requested.
        this(bmSrc, bmDst, bookMapping, minInterval, minInterval == 0, performCaching);
    }

    private BiblePositionConverter(BibleMap bmSrc, BibleMap bmDst, Map<Integer, Integer> bookMapping, int minInterval, boolean fillHoles, boolean performCaching) {
        if (bmSrc == null || bmDst == null) {
            throw new NullPointerException("Params bibleMapSource and bibleMapDestination cannot be null");
        }
        this.bmSrc = bmSrc;
        this.bmDst = bmDst;
        // A supplied mapping is used as given; otherwise one is computed from the two maps.
        this.mapping = bookMapping == null ? new BookMappingTool().generate(bmSrc, bmDst, minInterval, fillHoles) : bookMapping;
        this.performCaching = performCaching;
        this.cache = performCaching ? new TreeMap<Integer,MappingChapter>() : null;
    }

    public Integer convertBookPosition(int bookNumber) {
        // Null for a source book that has no destination book.
        return this.mapping.get(bookNumber);
    }

    public Position convertPosition(Position position) {
        // The raw conversion may name a chapter or verse absent from the destination, hence the
        // final check.
        return getValidPosition(convertPosition(this.bmSrc, this.bmDst, this.mapping, position));
    }

    public Position convertPosition(int bookNumber) {
        return getValidPosition(convertPosition(this.bmSrc, this.bmDst, this.mapping, new Position(bookNumber)));
    }

    private Position convertPosition(BibleMap bmSrc, BibleMap bmDst, Map<Integer, Integer> mapping, Position position) {

        int book = position.getBook();
        int chapter = position.getChapter();
        int verse = position.getVerse();

        int mappedBook;
        if (mapping != null) {
            // A book without a counterpart yields no position at all.
            if (mapping.get(book) == null) {
                return null;
            }
            mappedBook = mapping.get(book);
        } else {
            mappedBook = book;
        }

        MappingChapter mappingChapter;
        if (performCaching) {
            // Keyed by source book only; the destination book comes from this.mapping.
            mappingChapter = this.cache.get(book);
            if (mappingChapter == null) {
                mappingChapter = new MappingChapter(bmSrc, bmDst, book, mappedBook);
                this.cache.put(book, mappingChapter);
            }
        } else {
            mappingChapter = new MappingChapter(bmSrc, bmDst, book, mappedBook);
        }
        // A chapter outside the alignment skips all shifting, and the final return keeps its
        // number.
        if (mappingChapter.isChapterSrcMapped(chapter)) {
            int chapterDst = mappingChapter.getChapterDst(chapter);

            // Several source chapters share this destination chapter, so the verse is offset by
            // the verses of the earlier source chapters in the group. Example: source chapters 3
            // and 4 both map to 3 and chapter 3 has 10 verses, so 4:5 becomes 3:15.
            if (mappingChapter.isChapterSrcInUnion(chapter)) {
                int value = 0;
                for (int i = mappingChapter.getStartChapterUnionSrc(chapter); i < chapter; i++) {
                    value += bmSrc.getCountVerse(book, i);
                }
                return new Position(mappedBook, chapterDst, value + verse);

            } else if (mappingChapter.isChapterDstInUnion(chapterDst)) {
                int end = mappingChapter.getEndChapterUnionDst(chapterDst);
                for (int i = chapterDst; i < end; i++) {
                    if (verse > bmDst.getCountVerse(mappedBook, i)) {
                        verse -= bmDst.getCountVerse(mappedBook, i);
                        chapterDst++;
                    } else {
                        break;
                    }
                }
                return new Position(mappedBook, chapterDst, verse);

            } else if (!mappingChapter.isChapterInUnion(chapter)) {
                // diff is the source verse count minus the destination verse count for this
                // one-to-one chapter pair.
                int diff = mappingChapter.getDiffForChapterSrc(chapter);
                if (diff == 0) {
                    return new Position(mappedBook, chapterDst, verse);
                } else if (book == bmSrc.getPsalmsBook() && mappedBook == bmDst.getPsalmsBook()) {
                    if (diff == -1) {
                        return new Position(mappedBook, chapterDst, verse + 1);
                    } else if (diff == 1) {
                        if (verse > 1) {
                            return new Position(mappedBook, chapterDst, verse - 1);
                        } else {
                            return null;
                        }
                    } else {
                        return new Position(mappedBook, chapterDst, verse);
                    }
                } else {
                    // Elsewhere, count the directly preceding one-to-one chapters whose
                    // differences alternate in sign with this one; the chain stops at a union or
                    // at the first chapter.
                    int p = chapter - 1;
                    int pred = diff;
                    boolean odd = false;
                    while (p >= 1 && !mappingChapter.isChapterInUnion(p)) {
                        int d = mappingChapter.getDiffForChapterSrc(p);
                        if (d != -pred) {
                            break;
                        }
                        pred = d;
                        odd = !odd;
                        p--;
                    }
                    // An odd chain shifts by -diff and wraps below 1 into the previous destination
                    // chapter. Example: previous diff -2 and this diff +2, so source verse 1 gives
                    // -1, which becomes the second-to-last verse of the previous destination
                    // chapter.
                    if (odd) {
                        int newVerse = verse - diff;
                        if (newVerse < 1) {
                            newVerse += bmDst.getCountVerse(mappedBook, --chapterDst);
                        }
                        return new Position(mappedBook, chapterDst, newVerse);
                    } else {
                        // With an even chain, if the next chapter carries the opposite difference,
                        // verses past this destination chapter's end move to the next one.
                        // Example: verse 22 against a 20-verse destination chapter becomes verse 2
                        // of the following chapter.
                        p = chapter + 1;
                        if (mappingChapter.isChapterSrcMapped(p) && !mappingChapter.isChapterInUnion(p)) {
                            int dif2 = mappingChapter.getDiffForChapterSrc(p);
                            if (diff == -dif2) {
                                if (verse > bmDst.getCountVerse(mappedBook, chapterDst)) {
                                    verse -= bmDst.getCountVerse(mappedBook, chapterDst);
                                    chapterDst++;
                                }
                                return new Position(mappedBook, chapterDst, verse);
                            }
                        }
                    }
                }
            }
            // Any case not returned above keeps the verse and only renumbers the chapter.
            chapter = chapterDst;
        }
        return new Position(mappedBook, chapter, verse);
    }

    private Position getValidPosition(Position position) {
        // Rejects unmapped results and positions the destination map does not contain.
        if (position == null || !this.bmDst.existPosition(position)) {
            return null;
        }
        return position;
    }

    /**
     * Chapter alignment of one source book against its destination book, built greedily from verse
     * counts and read by the position conversion.
     */
    private class MappingChapter {
        // src[i] holds the destination chapter for source chapter i+1, dst[i] the source chapter for destination chapter i+1
        private final int[] src;
        private final int[] dst;
        /**
         * One verse difference per alignment group, in order: either a one-to-one pair or a join
         * on either side, for which it is the leftover difference of the combined counts.
         */
        private final List<Integer> diffs;

        private MappingChapter(BibleMap bmSrc, BibleMap bmDst, int book, int mappedBook) {

            this.src = new int[bmSrc.getCountChapters(book)];
            this.dst = new int[bmDst.getCountChapters(mappedBook)];

            // -1 marks chapters left unaligned when the other side runs out first.
            Arrays.fill(this.src, -1);
            Arrays.fill(this.dst, -1);
            this.diffs = new ArrayList<Integer>(Math.min(src.length, dst.length));

            // p and v are 0-based indexes into src and dst; posSrc and posDst are the 1-based
            // chapters currently being paired.
            int p = 0;
            int v = 0;
            int posSrc = 1;
            int posDst = 1;
            int extendSrc;
            int extendDst;
            int diff;

            while (p < src.length && v < dst.length) {
                diff = bmSrc.getCountVerse(book, posSrc) - bmDst.getCountVerse(mappedBook, posDst);
                if (diff == 0) {
                    this.src[p++] = posDst++;
                    this.dst[v++] = posSrc++;
                    this.diffs.add(diff);
                } else if (diff > 0) {
                    // The source chapter is longer, but there is no later destination chapter to
                    // join, so the two are paired one to one.
                    if (posDst == this.dst.length) {
                        this.src[p++] = posDst++;
                        this.dst[v++] = posSrc++;
                        this.diffs.add(diff);
                        continue;
                    }
                    extendSrc = bmSrc.getCountVerse(book, posSrc);
                    extendDst = bmDst.getCountVerse(mappedBook, posDst);
                    // limit leaves src.length - posSrc - 1 destination chapters after the join.
                    int limit = Math.min(dst.length, dst.length - src.length + posSrc + 1);
                    int j;
                    // join following destination chapters while the source chapter still has enough extra verses
                    for (j = posDst + 1; j <= limit; j++) {
                        extendDst += bmDst.getCountVerse(mappedBook, j);
                        diff = extendSrc - extendDst;
                        if (diff < j - posDst + 1) {
                            break;
                        }
                    }
                    // span is the number of destination chapters joined. Example: a one-chapter
                    // source of 30 verses against destination chapters of 14 and 15; adding
                    // chapter 2 leaves diff 1, below 2, so the loop stops with span 2, and both
                    // destination chapters point back to source chapter 1.
                    int span = Math.min(j, limit) - posDst + 1;
                    // The join is kept only if the leftover difference is smaller than span;
                    // otherwise the chapters are paired one to one with their plain difference.
                    if (Math.abs(diff) < span) {
                        this.diffs.add(diff);
                        this.src[p++] = posDst;
                        for (int i=0; i<span; i++) {
                            if (v < this.dst.length) {
                                this.dst[v++] = posSrc;
                                posDst++;
                            } else {
                                break;
                            }
                        }
                        posSrc++;
                    } else {
                        this.diffs.add(bmSrc.getCountVerse(book, posSrc) - bmDst.getCountVerse(mappedBook, posDst));
                        this.src[p++] = posDst++;
                        this.dst[v++] = posSrc++;
                    }
                } else {
                    // Mirror case: the destination chapter is longer, so following source chapters
                    // are joined to it.
                    if (posSrc == this.src.length) {
                        this.src[p++] = posDst++;
                        this.dst[v++] = posSrc++;
                        this.diffs.add(diff);
                        continue;
                    }
                    extendSrc = bmSrc.getCountVerse(book, posSrc);
                    extendDst = bmDst.getCountVerse(mappedBook, posDst);
                    int limit = Math.min(src.length, src.length - dst.length + posDst + 1);
                    int i;
                    // join following source chapters while the destination chapter still has enough extra verses
                    for (i = posSrc + 1; i <= limit; i++) {
                        extendSrc += bmSrc.getCountVerse(book, i);
                        diff = extendSrc - extendDst;
                        // Same stop rule as above: leave once the shortfall -diff is below the
                        // number of source chapters joined.
                        if (posSrc - i - 1 < diff) {
                            break;
                        }
                    }
                    int span = Math.min(i, limit) - posSrc + 1;
                    if (Math.abs(diff) < span) {
                        this.diffs.add(diff);
                        this.dst[v++] = posSrc;
                        for (int j=0; j<span; j++) {
                            if (p < this.src.length) {
                                this.src[p++] = posDst;
                                posSrc++;
                            } else {
                                break;
                            }
                        }
                        posDst++;
                    } else {
                        this.diffs.add(bmSrc.getCountVerse(book, posSrc) - bmDst.getCountVerse(mappedBook, posDst));
                        this.src[p++] = posDst++;
                        this.dst[v++] = posSrc++;
                    }
                }
            }

        }

        /**
         * A source chapter's group index is the number of value changes in src before it; that
         * index selects the group's entry in diffs.
         */
        private int getDiffForChapterSrc(int chapter) {
            int pos = 0;
            for (int i = 1; i < src.length; i++) {
                if (i >= chapter) {
                    break;
                }
                if (src[i-1] != src[i]) {
                    pos++;
                }
            }
            return diffs.get(pos);
        }

        private boolean isChapterSrcMapped(int chapter) {
            // Chapters past the book's end count as unmapped, so callers may probe chapter + 1.
            return chapter <= src.length && src[chapter-1] != -1;
        }

        private int getChapterDst(int chapter) {
            int chapterDst = src[chapter-1];
            // Unaligned chapters keep their own number.
            return chapterDst == -1 ? chapter: chapterDst;
        }

        /**
         * Walks back to the first source chapter that shares this chapter's destination chapter.
         */
        private int getStartChapterUnionSrc(int chapter) {
            for (int i = chapter - 2; i >= 0; i--) {
                if (src[i] != src[chapter-1]) {
                    return i+2;
                }
            }
            return src[0] == src[chapter-1] ? 1 : chapter;
        }

        /**
         * Returns the last destination chapter, 1-based and inclusive, of the run sharing this
         * chapter's source chapter. Example: dst {1,2,2} with chapter 2 gives 3.
         */
        private int getEndChapterUnionDst(int chapter) {
            for (int i = chapter; i < dst.length; i++) {
                if (dst[i] != dst[chapter-1]) {
                    return i;
                }
            }
            return dst[dst.length-1] == dst[chapter-1] ? dst.length : chapter;
        }

        private boolean isChapterSrcInUnion(int chapter) {
            // In a union when a neighbouring chapter points to the same chapter on the other side.
            if (chapter < src.length && src[chapter] == src[chapter-1]) {
                return true;
            } else return chapter - 2 >= 0 && src[chapter - 2] == src[chapter - 1];
        }

        private boolean isChapterDstInUnion(int chapter) {
            if (chapter < dst.length && dst[chapter] == dst[chapter-1]) {
                return true;
            } else return chapter - 2 >= 0 && dst[chapter - 2] == dst[chapter - 1];
        }

        private boolean isChapterInUnion(int chapter) {
            return isChapterSrcInUnion(chapter) || isChapterDstInUnion(getChapterDst(chapter));
        }

        @Override
        public String toString() {
            return "src=" + Arrays.toString(src) + "\n" +
                    "dst=" + Arrays.toString(dst) + "\n" +
                    "diffs=" + Arrays.toString(diffs.toArray(new Integer[0]));
        }
    }
}
