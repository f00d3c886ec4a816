package sk.sysara.matej.bible.base.utilities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * {@link FilterableAdapter} that also marks what the current filter matched in each shown row.
 *
 * @param <T> type of the items
 * @param <P> type of the helper for filtering
 * @param <H> type of the helper for highlighting, built once per filter text
 */
public abstract class HighlightableAdpater<T, P, H> extends FilterableAdapter<T, P> {

    /**
     * The filter text that highlightHelper was built for.
     */
    private CharSequence highlightFilter;
    private H highlightHelper;

    public HighlightableAdpater(Context context, int rowLayoutRes, List<T> items, CharSequence filter) {
        super(context, rowLayoutRes, items, filter);
    }

    /**
     * Marks the matches of the non-empty filter in a populated row.
     */
    protected abstract void highlightViews(int position, T item, View view, ViewGroup parent, CharSequence filter,
                                           H helper);

    /**
     * Creates the helper for highlighting with the filter text.
     */
    protected abstract H createHighlightHelper(CharSequence filter);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        CharSequence filter = getFilterText();
        if (filter.length() > 0) {
            if (filter != highlightFilter) {
                highlightHelper = createHighlightHelper(filter);
                highlightFilter = filter;
            }
            highlightViews(position, getItem(position), view, parent, filter, highlightHelper);
        }
        return view;
    }
}
