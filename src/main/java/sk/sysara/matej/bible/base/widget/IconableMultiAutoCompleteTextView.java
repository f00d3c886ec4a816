/*
 * Extends the multi-token autocomplete text field with three features: a clickable icon in the
 * right compound drawable, start/typing/finish callbacks driven by a debounce counter, and a
 * completion list built from words of supplied objects. Each text change goes through the internal
 * watcher, which raises a pending counter and posts a delayed runnable. The runnable lowers the
 * counter and reports finish only when no later change is pending. Completion words are normalized
 * with TextNormalizer, sorted, and matched by prefix against the typed token normalized the same
 * way; SpaceTokenizer splits tokens at spaces. Watchers added through the public method are
 * tracked so setText can silence them.
 */
package sk.sysara.matej.bible.base.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.utilities.FilterableAdapter;
import sk.sysara.matej.bible.base.utilities.TextNormalizer;
import sk.sysara.matej.bible.base.widget.support.Textual;

public class IconableMultiAutoCompleteTextView extends MultiAutoCompleteTextView {

    private Drawable icon = null;
    private OnClickListener listener = null;
    /**
     * Watchers registered via the public addTextChangedListener. The internal typing watcher is
     * added through super and is never in this set, so setText(text, false) leaves typing
     * callbacks active.
     */
    private Set<TextWatcher> textChangedListeners = null;
    private OnTypingListener onTypingListener = null;
    /**
     * Debounce delay in ms; setOnTypingListener checks that it lies in 0..5000.
     */
    private long timeout = 0L;
    /**
     * Count of delayEdit runs still pending; above zero means the user is mid-typing.
     */
    private int isTyping = 0;
    /**
     * Lowers the pending count, and only the run for the last change sees zero. Example: three
     * keystrokes within the timeout raise the count to 3, the runs drop it to 2, 1, 0, and
     * onFinishTyping fires once, timeout ms after the last keystroke.
     */
    private Runnable delayEdit = new Runnable() {
        @Override
        public void run() {
            isTyping--;
            if (isTyping == 0) {
                if (onTypingListener != null) onTypingListener.onFinishTyping(getText().toString());
            }
        }
    };

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (onTypingListener != null) {
                // Start is reported only when no earlier run is pending, that is, on the first
                // change after a pause.
                if (isTyping <= 0) onTypingListener.onStartTyping(s);
                onTypingListener.onTyping(s);
            }
            // Clamps a negative count back to zero before counting this change.
            if (isTyping < 0) isTyping = 0;
            isTyping++;
            // Earlier posts are not cancelled; each one decrements once, which is what the counter
            // balances.
            postDelayed(delayEdit, timeout);
        }
    };

    public IconableMultiAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public IconableMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconableMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void init() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                IconableMultiAutoCompleteTextView widget = IconableMultiAutoCompleteTextView.this;
                // Without a right drawable there is no icon to hit.
                if (widget.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                if (listener != null) {
                    // The hit zone starts one line height plus a quarter of it left of the right
                    // padding. Example: width 400, padding 16 and line height 40 give 400-16-40-10
                    // = 334, so a release with x above 334 counts as an icon click.
                    float width = widget.getWidth() - widget.getPaddingRight() - widget.getLineHeight() - widget.getLineHeight() / 4;
                    if (event.getX() > width && event.getY() > 0 && event.getY() < widget.getHeight())
                        listener.onClick(widget);
                }
                // Returns false even after a click so normal touch handling, such as cursor
                // placement, still runs.
                return false;
            }
        });
    }

    /**
     * Listen for click in compound drawable [2]-(right)
     */
    public void setOnIconClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        if (this.icon != null) {
            // Wraps the icon with a left inset of a third of the line height and sizes it to the
            // line. With line height 30 that is a 10 px gap and 40x30 bounds.
            this.icon = new InsetDrawable(this.icon, getLineHeight() / 3, 0, 0, 0);
            this.icon.setBounds(0, 0, getLineHeight() + getLineHeight() / 3, getLineHeight());
        }
        // Keeps the other three compound drawables; a null icon clears only the right one.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], this.icon, getCompoundDrawables()[3]);
    }

    /**
     * Set text change listener which lets it know when the user stops typing and also let's it know when the
     * typing actually started
     *
     * @param onTypingListener The listener
     * @param timeout          - interval in ms before deciding the user has finished typing or stopped
     */
    public void setOnTypingListener(OnTypingListener onTypingListener, long timeout) {
        if (timeout < 0 || timeout > 5000)
            throw new IllegalArgumentException("timeout has to be from interval <0,5000>");
        // Removing first keeps the watcher from being registered twice; with a null listener it
        // stays detached.
        super.removeTextChangedListener(watcher);
        this.onTypingListener = onTypingListener;
        this.timeout = timeout;
        if (onTypingListener != null) super.addTextChangedListener(watcher);
    }


    //overrides to work the logic of textChangedListeners in case user starts removing it with setText(...)
    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // Created lazily; tracking lets setText(text, false) detach these watchers for the
        // duration of the change.
        if (textChangedListeners == null) textChangedListeners = new HashSet<TextWatcher>();
        this.textChangedListeners.add(watcher);
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (this.textChangedListeners != null) this.textChangedListeners.remove(watcher);
        super.removeTextChangedListener(watcher);
    }

    @Override
    public void setText(CharSequence text, boolean notify) {
        // Detaches through super so the tracked set is not modified while it is iterated and still
        // holds every watcher to reattach.
        if (!notify && textChangedListeners != null) {
            for (TextWatcher watcher : textChangedListeners) {
                super.removeTextChangedListener(watcher);
            }
        }
        this.setText(text);
        if (!notify && textChangedListeners != null) {
            for (TextWatcher watcher : textChangedListeners) {
                super.addTextChangedListener(watcher);
            }
        }
    }


    /**
     * Set data for autocompletion, normally you should pass array containing ALL words from textView you wish to compose from...
     */
    public <T extends Textual> void setCompletionDataTextual(Collection<T> data) {
        // A set, so duplicate words across items collapse; null data yields an empty list.
        Set<String> words = new HashSet<String>();
        if (data != null) {
            for (Textual textual : data) {
                words.addAll(textual.getWords(Textual.Case.LOWER));
            }
        }
        setAdapter(words);
    }

    /**
     * Set data for autocompletion, normally you should pass all objects presented in autocomplete box, words will be extracted from their toString() method (which is used in display)
     */
    public <T> void setCompletionDataObjects(Collection<T> data) {
        Set<String> words = new HashSet<String>();
        if (data != null) {
            for (T object : data) {
                // Lowercases and splits on the same delimiters as Textual.REGEXP_SPLIT_TO_WORDS,
                // so "Hello, World!" gives hello and world. A leading delimiter produces an empty
                // token, which the length check drops later.
                words.addAll(Arrays.asList(object.toString().toLowerCase().split("[\\s\\.,?!;:\\(\\)]+")));
            }
        }
        setAdapter(words);
    }


    private void setAdapter(Set<String> words) {
        List<CompletionItem> itemsList = new ArrayList<CompletionItem>();
        for (String word : words) {
            // Only words of three or more characters become suggestions.
            if (word.length() > 2)
                itemsList.add(new CompletionItem(word, TextNormalizer.getInstance().normalize(word)));
        }
        // Sorted by normalized form, per CompletionItem.compareTo.
        Collections.sort(itemsList);
        this.setAdapter(new FilterableAdapter<CompletionItem, Object>(getContext(), R.layout.simple_auto_complete_item, itemsList, "") {

            @Override
            protected View populateView(int position, CompletionItem item, View view, ViewGroup parent) {
                TextView txt = (TextView) view.findViewById(android.R.id.text1);
                if (txt != null) {
                    txt.setText(item.original);
                }
                return view;
            }

            @Override
            protected int getIdFor(CompletionItem item) {
                return item == null ? 0 : this.getAllItems().indexOf(item);
            }

            @Override
            protected CharSequence prepareConstraint(CharSequence constraint) {
                // The typed token is lowercased and normalized the same way as the words, so
                // prefix matching compares like with like.
                return TextNormalizer.getInstance().normalize(constraint.toString().toLowerCase());
            }

            @Override
            protected boolean filterItem(CompletionItem object, CharSequence constraint, Object constraintParam) {
                return object.normalized.startsWith(constraint.toString());
            }
        });
    }

    /**
     * Treats a single space character as the only token separator; tabs and punctuation stay
     * inside tokens.
     */
    public static class SpaceTokenizer implements Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            // Walks back to just after the nearest space before the cursor, then skips any spaces
            // up to the cursor. Example: "foo ba" with cursor 6 returns 4, the start of "ba".
            while (i > 0 && text.charAt(i - 1) != ' ') {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();
            // Returns the index of the first space at or after the cursor, or the text length if
            // there is none.
            while (i < len) {
                if (text.charAt(i) == ' ') {
                    return i;
                } else {
                    i++;
                }
            }
            return len;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }
            if (i > 0 && text.charAt(i - 1) == ' ') {
                return text;
            } else {
                // Appends a space after the completed word. For Spanned input the spans are copied
                // onto the new string at the same offsets, so styling is kept.
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                    return sp;
                } else {
                    return text + " ";
                }
            }
        }
    }


    /**
     * Pairs a word as shown with its normalized form, which is used for sorting and filtering.
     */
    private static class CompletionItem implements Comparable<CompletionItem> {
        private String original = null;
        private String normalized = null;

        private CompletionItem(String original, String normalized) {
            this.original = original;
            this.normalized = normalized;
        }

        @Override
        public int compareTo(CompletionItem another) {
            return this.normalized.compareTo(another.normalized);
        }

        @Override
        public String toString() {
            // Gives the original, unnormalized word as the item's text.
            return original;
        }
    }

    /**
     * Callbacks from the typing watcher: start on the first change after a pause, typing on each
     * change, and finish with the full text after timeout ms without changes.
     */
    public interface OnTypingListener {
        public void onStartTyping(CharSequence text);

        public void onTyping(CharSequence text);

        public void onFinishTyping(CharSequence text);
    }

}
