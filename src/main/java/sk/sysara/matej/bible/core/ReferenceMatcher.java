/*
 * Turns a free-text query such as "john 3 16" into Bible positions. The constructor normalizes
 * every book's full and short names once, in the same way queries are later lowercased and
 * diacritic-normalized. findMatchedReferences splits a query into book text, chapter and verse,
 * then runs progressively looser SearchMatcher passes over the book names, each with a lower base
 * score. A book keeps the entry from the first pass that matched it. Results are sorted by weight,
 * highest first: findReference takes the best one and findReferences takes all of them.
 */
package sk.sysara.matej.bible.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.base.utilities.TextNormalizer;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.Position;

/**
 * Finds Bible positions (book, chapter, verse) matching a free-text reference query.
 */
public class ReferenceMatcher {

    private final boolean ignoreCase;
    private final boolean ignoreDiacritic;
    private final boolean tryMatchCharsSeparately;
    private final Position defaultReference;
    private final BibleMap bibleMap;
    /**
     * Row i belongs to book number i + 1. Column 0 holds the full name and column 1 the short
     * name, or null when the short name equals the full name.
     */
    private final String[][] bookNamesNormalized;
    private final TextNormalizer normalizer;

    /**
     * Letters and digits are not separators, so "gen3" stays one token and its trailing digits are
     * split off later.
     */
    private final Pattern patternSeparatorCharacters =
            Pattern.compile("[\\s\\.\\,;\\:\\-_~\"|\\/\\\\\\+\\*\\?]+");

    public ReferenceMatcher(BibleMap bibleMap, Position defaultReference) {
        this(bibleMap, true, true, true, defaultReference);
    }

    public ReferenceMatcher(BibleMap bibleMap, boolean ignoreCase,
                            boolean ignoreDiacritic, boolean tryMatchCharsSeparately,
                            Position defaultReference) {
        this.bibleMap = bibleMap;
        this.ignoreCase = ignoreCase;
        this.ignoreDiacritic = ignoreDiacritic;
        this.tryMatchCharsSeparately = tryMatchCharsSeparately;
        this.defaultReference = defaultReference;
        // The normalizer exists only when ignoreDiacritic is set, and every use of it below is
        // guarded by that flag.
        this.normalizer = ignoreDiacritic ? TextNormalizer.getInstance() : null;
        {
            String[] bookNames = bibleMap.getBookNames();
            String[] bookShortNames = bibleMap.getBookShortNames();
            bookNamesNormalized = new String[bookNames.length][2];
            for (int i = 0; i < bookNames.length; i++) {
                if (ignoreCase && ignoreDiacritic) {
                    bookNamesNormalized[i][0] = normalizer.normalize(
                            bookNames[i].toLowerCase());
                    bookNamesNormalized[i][1] =
                            bookNames[i].equals(bookShortNames[i]) ? null : normalizer.normalize(
                            bookShortNames[i].toLowerCase());
                } else if (ignoreCase) {
                    bookNamesNormalized[i][0] = bookNames[i].toLowerCase();
                    bookNamesNormalized[i][1] =
                            bookNames[i].equals(bookShortNames[i]) ? null :
                                    bookShortNames[i].toLowerCase();
                } else if (ignoreDiacritic) {
                    bookNamesNormalized[i][0] = normalizer.normalize(
                            bookNames[i]);
                    bookNamesNormalized[i][1] =
                            bookNames[i].equals(bookShortNames[i]) ? null :
                                    normalizer.normalize(
                                            bookShortNames[i]);
                } else {
                    bookNamesNormalized[i][0] = bookNames[i];
                    bookNamesNormalized[i][1] =
                            bookNames[i].equals(bookShortNames[i]) ? null :
                            bookShortNames[i];
                }
            }
        }

    }

    /**
     * Returns null when nothing matched; otherwise the highest-weighted match.
     */
    public Position findReference(String rawQuery) {
        List<MatchedReference> foundReferences = findMatchedReferences(rawQuery, false);
        return foundReferences.isEmpty() ? null : foundReferences.get(0).position;
    }

    /**
     * Passing true runs every matching pass even after earlier passes found books, so weaker
     * candidates are also returned.
     */
    public List<Position> findReferences(String rawQuery) {
        List<Position> positions = new ArrayList<>();
        for (MatchedReference foundReference : findMatchedReferences(rawQuery, true)) {
            positions.add(foundReference.position);
        }
        return positions;
    }

    private List<MatchedReference> findMatchedReferences (String rawQuery,
                                            boolean matchAllPossibleReferences) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return Collections.emptyList();
        }
        // A query that is only whitespace is treated like an empty one.
        rawQuery = rawQuery.trim();
        if (rawQuery.isEmpty()) {
            return Collections.emptyList();
        }
        if (ignoreCase) {
            rawQuery = rawQuery.toLowerCase();
        }

        // The query goes through the same lowercasing and then normalization as the book names in
        // the constructor, so the comparisons line up.
        String query = ignoreDiacritic ? normalizer.normalize(rawQuery) : rawQuery;
        String[] splitedQuery = patternSeparatorCharacters.split(query);

        int verse = Integer.MIN_VALUE;
        int chapter = Integer.MIN_VALUE;
        String queryStartWith = "";
        // The last two non-empty tokens are scanned for trailing digits: the number nearer the end
        // becomes the verse and the one before it the chapter. Every
        // earlier token is prepended to the book text. For example "1 kor 13" gives the book text
        // "1 kor" and chapter 13, "gen3" gives "gen" and 3, and "john 3 16" gives "john", 3 and 16.
        for (int i = splitedQuery.length - 1; i >= 0; i--) {
            if (splitedQuery[i].length() == 0) {
                continue;
            }
            if (queryStartWith.isEmpty() && verse == Integer.MIN_VALUE) {
                int ii;
                for (ii = splitedQuery[i].length() - 1;
                     ii >=0 && splitedQuery[i].charAt(ii) >= '0' && splitedQuery[i].charAt(ii) <= '9';
                     ii--);
                if (ii >= 0) {
                    queryStartWith = splitedQuery[i].substring(0, ii + 1);
                }
                if (ii < splitedQuery[i].length() - 1) {
                    int number = 0;
                    // Accumulation stops once the number reaches Position.MAX_VALUE, and the
                    // result is clamped to it, so extra digits in a long run are ignored.
                    for (ii += 1; ii < splitedQuery[i].length() && number < Position.MAX_VALUE; ii++) {
                        number = number *10 + (splitedQuery[i].charAt(ii) - '0');
                    }
                    number = Math.min(number, Position.MAX_VALUE);
                    // Numbers are found from right to left, so each new number becomes the chapter
                    // and pushes the previous chapter into verse.
                    verse = chapter;
                    chapter = number;
                }
            } else {
                queryStartWith = splitedQuery[i] + " " + queryStartWith;
            }
        }
        queryStartWith = queryStartWith.trim();
        // A purely numeric query such as "3 16" has no book text and is resolved against the
        // default reference's book. Without numbers or without a default, nothing is returned.
        if (queryStartWith.isEmpty()) {
            if (chapter == Integer.MIN_VALUE || defaultReference == null) {
                return Collections.emptyList();
            }
        }
        // Without a verse number, verse is still Integer.MIN_VALUE, so the verse becomes 1.
        if (verse < 1) {
            verse = 1;
        }
        // With only book text, such as "gen", both values are still Integer.MIN_VALUE, so the
        // result is chapter 1, verse 1.
        if (chapter < 1) {
            chapter = 1;
        }
        if (queryStartWith.isEmpty()) {
            // Chapter and verse are clamped to what the default book actually has, for example
            // chapter 99 becomes that book's last chapter.
            chapter = Math.min(chapter,
                    bibleMap.getCountChapters(defaultReference.getBook()));
            verse = Math.min(verse,
                    bibleMap.getCountVerse(
                            defaultReference.getBook(), chapter));
            return Collections.singletonList(
                    new MatchedReference(
                            new Position(
                                    defaultReference.getBook(),
                                    chapter,
                                    verse), 0));
        }

        // The map is keyed by book number, so each book is stored once. The earliest pass that
        // matches a book wins, with its higher base score.
        Map<Integer, MatchedReference> foundBookIndexes = new HashMap<>();
        // First pass: the whole book text as one expression, with base score 50000.
        collectMatchedReferences(foundBookIndexes, new SearchMatcher(queryStartWith, SearchMatcher.EXPRESSION_MODE_STRING, SearchMatcher.EXPRESSION_IGNORE_NOTHING, false),
                chapter, verse, 50000);
        // The looser passes run only when the book text is longer than one character and either
        // nothing has been found yet or all matches are wanted.
        if (queryStartWith.length() > 1 && (foundBookIndexes.isEmpty() || matchAllPossibleReferences)) {
            // separate digits from letters
            queryStartWith = queryStartWith.replaceAll("\\d+", " $0 ").trim();
            if (queryStartWith.contains(" ")) {
                collectMatchedReferences(foundBookIndexes, new SearchMatcher(queryStartWith, SearchMatcher.EXPRESSION_MODE_WORDS_AND_WITH_ORDER, SearchMatcher.EXPRESSION_IGNORE_NOTHING, false),
                        chapter, verse, 40000);
                if (foundBookIndexes.isEmpty() || matchAllPossibleReferences) {
                    collectMatchedReferences(foundBookIndexes, new SearchMatcher(queryStartWith, SearchMatcher.EXPRESSION_MODE_WORDS_AND, SearchMatcher.EXPRESSION_IGNORE_NOTHING, false),
                            chapter, verse, 30000);
                }
            }

            if (tryMatchCharsSeparately) {
                if (foundBookIndexes.isEmpty() || matchAllPossibleReferences) {
                    // Every non-space character becomes its own word, for example "gn" becomes "g
                    // n" and "1 kor" becomes "1  k o r". The ordered pass scores 20000 and the
                    // unordered one 10000.
                    queryStartWith = queryStartWith.replaceAll("\\S\\s*", "$0 ").trim();
                    collectMatchedReferences(foundBookIndexes, new SearchMatcher(queryStartWith, SearchMatcher.EXPRESSION_MODE_WORDS_AND_WITH_ORDER, SearchMatcher.EXPRESSION_IGNORE_NOTHING, false),
                            chapter, verse, 20000);
                    if (foundBookIndexes.isEmpty() || matchAllPossibleReferences) {
                        collectMatchedReferences(foundBookIndexes, new SearchMatcher(queryStartWith, SearchMatcher.EXPRESSION_MODE_WORDS_AND, SearchMatcher.EXPRESSION_IGNORE_NOTHING, false),
                                chapter, verse, 10000);
                    }
                }
            }
        }

        if (foundBookIndexes.isEmpty()) {
            return Collections.emptyList();
        }

        ArrayList<MatchedReference> matchedReferences = new ArrayList<>(foundBookIndexes.values());
        Collections.sort(matchedReferences);
        return matchedReferences;
    }

    /**
     * Adds a scored reference for each not-yet-matched book whose full or short name matches. It
     * returns true if the map holds any entry, including entries from earlier passes.
     */
    private boolean collectMatchedReferences(Map<Integer, MatchedReference> references,
                                             SearchMatcher searchMatcher, int chapter, int verse, int baseScore) {
        int chapterToStoreInPosition;
        int verseToStoreInPosition;
        // Only the first word of the expression is used to measure how far into the name the match
        // starts.
        int spaceIndex = searchMatcher.getOriginalExpression().indexOf(" ");
        String searchedExpression = spaceIndex < 0 ? searchMatcher.getOriginalExpression() :
                searchMatcher.getOriginalExpression().substring(0, spaceIndex);
        for (int i = 0; i < bookNamesNormalized.length; i++) {
            if (references.containsKey(i + 1)) {
                continue;
            }
            if ((searchMatcher.match(bookNamesNormalized[i][0]) ||
                    searchMatcher.match(bookNamesNormalized[i][1]))) {
                int score = baseScore;
                // The score drops by 5 per character of offset in the full name, or by 50 per
                // character in the short name when the full name lacks the word. For example, a
                // word at index 2 of the full name in the 50000 pass gives 49990.
                int index = bookNamesNormalized[i][0].indexOf(searchedExpression);
                if (index >= 0) {
                    score -= 5 * index;
                } else if (bookNamesNormalized[i][1] != null) {
                    index = bookNamesNormalized[i][1].indexOf(searchedExpression);
                    if (index >= 0) {
                        score -= 50 * index;
                    }
                }

                // Chapter and verse are clamped to the book's size. When no clamping was needed
                // the score gains 2 for the chapter and 1 for the verse, which favours books where
                // the requested position really exists.
                chapterToStoreInPosition = (chapter > bibleMap.getCountChapters(i + 1)) ?
                        bibleMap.getCountChapters(i + 1) : chapter;
                if (chapterToStoreInPosition == chapter) {
                    score += 2;
                }

                verseToStoreInPosition = (verse >
                        bibleMap.getCountVerse(i + 1, chapterToStoreInPosition)) ?
                        bibleMap.getCountVerse(i + 1, chapterToStoreInPosition) : verse;
                if (verseToStoreInPosition == verse) {
                    score++;
                }

                references.put(i + 1,
                        new MatchedReference(
                                new Position(i + 1,
                                        chapterToStoreInPosition,
                                        verseToStoreInPosition),
                                score));
            }
        }
        return !references.isEmpty();
    }

    /**
     * Pairs a position with its weight. The natural order puts higher weights first.
     */
    private class MatchedReference implements Comparable<MatchedReference> {
        private final Position position;
        private final int weight;
        private MatchedReference(Position position, int weight) {
            this.position = position;
            this.weight = weight;
        }

        @Override
        public int compareTo(MatchedReference o) {
            // A larger weight sorts earlier; equal weights fall back to the Position's own
            // ordering.
            int diff  = o.weight - this.weight;
            return diff != 0 ? diff : position.compareTo(o.position);
        }
    }
}
