/*
 * Keeps menu items in two views: every added item by id in a SparseArray, and the shown items in a
 * list kept sorted by each item's order. Items are created only through addItem, which registers
 * them in both. Item.setVisible moves an item into or out of the sorted list, so display positions
 * skip hidden items while id lookups still find them. An item carries either a string resource or
 * literal text, never both at once.
 */
package sk.sysara.matej.bible.base.menu;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseMenu {
    /**
     * Holds every item, hidden or not, keyed by id; SparseArray keeps its keys ascending, so
     * getItem(index) walks items by id, not by order.
     */
    private SparseArray<Item> allMenus = new SparseArray<>();
    /**
     * List of visible menus
     */
    private List<Item> visibleMenus = new ArrayList<>();

    BaseMenu() {

    }

    /**
     * The list is re-sorted after each add, and Collections.sort is stable, so items with equal
     * order keep insertion order. Example: with visible orders 10 and 30, adding order 20 gives
     * 10, 20, 30, and get(1) returns the new item.
     */
    public Item addItem(int id, int order, int textRes) {
        Item item = new Item(id, order, textRes);
        allMenus.put(id, item);
        visibleMenus.add(item);
        Collections.sort(visibleMenus);
        return item;
    }

    public Item addItem(int id, int order, CharSequence text) {
        Item item = new Item(id, order, text);
        allMenus.put(id, item);
        visibleMenus.add(item);
        Collections.sort(visibleMenus);
        return item;
    }

    /**
     * Counts hidden items too, unlike size(), which counts only visible ones.
     */
    public int getCountItems() {
        return allMenus.size();
    }

    public Item getItem(int index) {
        return allMenus.valueAt(index);
    }

    public int size() {
        return visibleMenus.size();
    }

    public Item get(int position) {
        return visibleMenus.get(position);
    }

    public Item findItem(int id) {
        return allMenus.get(id);
    }

    /**
     * List removal matches by Item.equals, that is by id, so the item leaves both collections.
     */
    public void removeById(int id) {
        visibleMenus.remove(allMenus.get(id));
        allMenus.remove(id);
    }

    public boolean hasVisibleItems() {
        return !visibleMenus.isEmpty();
    }

    /**
     * Inner class so each item can update its owning menu's visible list; the private constructors
     * mean items come only from addItem.
     */
    public class Item implements Comparable<Item> {
        private final int id;
        private final int order;
        private int icon = 0;
        private int textRes;
        private CharSequence text = null;
        private boolean visible = true;
        private boolean enabled = true;

        private Item(int id, int order, int textRes) {
            this.id = id;
            this.order = order;
            this.textRes = textRes;
        }

        private Item(int id, int order, CharSequence text) {
            this.textRes = 0;
            this.id = id;
            this.order = order;
            this.text = text;
        }

        public int getId() {
            return id;
        }

        public int getIcon() {
            return icon;
        }

        public Item setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public int getTextRes() {
            return textRes;
        }

        /**
         * Setting one text source clears the other, because the adapter prefers a nonzero textRes
         * over text.
         */
        public Item setTextRes(int textRes) {
            this.textRes = textRes;
            this.text = null;
            return this;
        }

        public CharSequence getText() {
            return text;
        }

        public Item setText(CharSequence text) {
            this.text = text;
            this.textRes = 0;
            return this;
        }

        public boolean isVisible() {
            return visible;
        }

        public Item setVisible(boolean visible) {
            // Returning early keeps an already visible item from being added to the list twice.
            if (this.visible == visible) {
                return this;
            }

            if (visible) {
                this.visible = true;
                visibleMenus.add(this);
                Collections.sort(visibleMenus);
            } else {
                this.visible = false;
                visibleMenus.remove(allMenus.get(id));
            }

            return this;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Item setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Equality is by id only, which list removal relies on.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof Item && id == ((Item) obj).id;
        }

        /**
         * Positive when this item sorts after the other; example: orders 5 and 2 give 3.
         */
        @Override
        public int compareTo(Item another) {
            return order - another.order;
        }
    }
}
