/*
 * Draws a thin divider as a three-stop gradient background that fades from the background color at
 * both edges to the foreground color in the middle. Orientation comes from the orientation
 * attribute, where 1 or no attribute means horizontal. Foreground defaults to the theme's
 * colorForeground and background to transparent. Every color setter rebuilds the gradient
 * drawable, so new colors take effect immediately.
 */
package sk.sysara.matej.bible.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import sk.sysara.matej.bible.R;

public class LineView extends View {
    
    private boolean horizontal = true;
    private int foreground = 0;
    private int background = 0;
    
    public LineView(Context context) {
        super(context);
        initBackground();
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributes(attrs);
        initBackground();
    }

    public LineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        processAttributes(attrs);
        initBackground();
    }

    private void processAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LineView, 0, 0);
            // Any value other than 1 makes the line vertical.
            this.horizontal = a.getInt(R.styleable.LineView_orientation, 1) == 1;
            a.recycle();
        }
    }

    private void initBackground() {
        background = Color.argb(0, 0, 0, 0);
        TypedValue tv = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.colorForeground, tv, true);
        // Uses the theme value only when it resolves to a color int; references or other types
        // fall back to primary_text_dark.
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            foreground = tv.data;
        } else {
            foreground = getContext().getResources().getColor(android.R.color.primary_text_dark);
        }
        updateColors();
    }

    public int getForegroundColor() {
        return foreground;
    }

    public void setForegroundColor(int color) {
        this.foreground = color;
        updateColors();
    }

    public int getBackgroundColor() {
        return background;
    }

    @Override
    public void setBackgroundColor(int color) {
        this.background = color;
        updateColors();
    }
    
    public void setColors(int foreground, int background) {
        this.foreground = foreground;
        this.background = background;
        updateColors();
    }

    private void updateColors() {
        // Horizontal lines fade top to bottom, so the foreground sits along the middle row;
        // vertical lines fade left to right.
        this.setBackground(new GradientDrawable(horizontal ? GradientDrawable.Orientation.TOP_BOTTOM : GradientDrawable.Orientation.LEFT_RIGHT, new int[]{background, foreground, background}));
    }

}
