package sk.sysara.matej.bible.base.widget.support;

/**
 * Spinner entry: an id for the code and a text for the user.
 */
public class SpinnerItem {

    private final int id;
    private final String text;

    public SpinnerItem(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * The text, which the spinner shows.
     */
    @Override
    public String toString() {
        return text;
    }
}
