/*
 * Paints a checkerboard of two colours over the canvas clip area, starting at (0,0), in fixed-size
 * cells. The constructor sets the cell size and two fill paints. draw() walks columns and rows,
 * alternating the paints. setAlpha and setColorFilter apply to both paints.
 */
package sk.sysara.matej.bible.base.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * {@link Drawable} drawing a grid of two different color squares.
 * Size of the squares may be specified.
 */
public class SquaresDrawable extends Drawable {
	
	private final Paint paint1, paint2;
	
	private int widthSquare, heightSquare;
	
	public SquaresDrawable(int width, int height, int color1, int color2) {
		widthSquare = width;
		heightSquare= height;
		
		paint1 = new Paint(); paint1.setStyle(Style.FILL); paint1.setColor(color1);
		paint2 = new Paint(); paint2.setStyle(Style.FILL); paint2.setColor(color2);
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas canvas) {
		// Flips once per column and seeds each column's row toggle, so neighbours in both
		// directions differ. For example, column x=0 paints row 0 with paint2, and column
		// x=widthSquare paints row 0 with paint1.
		boolean columnSwitcher = false;
		for (int i = 0; i < canvas.getClipBounds().right; i += widthSquare) {
			columnSwitcher = !columnSwitcher;
			boolean switcher = columnSwitcher;
			for (int j = 0; j < canvas.getClipBounds().bottom; j += heightSquare) {
				// Cells in the last column or row may run past the clip edge and are cut off by
				// the clip.
				canvas.drawRect(i, j, i + widthSquare, j + heightSquare, switcher ? paint2 : paint1);
				switcher = !switcher;
			}
			
		}
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setAlpha(int)
	 */
	@Override
	public void setAlpha(int alpha) {
		paint1.setAlpha(alpha);
		paint2.setAlpha(alpha);
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
		paint1.setColorFilter(cf);
		paint2.setColorFilter(cf);
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#getOpacity()
	 */
	@Override
	public int getOpacity() {
		// The drawable reports no fixed pixel format, since the paints' colours and alpha can be
		// anything.
		return PixelFormat.UNKNOWN;
	}

}
