package sk.sysara.matej.bible.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sk.sysara.matej.bible.base.utilities.TextNormalizer;
import sk.sysara.matej.bible.db.model.Note;

public class NotesMerger {

  public static final int MODE_OVERRIDE = 0;
  public static final int MODE_MERGE = MODE_OVERRIDE + 1;
  public static final int MODE_MERGE_USER_NOTES = MODE_MERGE + 1;

  public static final int MODE_INDEX_IDENTITY = 0;
  public static final int MODE_INDEX_PROPORTIONALLY_WORD = MODE_INDEX_IDENTITY + 1;
  public static final int MODE_INDEX_PROPORTIONALLY_SUB_SENTENCE = MODE_INDEX_PROPORTIONALLY_WORD + 1;
  public static final int MODE_INDEX_PROPORTIONALLY_SENTENCE = MODE_INDEX_PROPORTIONALLY_SUB_SENTENCE + 1;
  public static final int MODE_INDEX_END_VERSE = MODE_INDEX_PROPORTIONALLY_SENTENCE + 1;

  private final String verseSrc;
  private final List<Note> notesSrc;
  private final String verseDst;
  private final List<Note> notesDst;
  private final int mode;
  private final int indexConversionMode;
  private final int indexConversionRatioCoef;

  /**
   * Instantiates a notes merger.
   *
   * <p>Notes merger puts all SRC notes (filtered by mode) into the new list,
   * plus the DST notes kept by mode whose text is not equal to the text of
   * some SRC note.
   *
   * @param verseSrc       Source verse text for proportional index conversion.
   *                       Can be different text.
   * @param notesSrc       Source notes to put into the merged list.
   * @param verseDst Destination verse text to put note to.
   * @param notesDst Destination note collection to put source notes to.
   * @param mode           Defines, what note must be included(MODE_*)
   * @param conversionMode Index conversion mode (MODE_INDEX_*)
   */
  public NotesMerger(String verseSrc, final List<Note> notesSrc,
    String verseDst, final List<Note> notesDst, final int mode, final int conversionMode) {
    super();

    if (null == verseSrc) {
      verseSrc = "";
    }
    if (null == verseDst) {
      verseDst = "";
    }
    if (!verseSrc.equals(verseDst)) {
      verseSrc = TextNormalizer.getInstance().normalize(verseSrc)
        .toLowerCase();
      verseDst = TextNormalizer.getInstance().normalize(verseDst)
        .toLowerCase();
    }

    this.verseSrc = verseSrc;
    this.notesSrc = notesSrc;
    this.verseDst = verseDst;
    this.notesDst = notesDst;
    this.mode = mode;
    this.indexConversionMode = verseSrc.equals(verseDst) ? MODE_INDEX_IDENTITY : conversionMode;
    this.indexConversionRatioCoef = conversionMode == MODE_INDEX_PROPORTIONALLY_WORD ? 1 : 7;
  }

  /**
   * Merges notes from two collections.
   *
   * <p>List order of notes from the source collection must be preserved!
   *
   * @return List of merged notes (dst list if mode is override)
   */
  public List<Note> mergeNotes() {
    // "dst" collection is main one, "src" collection is prepared according
    // to mode
    final List<Note> dst = new ArrayList<Note>();
    for (final Note note : this.notesDst) {
      if ((this.mode == MODE_MERGE_USER_NOTES && !note.isCreatedByUser())
        || (this.mode == MODE_MERGE)) {
        dst.add(note);
      }
    }

    // convert index of index-proportional notes and filter user notes if
    // mode is MODE_MERGE_USER_NOTES
    final List<Note> src = new ArrayList<Note>();
    for (final Note note : this.notesSrc) {
      if (this.mode == MODE_MERGE_USER_NOTES && !note.isCreatedByUser()) {
        continue;
      }
      note.setIndex(this.convertIndex(note.getIndex()));
      src.add(note);
    }

    // search for "dst" note with the same content that some of
    // "src" notes
    if (!dst.isEmpty() && !src.isEmpty()) {
      final Map<String, List<Note>> dstNoteCache = new HashMap<String, List<Note>>();
      for (final Note note : dst) {
        final String noteKey = TextNormalizer.getInstance()
          .normalize(note.getText()).toLowerCase()
          .replaceAll("\\s+", " ").trim();
        List<Note> valueArr = dstNoteCache.get(noteKey);
        if (valueArr == null) {
          valueArr = new ArrayList<Note>(1);
          dstNoteCache.put(noteKey, valueArr);
        }
        valueArr.add(note);
      }

      for (final Note srcNote : src) {
        final String noteKey = TextNormalizer.getInstance()
          .normalize(srcNote.getText()).toLowerCase()
          .replaceAll("\\s+", " ").trim();
        final List<Note> valueArr = dstNoteCache.get(noteKey);
        if (valueArr != null && !valueArr.isEmpty()) {
          int min = Integer.MAX_VALUE;
          int listIndex = 0;
          for (int i = 0; i < valueArr.size(); i++) {
            final int diff = Math.abs(srcNote.getIndex()
              - valueArr.get(i).getIndex());
            if (min > diff) {
              listIndex = i;
              min = diff;
            }
          }

          dst.remove(valueArr.remove(listIndex));
        }
      }
    }

    // append remaining source notes to destination notes at specific
    // position (based on index) OR append all
    // source notes
    if (dst.isEmpty()) {
      dst.addAll(src);
    }
    else {
      for (final Note note : src) {
        // insert new note before first note with higher index
        int index = 0;
        while (index < dst.size()
          && dst.get(index).getIndex() <= note.getIndex()) {
          index++;
        }

        dst.add(index, note);
      }
    }

    // update order (unique orders counted from 0)
    short order = 0;
    for (final Note note : dst) {
      note.setOrder(order++);
    }

    return dst;
  }

  private int convertIndex(int index) {
    if (this.indexConversionMode == MODE_INDEX_IDENTITY) {
      return Math.min(index, this.verseDst.length());
    }
    else if (this.indexConversionMode == MODE_INDEX_END_VERSE) {
      return this.verseDst.length();
    }

    // percentual position in source text
    final float sourceIndexPercentage = ((float) index) / this.verseSrc.length();
    final int destIndex = Math.min(Math.round(this.verseDst.length() * sourceIndexPercentage),
      this.verseDst.length());

    // search for word(punctuation if needed) border to dest closest
    // to
    // destIndex (don't break words)
    int left = destIndex;
    int right = destIndex;
    while (left > 0
      && !this.isBreakChar(this.indexConversionMode,
      this.verseDst.codePointBefore(left))) {
      left--;
    }
    while (right < this.verseDst.length()
      && !this.isBreakChar(this.indexConversionMode,
      this.verseDst.codePointAt(right))) {
      right++;
    }

    // both borders meet (destIndex already lies on a break)
    if (left == right) {
      // step over adjacent break chars of more precise indexing
      while (left > 0
        && this.isBreakChar(MODE_INDEX_PROPORTIONALLY_SUB_SENTENCE,
        this.verseDst.codePointBefore(left))) {
        left--;
      }
      while (right < this.verseDst.length()
        && this.isBreakChar(MODE_INDEX_PROPORTIONALLY_SUB_SENTENCE,
        this.verseDst.codePointAt(right))) {
        right++;
      }

      if (destIndex - left < right - destIndex) {
        return left;
      }
      else {
        return right;
      }
    }

    // the ratio coefficient controls preference of the right border
    if ((destIndex - left) * this.indexConversionRatioCoef < right - destIndex) {
      return left;
    }
    else {
      return right;
    }
  }

  private boolean isBreakChar(final int mode, final int code) {
    if (mode == MODE_INDEX_PROPORTIONALLY_WORD && code <= 32) { // white characters
      return true;
    }
    if (mode == MODE_INDEX_PROPORTIONALLY_WORD
      || mode == MODE_INDEX_PROPORTIONALLY_SUB_SENTENCE) {
      // brackets & commas
      if (code == '(' || code == ')' || code == '<' || code == '>'
        || code == '[' || code == ']' || code == '{' || code == '}'
        || code == ',') {
        return true;
      }
    }
    else if (mode != MODE_INDEX_PROPORTIONALLY_SENTENCE) {
      return false;
    }

    // sentence punctuation
    return code == '!' || code == '.' || code == '?' || code == ':'
      || code == ';';
  }

}
