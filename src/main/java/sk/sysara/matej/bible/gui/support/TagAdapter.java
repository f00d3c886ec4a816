/*
 * Adapts a list of tags for the highlightable list base class. populateView fills each tag_row
 * with the tag's name, an optional indented description and a colour fade, and hides the row's
 * check box. Filtering builds a SearchMatcher from the filter text and keeps tags whose toString()
 * matches. Highlighting builds its helper the same way and marks matched words in the name and
 * description views.
 */
package sk.sysara.matej.bible.gui.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.utilities.HighlightableAdpater;
import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.core.data.Tag;

/**
 * Implementation of {@link HighlightableAdpater} listing tags.
 */
public class TagAdapter extends HighlightableAdpater<Tag, SearchMatcher, SearchMatcher> {
    /**
     * Read once in the constructor so that highlightViews does not look up the colour resource for
     * every row.
     */
    private final int highlightColor;

    /**
     * Constructor creating current instance of {@link TagAdapter TagAdapter} with initialization done.
     *
     * @param context a Context used for referencing data for Adapter, mostly containing data as current object instance;
     * @param items a {@link List List} of {@link Tag tags} to be used for GUI generation;
     * @param filter a filter for current adapter. Should be processed according to {@link #filterItem filterItem} method.
     */
    public TagAdapter(Context context, List<Tag> items, CharSequence filter) {
        super(context, R.layout.tag_row, items, filter);
        this.highlightColor = context.getResources().getColor(R.color.color_filter_highlight);
    }

    @Override
    protected View populateView(int position, Tag item, View view, ViewGroup parent) {
        TextView textViewName = (TextView)view.findViewById(R.id.textViewName);
        if (textViewName != null) {
            textViewName.setText(item.getName());
        }

        TextView textViewDescription = (TextView)view.findViewById(R.id.textViewDescription);
        if (textViewDescription != null) {
            // An empty description hides the view entirely with GONE, so the row collapses instead
            // of keeping a blank line; a non-empty one is prefixed with a tab to indent it under
            // the name.
            if(item.getDescription().length() > 0) {
                textViewDescription.setText("\t" + item.getDescription());
                textViewDescription.setVisibility(View.VISIBLE);
            } else {
                textViewDescription.setVisibility(View.GONE);
            }
        }

        TextView textViewColor = (TextView)view.findViewById(R.id.textViewColor);
        if (textViewColor != null) {
            // The gradient runs from the tag's colour on the left to fully transparent (alpha 0)
            // on the right.
            int[] colorsShader = {item.getColor(), Color.argb(0, 0, 0, 0)};
            GradientDrawable gradientDrawableShader = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT
                    , colorsShader);
            textViewColor.setBackground(gradientDrawableShader);
        }

        CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBoxSelectionTag);
        checkBox.setVisibility(View.GONE);

        return view;
    }

    @Override
    protected void highlightViews(int position, Tag item, View view, ViewGroup parent, CharSequence filter
            , SearchMatcher highlightHelper) {
        // Both the name and the description are highlighted, so a word found only in the
        // description is still marked.
        highlightHelper.highlightSearchedWords((TextView)view.findViewById(R.id.textViewName)
                , this.highlightColor, null);
        highlightHelper.highlightSearchedWords((TextView)view.findViewById(R.id.textViewDescription)
                , this.highlightColor, null);
    }

    @Override
    protected SearchMatcher createHighlightHelper(CharSequence filter) {
        // Delegates to createFilterHelper, so highlighting uses the same SearchMatcher settings
        // that decided which items passed the filter.
        return createFilterHelper(filter);
    }

    @Override
    protected int getIdFor(Tag tag) {
        // A null tag gets id 0 rather than throwing.
        return tag == null ? 0 : tag.getIdTag();
    }

    @Override
    protected boolean filterItem(Tag item, CharSequence filter, SearchMatcher filterHelper) {
        // Matches against toString(), so the text searched depends on how Tag renders itself, not
        // directly on its name or description.
        return filterHelper.match(item.toString());
    }

    @Override
    protected SearchMatcher createFilterHelper(CharSequence filter) {
        return new SearchMatcher(filter.toString(), SearchMatcher.EXPRESSION_MODE_WORDS_AND, SearchMatcher.EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC, false);
    }
}
