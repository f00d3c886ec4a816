/*
 * Parses a search expression once, in the constructor, and then tests or highlights text with it.
 * The expression is lowercased and/or normalized per the ignore flags and split into words by
 * mode. Any leading or trailing '|' on a word is stripped into delimitationArray, meaning that
 * edge must not touch a word character. match, the highlight methods and findSectionsUniversal
 * fold the target text the same way before searching. A malformed word sets illegalState, after
 * which match returns false and highlighting only clears spans. The static helpers check and color
 * the expression while it is edited.
 */
package sk.sysara.matej.bible.base.utilities;

import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchMatcher {
    public static final int EXPRESSION_MODE_WORDS_OR = 0;
    public static final int EXPRESSION_MODE_WORDS_AND = 1;
    public static final int EXPRESSION_MODE_WORDS_AND_WITH_ORDER = 2;
    public static final int EXPRESSION_MODE_STRING = 3;

    /**
     * &bar; and &space; are escapes typed for a literal '|' and for a space inside one word, while
     * a bare '|' at a word edge marks that edge.
     */
    public static final String LITERAL_VERTICAL_BAR = "&bar;";
    public static final String LITERAL_DELIMITATION = "|";
    public static final String LITERAL_SPACE = "&space;";

    public static final int EXPRESSION_IGNORE_LETTER_CASE = 1;
    public static final int EXPRESSION_IGNORE_LETTER_DIACRITIC = 2;
    public static final int EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC = 3;

    /**
     * 1 & 2 evaluates to 0, which passes neither the case test nor the diacritic test in the
     * constructor, so nothing is folded.
     */
    public static final int EXPRESSION_IGNORE_NOTHING = EXPRESSION_IGNORE_LETTER_CASE & EXPRESSION_IGNORE_LETTER_DIACRITIC;
    private final String originalExpression;
    private final int mode;
    private final boolean ignoreCase;
    private final boolean ignoreDiacritic;

    private final String literalExpression;
    private final String[] words;
    /**
     * Used only in AND mode, indexed like words: how many separate occurrences of each distinct
     * word the text must contain.
     */
    private final int[] wordCounts;
    /**
     * Per word, [0] is true when the word began with '|' and [1] when it ended with it; a marked
     * edge must not be adjacent to a letter, digit or code point of 162 or more.
     */
    private final boolean[][] delimitationArray;
    private final TextNormalizer normalizer;
    /**
     * Set when processDelimitationChars rejects a word and never cleared, so the matcher stays
     * unusable from then on.
     */
    private boolean illegalState = false;

    public SearchMatcher(String expression, int mode, int ignoreConditionType, boolean throwOnIllegalState) {
        originalExpression = expression;
        this.mode = mode;
        // Types 1 and 3 fold case and types 2 and 3 strip diacritics; any other value, such as 0,
        // folds nothing.
        ignoreCase = ignoreConditionType == EXPRESSION_IGNORE_LETTER_CASE || ignoreConditionType == EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC;
        ignoreDiacritic = ignoreConditionType == EXPRESSION_IGNORE_LETTER_DIACRITIC || ignoreConditionType == EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC;
        normalizer = ignoreDiacritic ? TextNormalizer.getInstance() : null;
        if(ignoreCase) {
            expression = expression.toLowerCase();
        }
        if(ignoreDiacritic) {
            expression = normalizer.normalize(expression);
        }

        // Orders longer strings first and breaks ties case-insensitively; "a abc ab" sorts to abc,
        // ab, a.
        Comparator<String> comparatorSize = new Comparator<String>() {
            @Override
            public int compare(String text1, String text2) {
                if(text1.length() < text2.length()) return 1;
                if(text1.length() > text2.length()) return -1;
                return text1.compareToIgnoreCase(text2);
            }
        };

        switch (mode) {
            case EXPRESSION_MODE_WORDS_AND_WITH_ORDER: {
                //before this step is similar to EXPRESSION_MODE_WORDS_AND
                String trimmedExpression = expression.trim();
                if(trimmedExpression.length() > 0) {
                    words = trimmedExpression.split("\\s+");
                }else{
                    words = new String[0];
                }
                for(int i = 0; i < words.length; i++) {
                    // Done after the split so an &space; joins parts into one word instead of
                    // splitting them: "new&space;day" becomes the single word "new day".
                    words[i] = words[i].replaceAll(LITERAL_SPACE, " ");
                }
                delimitationArray = new boolean[words.length][2];
                //but in comparison with AND mode here are result not sorted and not reversed
                //sorting just will change order
                for(int i = 0; i < words.length; i++){
                    // Words keep their typed order and duplicates, which matchBrokenAndWithOrder
                    // needs in order to demand occurrences in sequence.
                    words[i] = this.processDelimitationChars(delimitationArray[i], words[i], throwOnIllegalState);
                }
                wordCounts = null;
                literalExpression = null;
                break;
            }
            case EXPRESSION_MODE_WORDS_AND: {
                int index;
                String trimmedExpression = expression.trim();
                Map<String, Integer> counterMap = new HashMap<String, Integer>();
                if(trimmedExpression.length() > 0) {
                    String[] split = trimmedExpression.split("\\s+");
                    for (String str : split) {
                        str = str.replaceAll(LITERAL_SPACE, " ");
                        // Duplicates are counted before '|' markers are stripped, so "boh boh"
                        // gives one word with count 2, while "|boh" and "boh" stay separate
                        // entries.
                        counterMap.put(str, counterMap.get(str) != null ? counterMap.get(str) + 1 : 1);
                    }
                }
                List<String> listOfStrings = new ArrayList<String>(counterMap.keySet());
                //longer words first, so larger parts are matched first
                Collections.sort(listOfStrings, comparatorSize);
                words = listOfStrings.toArray(new String[0]);
                wordCounts = new int[words.length];
                // Counts are read before the loop below strips '|' from words, because counterMap
                // is keyed by the raw tokens.
                for(index = 0; index < words.length; index++) {
                    wordCounts[index] = counterMap.get(words[index]);
                }

                delimitationArray = new boolean[words.length][2];
                for(index = 0; index < words.length; index++){
                    words[index] = this.processDelimitationChars(delimitationArray[index], words[index], throwOnIllegalState);
                }
                literalExpression = null;
                break;
            }
            case EXPRESSION_MODE_WORDS_OR: {
                String trimmedExpression = expression.trim();
                Set<String> setOfStrings = new HashSet<String>();
                String[] split;
                if(trimmedExpression.length() > 0) {
                    split = trimmedExpression.split("\\s+");
                }else{
                    split = new String[0];
                }
                for (String str : split) {
                    str = str.replaceAll(LITERAL_SPACE, " ");
                    setOfStrings.add(str);
                }
                int i;
                List<String> listOfStrings = new ArrayList<String>(setOfStrings);
                Collections.sort(listOfStrings, comparatorSize);
                // Reversing the size order puts the shortest words first, so "a abc ab" becomes a,
                // ab, abc.
                Collections.reverse(listOfStrings);
                words = listOfStrings.toArray(new String[0]);
                delimitationArray = new boolean[words.length][2];
                for(i = 0; i < words.length; i++){
                    words[i] = this.processDelimitationChars(delimitationArray[i], words[i], throwOnIllegalState);
                }

                wordCounts = null;
                literalExpression = null;
                break;
            }
            case EXPRESSION_MODE_STRING: {
                // String mode keeps the whole folded expression, spaces and '|' included, for a
                // plain substring test; no delimitation parsing runs.
                literalExpression = expression;
                words = null;
                wordCounts = null;
                delimitationArray = null;
                break;
            }
            // An unknown mode leaves every array null; match then returns false without touching
            // them.
            default: {
                literalExpression = null;
                words = null;
                wordCounts = null;
                delimitationArray = null;
                break;
            }
        }
    }

    /**
     * Returns [start, end) pairs for the uses of '|' that processDelimitationChars would reject,
     * so an editor can mark them; every whitespace character is first mapped to a space so that
     * spaces alone bound words.
     */
    public static int[][] getIllegalIntervals(String expression) {
        List<int[]> illegalIntervals = new ArrayList<int[]>();
        expression = expression.replaceAll("\\s", " ");

        char[] chars = expression.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            if(chars[i] != '|') continue;

            // A '|' with non-space characters on both sides, as in "a|b", can only sit in the
            // middle of a word.
            if(i > 0 && chars[i - 1] != ' ' && i < chars.length - 1 && chars[i + 1] != ' ') {
                //inside of word
                illegalIntervals.add(new int[] {i, i + 1});
                continue;
            }
            if((i == 0 || chars[i - 1] == ' ') && (i == chars.length - 1 || chars[i + 1] == ' ')) {
                //standing alone
                illegalIntervals.add(new int[] {i, i + 1});
            }else if(i == 0 || chars[i - 1] == ' ') {
                //start of word: only "||" as a whole word is illegal
                if(i == chars.length - 2 || chars[i + 2] == ' ') {
                    // For "x || y" the first '|' at 2 yields [2,4]; the second '|' has a '|'
                    // before it and a space after it, so it counts as a word end and adds nothing.
                    if(chars[i + 1] == '|') {
                        illegalIntervals.add(new int[] {i, i + 2});
                    }
                }
            }
            //end of word is ok
        }

        return illegalIntervals.toArray(new int[0][0]);
    }

    /**
     * Recolors a search expression as it is edited: it clears all background and foreground spans,
     * marks illegal '|' uses with a red background and colors the literals &bar;, | and &space;
     * green.
     */
    public static void searchExpressionSyntaxHighlight(Editable expressionEditable, int mode) {
        //1. Search and remove BackgroundColorSpan
        BackgroundColorSpan[] spans;
        spans = expressionEditable.getSpans(0, expressionEditable.length(), BackgroundColorSpan.class);
        for(BackgroundColorSpan span : spans){
            expressionEditable.removeSpan(span);
        }

        //2. Search and remove ForegroundColorSpan
        ForegroundColorSpan[] spansForegroundColor;
        spansForegroundColor = expressionEditable.getSpans(0, expressionEditable.length(), ForegroundColorSpan.class);
        for(ForegroundColorSpan span : spansForegroundColor){
            expressionEditable.removeSpan(span);
        }

        String expression = expressionEditable.toString();

        switch (mode) {
            case EXPRESSION_MODE_WORDS_OR:
            case EXPRESSION_MODE_WORDS_AND:
            case EXPRESSION_MODE_WORDS_AND_WITH_ORDER: {

                //3. Search and set BackgroundColorSpan for wrong expressions
                int[][] indexes;
                indexes = getIllegalIntervals(expressionEditable.toString());
                for (int[] index : indexes) {
                    expressionEditable.setSpan(new BackgroundColorSpan(Color.argb(0xFF, 0xFF, 0x64, 0x64)), index[0], index[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                //4. Search and set ForegroundColorSpan for special expressions (like &space; &bar; | )
                String[] strings = {LITERAL_VERTICAL_BAR, LITERAL_DELIMITATION, LITERAL_SPACE}; //orders is important

                for (String str : strings) {
                    int index = 0;
                    while (true) {
                        index = expression.indexOf(str, index);
                        if (index == -1) {
                            break;
                        }
                        int end = index + str.length();
                        // Green is skipped where a red span already overlaps, so an illegal '|'
                        // shows only its error color.
                        if (expressionEditable.getSpans(index, end, BackgroundColorSpan.class).length == 0) {
                            expressionEditable.setSpan(new ForegroundColorSpan(Color.argb(0xFF, 0x0, 0x96, 0x0)), end - str.length(), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // Resuming after the match keeps it from being found again and lets the
                        // loop reach -1.
                        index = end;
                    }
                }

                break;
            }
            case EXPRESSION_MODE_STRING: {
                //nothing to highlight
                break;
            }
        }
    }

    /**
     * Fills result with the leading and trailing '|' flags and returns the word with those markers
     * removed and each &bar; turned into '|'. The &bar; substitution runs last, so an escaped bar
     * is never read as a marker. It rejects "|", "||" and a '|' left inside the stripped word; a
     * rejection sets illegalState, is rethrown only when throwOnIllegalState is set, and otherwise
     * the word is returned as far as it was processed.
     */
    private String processDelimitationChars(boolean[] result, String word, boolean throwOnIllegalState) {
        try {
            result[0] = word.startsWith(LITERAL_DELIMITATION);
            result[1] = word.endsWith(LITERAL_DELIMITATION);
            if(result[0] && result[1] && word.length() == 2) {
                throw new IllegalArgumentException("Between delimitation chars " + LITERAL_DELIMITATION + LITERAL_DELIMITATION + " must be some expression.");
            }
            if((result[0] || result[1]) && word.length() == 1) {
                throw new IllegalArgumentException("Delimitation char " + LITERAL_DELIMITATION + " cannot be used as alone character.");
            }
            int startIndex = result[0] ? 1 : 0;
            int endIndex = result[1] ? word.length() - 1 : word.length();
            word = word.substring(startIndex, endIndex);
            if(word.contains(LITERAL_DELIMITATION)) {
                throw new IllegalArgumentException("Delimitation char | cannot be used in the middle of word '" + word + "'. This special character can be used only start or end of word.");
            }
        }catch (IllegalArgumentException ex) {
            illegalState = true;
            if(throwOnIllegalState) {
                throw ex;
            }
        }
        return word.replaceAll(LITERAL_VERTICAL_BAR, LITERAL_DELIMITATION);

    }

    public String getOriginalExpression() {
        return originalExpression;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Returns false for null text or a rejected expression; otherwise it folds the text like the
     * expression and dispatches on mode, and an unknown mode gives false.
     */
    public boolean match(String text) {
        if(illegalState) return false;
        if(text == null) return false;
        if(ignoreCase) {
            text = text.toLowerCase();
        }
        if(ignoreDiacritic) {
            text = normalizer.normalize(text);
        }
        switch (mode) {
            case EXPRESSION_MODE_WORDS_AND_WITH_ORDER:
                return this.matchBrokenAndWithOrder(text);
            case EXPRESSION_MODE_WORDS_AND:
                return this.matchBrokenAnd(text);
            case EXPRESSION_MODE_WORDS_OR:
                return this.matchBrokenOr(text);
            case EXPRESSION_MODE_STRING:
                return this.matchUnBroken(text);
        }
        return false;
    }

    /**
     * Every distinct word must occur at least wordCounts[i] times, and those occurrences may not
     * overlap. The search position resets for each word, so different words may overlap one
     * another. With no words the loop is skipped and any text matches.
     */
    private boolean matchBrokenAnd(String text) {
        for(int i = 0; i < words.length; i++) {
            int j = 0;
            int index = 0;
            for(j = 0; j < wordCounts[i]; j++) {
                index = text.indexOf(words[i], index);
                if(index < 0) return false;
                else {
                    // An occurrence is rejected when a '|'-marked edge touches a word character;
                    // j-- and index++ then retry one character later. For word "|boh" in "neboh
                    // boh", the hit at 2 follows 'e' and is skipped, and the retry finds 6.
                    if(!(delimitationArray[i][0] && index > 0 && isNotDelimitationChar(text.codePointBefore(index)) ||
                            delimitationArray[i][1] && index + words[i].length() < text.length() && isNotDelimitationChar(text.codePointAt(index + words[i].length())))){
                        index = index + words[i].length();
                    }else{
                        j--;
                        index++;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Like matchBrokenAnd, but index carries over, so each word must start at or after the end of
     * the previous word's accepted match. "a b" against "b a b" finds a at 2, then searches b from
     * 3 and finds it at 4, giving true. An empty word list also gives true.
     */
    private boolean matchBrokenAndWithOrder(String text) {
        for(int i = 0, index = 0; i < words.length; i++) {
            index = text.indexOf(words[i], index);
            if(index < 0) return false;
            else {
                if (!(delimitationArray[i][0] && index > 0 && isNotDelimitationChar(text.codePointBefore(index)) ||
                        delimitationArray[i][1] && index + words[i].length() < text.length() && isNotDelimitationChar(text.codePointAt(index + words[i].length())))) {
                    index = index + words[i].length();
                }else{
                    // i-- cancels the loop's i++, so the same word is searched again from index+1.
                    i--;
                    index++;
                }
            }
        }
        return true;
    }

    /**
     * Returns true at the first accepted occurrence of any word, and false when there are no
     * words. index stays nonzero only while one word is retried after a rejected occurrence, and
     * it resets to 0 when a word is not found.
     */
    private boolean matchBrokenOr(String text) {
        int index = 0;
        for(int i = 0; i < words.length; i++) {
            index = text.indexOf(words[i], index);
            if(index >= 0){
                if (!(delimitationArray[i][0] && index > 0 && isNotDelimitationChar(text.codePointBefore(index)) ||
                        delimitationArray[i][1] && index + words[i].length() < text.length() && isNotDelimitationChar(text.codePointAt(index + words[i].length())))) {
                    return true;
                }
                i--;//multiple matches
                index++;
            }else{//reset
                index = 0;
            }
        }
        return false;
    }

    /**
     * Plain substring test, so an empty literal matches every text.
     */
    private boolean matchUnBroken(String text) {
        return text.contains(literalExpression);
    }

    public void highlightSearchedWords(TextView rootTextView, Integer fgcolor, Integer bgcolor) {
        if(rootTextView == null) return;
        highlightSearchedWords(rootTextView, 0, rootTextView.getText().length(), fgcolor, bgcolor);
    }

    public void highlightSearchedWords(TextView rootTextView, int position, int length, Integer fgcolor, Integer bgcolor) {
        if(rootTextView == null) return;
        // Spans are applied to a copy of the view's text, and the copy is then set back as
        // SPANNABLE.
        SpannableStringBuilder ssb = new SpannableStringBuilder(rootTextView.getText());
        this.highlightSearchedWords(ssb, position, length, fgcolor, bgcolor);
        rootTextView.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    /**
     * Clears the background and foreground spans overlapping [position, position+length) before
     * checking illegalState, so a rejected expression still removes old highlights. A null fgcolor
     * or bgcolor skips that kind of span.
     */
    public void highlightSearchedWords(Editable text, int position, int length, Integer fgcolor, Integer bgcolor) {
        if(text == null) return;
        BackgroundColorSpan[] spans;
        spans = text.getSpans(position, position + length, BackgroundColorSpan.class);
        for(BackgroundColorSpan span : spans){
            text.removeSpan(span);
        }
        ForegroundColorSpan[] spansForegroundColor;
        spansForegroundColor = text.getSpans(position, position + length, ForegroundColorSpan.class);
        for(ForegroundColorSpan span : spansForegroundColor){
            text.removeSpan(span);
        }
        if(illegalState) return;
        // Offsets found in this folded copy are shifted by position and applied to the original
        // text, so they line up only where folding keeps every character at its index.
        String str = text.subSequence(position, length + position).toString();
        if(ignoreCase) {
            str = str.toLowerCase();
        }
        if(ignoreDiacritic) {
            str = normalizer.normalize(str);
        }
        switch (mode) {
            case EXPRESSION_MODE_WORDS_AND_WITH_ORDER:
            case EXPRESSION_MODE_WORDS_AND:
            case EXPRESSION_MODE_WORDS_OR:
                this.highlightUniversal(text, str, position, fgcolor, bgcolor);
                break;
            case EXPRESSION_MODE_STRING:
                this.highlightUnBroken(text, str, position, fgcolor, bgcolor);
                break;
        }
    }

    /**
     * Uses the raw, unsorted sections, so overlapping hits of different words get separate,
     * overlapping spans.
     */
    private void highlightUniversal(Editable text, String str, int position, Integer fgcolor, Integer bgcolor) {
        List<Section> sections = this.findSectionsUniversal(str, false);

        //setSpan(what, start, end, flags);
        for(Section section : sections){
            if(fgcolor != null) {
                text.setSpan(new ForegroundColorSpan(fgcolor), section.getStart() + position, section.getEnd() + position, 0);
            }
            if(bgcolor != null) {
                text.setSpan(new BackgroundColorSpan(bgcolor), section.getStart() + position, section.getEnd() + position, 0);
            }
        }
    }

    private void highlightUnBroken(Editable text, String str, int position, Integer fgcolor, Integer bgcolor) {
        int index = 0;
        //setSpan(what, start, end, flags);
        while(true) {
            index = str.indexOf(literalExpression, index);
            // The empty-literal check ends the loop, because indexOf with "" would return the same
            // index forever. Matches never overlap: "aa" in "aaa" is found only at 0.
            if(index < 0 || literalExpression.length() == 0) {
                break;
            }else{
                int start = index;
                int end = index + literalExpression.length();
                if(fgcolor != null) {
                    text.setSpan(new ForegroundColorSpan(fgcolor), start + position, end + position, 0);
                }
                if(bgcolor != null) {
                    text.setSpan(new BackgroundColorSpan(bgcolor), start + position, end + position, 0);
                }
                index = end;
            }
        }

    }


    /**
     * Public entry that folds str like the expression and returns sorted, merged sections.
     */
    public List<Section> findSectionsUniversal(String str) {
        if(ignoreCase) {
            str = str.toLowerCase();
        }
        if(ignoreDiacritic) {
            str = normalizer.normalize(str);
        }
        return this.findSectionsUniversal(str, true);
    }

    /**
     * Collects each word's accepted occurrences as [start, end) sections, with no overlap within
     * one word. With sortNMerge the sections are ordered by start, and any that overlap or touch
     * are joined: [0,3], [3,5] and [4,6] become [0,6].
     */
    private List<Section> findSectionsUniversal(String str, boolean sortNMerge) {
        List<Section> sections = new ArrayList<Section>();
        for(int i = 0; i < words.length; i++) {
            int index = 0;
            while(true) {
                index = str.indexOf(words[i], index);
                if(index < 0) {
                    break;
                }else{
                    if (!(delimitationArray[i][0] && index > 0 && isNotDelimitationChar(str.codePointBefore(index)) ||
                            delimitationArray[i][1] && index + words[i].length() < str.length() && isNotDelimitationChar(str.codePointAt(index + words[i].length())))) {
                        int start = index;
                        int end = index + words[i].length();
                        sections.add(new Section(start, end));
                        index = end;
                    }else{
                        index++;
                    }
                }
            }
        }
        if(sortNMerge) {
            Collections.sort(sections);
            for(int i = 1; i < sections.size(); i++) {
                Section section1 = sections.get(i - 1);
                Section section2 = sections.get(i);
                if(section1.getStart() <= section2.getEnd() && section1.getEnd() >= section2.getStart()) {
                    //Section.merge(s1, s2) -> s1
                    section1.setStart(Math.min(section1.getStart(), section2.getStart()));
                    section1.setEnd(Math.max(section1.getEnd(), section2.getEnd()));
                    sections.remove(i);
                    // i-- keeps the merged section in place so it is compared with the next one.
                    i--;
                }
            }
        }
        return sections;
    }

    /**
     * True for ASCII letters and digits and for code points of 162 or more, which count as word
     * characters beside a '|'-marked edge; spaces, punctuation and other code points below 162 act
     * as delimiters.
     */
    private boolean isNotDelimitationChar(int c) {
        return c >= 97 && c <= 122 || c >= 162 || (c >= 65 && c <= 90) || (c >= 48 && c <= 57) || c < 0;
    }


    /**
     * Half-open [start, end) range in the searched string. The constructor is private, so only
     * SearchMatcher creates these, and compareTo orders them by start alone.
     */
    public static class Section implements Comparable<Section> {
        private int start;
        private int end;

        private Section(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }
        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        @Override
        public int compareTo(Section another) {
            return this.start - another.start;
        }
    }
}
