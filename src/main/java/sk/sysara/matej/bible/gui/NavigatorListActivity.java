/*
 * Shows a picker that returns a Bible position to its caller, either from a book list and a
 * chapter list or from a typed reference and its list of matches. Every choice ends the same way:
 * the position is packed as an int under "key_position", set as an OK result, and the activity
 * finishes. onCreate wires the views, the adapters and the listeners, which all read shared
 * fields: the book and chapter selection, the match list, and the text size and colors loaded from
 * shared preferences. A pinch on any list rescales the text of all lists and saves the size. The
 * screen needs an open Bible from the application's navigator, and otherwise cancels at once.
 */
package sk.sysara.matej.bible.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.utilities.ColorUtils;
import sk.sysara.matej.bible.base.utilities.OnGestureListener;
import sk.sysara.matej.bible.base.widget.IconableMultiAutoCompleteTextView;
import sk.sysara.matej.bible.base.widget.LineView;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.ReferenceMatcher;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.interfaces.Config;

/**
 * Book and chapter indexes held here are zero-based, and they get 1 added wherever they are passed
 * to BibleMap or Position.
 */
public class NavigatorListActivity extends BaseListActivity {

    // key of value, which is persisted across activity's runs
    private static final String KEY_DEFAULT_START_TYPING_REFERENCE = "key_default_start_typing_reference";
    // key of state, which MUST differentiate between Activity's runs
    private static final String KEY_SELECTED_BOOK = "key_selected_book";
    private static final String KEY_SELECTED_CHAPTER = "key_selected_chapter";

    private BibleMap bibleMap;
    private ReferenceMatcher referenceMatcher;
    /**
     * Matches for the typed reference in matcher order; adapterReference shows them reversed, and
     * null means no query.
     */
    private List<Position> matchedReferences;

    private ListView listViewBooks;
    private ListView listViewChapters;
    private ListView listViewReferences;
    private TextView textViewBook;
    private LinearLayout linearLayoutBooksChapters;
    private LineView separatorBook;
    private LineView separator;
    private LineView separatorReference;
    private IconableMultiAutoCompleteTextView editTextReference;
    private TextView textViewRequestFocus;
    private TextView textViewReferenceClear;

    private BaseAdapter adapterBook;
    private BaseAdapter adapterChapter;
    private BaseAdapter adapterReference;

    /**
     * Book names for adapterBook; a single entry hides the book list and shows the name in
     * textViewBook instead.
     */
    private String[] itemsBook;
    /**
     * Chapter labels of selectedBook, rebuilt by getChapterNumbers whenever the selected book
     * changes.
     */
    private String[] itemsChapter;

    /**
     * Book and chapter rows shown as selected; -1 means none and makes the initial scroll skip
     * that list.
     */
    private int selectedBook = -1;
    private int selectedChapter = -1;
    /**
     * Zero-based book and chapter of the navigator's current position; a chapter row is
     * highlighted only while selectedBook equals actualBook.
     */
    private int actualBook = -1;
    private int actualChapter = -1;

    /**
     * Text size in sp, shared by all rows and the reference field; pinch zooming changes it
     * between Config.MIN_TEXTSIZE and Config.MAX_TEXTSIZE.
     */
    private int sizeText;
    private int styleText;

    private int colorText;
    private int colorSelectionText;
    private int colorBg;
    private int colorSelectionBg;

    /**
     * Pixel margin put above the first row and below the last row of each list, derived from
     * sizeText by updateLeadingSizeMargin.
     */
    private int leadingSizeMargin;

    // multi-touch zooming users' settings
    private boolean multitouchZooming;

    /**
     * One listener serves all three lists, so item clicks can ask it whether the touch that just
     * ended was a gesture.
     */
    private OnGestureListener gestureListenerForList;

    @SuppressWarnings({"deprecation", "unused"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleBarVisible(false);

        // Restores the matcher handed over by onRetainNonConfigurationInstance, so a configuration
        // change does not build a new one.
        Data data = (Data) getLastNonConfigurationInstance();
        if (data != null) {
            referenceMatcher = data.referenceMatcher;
            matchedReferences = data.matchedReferences;
        }

        if (getApplication() instanceof BibleApplication) {
            BibleNavigator navigator = ((BibleApplication) getApplication()).getBibleNavigator();

            if ((navigator != null) && (navigator.isOpenBible())) {
                bibleMap = navigator.getBibleMap();
                // The navigator reports one-based positions; subtracting 1 turns them into list
                // indexes, so book 1 becomes row 0.
                actualBook = navigator.getBibleInfo().getActualPositionBook() - 1;
                actualChapter = navigator.getBibleInfo().getActualPositionChapter() - 1;
                if (referenceMatcher == null)
                    referenceMatcher = new ReferenceMatcher(bibleMap,
                                                            navigator.getBibleInfo().getActualPositionObj());
            }
        }

        // No open Bible means nothing to list, so the caller gets RESULT_CANCELED before any
        // layout or view is touched.
        if (bibleMap == null) {
            setActivityResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.navigator_list_layout);

        textViewBook = (TextView) findViewById(R.id.textViewHeader);
        separatorBook = (LineView) findViewById(R.id.separatorHeader);
        separator = (LineView) findViewById(R.id.separator);
        linearLayoutBooksChapters = (LinearLayout) findViewById(R.id.linearLayoutBooksChapters);
        listViewBooks = (ListView) findViewById(R.id.bookList);
        listViewChapters = (ListView) findViewById(R.id.chapterList);
        listViewReferences = (ListView) findViewById(R.id.referenceList);

        separatorReference = (LineView) findViewById(R.id.separatorReference);
        editTextReference = (IconableMultiAutoCompleteTextView) findViewById(R.id.editTextReference);
        textViewRequestFocus = (TextView) findViewById(R.id.textViewRequestFocus);
        textViewReferenceClear = (TextView) findViewById(R.id.textViewReferenceClear);

        // A fully transparent selector leaves the row look to the state-list backgrounds built in
        // setPreferencesForTextView.
        listViewBooks.setSelector(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        listViewChapters.setSelector(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        listViewReferences.setSelector(new ColorDrawable(Color.argb(0, 0, 0, 0)));

        SharedPreferences sp = getSharedPreferences();
        // Must run after all views are found, because loading the navigator preferences styles
        // those views directly.
        loadPreferences(sp);

        listViewBooks.setDivider(null);
        listViewChapters.setDivider(null);
        listViewReferences.setDivider(null);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The threshold handed to the gesture listener is scaled by the screen's dots per inch, so
        // it covers the same physical distance on any density.
        gestureListenerForList = new OnGestureListener(0.236220472f * dm.densityDpi) {

            @Override
            protected void onSwipeToLeft() {
                // no need to react
            }

            @Override
            protected void onSwipeToRight() {
                // no need to react
            }

            // Text size when the pinch began; each ratio is applied to it, not to the current
            // size, so the steps do not compound.
            private int originValue;

            @Override
            protected void onStartPinch(float centerX, float centerY) {
                if (!multitouchZooming) return;

                originValue = sizeText;
            }

            @Override
            protected void onChangePinch(float centerX, float centerY, float ratio) {
                if (!multitouchZooming) return;

                // Example: originValue 18 and ratio 1.5 give 27, which is then clamped into the
                // Config range; a smaller ratio can drive it down to the minimum.
                int newValue = (int) (originValue * ratio);
                if (newValue > Config.MAX_TEXTSIZE)
                    newValue = Config.MAX_TEXTSIZE;
                else if (newValue < Config.MIN_TEXTSIZE)
                    newValue = Config.MIN_TEXTSIZE;

                // Skips the relayout when clamping or rounding leaves the size unchanged.
                if (newValue == sizeText) return;

                sizeText = newValue;
                // Keeps the row margins proportional to the new size before the adapters redraw.
                updateLeadingSizeMargin();

                if (adapterBook != null) adapterBook.notifyDataSetChanged();
                if (adapterChapter != null) adapterChapter.notifyDataSetChanged();
                if (adapterReference != null) adapterReference.notifyDataSetChanged();

                textViewBook.setTextSize(sizeText);
                editTextReference.setTextSize(sizeText);
                textViewRequestFocus.setTextSize(sizeText);
                textViewReferenceClear.setTextSize(sizeText);
            }

            @Override
            protected void onFinishPinch() {
                if (!multitouchZooming) return;

                SharedPreferences sp = getSharedPreferences();
                // Only the final size is persisted, once per pinch, and not on every intermediate
                // step.
                sp.edit().putInt(getString(R.string.pref_key_navigator_textsize), sizeText).apply();

                if (adapterBook != null) adapterBook.notifyDataSetChanged();
                if (adapterChapter != null) adapterChapter.notifyDataSetChanged();
                if (adapterReference != null) adapterReference.notifyDataSetChanged();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the book or chapter list abandons a typed reference; touches on the
                // reference list keep it.
                if (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) &&
                    ((v == listViewBooks) ||
                     (v == listViewChapters)))
                    cancelTypingReference();

                return super.onTouch(v, event);
            }

        };
        // Passing the event on to the base listener is what makes pinch and swipe detection work
        // on each list.
        listViewBooks.setOnTouchListener(gestureListenerForList);
        listViewChapters.setOnTouchListener(gestureListenerForList);
        listViewReferences.setOnTouchListener(gestureListenerForList);

        listViewBooks.setOnItemClickListener((av, v, position, id) -> {
            // A tap that ended a recognized gesture is not treated as a choice.
            if (gestureListenerForList.isRecognizedGesture()) return;

            // Choosing a book only reloads the chapter list; the activity ends when a chapter is
            // picked.
            selectedBook = position;
            itemsChapter = getChapterNumbers(selectedBook + 1);

            adapterChapter.notifyDataSetChanged();

            adapterBook.notifyDataSetChanged();
        });

        listViewChapters.setOnItemClickListener((av, v, position, id) -> {
            if (gestureListenerForList.isRecognizedGesture()) return;

            Intent i = new Intent();
            // Example: book row 0 and chapter row 2 give convertToInt(1, 3, 1), which is chapter 3
            // of the first book at verse 1.
            i.putExtra("key_position", Position.convertToInt(selectedBook + 1, position + 1, 1));
            setActivityResult(RESULT_OK, i);
            finish();
        });

        listViewReferences.setOnItemClickListener((av, v, position, id) -> {
            if (gestureListenerForList.isRecognizedGesture()) return;

            Intent i = new Intent();
            // Reads the row through the adapter so the reversed display order maps back to the
            // right Position.
            i.putExtra("key_position", ((Position) adapterReference.getItem(position)).asInt());
            setActivityResult(RESULT_OK, i);
            finish();
        });

        textViewRequestFocus.setOnClickListener((v) -> {
            // Toggles whether the next launch of this screen starts with the reference field
            // focused; the value is kept across runs.
            boolean startTyping = getPreferences(MODE_PRIVATE).getBoolean(KEY_DEFAULT_START_TYPING_REFERENCE, false);
            getPreferences(MODE_PRIVATE).edit().putBoolean(KEY_DEFAULT_START_TYPING_REFERENCE, !startTyping).apply();

            // The new setting is !startTyping: full text color when it is on, the blended color
            // when it is off, as in loadPreferencesForNavigator.
            textViewRequestFocus.setTextColor(!startTyping ?
                                                   colorText :
                                                   ColorUtils.blend(colorText, ColorUtils.updateAlpha(colorBg, 255), 0.58));
        });

        textViewReferenceClear.setOnClickListener((v) -> {
            // A first tap clears the text; a tap on an empty field drops focus and hides the
            // keyboard.
            if (editTextReference.length() == 0)
                cancelTypingReference();
            else
                editTextReference.setText("", true);
        });

        editTextReference.setOnFocusChangeListener((v, hasFocus) -> {
            // The focus and clear buttons are visible only while the field has focus, and the hint
            // is dimmed to the same blended color then.
            if (hasFocus) {
                textViewRequestFocus.setVisibility(View.VISIBLE);
                textViewReferenceClear.setVisibility(View.VISIBLE);

                editTextReference.setHintTextColor(ColorUtils.blend(colorText, ColorUtils.updateAlpha(colorBg, 255), 0.58));
            } else {
                textViewRequestFocus.setVisibility(View.INVISIBLE);
                textViewReferenceClear.setVisibility(View.INVISIBLE);

                editTextReference.setHintTextColor(colorText);
            }
        });

        if (savedInstanceState != null) {
            // we're again here (screen rotation, multitasking, etc.), keep state as we got fresh focus
            selectedBook = savedInstanceState.getInt(KEY_SELECTED_BOOK, actualBook);
            // getInt falls back to the current position if the bundle has no entry under a key.
            selectedChapter = savedInstanceState.getInt(KEY_SELECTED_CHAPTER, actualChapter);
        } else {
            // highlight current position on start of activity
            selectedBook = actualBook;
            selectedChapter = actualChapter;
        }

        // Chapters are filled for selectedBook + 1 because getChapterNumbers takes a one-based
        // book number.
        itemsBook = bibleMap.getBookNames();
        itemsChapter = getChapterNumbers(selectedBook + 1);
        matchedReferences = null;

        // With exactly one book the header shows its name, since setLayout hides the book list in
        // that case.
        textViewBook.setText(itemsBook.length == 1 ? itemsBook[0] : null);

        adapterBook = new BaseAdapter() {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.navigator_book_list_row, null);
                }
                TextView textViewItem = (TextView) view.findViewById(R.id.textItem);
                textViewItem.setText(itemsBook[position]);
                setPreferencesForTextView(textViewItem, position == selectedBook, false);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textViewItem.getLayoutParams();
                // A row gets a top margin when it is the first row or begins an enclosing book,
                // and a bottom margin when it is the last row or the next book is enclosing; this
                // visually splits the books into groups.
                lp.setMargins(0, (position != 0 &&
                        !(bibleMap.isEnclosingBook(position)))
                        ? 0
                        : leadingSizeMargin, 0,
                        (position != (itemsBook.length - 1) &&
                                !(bibleMap.isEnclosingBook(position + 1)))
                                ? 0
                                : leadingSizeMargin);
                textViewItem.setLayoutParams(lp);
                TextView separator = (TextView) view.findViewById(R.id.separator);
                // The separator view below a row is shown only where the next book begins an
                // enclosing group, sized at 60% of the text.
                if (bibleMap.isEnclosingBook(position + 1)) {
                    separator.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeText * 0.6f);
                    separator.setBackground(new ColorDrawable(Config.DEFAULT_COLOR_TRANSPARET));
                    separator.setTextColor(colorText);
                    separator.setVisibility(View.VISIBLE);
                } else {
                    separator.setVisibility(View.GONE);
                }

                return view;
            }


            @Override
            public String getItem(int position) {
                if (itemsBook != null && itemsBook.length > position) return itemsBook[position];

                return null;
            }

            @Override
            public int getCount() {
                return itemsBook != null ? itemsBook.length : 0;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

        };

        adapterChapter = new BaseAdapter() {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.navigator_chapter_list_row, null);
                }
                TextView textViewItem = (TextView) view.findViewById(R.id.textItem);
                textViewItem.setText(itemsChapter[position]);
                // selectedChapter belongs to actualBook, so after another book is chosen no
                // chapter row looks selected.
                setPreferencesForTextView(textViewItem, (position == selectedChapter && selectedBook == actualBook), false);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textViewItem.getLayoutParams();
                // Example: sizeText 20 gives a 10dp leadingSizeMargin above row 0 and below the
                // last row, and none between rows.
                lp.setMargins(0, (position != 0) ? 0 : leadingSizeMargin, 0, (position != (itemsChapter.length - 1)) ? 0 : leadingSizeMargin);
                textViewItem.setLayoutParams(lp);

                return view;
            }


            @Override
            public String getItem(int position) {
                if (itemsChapter != null && itemsChapter.length > position) return itemsChapter[position];

                return null;
            }

            @Override
            public int getCount() {
                return itemsChapter != null ? itemsChapter.length : 0;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

        };

        // Shows matchedReferences in reverse, so the first match sits at the bottom, next to the
        // reference field.
        adapterReference = new BaseAdapter() {

            @Override
            public long getItemId(int position) {
                // Item ids follow the reversed order: with 3 matches, row 0 gets id 2, the same
                // index getItem reads.
                return getCount() - position - 1;
            }

            @Override
            public int getCount() {
                return matchedReferences != null ? matchedReferences.size() : 0;
            }

            @Override
            public Position getItem(int position) {
                // Example: with 3 matches, row 0 shows element 2 and row 2 shows element 0, the
                // first match.
                if ((matchedReferences != null) && (matchedReferences.size() > position))
                    return matchedReferences.get(matchedReferences.size() - position - 1);

                return null;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.navigator_chapter_list_row, null);
                }
                TextView textViewItem = (TextView) view.findViewById(R.id.textItem);
                textViewItem.setText(bibleMap.getReferenceString(getItem(position), false));
                // Every row except the bottom one, the first match, gets its text color blended
                // toward the background.
                setPreferencesForTextView(textViewItem, false, position != matchedReferences.size() - 1);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textViewItem.getLayoutParams();
                lp.setMargins(0, (position != 0) ? 0 : leadingSizeMargin, 0, (position != (matchedReferences.size() - 1)) ? 0 : leadingSizeMargin);
                textViewItem.setLayoutParams(lp);

                return view;
            }

        };

        listViewBooks.setAdapter(adapterBook);
        listViewChapters.setAdapter(adapterChapter);
        listViewReferences.setAdapter(adapterReference);

        // Runs once the adapters are set, because setLayout reads the book count from adapterBook.
        setLayout();

        editTextReference.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Surrounding spaces are ignored, so a query of only spaces counts as empty and
                // leaves the lists in place.
                String query = s == null ? "" : s.toString().trim();
                if (query.length() == 0) {
                    matchedReferences = null;
                } else {
                    // A fresh result list replaces the old one on every edit.
                    matchedReferences = referenceMatcher.findReferences(query);
                    adapterReference.notifyDataSetChanged();
                    // Scrolling to the end keeps the bottom row, the first match, in view.
                    listViewReferences.setSelection(adapterReference.getCount());
                }

                setLayout();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no action needed here
            }

            @Override
            public void afterTextChanged(Editable s) {
                // no action needed here
            }
        });
        editTextReference.setOnEditorActionListener((v, actionId, event) -> {
            // Any of the three keyboard confirm actions accepts the first match, the one shown at
            // the bottom.
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                if (matchedReferences != null && !matchedReferences.isEmpty()) {
                    Intent i = new Intent();
                    i.putExtra("key_position", matchedReferences.get(0).asInt());
                    setActivityResult(RESULT_OK, i);
                    finish();

                    return true;
                }
            }

            // With no match or another action, false lets the field handle the key as usual.
            return false;
        });

        // scroll lists to the initial selections, now and again after layout
        if (savedInstanceState == null) {
            boolean startTyping = getPreferences(MODE_PRIVATE).getBoolean(KEY_DEFAULT_START_TYPING_REFERENCE, false);

            // Each scroll runs now and again after layout, since list heights are 0 until the
            // lists are measured; the offset is a third of the height, or a sixth when typing
            // starts at once.
            Runnable rA;
            (rA = () -> {
                if (selectedBook >= 0) {
                    listViewBooks.setSelectionFromTop(selectedBook, listViewBooks.getHeight() / (startTyping ? 6 : 3));
                }
            }).run();
            listViewBooks.post(rA);

            Runnable rB;
            (rB = () -> {
                // The chapter list scrolls only while it shows actualBook's chapters, the same
                // rule as its highlight.
                if (selectedChapter >= 0 && (selectedBook == actualBook)) {
                    listViewChapters.setSelectionFromTop(selectedChapter, listViewChapters.getHeight() / (startTyping ? 6 : 3));
                }
            }).run();
            listViewChapters.post(rB);

            // The field's focus listener then shows the focus and clear buttons.
            if (startTyping) {
                // start typing reference right away
                editTextReference.requestFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editTextReference,
                        InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    protected void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Only the settings that changed are reloaded: the zoom switch, or the six text and color
        // settings.
        if (key.equals(getString(R.string.pref_key_zooming_bible))) {
            loadPreferencesForMultitouchZooming(sharedPreferences);

        } else if (key.equals(getString(R.string.pref_key_navigator_textsize)) ||
                key.equals(getString(R.string.pref_key_navigator_textstyle)) ||
                key.equals(getString(R.string.pref_key_navigator_textcolor)) ||
                key.equals(getString(R.string.pref_key_navigator_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_navigator_backgroundcolor)) ||
                key.equals(getString(R.string.pref_key_navigator_selection_backgroundcolor))) {
            loadPreferencesForNavigator(sharedPreferences);
        }
    }


    private void loadPreferences(SharedPreferences sharedPreferences) {
        loadPreferencesForNavigator(sharedPreferences);
        loadPreferencesForMultitouchZooming(sharedPreferences);
    }


    private void loadPreferencesForNavigator(SharedPreferences sharedPreferences) {
        // Reloads every text and color setting, so a change to any of the six keys restyles the
        // whole screen.
        sizeText = sharedPreferences.getInt(getString(R.string.pref_key_navigator_textsize),
                getResources().getInteger(R.integer.pref_value_navigator_textsize));

        // Must follow the size read, because the margin is derived from sizeText.
        updateLeadingSizeMargin();

        String styleSTR = sharedPreferences.getString(getString(R.string.pref_key_navigator_textstyle),
                getString(R.string.pref_value_navigator_textstyle));
        // Matching ignores case, and any unknown value falls back to Typeface.NORMAL.
        if (styleSTR.equalsIgnoreCase("normal")) {
            styleText = Typeface.NORMAL;
        } else if (styleSTR.equalsIgnoreCase("bold")) {
            styleText = Typeface.BOLD;
        } else if (styleSTR.equalsIgnoreCase("italic")) {
            styleText = Typeface.ITALIC;
        } else if (styleSTR.equalsIgnoreCase("bold-italic")) {
            styleText = Typeface.BOLD_ITALIC;
        } else {
            styleText = Typeface.NORMAL;
        }

        colorText = sharedPreferences.getInt(getString(R.string.pref_key_navigator_textcolor),
                getResources().getColor(R.color.pref_value_navigator_textcolor));

        colorSelectionText = sharedPreferences.getInt(getString(R.string.pref_key_navigator_selection_textcolor),
                getResources().getColor(R.color.pref_value_navigator_selection_textcolor));

        colorBg = sharedPreferences.getInt(getString(R.string.pref_key_navigator_backgroundcolor),
                getResources().getColor(R.color.pref_value_navigator_backgroundcolor));

        colorSelectionBg = sharedPreferences.getInt(getString(R.string.pref_key_navigator_selection_backgroundcolor),
                getResources().getColor(R.color.pref_value_navigator_selection_backgroundcolor));
        if (Color.alpha(colorSelectionBg) > 254) {
            // keep the selection background color slightly translucent
            colorSelectionBg = Color.argb(254,
                    Color.red(colorSelectionBg),
                    Color.green(colorSelectionBg),
                    Color.blue(colorSelectionBg));
        }

        // Views that exist outside the adapters are restyled here; list rows pick up the new
        // values the next time they are drawn.
        setBackgroundColor(colorBg);
        setPreferencesForTextView(textViewBook, false, false);
        separatorBook.setForegroundColor(colorText);
        separator.setForegroundColor(colorText);
        separatorReference.setForegroundColor(colorText);
        setPreferencesForTextView(textViewRequestFocus, false, false);
        // Overrides the color state list set just above with one color, so this line has to come
        // after that call.
        textViewRequestFocus.setTextColor(getPreferences(MODE_PRIVATE).getBoolean(KEY_DEFAULT_START_TYPING_REFERENCE, false) ?
                                                  colorText : ColorUtils.blend(colorText, ColorUtils.updateAlpha(colorBg, 255), 0.58));
        setPreferencesForTextView(textViewReferenceClear, false, false);
        editTextReference.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeText);
        editTextReference.setBackgroundColor(Config.DEFAULT_COLOR_TRANSPARET);
        editTextReference.setTextColor(colorText);
        editTextReference.setHintTextColor(editTextReference.hasFocus() ? ColorUtils.blend(colorText, ColorUtils.updateAlpha(colorBg, 255), 0.58) : colorText);
    }

    private void loadPreferencesForMultitouchZooming(SharedPreferences sharedPreferences) {
        multitouchZooming = sharedPreferences.getBoolean(getString(R.string.pref_key_zooming_bible),
                getResources().getBoolean(R.bool.pref_value_zooming_bible));
    }

    private void updateLeadingSizeMargin() {
        // Half the text size taken as dp and converted to pixels; sizeText 20 gives 10dp.
        leadingSizeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) (sizeText * 0.5), getResources().getDisplayMetrics());
    }

    /**
     * Takes a one-based book number and returns "1" up to the chapter count; a count of 0 gives an
     * empty array.
     */
    private String[] getChapterNumbers(int positionBook) {
        short countChapters = bibleMap.getCountChapters(positionBook);

        String result[] = new String[countChapters];
        for (int i = 0; i < countChapters; i++) {
            result[i] = Integer.toString(i + 1);
        }

        return result;
    }

    /**
     * extendedParams marks the selected row, and highlightedParams dims its text; size, style and
     * colors come from the loaded preferences.
     */
    private void setPreferencesForTextView(TextView textView, boolean extendedParams, boolean highlightedParams) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeText);
        textView.setTypeface(Typeface.DEFAULT, styleText);


        ColorDrawable selected = new ColorDrawable(colorSelectionBg);
        ColorDrawable normal = new ColorDrawable(Config.DEFAULT_COLOR_TRANSPARET);

        StateListDrawable sd = new StateListDrawable();

        // Pressed and focused states always get the selection background; the empty state set
        // after them is the fallback for all other states.
        sd.addState(new int[]{android.R.attr.state_pressed}, selected);
        sd.addState(new int[]{android.R.attr.state_focused}, selected);
        // The selected row keeps the selection background even when it is not touched.
        sd.addState(new int[]{}, extendedParams ? selected : normal);

        textView.setBackground(sd);

        int def = colorText;
        // Blends the text color with the background made fully opaque, at a factor of 0.65.
        if (highlightedParams)
            def = ColorUtils.blend(def, ColorUtils.updateAlpha(colorBg, 255), 0.65);

        int[] colors = new int[]{
                colorSelectionText,
                colorSelectionText,
                extendedParams ? colorSelectionText : def
        };

        ColorStateList csl = new ColorStateList(new int[][]{
                new int[]{
                        android.R.attr.state_pressed}, new int[]{
                        android.R.attr.state_focused}, new int[]{}}, colors);
        textView.setTextColor(csl);

        textView.append("");
    }

    private void setLayout() {
        // One book means no book list; the header shows its name instead.
        boolean showBooks = adapterBook.getCount() >= 2;
        // The reference list replaces the book and chapter area whenever the trimmed text is not
        // empty.
        boolean showReference = editTextReference.length() != 0 &&
                                editTextReference.getText().toString().trim().length() != 0;

        linearLayoutBooksChapters.setVisibility(showReference ? View.GONE : View.VISIBLE);
        listViewBooks.setVisibility(showBooks ? View.VISIBLE : View.GONE);

        separator.setVisibility(showBooks ? View.VISIBLE : View.GONE);
        // The header and its separator show only for a single book and no typed reference.
        textViewBook.setVisibility(!showBooks && !showReference ? View.VISIBLE : View.GONE);
        separatorBook.setVisibility(!showBooks && !showReference ? View.VISIBLE : View.GONE);

        listViewReferences.setVisibility(showReference ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears, unfocuses and hides the keyboard in one step; it is used by the back key, the clear
     * button and touches on the lists.
     */
    private void cancelTypingReference() {
        editTextReference.setText("", true);
        editTextReference.clearFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editTextReference.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // While a reference is typed, back only abandons the typing, and a second press leaves the
        // screen.
        if (editTextReference.getText() == null || editTextReference.length() == 0)
            super.onBackPressed();
        else
            cancelTypingReference();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the book is saved, so on restore the chapter falls back to actualChapter through
        // the default of getInt.
        outState.putInt(KEY_SELECTED_BOOK, selectedBook);
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the matcher and its results while the activity is recreated after a configuration
     * change.
     */
    private static class Data {

        private final ReferenceMatcher referenceMatcher;
        private final List<Position> matchedReferences;

        private Data(ReferenceMatcher referenceMatcher, List<Position> matchedReferences) {
            this.referenceMatcher = referenceMatcher;
            this.matchedReferences = matchedReferences;
        }

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Read back by getLastNonConfigurationInstance at the start of onCreate.
        return new Data(referenceMatcher, matchedReferences);
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit path, cancel or result, ends here, so all of them use the fade transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

}
