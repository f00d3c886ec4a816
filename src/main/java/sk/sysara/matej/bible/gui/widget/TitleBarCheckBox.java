package sk.sysara.matej.bible.gui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.CheckBox;

import sk.sysara.matej.bible.R;

/**
 * Check box sized for the title bar, using checked and unchecked action icons as its button drawable.
 */
public class TitleBarCheckBox extends CheckBox {
    /**
     * Constructor calling its parent constructor.
     */
    public TitleBarCheckBox(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor calling its parent constructor.
     */
    public TitleBarCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor calling its parent constructor.
     */
    public TitleBarCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Both dimensions are in pixels. size becomes the icon box and padding the inset on each
        // side.
        int size = getResources().getDimensionPixelSize(R.dimen.barSize);
        int padding = getResources().getDimensionPixelSize(R.dimen.barSizePadding);
        StateListDrawable drawable = new StateListDrawable();
        // The first matching state wins. The wildcard matches every state, so it must be added
        // after the checked state or the checked icon never shows.
        drawable.addState(new int[] {android.R.attr.state_checked}
                , getResources().getDrawable(R.drawable.ic_action_checkbox_checked));
        drawable.addState(StateSet.WILD_CARD, getResources().getDrawable(R.drawable.ic_action_checkbox_unchecked));
        setButtonDrawable(new CustomResizeDrawable(drawable, size, padding));
    }

    /**
     * Reports a fixed intrinsic size and draws the wrapped icon inset on every side. Example: size
     * 48 and padding 8 give a 48x48 box with the icon drawn in 32x32.
     */
    private static class CustomResizeDrawable extends InsetDrawable {
        private final int size;

        /**
         * Constructor calling super class' constructor {@link InsetDrawable InsetDrawable#InsetDrawable};
         *
         * @param drawable a drawable to be inset;
         * @param size an intrinsic width and height of this drawable;
         * @param space an inset applied on all sides.
         */
        public CustomResizeDrawable(Drawable drawable, int size, int space) {
            // The same inset is applied to all four sides.
            super(drawable, space);
            this.size = size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }
    }
}
