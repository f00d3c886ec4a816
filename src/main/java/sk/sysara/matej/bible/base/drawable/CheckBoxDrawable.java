package sk.sysara.matej.bible.base.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.StateSet;

/**
 * <h1>A {@link Drawable} object handling the drawing of a CheckBoxImageView in a given context</h1>
 */
public class CheckBoxDrawable extends Drawable {
	
	/**
	 * Used when the constructor is given a non-positive width or height.
	 */
	public static final int DEFAULT_INTRINSIC_WIDTH = 32, DEFAULT_INTRINSIC_HEIGHT = 32; 

	public static final int UNCHECKED = 0;
	public static final int CHECKED   = 1;
	/**
	 * Default colours for the normal state. The background alpha 0x58 keeps it translucent.
	 */
	private static final int colorFg = Color.argb(0xff, 0x99, 0x99, 0x99), colorFgCheck = Color.argb(0xff, 0x00, 0xcd, 0xfa);
	private static final int colorBg = Color.argb(0x58, 0x00, 0x00, 0x00);
	
	private static final int colorFgPressed = Color.argb(0xff, 0xaf, 0xaf, 0xaf), colorFgCheckPressed = Color.argb(0xff, 0x32, 0xe6, 0xff);
	private static final int colorBgPressed = Color.argb(0xac, 0x3c, 0x3c, 0x3c);
	
	
	/**
	 * When disabled, the check mark uses the same colour as the frame, and the background is the
	 * same as in the normal state.
	 */
	private static final int colorFgDisable = Color.argb(0xff, 0x70, 0x70, 0x70), colorFgCheckDisable = CheckBoxDrawable.colorFgDisable;
	private static final int colorBgDisable = CheckBoxDrawable.colorBg;
	
	private final int checkBoxMode;
	
	private final int width;
	private final int height;
	/**
	 * Order is left, top, right, bottom. The array is stored as passed, not copied, so later
	 * changes to the caller's array affect drawing. It must hold at least four values, because
	 * indexes 0 to 3 are read when drawing.
	 */
	private final int[] margins;
	
	/**
	 * Either the bare background (UNCHECKED) or a background plus check layer (CHECKED).
	 */
	private Drawable ld;
	
	/**
	 * Creates a {@link CheckBoxDrawable} object in the given mode with particular foreground and background colors
	 * and with specified fixed width and height. The same foreground color is used for the frame and the check mark.
	 * Margins are set to 0 in all directions.
	 * 
	 * @param fgColor foreground color for drawn elements
	 * @param bgColor background color for drawn elements
	 * @param checkBoxMode mode to set right after creation of the object
	 * @param intrinsicWidthSquare intrinsic width of the object, if not positive #DEFAULT_INTRINSIC_WIDTH will be applied instead
	 * @param intrinsicHeightSquare intrinsic height of the object, if not positive #DEFAULT_INTRINSIC_HEIGHT will be applied instead
	 */
	public CheckBoxDrawable(int fgColor, int bgColor, final int checkBoxMode, final int intrinsicWidthSquare, final int intrinsicHeightSquare) {
		this(fgColor, fgColor, bgColor, checkBoxMode, intrinsicWidthSquare, intrinsicHeightSquare);
	}	
	
	/**
	 * Creates a {@link CheckBoxDrawable} object in the given mode with particular foreground and background colors
	 * and with specified fixed width and height. Margins are set to 0 in all directions.
	 * 
	 * @param fgColor foreground color for the frame
	 * @param fgCheckColor foreground color for the check mark
	 * @param bgColor background color for drawn elements
	 * @param checkBoxMode mode to set right after creation of the object
	 * @param intrinsicWidthSquare intrinsic width of the object, if not positive #DEFAULT_INTRINSIC_WIDTH will be applied instead
	 * @param intrinsicHeightSquare intrinsic height of the object, if not positive #DEFAULT_INTRINSIC_HEIGHT will be applied instead
	 */
	public CheckBoxDrawable(int fgColor, int fgCheckColor, int bgColor, final int checkBoxMode, final int intrinsicWidthSquare, final int intrinsicHeightSquare) {
		this(fgColor, fgCheckColor, bgColor, checkBoxMode, intrinsicWidthSquare, intrinsicHeightSquare, null);
	}	
	
	/**
	 * Creates a {@link CheckBoxDrawable} object in the given mode with particular foreground and background colors
	 * and with specified fixed width and height.
	 * 
	 * @param fgColor foreground color for the frame
	 * @param fgCheckColor foreground color for the check mark
	 * @param bgColor background color for drawn elements
	 * @param checkBoxMode mode to set right after creation of the object
	 * @param intrinsicWidthSquare intrinsic width of the object, if not positive #DEFAULT_INTRINSIC_WIDTH will be applied instead
	 * @param intrinsicHeightSquare intrinsic height of the object, if not positive #DEFAULT_INTRINSIC_HEIGHT will be applied instead
	 * @param customMargins custom margin for drawing in following order: left, top, right, bottom; null means 0 in all directions
	 */
	public CheckBoxDrawable(int fgColor, int fgCheckColor, int bgColor, final int checkBoxMode, final int intrinsicWidthSquare, final int intrinsicHeightSquare, final int[] customMargins) {
		this.checkBoxMode = checkBoxMode;
		
		width = intrinsicWidthSquare > 0 ? intrinsicWidthSquare : DEFAULT_INTRINSIC_WIDTH;
		height = intrinsicHeightSquare > 0 ? intrinsicHeightSquare : DEFAULT_INTRINSIC_HEIGHT;
		// A null customMargins becomes four zeros, so the draw code can index margins without a
		// null check.
		margins = customMargins == null ? new int[] { 0, 0, 0, 0 } : customMargins;
		
        final BgShapeDrawable backgroundShape = new BgShapeDrawable(fgColor, bgColor);
		
		// Any checkBoxMode other than UNCHECKED or CHECKED leaves ld null, so only these two
		// values may be passed.
		switch(checkBoxMode) {
		case UNCHECKED:
			ld = backgroundShape;
			break;
		case CHECKED:
			
			// The check path sits in a 120 x 100 box; after the offset its points are (34,44),
			// (51,64) and (86,29). The short stroke goes down-right and the long stroke goes
			// up-right.
			Path path = new Path(); path.moveTo(-26f, -6f); path.lineTo(-9f, 14f); path.lineTo(+26f, -21f); path.offset(60f , 50f);
			final CheckShapeDrawable checkShape = new CheckShapeDrawable(new PathShape(path, 120f, 100f), fgCheckColor, 14.5f);

		    // The background is layer 0 so that the check mark paints over it.
		    Drawable[] ds = new Drawable[2];
		    ds[0] = backgroundShape;
		    ds[1] = checkShape;
		    
		    this.ld = new LayerDrawable(ds);
			break;
		}
		
	}

	
	/**
	 * Returns a StateListDrawable that can be used as selector for checkbox on click events.
	 * Drawable has specific width and height, with the same margin in all directions.
	 * 
	 * @param intrinsicWidthSquare intrinsic width
	 * @param intrinsicHeightSquare intrinsic height
	 * @param margin margin used in all directions
	 * @return StateListDrawable containing various states of checkbox
	 */
	public static Drawable getSelectorDrawable(final int intrinsicWidthSquare, final int intrinsicHeightSquare, final int margin) {
		return getSelectorDrawable(intrinsicWidthSquare, intrinsicHeightSquare, new int[] { margin, margin, margin, margin });
	}
	
	
	/**
	 * Returns a StateListDrawable that can be used as selector for checkbox on click events.
	 * Drawable has specific width, height and margins.
	 * 
	 * @param intrinsicWidthSquare intrinsic width
	 * @param intrinsicHeightSquare intrinsic height
	 * @param margins custom margins for checkboxes
	 * @return StateListDrawable containing various states of checkbox
	 */
	public static Drawable getSelectorDrawable(final int intrinsicWidthSquare, final int intrinsicHeightSquare, final int[] margins) {
        return getSelectorDrawable(colorFg, colorFgCheck, colorBg, colorFgPressed, colorFgCheckPressed, colorBgPressed, colorFgDisable, colorFgCheckDisable, colorBgDisable, intrinsicWidthSquare, intrinsicHeightSquare, margins);
	}
	
	
	/**
	 * Returns a StateListDrawable that can be used as selector for checkbox on click events.
	 * Drawable has specific width and height, with the same margin in all directions.
	 * 
	 * @param colorFg color of drawn object
	 * @param colorFgPressed color of drawn object for pressed and focused states
	 * @param colorFgDisabled color of drawn object for disabled state
	 * @param intrinsicWidthSquare intrinsic width
	 * @param intrinsicHeightSquare intrinsic height
	 * @param margin margin used in all directions
	 * @return StateListDrawable containing various states of checkbox
	 */
	public static Drawable getSelectorDrawable(int colorFg, int colorFgPressed, int colorFgDisabled, final int intrinsicWidthSquare, final int intrinsicHeightSquare, final int margin) {
		return getSelectorDrawable(colorFg, colorFgPressed, colorFgDisabled, intrinsicWidthSquare, intrinsicHeightSquare, new int[] { margin, margin, margin, margin });
	}
	
	
	/**
	 * Returns a StateListDrawable that can be used as selector for checkbox on click events.
	 * Drawable has specific width, height and margins.
	 * 
	 * @param colorFg color of drawn object
	 * @param colorFgPressed color of drawn object for pressed and focused states
	 * @param colorFgDisabled color of drawn object for disabled state
	 * @param intrinsicWidthSquare intrinsic width
	 * @param intrinsicHeightSquare intrinsic height
	 * @param margins custom margins for checkboxes
	 * @return StateListDrawable containing various states of checkbox
	 */
	public static Drawable getSelectorDrawable(int colorFg, int colorFgPressed, int colorFgDisabled, final int intrinsicWidthSquare, final int intrinsicHeightSquare, final int[] margins) {
        return getSelectorDrawable(colorFg, colorFg, colorFgPressed, colorFgPressed, colorFgDisabled, colorFgDisabled, intrinsicWidthSquare, intrinsicHeightSquare, margins);
	}
    
    /**
     * Returns a StateListDrawable that can be used as selector for checkbox on click events.
     * Drawable has specific width, height and margins. Default background colors are used.
     * 
     * @param colorFgUnchecked     color of drawn frame
     * @param colorFgChecked       color of drawn check mark
     * @param colorFgPressed       color of drawn frame for pressed and focused states
     * @param colorFgChcekPressed  color of drawn check mark for pressed and focused states
     * @param colorFgDisabled      color of drawn frame for disabled state
     * @param colorFgChcekDisabled color of drawn check mark for disabled state
     * @param intrinsicWidthSquare intrinsic width
     * @param intrinsicHeightSquare intrinsic height
     * @param margins custom margins for checkboxes
     * @return StateListDrawable containing various states of checkbox
     */
    public static Drawable getSelectorDrawable(int colorFgUnchecked, int colorFgChecked, final int colorFgPressed, final int colorFgChcekPressed, final int colorFgDisabled, final int colorFgChcekDisabled, final int intrinsicWidthSquare, final int intrinsicHeightSquare, final int[] margins) {
        return getSelectorDrawable(colorFgUnchecked, colorFgChecked, colorBg, colorFgPressed, colorFgChcekPressed, colorBgPressed, colorFgDisabled, colorFgChcekDisabled, colorBgDisable, intrinsicWidthSquare, intrinsicHeightSquare, margins);
    }
	
	/**
	 * Returns a StateListDrawable that can be used as selector for checkbox on click events.
	 * Drawable has specific width, height and margins.
	 * 
	 * @param colorFgUnchecked color of drawn frame
	 * @param colorFgChecked color of drawn check mark
	 * @param colorBg background color of drawn checkbox
	 * @param colorFgPressed color of drawn frame for pressed and focused states
	 * @param colorFgChecPressed color of drawn check mark for pressed and focused states
	 * @param colorBgPressed background color for pressed and focused states
	 * @param colorFgDisabled color of drawn frame for disabled state
	 * @param colorFgChecDisabled color of drawn check mark for disabled state
	 * @param colorBgDisabled background color for disabled state
	 * @param intrinsicWidthSquare intrinsic width
	 * @param intrinsicHeightSquare intrinsic height
	 * @param margins custom margins for checkboxes
	 * @return StateListDrawable containing various states of checkbox
	 */
	public static Drawable getSelectorDrawable(final int colorFgUnchecked, final int colorFgChecked, final int colorBg, final int colorFgPressed, final int colorFgChecPressed, final int colorBgPressed, final int colorFgDisabled, final int colorFgChecDisabled, final int colorBgDisabled, final int intrinsicWidthSquare, final int intrinsicHeightSquare, final int[] margins) {
        // StateListDrawable picks the first entry whose state set matches, so the order of the
        // entries below decides precedence. A negated attribute means that state must be absent.
        StateListDrawable result = new StateListDrawable();

        // Disabled entries come first, so a disabled checkbox keeps its disabled look even while
        // focused or pressed.
        result.addState(new int[] { -android.R.attr.state_checked, -android.R.attr.state_enabled}, new CheckBoxDrawable(colorFgDisabled, colorFgChecDisabled, colorBgDisabled, CheckBoxDrawable.UNCHECKED, intrinsicWidthSquare, intrinsicHeightSquare, margins));
        result.addState(new int[] {  android.R.attr.state_checked, -android.R.attr.state_enabled}, new CheckBoxDrawable(colorFgDisabled, colorFgChecDisabled, colorBgDisabled, CheckBoxDrawable.CHECKED  , intrinsicWidthSquare, intrinsicHeightSquare, margins));
        
        // Focused and pressed use identical colours. Either state gives the pressed look.
        result.addState(new int[] { -android.R.attr.state_checked,  android.R.attr.state_focused}, new CheckBoxDrawable(colorFgPressed, colorFgChecPressed, colorBgPressed, CheckBoxDrawable.UNCHECKED, intrinsicWidthSquare, intrinsicHeightSquare, margins));
        result.addState(new int[] {  android.R.attr.state_checked,  android.R.attr.state_focused}, new CheckBoxDrawable(colorFgPressed, colorFgChecPressed, colorBgPressed, CheckBoxDrawable.CHECKED  , intrinsicWidthSquare, intrinsicHeightSquare, margins));
        
        result.addState(new int[] { -android.R.attr.state_checked,  android.R.attr.state_pressed}, new CheckBoxDrawable(colorFgPressed, colorFgChecPressed, colorBgPressed, CheckBoxDrawable.UNCHECKED, intrinsicWidthSquare, intrinsicHeightSquare, margins));
        result.addState(new int[] {  android.R.attr.state_checked,  android.R.attr.state_pressed}, new CheckBoxDrawable(colorFgPressed, colorFgChecPressed, colorBgPressed, CheckBoxDrawable.CHECKED  , intrinsicWidthSquare, intrinsicHeightSquare, margins));
        
        // Enabled entries with no focus or press fall through to these two entries.
        result.addState(new int[] { -android.R.attr.state_checked                               }, new CheckBoxDrawable(colorFgUnchecked, colorFgChecked, colorBg, CheckBoxDrawable.UNCHECKED, intrinsicWidthSquare, intrinsicHeightSquare, margins));
        result.addState(new int[] {  android.R.attr.state_checked                               }, new CheckBoxDrawable(colorFgUnchecked, colorFgChecked, colorBg, CheckBoxDrawable.CHECKED  , intrinsicWidthSquare, intrinsicHeightSquare, margins));
        // Fallback for state sets that carry no checked attribute at all. It shows the normal
        // unchecked look.
        result.addState(StateSet.WILD_CARD, new CheckBoxDrawable(colorFgUnchecked, colorFgChecked, colorBg, CheckBoxDrawable.UNCHECKED, intrinsicWidthSquare, intrinsicHeightSquare, margins));
        
        return result;
    }
	
	
	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#getIntrinsicWidth()
	 */
	@Override
	public int getIntrinsicWidth() {
		return width;
	}
	
	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#getIntrinsicHeight()
	 */
	@Override
	public int getIntrinsicHeight() {
		return height;
	}
	
	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setBounds(int, int, int, int)
	 */
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// The inner drawable keeps its own bounds, and its onDraw methods size everything from
		// getBounds(). Bounds are therefore mirrored to ld, or it would draw at the size it had
		// before.
		super.setBounds(left, top, right, bottom);
		ld.setBounds(left, top, right, bottom);
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas canvas) {
		ld.draw(canvas);
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#getOpacity()
	 */
	@Override
	public int getOpacity() {
		return ld.getOpacity();
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setAlpha(int)
	 */
	@Override
	public void setAlpha(int alpha) {
		ld.setAlpha(alpha);
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
		ld.setColorFilter(cf);
	}
	
	
	
	/**
	 * <h1>{@link ShapeDrawable} handling drawing of the background of a CheckBoxDrawable</h1>
	 */
	private class BgShapeDrawable extends ShapeDrawable {
		
		/**
		 * Each BgShapeDrawable keeps its own alpha values and paints, while margins come from the
		 * enclosing CheckBoxDrawable.
		 */
		private final float stdShapeWidth = .125f; //stroke width relative to the drawable width
		
		private final Paint fillpaint, strokepaint;
		private final int alphaFg, alphaBg;
		
		/**
		 * Creates a {@link BgShapeDrawable} with specified rectangular shape
		 * 
		 * @param fgColor color of the frame
		 * @param bgColor color of the fill
		 */
		public BgShapeDrawable(int fgColor, int bgColor) {
			super(new RoundRectShape(new float[] {0f,0f,0f,0f,0f,0f,0f,0f}, null, null)); //just rectangular shape
			
			// The colours' own alphas are kept, so that setAlpha can scale them rather than
			// replace them.
			alphaFg = Color.alpha(fgColor); alphaBg = Color.alpha(bgColor);
			
			fillpaint = new Paint(getPaint());
			fillpaint.setStyle(Style.FILL_AND_STROKE);
			fillpaint.setColor(bgColor);
			
			strokepaint = new Paint(fillpaint);
			strokepaint.setStyle(Style.STROKE);
			strokepaint.setColor(fgColor);
		}
		
		/* (non-Javadoc)
		 * @see android.graphics.drawable.ShapeDrawable#setAlpha(int)
		 */
		@Override
		public void setAlpha(int alpha) {
			super.setAlpha(alpha);
			// Scales each colour's alpha by the requested alpha instead of overwriting it, so a
			// translucent background stays relatively translucent. For example, a background alpha
			// of 0x58 = 88 with setAlpha(128) gives 88 * 128/255, which is 44.
			strokepaint.setAlpha((int)(alphaFg*(((float)alpha)/0xff)));
			fillpaint.setAlpha((int)(alphaBg*(((float)alpha)/0xff)));
		}

		/* (non-Javadoc)
		 * @see android.graphics.drawable.ShapeDrawable#onDraw(android.graphics.drawable.shapes.Shape, android.graphics.Canvas, android.graphics.Paint)
		 */
		@Override
		protected void onDraw(final Shape shape, final Canvas canvas, final Paint paint) {
			// For a width of 32 the stroke is 32 * 0.125 = 4. With a left margin of 2, the left
			// edge maps to 2 + 4/2 = 4 and the right edge maps to 32 - 2 - 2 = 28. The half stroke
			// keeps the frame inside the margins.
			final float shapeWidth = getBounds().width()*stdShapeWidth;
			
			final Matrix matrix = new Matrix();
			
			// The mapping starts at 0, not at bounds.left, so it assumes the bounds start at the
			// origin.
			matrix.setRectToRect(new RectF(0, 0, getBounds().width(), getBounds().height()), 
				new RectF(margins[0]+shapeWidth/2, margins[1]+shapeWidth/2, 
						  getBounds().width() - shapeWidth/2 - margins[2], getBounds().height() - shapeWidth/2 - margins[3]), ScaleToFit.FILL);
			canvas.concat(matrix);
			
			strokepaint.setStrokeWidth(shapeWidth);
			fillpaint.setStrokeWidth(shapeWidth);
			// The fill is drawn first and the stroke second, so the frame lies over the edge of
			// the fill.
			shape.draw(canvas, fillpaint);
			shape.draw(canvas, strokepaint);
			
		}
		
	}

	
	/**
	 * <h1>{@link ShapeDrawable} handling drawing of a {@link CheckBoxDrawable} in CHECKED state</h1>
	 */
	private class CheckShapeDrawable extends ShapeDrawable {
		
		private final Paint strokepaint;
		private final int alphaFg;
		
		/**
		 * Creates a {@link CheckShapeDrawable} with specified path shape, color and stroke width
		 * 
		 * @param shape shape to draw
		 * @param color color of the shape
		 * @param strokeSize width of strokes to use for drawing the shape
		 */
		public CheckShapeDrawable(Shape shape, int color, float strokeSize) {
			super(shape);
			
			alphaFg = Color.alpha(color);
			
			strokepaint = new Paint(getPaint());
			strokepaint.setStyle(Style.STROKE);
			strokepaint.setStrokeWidth(strokeSize);
			strokepaint.setColor(color);
			
		}
		
		/* (non-Javadoc)
		 * @see android.graphics.drawable.ShapeDrawable#setAlpha(int)
		 */
		@Override
		public void setAlpha(int alpha) {
			super.setAlpha(alpha);
			// Same scaling as the background: the check colour's own alpha times alpha/255.
			strokepaint.setAlpha((int)(alphaFg*(((float)alpha)/0xff)));
		}
		
		/* (non-Javadoc)
		 * @see android.graphics.drawable.ShapeDrawable#onDraw(android.graphics.drawable.shapes.Shape, android.graphics.Canvas, android.graphics.Paint)
		 */
		@Override
		protected void onDraw(final Shape shape, final Canvas canvas, final Paint paint) {
			final Matrix matrix = new Matrix();
			// The check mark is inset by the margins only. Its stroke width is set in the
			// constructor rather than derived from the bounds.
			matrix.setRectToRect(new RectF(0, 0, getBounds().width(), getBounds().height()), 
				new RectF(margins[0], margins[1], 
						  getBounds().width()-margins[2], getBounds().height()-margins[3]), ScaleToFit.FILL);
			canvas.concat(matrix);
			shape.draw(canvas, strokepaint);
			
		}
		
	}
	
}
