package sk.sysara.matej.bible.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.utilities.ColorUtils;
import sk.sysara.matej.bible.base.utilities.HighlightableAdpater;
import sk.sysara.matej.bible.base.utilities.OnGestureListener;
import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.base.widget.support.ViewContextMenuInfo;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.BibleNavigator.VerseData;
import sk.sysara.matej.bible.core.ParallelBibles;
import sk.sysara.matej.bible.core.SelectionUtil;
import sk.sysara.matej.bible.core.data.CrossRef;
import sk.sysara.matej.bible.core.data.Tag;
import sk.sysara.matej.bible.db.model.Note;

/**
 * Activity used to view Bible verses.
 */
public class BibleViewActivity extends BaseListActivity {
	
	private VerseArrayAdapter adapter;
	private ListView listView;
	private BibleNavigator navigator;
	private boolean collapseEmptyParallelBibles = true;
	private LoadedPreferences loadedPreferences = new LoadedPreferences();
	private int activityMode = 1;
	
	private class VerseArrayAdapter extends HighlightableAdpater<BibleNavigator.VerseData, SearchMatcher, SearchMatcher> {
		
		/**
		 * Click target for one cross reference by index, or for the more/less toggle when the
		 * index is -1. It acts only when references are expandable.
		 */
		private class CrossRefsClickable implements OnGestureListener.Clickable {
			
			private BibleNavigator.VerseData verseData;
			private int index;
			private CrossRefsClickable(BibleNavigator.VerseData verseData, int index) {
				this.verseData = verseData;
				this.index = index;
			}
			
			@Override
			public boolean onClick() {
				if (loadedPreferences.bodyRefsExpandable) {
					verseData.setExpandedRef(index, !verseData.isExpandedRef(index));
					// Index -1 is the "more/less" toggle. Collapsing it also collapses every
					// reference past bodyRefsMaxShown, so those references come back folded when
					// the list is expanded again.
					if (index == -1 && verseData.getReferences() != null && !verseData.isExpandedRef(index)) {
						for (int i = loadedPreferences.bodyRefsMaxShown; i < verseData.getReferences().size(); i++) {
							verseData.setExpandedRef(i, false);
						}
					}
					// With the empty adapter installed, a notify would not redraw anything, so the
					// chapter and title are reloaded instead.
					if (BibleViewActivity.this.isEmptyAdapter()) {
						setEmptyAdapterForList();
						setListDataAndLastPosition(navigator.getActualChapter());
						updateTitle();
					} else {
						adapter.notifyDataSetChanged();
					}
					return true;
				}
				return false;
			}
		}
		
		/**
		 * Style span over a note bracket. It is also the click target that folds and unfolds that
		 * note.
		 */
		private class NoteSpan extends TextAppearanceSpan implements OnGestureListener.Clickable {
			
			private VerseData verseData;
			private Note note;
			private NoteSpan(int style, int textSize, ColorStateList textColor, BibleNavigator.VerseData verseData, Note note) {
				super(null, style, textSize, textColor, null);
				this.verseData = verseData;
				this.note = note;
			}
			
			@Override
			public boolean onClick() {
				if (!loadedPreferences.bodyNotesFolding) return false;
				verseData.setExpandedNote(note.getOrder(), !verseData.isExpandedNote(note.getOrder()));
				if (BibleViewActivity.this.isEmptyAdapter()) {
					setEmptyAdapterForList();
					setListDataAndLastPosition(navigator.getActualChapter());
					updateTitle();
				} else {
					adapter.notifyDataSetChanged();
				}
				return true;
			}
		}
		
		/**
		 * Marks the verse-text ranges. highlightTextView uses these spans to find where search
		 * matches may be highlighted.
		 */
		private class VerseTextSpan extends TextAppearanceSpan {
			private VerseTextSpan(int style, int textSize, ColorStateList textColor) {
				super(null, style, textSize, textColor, null);
			}
		}
		
		private SelectionUtil selectionUtil = new SelectionUtil();
		
		private int getTextSize(float ratio) {
			// The size is clamped to 8..80 sp before conversion to pixels. For example, size 20
			// with ratio 0.7 gives 14 sp, and ratio 0.3 gives 6, which is raised to 8.
			float textSizeButtonClickTotal = trimTextSizeSP((int)(loadedPreferences.bodyTextSize * ratio));
			return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeButtonClickTotal, getResources().getDisplayMetrics());
		}
		
		private void createTextSpans(SpannableStringBuilder sb, float textSizeRatio, VerseData verseData, String text, int textStyleWithoutFlags,
				ColorStateList textColor, int notesStyleWithoutFlags, int notesTextColor, int notesTextColorSel) {
			int textSize = getTextSize(textSizeRatio);
			int spanStart = sb.length();
			sb.append(text);
			if (verseData.getNotes() != null && !verseData.getNotes().isEmpty() && loadedPreferences.bodyShowNotes && loadedPreferences.componentNotesEnabled) {
				String verseText = verseData.getVerse().getText() != null ? verseData.getVerse().getText() : "";
				int verseTextStart = 0;
				for (Note note : verseData.getNotes()) {
					// Inserts a space before the next text piece when neither side already has
					// whitespace, so note brackets never stick to words.
					if (verseTextStart < verseText.length() && !Character.isWhitespace(verseText.charAt(verseTextStart)) && !Character.isWhitespace(sb.charAt(sb.length() - 1))) {
						sb.append(" ");
					}
					// Notes must come in ascending getIndex() order, and each index must lie
					// within the verse text; otherwise the range start would exceed its end.
					sb.append(verseText, verseTextStart, note.getIndex());
					verseTextStart = note.getIndex();
					if (!Character.isWhitespace(sb.charAt(sb.length() - 1))) {
						sb.append(" ");
					}
					VerseTextSpan textSpan = new VerseTextSpan(textStyleWithoutFlags, textSize, textColor);
					// spanStart carries the end of the previous span, so the verse-text spans and
					// note spans tile the appended text without gaps.
					int tmpSpanEnd = spanStart;
					spanStart = sb.length();
					sb.setSpan(textSpan, tmpSpanEnd, spanStart, 0);
									
					int notesTxtColorBlended = loadedPreferences.bodyNotesColorComposition ? ColorUtils.blend(notesTextColor, note.getColor(), 0.6d) : notesTextColor;
					int notesTxtColorSelBlended = loadedPreferences.bodyNotesColorComposition ? ColorUtils.blend(notesTextColorSel, note.getColor(), 0.65d) : notesTextColorSel;
					// ColorStateList picks the first matching state set, so the empty (default)
					// set must stay last.
					int[][] states = new int[][] {new int[] {android.R.attr.state_pressed},new int[] {android.R.attr.state_focused},new int[] {}};
					int[] colors = new int[] {notesTxtColorSelBlended,notesTxtColorSelBlended,notesTxtColorBlended};
					ColorStateList noteColor = new ColorStateList(states, colors);
					String noteText = note.getText();
					// A folded note shows only the indicator string; tapping its NoteSpan toggles
					// it by note order.
					if (loadedPreferences.bodyNotesFolding && !verseData.isExpandedNote(note.getOrder())) {
						noteText = getString(R.string.verse_notes_indicator);
					}
					sb.append("[").append(noteText).append("]");
					int notesTextSize = getTextSize(textSizeRatio*loadedPreferences.bodyNotesTextSizeRatio);
					NoteSpan noteSpan = new NoteSpan(notesStyleWithoutFlags, notesTextSize, noteColor, verseData, note);
					tmpSpanEnd = spanStart;
					spanStart = sb.length();
					sb.setSpan(noteSpan, tmpSpanEnd, spanStart, 0);
				}
				// Appends the verse text that follows the last note.
				if (verseTextStart < verseText.length() && !Character.isWhitespace(verseText.charAt(verseTextStart)) && !Character.isWhitespace(sb.charAt(sb.length() - 1))) {
					sb.append(" ");
				}
				sb.append(verseText, verseTextStart, verseText.length());
				VerseTextSpan textSpan = new VerseTextSpan(textStyleWithoutFlags, textSize, textColor);
				sb.setSpan(textSpan, spanStart, sb.length(), 0);
			} else {
				if (verseData.getVerse().getText() != null) {
					sb.append(verseData.getVerse().getText());
				}
				VerseTextSpan textSpan = new VerseTextSpan(textStyleWithoutFlags, textSize, textColor);
				sb.setSpan(textSpan, spanStart, sb.length(), 0);
			}
		}
		
		/**
		 * With colour composition off, all tags go in one span. With it on, each active tag gets
		 * its own bracket, coloured by mixing the tag colour into the base colours.
		 */
		private void appendTagsSpans(SpannableStringBuilder sb, BibleNavigator.VerseData verseData) {
			long[] tagsBlocks = verseData.getVerse().getTagBlocks();
			if (tagsBlocks != null) {
				int spanStartTags = sb.length();
				if (!loadedPreferences.bodyTagsColorComposition) {
					int[][] states = new int[][] {new int[] {android.R.attr.state_pressed},new int[] {android.R.attr.state_focused},new int[] {}};
					int[] colors = new int[] {loadedPreferences.bodyTagsTextColorSel, loadedPreferences.bodyTagsTextColorSel, loadedPreferences.bodyTagsTextColor};
					ColorStateList tagsColor = new ColorStateList(states, colors);
					sb.append(" ").append(navigator.getTagManager().toString(tagsBlocks));
					sb.setSpan(new TextAppearanceSpan(null, loadedPreferences.bodyTagsTextStyle, getTextSize(loadedPreferences.bodyTagsTextSizeRatio), tagsColor, null), spanStartTags, sb.length(), 0);
				} else {
					for (Tag tag : navigator.getTagManager().getActiveTags(tagsBlocks)) {
						int spanStart = sb.length();
						sb.append(" ").append("[").append(tag.getName()).append("]");
						int tagTxtColorBlended = ColorUtils.blend(loadedPreferences.bodyTagsTextColor, tag.getColor(), 0.6d);
						int tagTxtColorSelBlended = ColorUtils.blend(loadedPreferences.bodyTagsTextColorSel, tag.getColor(), 0.65d);
						
						int[][] states = new int[][] {new int[] {android.R.attr.state_pressed},new int[] {android.R.attr.state_focused},new int[] {}};
						int[] colors = new int[] {tagTxtColorSelBlended, tagTxtColorSelBlended, tagTxtColorBlended};
						ColorStateList tagsColor = new ColorStateList(states, colors);
						sb.setSpan(new TextAppearanceSpan(null, loadedPreferences.bodyTagsTextStyle, getTextSize(loadedPreferences.bodyTagsTextSizeRatio), tagsColor, null), spanStart, sb.length(), 0);
					}
				}
			}
		}

		private void appendRefsSpans(SpannableStringBuilder sb, BibleNavigator.VerseData verseData,
		        ColorStateList textColor) {
			if (verseData == null || verseData.getReferences() == null || verseData.getReferences().isEmpty()) {
				return;
			}
			int[][] states = new int[][] {new int[] {android.R.attr.state_pressed},new int[] {android.R.attr.state_focused},new int[] {}};
			int[] colors = new int[] {loadedPreferences.bodyRefsTextColorSel, loadedPreferences.bodyRefsTextColorSel, loadedPreferences.bodyRefsTextColor};
			ColorStateList refsColor = new ColorStateList(states, colors);
			int spanStartRefs = sb.length();
			sb.append(" ");
			short i = 0;
			int spanStart = spanStartRefs;
			int spanEnd = spanStart;
			// clickable areas are tracked apart from the style spans
			int clickableStart = spanStartRefs;
			for (CrossRef ref : verseData.getReferences()) {
				// Only the first bodyRefsMaxShown references are listed (i = 0..max-1) unless
				// expansion is allowed and the -1 toggle is expanded.
				if (i > loadedPreferences.bodyRefsMaxShown-1 && (!verseData.isExpandedRef(-1) || !loadedPreferences.bodyRefsExpandable)) {
					break;
				}
				// No-break spaces keep one reference label from wrapping across lines.
				sb.append(" ").append("[").append(ref.getDestRef().replaceAll(" ", "\u00a0"));
				if (loadedPreferences.bodyRefsExpandable) {
					CrossRefsClickable refClickable = null;
					if (verseData.isExpandedRef(i)) {
						// The expanded text follows the label after two spaces. It is styled
						// separately from the brackets, which take the expanded style.
						sb.append("  ");
						TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(null, loadedPreferences.bodyRefsExpandedTextStyle, getTextSize(loadedPreferences.bodyRefsExpandedTextSizeRatio), textColor, null);
						spanEnd = sb.length();
						sb.setSpan(textAppearanceSpan, spanStart, spanEnd, 0);
						sb.append(selectionUtil.getTextString(ref, " ", false));
						textAppearanceSpan = new TextAppearanceSpan(null, loadedPreferences.bodyRefsTextStyle, getTextSize(loadedPreferences.bodyRefsExpandedTextSizeRatio), refsColor, null);
						spanStart = spanEnd;
						spanEnd = sb.length();
						sb.setSpan(textAppearanceSpan, spanStart, spanEnd, 0);
						sb.append("]");
						textAppearanceSpan = new TextAppearanceSpan(null, loadedPreferences.bodyRefsExpandedTextStyle, getTextSize(loadedPreferences.bodyRefsExpandedTextSizeRatio), textColor, null);
						spanStart = spanEnd;
						spanEnd = sb.length();
						sb.setSpan(textAppearanceSpan, spanStart, spanEnd, 0);
					} else {
						sb.append("]");
						TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(null, loadedPreferences.bodyRefsTextStyle, getTextSize(loadedPreferences.bodyRefsTextSizeRatio), refsColor, null);
						spanEnd = sb.length();
						sb.setSpan(textAppearanceSpan, spanStart, spanEnd, 0);
					}
					refClickable = new CrossRefsClickable(verseData, i);
					// Each clickable area starts one character past the end of the previous one,
					// so neighbouring areas never share a boundary.
					clickableStart++;
					spanEnd = sb.length();
					sb.setSpan(refClickable, clickableStart, spanEnd, 0);
					clickableStart = spanEnd;
				} else {
					sb.append("]");
				}
				i++;
				spanStart = spanEnd;
			}
			// The toggle reads "[ - ]" when expanded, otherwise "[+N]". With 5 references and a
			// maximum of 3 it shows "[+2]". It is clickable only when references are expandable.
			if (verseData.getReferences().size() > loadedPreferences.bodyRefsMaxShown) {
				sb.append(" ").append("[");
				if (loadedPreferences.bodyRefsExpandable && verseData.isExpandedRef(-1)) {
					sb.append("\u00A0").append("-").append("\u00A0");
				} else {
					sb.append("+").append(Integer.toString(verseData.getReferences().size()-loadedPreferences.bodyRefsMaxShown));
				}
				sb.append("]");
				if (loadedPreferences.bodyRefsExpandable) {
					CrossRefsClickable refClickable = new CrossRefsClickable(verseData, -1);
					clickableStart++;
					sb.setSpan(refClickable, clickableStart, sb.length(), 0);
				}
			}
			// The closing style covers whatever follows the last styled range: the toggle, or all
			// references when they are not expandable.
			if (spanStart != sb.length()) {
				sb.setSpan(new TextAppearanceSpan(null, loadedPreferences.bodyRefsTextStyle, getTextSize(loadedPreferences.bodyRefsTextSizeRatio), refsColor, null), spanStart, sb.length(), 0);
			}
		}
		
		@Override
		protected void highlightViews(int position, BibleNavigator.VerseData data, View convertView, ViewGroup parent,
				CharSequence searchCharacterSequence, SearchMatcher hightlightMatcher) {
			ViewHolder holder = (ViewHolder)convertView.getTag();
			highlightTextView(holder.tVerse, hightlightMatcher);
			if (holder.tVersePBS != null) {
				for (TextView textView : holder.tVersePBS) {
					highlightTextView(textView, hightlightMatcher);
				}
			}
		}

		private void highlightTextView(TextView tVerse, SearchMatcher hightlightMatcher) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(tVerse.getText());
			// Search highlighting is limited to VerseTextSpan ranges, so note, tag and reference
			// text is never highlighted.
			for (VerseTextSpan verseTextSpan : ssb.getSpans(0, ssb.length(), VerseTextSpan.class)) {
				int start = ssb.getSpanStart(verseTextSpan);
				int length = ssb.getSpanEnd(verseTextSpan)-start;
				hightlightMatcher.highlightSearchedWords(ssb, start, length, Integer.valueOf(loadedPreferences.bodyBgColor), Integer.valueOf(loadedPreferences.bodyTextColor));
			}
			tVerse.setText(ssb, TextView.BufferType.SPANNABLE);
		}

		@Override
		protected SearchMatcher createHighlightHelper(
				CharSequence searchCharacterSequence) {
			return createFilterHelper(searchCharacterSequence);
		}

		@Override
		protected int getIdFor(BibleNavigator.VerseData item) {
			// Items are identified by verse position, and null maps to 0. onFinishFiltering looks
			// the current verse up by this id.
			return item == null ? 0 : item.getPosition();
		}

		@Override
		protected boolean filterItem(BibleNavigator.VerseData item, CharSequence constraint, SearchMatcher filterHelper) {
			if (filterHelper == null) {
				filterHelper = createFilterHelper(constraint);
			}
			// The main text is tried first. Parallel verses are searched only when parallel bibles
			// are enabled and shown inline rather than only as tabs.
			if (filterHelper.match(item.getVerse().getText())) {
				return true;
			}
			if (item.getParallelVerse() != null && navigator.getParallelBibles().isEnabled() && !navigator.getParallelBibles().isOnlyTabsMode()) {
				ParallelBibles pbs = navigator.getParallelBibles();
				for (int i = 0; i < pbs.getCount(); i++) {
					List<VerseData> tmpPVs = item.getParallelVerse().get(pbs.getParallelBible(i).getBi().getId());
					if (tmpPVs != null) {
						for (VerseData tmpPV : tmpPVs) {
							if (filterHelper.match(tmpPV.getVerse().getText())) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}

		@Override
		protected SearchMatcher createFilterHelper(
				CharSequence constraint) {
			return new SearchMatcher(constraint.toString(), 1, 3, false);
		}
		
		@Override
		protected void onFinishFiltering(CharSequence constraint) {
			// Only the adapter currently attached restores the selection to the current verse
			// after filtering.
			if (this == adapter) {
				VerseData selectedVerse = getItemById(navigator.getBibleInfo().getActualPosition());
				if (selectedVerse != null) {
					listView.setSelection(getPosition(selectedVerse));
				}
			}
			refreshEmptyMsgVisibility();
		}
		
		private Set<Integer> getAllChapterPositions() {
			Set<Integer> positions = new HashSet<Integer>();
			for (Iterator<VerseData> iter = getAllItems().iterator(); iter.hasNext();) {
				VerseData verseData = iter.next();
				positions.add(verseData.getPosition());
			}
			return positions;
		}
		
		private int trimTextSizeSP(int textSize) {
			if (textSize < 8) return 8;
			if (textSize > 80) return 80;
			return textSize;
		}

	}
	
	private static class ViewHolder {
		private TextView tVerse;
		private TextView textViewTitle;
		private TextView[] tVersePBS;// parallel bibles switches
		private FrameLayout shadow;
		private View verseRow;
		private CheckBox checkBox;
		private int mainBibleIndex;
	}
	
	private class ParallelTextView extends TextView implements View.OnClickListener {
		
		private ParallelTextView(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			// getDimension already returns pixels, so the size is set in PX to avoid scaling it
			// twice.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeMediumS));
			setTextColor(getResources().getColor(R.color.White));
			setEllipsize(TextUtils.TruncateAt.END);
			setSingleLine(true);
			setClickable(true);
			setOnClickListener(this);
		}
	
		/**
		 * Supplies this view as the context-menu info, so the menu handler knows which switch was
		 * pressed.
		 */
		@Override
		protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
			return new ViewContextMenuInfo(this);
		}
	
		@Override
		public void onClick(View v) {
			// A switch with no bible, or whose bible lacks the current book, toggles collapsing of
			// empty parallel texts. Otherwise it tries to switch the main bible. In mode 2, or
			// when switching fails, nothing is reloaded.
			ParallelBibles.ParallelBible pb = (ParallelBibles.ParallelBible)v.getTag();
			if (pb == null || !pb.hasBookFor(navigator.getBibleInfo().getActualPositionBook())) {
				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
				// The field is flipped and the new value is persisted in the same expression.
				editor.putBoolean("key_collapse_empty_parallel_texts", (collapseEmptyParallelBibles = !collapseEmptyParallelBibles)).apply();
			} else if (activityMode == 2 || !navigator.setNewBibleFrom(pb)) {
				return;
			}
			setEmptyAdapterForList();
			setListDataAndLastPosition(navigator.getActualChapter());
			updateTitle();
		}

	}

}
