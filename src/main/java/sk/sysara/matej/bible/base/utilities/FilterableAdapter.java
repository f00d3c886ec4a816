package sk.sysara.matej.bible.base.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * List adapter that holds all its items and shows those that pass the current filter. Rows are
 * inflated from one layout; subclasses fill them in and decide which items pass.
 *
 * @param <T> type of the items
 * @param <P> type of the helper that the subclass builds once per filter pass
 */
public abstract class FilterableAdapter<T, P> extends BaseAdapter implements Filterable {

    private final Context context;
    private final int rowLayoutRes;
    private final LayoutInflater inflater;

    /**
     * All items, whatever the filter; guarded by itself, because filtering reads it on a
     * background thread.
     */
    private final List<T> allItems;
    /**
     * The items that passed the current filter, in the order of allItems.
     */
    private List<T> items;
    /**
     * The current filter text, after prepareConstraint.
     */
    private CharSequence filterText;
    private Filter filter;

    /**
     * @param context      context for inflating rows
     * @param rowLayoutRes layout of one row
     * @param items        all items; the adapter keeps its own list of them
     * @param filter       initial filter text, copied and applied at once
     */
    public FilterableAdapter(Context context, int rowLayoutRes, List<T> items, CharSequence filter) {
        this.context = context;
        this.rowLayoutRes = rowLayoutRes;
        this.inflater = LayoutInflater.from(context);
        this.allItems = new ArrayList<T>(items);
        this.filterText = prepareConstraint(filter == null ? "" : filter.toString());
        this.items = filterItems(new ArrayList<T>(this.allItems), this.filterText);
    }

    /**
     * Fills a row in with the item.
     *
     * @return the row view to show
     */
    protected abstract View populateView(int position, T item, View view, ViewGroup parent);

    /**
     * Called once for each newly inflated row, before {@link #populateView}, e.g. to attach a
     * view holder.
     *
     * @return the row view to use from now on
     */
    protected View initialPopulateView(int position, T item, View view, ViewGroup parent) {
        return view;
    }

    /**
     * @return id of the item, also for null
     */
    protected abstract int getIdFor(T item);

    /**
     * @param helper the helper from {@link #createFilterHelper}; may be null
     * @return whether the item passes the non-empty filter
     */
    protected abstract boolean filterItem(T item, CharSequence filter, P helper);

    /**
     * Creates the helper for one filter pass.
     */
    protected P createFilterHelper(CharSequence filter) {
        return null;
    }

    /**
     * Turns the filter text into the form {@link #filterItem} expects.
     */
    protected CharSequence prepareConstraint(CharSequence constraint) {
        return constraint;
    }

    /**
     * Called after the results of a filter pass are shown.
     */
    protected void onFinishFiltering(CharSequence filter) {
    }

    /**
     * Returns the items that pass the filter; an empty filter passes all.
     */
    private List<T> filterItems(List<T> source, CharSequence filter) {
        if (filter.length() == 0) {
            return source;
        }
        P helper = createFilterHelper(filter);
        List<T> result = new ArrayList<T>();
        for (T item : source) {
            if (filterItem(item, filter, helper)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Applies the current filter again to all items and refreshes the views.
     */
    private void refilter() {
        synchronized (allItems) {
            items = filterItems(new ArrayList<T>(allItems), filterText);
        }
        notifyDataSetChanged();
    }

    /**
     * The current filter text, after prepareConstraint.
     */
    CharSequence getFilterText() {
        return filterText;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getIdFor(getItem(position));
    }

    /**
     * Position of the item among the shown items, or -1.
     */
    public int getPosition(T item) {
        return items.indexOf(item);
    }

    /**
     * All items, whatever the filter.
     */
    public List<T> getAllItems() {
        return allItems;
    }

    /**
     * Number of all items, whatever the filter.
     */
    public int getCountOriginal() {
        return allItems.size();
    }

    /**
     * The shown item with the id, or null.
     */
    public T getItemById(int id) {
        for (T item : items) {
            if (getIdFor(item) == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * The item with the id, shown or not, or null.
     */
    public T getOriginalItemById(int id) {
        for (T item : allItems) {
            if (getIdFor(item) == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Removes the item with the id from all and shown items.
     */
    public void removeById(int id) {
        T item = getOriginalItemById(id);
        if (item != null) {
            synchronized (allItems) {
                allItems.remove(item);
            }
            items.remove(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends the item; it is shown if it passes the current filter.
     */
    public void add(T item) {
        synchronized (allItems) {
            allItems.add(item);
        }
        refilter();
    }

    /**
     * Removes all items.
     */
    public void clear() {
        synchronized (allItems) {
            allItems.clear();
        }
        items = new ArrayList<T>();
        notifyDataSetChanged();
    }

    /**
     * Sorts all items; null sorts them by their natural order.
     */
    public void sort(Comparator<? super T> comparator) {
        synchronized (allItems) {
            allItems.sort(comparator);
        }
        refilter();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(rowLayoutRes, parent, false);
            view = initialPopulateView(position, item, view, parent);
        }
        return populateView(position, item, view, parent);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    CharSequence prepared = prepareConstraint(constraint == null ? "" : constraint.toString());
                    List<T> source;
                    synchronized (allItems) {
                        source = new ArrayList<T>(allItems);
                    }
                    Filtered filtered = new Filtered(prepared, filterItems(source, prepared));
                    FilterResults results = new FilterResults();
                    results.values = filtered;
                    results.count = filtered.items.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    Filtered filtered = (Filtered) results.values;
                    filterText = filtered.filter;
                    items = filtered.items;
                    notifyDataSetChanged();
                    onFinishFiltering(constraint);
                }
            };
        }
        return filter;
    }

    /**
     * Result of one filter pass: the prepared filter text and the items that passed it.
     */
    private class Filtered {
        private final CharSequence filter;
        private final List<T> items;

        private Filtered(CharSequence filter, List<T> items) {
            this.filter = filter;
            this.items = items;
        }
    }
}
