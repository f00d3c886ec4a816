package sk.sysara.matej.bible.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.utilities.Utils;
import sk.sysara.matej.bible.base.widget.IconableMultiAutoCompleteTextView;

/**
 * Custom layout to represent current navigation bar consisting of current bible, current chapter and filter parts.
 *
 * <ul>
 *     <li>buttonNavBible - displays title of current bible - pressing on it forwards event to activity with
 *     {@link #BUTTON_BIBLE BUTTON_BIBLE} id.</li>
 *     <li>buttonNavChapter - displays current book and chapter parts of bible. Pressing on it forwards event to {@code
 *     activity} with {@link #BUTTON_CHAPTER BUTTON_CHAPTER} id.</li>
 *     <li>buttonSearch - if {@code filterLayout == false} and not in selection mode, then the button is displayed and
 *     its press fires event to {@code activity} with {@link #BUTTON_SEARCH BUTTON_SEARCH} id.</li>
 *     <li>buttonFilter - changes its icon to {@code cancel} one, if {@code filterLayout == true}. Its press fires event
 *     to {@code activity} with {@link #BUTTON_FILTER BUTTON_FILTER} id.</li>
 *     <li>editTextFilter - shown only if {@code filterLayout == true}. It extends
 *     {@link IconableMultiAutoCompleteTextView IconableMultiAutoCompleteTextView}.</li>
 * </ul>
 *
 * <p>Current layout works with short and long click listeners, which forwards events to
 * {@link OnNavigatorBarClickListener OnNavigatorBarClickListener} interface.</p>
 */
public class NavigatorBarView extends LinearLayout {
    /**
     * {@code activity}'s id specifying pressed {@link #textViewBible} button.
     */
    public static final int BUTTON_BIBLE = 1;

    /**
     * {@code activity}'s id specifying pressed {@link #buttonChapter} button.
     */
    public static final int BUTTON_CHAPTER = 2;

    /**
     * {@code activity}'s id specifying pressed {@link #buttonSearch} button.
     */
    public static final int BUTTON_SEARCH = 3;

    /**
     * {@code activity}'s id specifying pressed {@link #buttonFilter} button.
     */
    public static final int BUTTON_FILTER = 4;

    /**
     * {@code activity}'s id specifying pressed {@link #checkBoxAll} button.
     */
    public static final int BUTTON_CHECK_ALL = 5;

    /**
     * Text view displaying current bible title.
     */
    private TextView textViewBible;

    /**
     * Text view displaying {@link #buttonChapter} layout book text.
     */
    private TextView textViewBook;

    /**
     * Text view displaying {@link #buttonChapter} layout chapter text.
     */
    private TextView textViewChapter;

    /**
     * Inflated layout for  {@link #textViewBook textViewBook} and {@link #textViewChapter textViewChapter} views.
     */
    private View buttonChapter;

    /**
     * Filter text view, shown only in filter layout.
     */
    private IconableMultiAutoCompleteTextView editTextFilter;

    /**
     * Image view reacting on clicks with {@link #BUTTON_SEARCH BUTTON_SEARCH} id.
     */
    private ImageView buttonSearch;

    /**
     * Image view, which mainly works as a {@code filter} symbol. If {@link #filterLayout filterLayout} is set to
     * {@code true}, its image resource is changed to {@code cancel} symbol.
     */
    private ImageView buttonFilter;

    /**
     * Check box representing {@code check all} functionality.
     */
    private CheckBox checkBoxAll;

    /**
     * Indicates, that {@link #buttonChapter buttonChapter} is shown.
     */
    private boolean compactLayout;

    /**
     * Indicates, that current custom view displays filter editable text view.
     */
    private boolean filterLayout;

    /**
     * Indicates, that current custom view is used by selection stuff.
     */
    private boolean selectionMode;

    /**
     * Reference for {@link OnNavigatorBarClickListener OnNavigatorBarClickListener} the view is assigned to.
     * Listener is notified on user interaction click and/or long click.
     */
    private OnNavigatorBarClickListener listener;

    /**
     * Constructor to initialize current object instance.
     *
     * @param context a {@link Context Context} referencing current instance running environment.
     */
    public NavigatorBarView(Context context) {
        super(context);
        init();
        // Runs after init, so the child views already exist when attributes are processed.
        processAttributes(null);
    }

    /**
     * Constructor to initialize current object instance.
     *
     * @param context a {@link Context Context} referencing current instance running environment.
     * @param selectionMode whether the view is used in selection mode.
     */
    public NavigatorBarView(Context context, boolean selectionMode) {
        super(context);
        // Must be set before init, because setViewsReferences reads it to choose between the check
        // box and the search button. The other constructors leave it false.
        this.selectionMode = selectionMode;
        init();
        processAttributes(null);
    }

    /**
     * Constructor processing attrs defined in xml layout for this record.
     *
     * @param context a {@link Context Context}
     * @param attrs an attributes defined in xml file for {@link NavigatorBarView NavigatorBarView}
     */
    public NavigatorBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        processAttributes(attrs);
    }

    private void init() {
        // Attaching to this makes the navigator layout the single child allowed by
        // checkIfHasChild.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.navigator_bar, this, true);
        setViewsReferences(v);
        // Runs after setViewsReferences has looked up the child views by ID.
        Utils.removeAllIds(v);
    }

    /**
     * Setter to add string value of current bible title to Text View representing button for pressing.
     *
     * @param text a text value of current bible title.
     */
    public void setBibleString(String text) {
        textViewBible.setText(text);
    }

    /**
     * Setter to add string value of current book title to Text View representing button for pressing.
     *
     * @param text a text value of current book title.
     */
    public void setBookString(String text) {
        textViewBook.setText(text);
    }

    /**
     * Setter to add string value of current chapter title to Text View representing button for pressing.
     *
     * @param text a text value of current chapter title.
     */
    public void setChapterString(String text) {
        textViewChapter.setText(text);
    }

    /**
     * Method sets current layout to compact value, showing or hiding {@link #buttonChapter buttonChapter}.
     *
     * @param compactLayout a {@code boolean} value to be set to current instance of this layout.
     */
    public void setCompactLayout(boolean compactLayout) {
        this.compactLayout = compactLayout;
        // true shows the chapter button and false removes it from layout (GONE).
        setVisibility(this.buttonChapter, compactLayout);
    }

    /**
     * {@code Setter} for {@link #filterLayout filterLayout} variable.
     *
     * @param filterLayout a {@code boolean} value indicating, if {@link #buttonFilter buttonFilter} is in
     * {@code cancel} state.
     */
    public void setFilterLayout(boolean filterLayout) {
        this.filterLayout = filterLayout;
        setVisibility(this.editTextFilter, this.filterLayout);
        // Search is shown only when the filter layout is off and not in selection mode. In
        // selection mode it stays hidden whatever the filter state.
        setVisibility(this.buttonSearch, !this.filterLayout && !selectionMode);
        this.buttonFilter.setImageResource(this.filterLayout?R.drawable.ic_action_cancel:R.drawable.ic_action_filter);
    }

    /*
     * Method to set visibility of given view.
     */
    private void setVisibility(View whichView, boolean hasToBeVisible) {
        // Visibility changes only when it differs. A hidden request turns both VISIBLE and
        // INVISIBLE into GONE.
        if(hasToBeVisible && whichView.getVisibility() != View.VISIBLE) {
            whichView.setVisibility(View.VISIBLE);
        }
        if(!hasToBeVisible && View.GONE != whichView.getVisibility()) {
            whichView.setVisibility(View.GONE);
        }
    }

    /**
     * {@code Getter} for {@link #editTextFilter editTextFilter} variable.
     *
     * @return reference to {@link #editTextFilter editTextFilter} object.
     */
    public IconableMultiAutoCompleteTextView getEditTextFilter() {
        return editTextFilter;
    }

    /**
     * {@code Getter} for {@link #checkBoxAll checkBoxAll} variable.
     *
     * @return reference to {@link #checkBoxAll checkBoxAll} object.
     */
    public CheckBox getCheckBoxAll() {
        return checkBoxAll;
    }

    /**
     * {@code Getter} for {@link #listener listener} variable.
     *
     * @return reference to {@link #listener listener} object.
     */
    public OnNavigatorBarClickListener getOnNavigatorBarClickListener() {
        return listener;
    }

    /**
     * {@code Setter} for {@link #listener listener} variable.
     *
     * @param listener reference to {@link OnNavigatorBarClickListener OnNavigatorBarClickListener} to be set
     * as current listener.
     */
    public void setOnNavigatorBarClickListener(OnNavigatorBarClickListener listener) {
        this.listener = listener;
    }

    /*
     * Method reads passed attributes for current view instance and sets current instance attribute values
     */
    private void processAttributes(AttributeSet attrs) {

    }

    /*
     * Method initializing references for child views and their listeners.
     */
    private void setViewsReferences(View v) {
        // Looked up from this rather than v; the layout was attached to this, so both reach the
        // same views.
        this.textViewBible = (TextView)findViewById(R.id.buttonNavBible);
        this.buttonChapter = findViewById(R.id.buttonNavChapter);
        this.textViewBook = (TextView)buttonChapter.findViewById(R.id.textViewNavBook);
        this.textViewChapter = (TextView)buttonChapter.findViewById(R.id.textViewNavChapter);
        this.editTextFilter = (IconableMultiAutoCompleteTextView)findViewById(R.id.editTextFilter);
        this.buttonSearch = (ImageView)findViewById(R.id.buttonSearch);
        this.buttonFilter = (ImageView)findViewById(R.id.buttonFilter);
        this.checkBoxAll = (CheckBox)findViewById(R.id.checkBoxAll);


        OnClickListener clickSelectedListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener must be set before the first click, because it is called without a
                // null check.
                listener.onClick(NavigatorBarView.this, getIdButton(v));
            }
        };

        this.textViewBible.setOnClickListener(clickSelectedListener);
        this.buttonChapter.setOnClickListener(clickSelectedListener);
        this.buttonSearch.setOnClickListener(clickSelectedListener);
        // checkBoxAll gets no click listener here; callers reach it through getCheckBoxAll.
        this.buttonFilter.setOnClickListener(clickSelectedListener);


        OnLongClickListener longClickSelectedListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Whether the long click is consumed is decided by the listener's return value.
                return listener.onLongClick(NavigatorBarView.this, getIdButton(v));
            }
        };

        this.textViewBible.setOnLongClickListener(longClickSelectedListener);
        this.buttonChapter.setOnLongClickListener(longClickSelectedListener);
        this.buttonSearch.setOnLongClickListener(longClickSelectedListener);
        this.buttonFilter.setOnLongClickListener(longClickSelectedListener);

        // Initial state only; setFilterLayout later changes the search button again.
        if(selectionMode) {
            this.checkBoxAll.setVisibility(View.VISIBLE);
            this.buttonSearch.setVisibility(View.GONE);
        } else {
            this.checkBoxAll.setVisibility(View.GONE);
            this.buttonSearch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a clicked view to its button constant, returning 0 for any other view.
     */
    private int getIdButton(View triggeredButton) {
        if(textViewBible.equals(triggeredButton)) {
            return NavigatorBarView.BUTTON_BIBLE;

        }
        if(buttonChapter.equals(triggeredButton)) {
            return NavigatorBarView.BUTTON_CHAPTER;
        }
        if(buttonSearch.equals(triggeredButton)) {
            return NavigatorBarView.BUTTON_SEARCH;
        }
        if(buttonFilter.equals(triggeredButton)) {
            return NavigatorBarView.BUTTON_FILTER;
        }
        if(checkBoxAll.equals(triggeredButton)) {
            return NavigatorBarView.BUTTON_CHECK_ALL;
        }
        return 0;
    }

    /**
     * Navigator bar view to be itself allowed to has only 1 child view.
     *
     * @param child a View to be added as a child.
     * @param width width to be set to added child;
     * @param height height ro be set to added child.
     */
    @Override
    public void addView(View child, int width, int height) {
        checkIfHasChild();
        super.addView(child, width, height);
    }

    /**
     * Navigator bar view to be itself allowed to has only 1 child view.
     *
     * @param child a View to be added as a child;
     * @param index index to place child in the children list;
     * @param params params to be assigned to new parent object.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        checkIfHasChild();
        super.addView(child, index, params);
    }

    /**
     * Navigator bar view to be itself allowed to has only 1 child view.
     *
     * @param child a View to be added as a child;
     * @param index index to place child in the children list.
     */
    @Override
    public void addView(View child, int index) {
        checkIfHasChild();
        super.addView(child, index);
    }

    /**
     * Navigator bar view to be itself allowed to has only 1 child view.
     *
     * @param child a View to be added as a child;
     * @param params params to be assigned to new parent object.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        checkIfHasChild();
        super.addView(child, params);
    }

    /**
     * Navigator bar view to be itself allowed to has only 1 child view.
     *
     * @param child a View to be added as a child.
     **/
    @Override
    public void addView(View child) {
        checkIfHasChild();
        super.addView(child);
    }

    /*Checks, if the NavigatorBarView already has any child. If so,
    * an exception is thrown.
    */
    private void checkIfHasChild() {
        // Any existing child counts, including the layout inflated by init, so any later addView
        // throws.
        if (getChildCount() != 0) {
            throw new IllegalStateException("ColorPickerView cannot has more than 1 child!");
        }
    }



    /**
     * Event handler to listen on click and long click events from the navigator bar buttons:
     * <ul>
     * <li>{@link #textViewBible buttonBible}
     * <li>{@link #buttonChapter buttonChapter}
     * <li>{@link #buttonSearch buttonSearch}
     * <li>{@link #buttonFilter buttonFilter}
     * </ul>
     */
    public interface OnNavigatorBarClickListener {

        /**
         * Callback method handling click events on navigator bar buttons.
         *
         * @param navigatorBar {@link NavigatorBarView NavigatorBarView} view pressed event is
         * assigned to.
         * @param pressedButtonId an ID representing identification of pressed button by user.
         * Here is the list:
         * <ul>
         * <li>{@link NavigatorBarView#BUTTON_BIBLE BUTTON_BIBLE}
         * <li>{@link NavigatorBarView#BUTTON_CHAPTER BUTTON_CHAPTER}
         * <li>{@link NavigatorBarView#BUTTON_SEARCH BUTTON_SEARCH}
         * <li>{@link NavigatorBarView#BUTTON_FILTER BUTTON_FILTER}
         * </ul>
         */
        void onClick(NavigatorBarView navigatorBar, int pressedButtonId);

        /**
         * Callback method handling long click events on navigator bar buttons.
         *
         * @param navigatorBar {@link NavigatorBarView NavigatorBarView} view long pressed event is
         * assigned to.
         * @param pressedButtonId an ID representing identification of pressed button by user.
         * Here is the list:
         * <ul>
         * <li>{@link NavigatorBarView#BUTTON_BIBLE BUTTON_BIBLE}
         * <li>{@link NavigatorBarView#BUTTON_CHAPTER BUTTON_CHAPTER}
         * <li>{@link NavigatorBarView#BUTTON_SEARCH BUTTON_SEARCH}
         * <li>{@link NavigatorBarView#BUTTON_FILTER BUTTON_FILTER}
         * </ul>
         * @return a {@code boolean} value indicating, if current event was consumed (true) or not (false).
         */
        boolean onLongClick(NavigatorBarView navigatorBar, int pressedButtonId);
    }
}
