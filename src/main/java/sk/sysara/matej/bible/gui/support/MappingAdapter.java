package sk.sysara.matej.bible.gui.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.core.data.BibleMap;

/**
 * Custom {@link ArrayAdapter ArrayAdapter} for {@link MappingAdapter.BookMapping Bible Book Mappings}.
 */
public class MappingAdapter extends ArrayAdapter<MappingAdapter.BookMapping> {
    private Context context;
    private int rowLayoutId;
    private BibleMap fromBibleMap;
    private BibleMap toBibleMap;

    private ArrayAdapter<BookItem> adapterFromBook;

    /**
     * Counts getView calls in progress. While it is above zero, every row listener ignores
     * selection events, so spinner updates made during binding are not taken as user choices.
     */
    private int lockSelectionListener = 0;

    /**
     * Creates instance of {@link MappingAdapter MappingAdapter} and initializes its settings.
     *
     * @param context a context object (mostly an activity instance);
     * @param resource a resource id specifying layout definition;
     * @param fromBible a configuration for source bible;
     * @param toBible a configuration for destination bible;
     * @param mappings a mappings map (int - int representation, in which key is the book ID of {@code fromBible} and
     *                 value is the book ID of {@code toBible}).
     */
    public MappingAdapter(Context context, int resource, BibleMap fromBible, BibleMap toBible
            , HashMap<Integer, Integer> mappings) {
        super(context, resource);
        this.context = context;
        this.rowLayoutId = resource;
        this.fromBibleMap = fromBible;
        this.toBibleMap = toBible;

        // Rows are rebuilt from scratch. There is one row per destination book, kept in ascending
        // destination ID order by the TreeMap.
        clear();
        TreeMap<Integer, Integer> orderedMapping = new TreeMap<>();
        int toBooksCount = toBibleMap.getBookNames().length;
        // Destination book IDs are 1-based. Every destination book starts unmapped (-1), so a book
        // absent from mappings still gets a row.
        for(int i = 1; i <= toBooksCount; i++) {
            orderedMapping.put(i, -1);
        }
        // Entries with value -1 are skipped. Each source ID is a key only once, so each source
        // book lands on at most one row. If two source books name the same destination, whichever
        // the HashMap yields last wins.
        for(Map.Entry<Integer, Integer> bookMapping : mappings.entrySet()) {
            if(bookMapping.getValue() != -1) {
                orderedMapping.put(bookMapping.getValue(), bookMapping.getKey());
            }
        }
        // tailMap(1) drops any destination ID below 1. Example: 3 destination books and mappings
        // {1→2, 2→-1, 4→1} give rows (to 1, from 4), (to 2, from 1), (to 3, from -1).
        for(Map.Entry<Integer, Integer> bookMapping : orderedMapping.tailMap(1).entrySet()) {
            add(new BookMapping(bookMapping.getValue(), bookMapping.getKey()));
        }

        // Position 0 is the "-" placeholder with value -1, and position i holds source book i.
        // Spinner position therefore equals source book ID, which getView relies on.
        List<BookItem> spinnerValues = new ArrayList<>();
        spinnerValues.add(new BookItem("-", -1));
        for(int i = 0; i < this.fromBibleMap.getBookNames().length; i++) {
            spinnerValues.add(new BookItem(this.fromBibleMap.getBookNames()[i], i + 1));
        }
        adapterFromBook = new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_item, spinnerValues);
        adapterFromBook.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lockSelectionListener = 0;
    }

    /**
     * Method getter of current mapping configuration.
     *
     * @return a map consisting of corresponding books from src and dest bible configurations.
     */
    public HashMap<Integer, Integer> getMapping() {
        // Inverts the rows back to source→destination. Unmapped rows are left out, so an empty map
        // means nothing is mapped.
        HashMap<Integer, Integer> mappings = new HashMap<>();

        for(int i = 0; i < getCount(); i++) {
            BookMapping mapping = getItem(i);
            if(mapping.getFromBook() != -1) {
                mappings.put(mapping.getFromBook(), mapping.getToBook());
            }
        }

        return mappings;
    }

    /**
     * Keeps each source book on at most one row by clearing bookID from every row except the one
     * whose destination is selectedBook. Notifies only on a change, so the cleared rows are
     * redrawn showing "-".
     */
    private void deselectAll(int bookID, int selectedBook) {
        boolean anyChange = false;

        for(int i = 0; i < getCount(); i++) {
            BookMapping mapping = getItem(i);
            if(mapping.getFromBook() == bookID && mapping.getToBook() != selectedBook) {
                mapping.setFromBook(-1);
                anyChange = true;
            }
        }

        if(anyChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Raised before any spinner is touched and lowered at the end; the two must stay paired or
        // listeners stay blocked.
        this.lockSelectionListener++;
        View view = convertView;

        if(view == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view= vi.inflate(rowLayoutId, null);
        }

        BookMapping data = getItem(position);

        if(data != null) {
            // Adds one expected selection event for this row. The row's listener consumes it
            // instead of treating the setSelection below as a user pick.
            data.incLock();
            TextView textViewBook1 = (TextView)view.findViewById(R.id.textViewBook);
            Spinner spinnerBook = (Spinner)view.findViewById(R.id.spinnerBook);

            if(textViewBook1 != null) {
                // Destination IDs are 1-based while the names array is 0-based.
                textViewBook1.setText(toBibleMap.getBookNames()[data.toBook - 1]);
            }

            if(spinnerBook != null) {
                // A recycled view keeps its adapter, so it is only set when it differs.
                if(spinnerBook.getAdapter() != adapterFromBook) {
                    spinnerBook.setAdapter(adapterFromBook);
                }
                // -1 selects the placeholder at position 0; any other source ID is used directly
                // as the position (see constructor).
                spinnerBook.setSelection(data.fromBook == -1 ? 0 : data.fromBook);
                // A recycled spinner gets the listener of the row it now shows, so its events
                // update that row.
                spinnerBook.setOnItemSelectedListener(data.getListener());
            }
        }
        this.lockSelectionListener--;
        return view;
    }

    /**
     * Class container of src and dest bible mapping. Contains {@link android.widget.AdapterView.OnItemSelectedListener
     * OnItemSelectedListener} for each Dest Bible Book, which enable to select only one corresponding book from source
     * bible configuration.
     */
    public class BookMapping {
        /**
         * Source Bible Book ID.
         */
        private int fromBook;

        /**
         * Destination Bible Book ID
         */
        private int toBook;

        /**
         * A listener, which ensures mapping in form of select corresponding FROM book.
         */
        private AdapterView.OnItemSelectedListener listener;

        /**
         * OnItemSelectedListener might be invoked a few times calling its listener upon Spinner command.
         * The number is always corresponding to number of invocations of {@link MappingAdapter#getView getView} method.
         * So upon this candidate for locking changing book selection event should occur.
         */
        private int lock = 0;

        /**
         * Constructor for this object. Creates new instance and initializes the object.
         *
         * @param fromBook   an int from book ID value from {@link #fromBook};
         * @param toBook     an int to book ID value from {@link #toBook};
         */
        public BookMapping(int fromBook, int toBook) {
            this.fromBook = fromBook;
            this.toBook = toBook;
            this.listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter-wide lock is checked first. While a bind is in progress, the
                    // event is dropped without consuming the row lock.
                    if(lockSelectionListener <= 0) {
                        int selectedValue = ((BookItem) parent.getAdapter().getItem(position)).value;
                        if(lock > 0 && selectedValue == getFromBook()) {
                            lock--;
                        } else {
                            // Picking "-" only unmaps this row. Picking a book also removes that
                            // book from every other row.
                            setFromBook(selectedValue);
                            if(getFromBook() != -1) {
                                deselectAll(getFromBook(), getToBook());
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
        }

        /**
         * Increment operation to lock value of {@link #lock}.
         */
        public void incLock(){
            lock++;
        }

        /**
         * Getter of {@link #fromBook}.
         *
         * @return an int value indicating corresponding FROM book ID.
         */
        public int getFromBook() {
            return fromBook;
        }

        /**
         * Setter of {@link #fromBook}.
         *
         * @param fromBook an int value indicating corresponding FROM book ID to store.
         */
        public void setFromBook(int fromBook) {
            this.fromBook = fromBook;
        }

        /**
         * Getter of {@link #toBook}.
         *
         * @return an int value indicating current dest bible Book ID.
         */
        public int getToBook() {
            return toBook;
        }

        /**
         * Setter of {@link #toBook}.
         *
         * @param toBook an int value indicating current dest bible Book ID.
         */
        public void setToBook(int toBook) {
            this.toBook = toBook;
        }

        /**
         * Getter of OnItemSelectedListener listener assigned to this object, which handles Spinner selection in mapping
         * widget for each Book item defined by source bible configuration.
         *
         * @return {@link #listener}.
         */
        public AdapterView.OnItemSelectedListener getListener() {
            return listener;
        }
    }

    /**
     * Book item object is simple class container mapping transliterations of books between source and destination
     * bible configuration.
     */
    private class BookItem {
        /**
         * Text to describe underlying value.
         */
        private String text;

        /**
         * Value description. In fact int representation of book ID in Bible.
         */
        private int value;

        /**
         * Constructor creating text {@link #text text} and {@link #value value} for current object.
         *
         * @param text a value for {@link #text}
         * @param value a value for {@link #value}
         */
        private BookItem(String text, int value) {
            this.text = text;
            this.value = value;
        }

        /**
         * Returns text description of current object.
         *
         * @return {@link #text}
         */
        @Override
        public String toString() {
            // ArrayAdapter displays this text in the spinner.
            return text;
        }
    }
}
