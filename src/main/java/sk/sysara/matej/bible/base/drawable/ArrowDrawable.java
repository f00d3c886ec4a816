/*
 * Draws a rounded, outlined background square and, unless the type is ARROW_HIDE, a filled chevron
 * over it. The constructor builds one delegate Drawable: either the background alone, or a
 * LayerDrawable stacking background and arrow. draw() rotates the canvas for ARROW_DOWN, resets
 * the delegate bounds from the stored size and hands drawing to it. Both inner shape drawables
 * size themselves from the canvas clip bounds, not from their own bounds, and share
 * stdShapeMargin.
 */
package sk.sysara.matej.bible.base.drawable;

import android.graphics.Canvas;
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
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * <h1>{@link Drawable} object handling the drawing of an arrow in a given context</h1>
 */
public class ArrowDrawable extends Drawable {
	
	/**
	 * ARROW_UP and ARROW_DOWN build the same upward chevron; only draw() turns it for ARROW_DOWN.
	 */
	public static final int ARROW_UP = 0;
	public static final int ARROW_DOWN = 1;
	public static final int ARROW_HIDE = 2;
	
	/**
	 * Fraction of the clip width kept free around each shape, read by both inner drawables.
	 */
	private final float stdShapeMargin = 0.15f;
	
	private final int arrowType;
	private Drawable delegate;
	/**
	 * Stay -1 unless the sized constructor runs; draw() applies them to the delegate on every
	 * call.
	 */
	private int width = -1, height = -1;
	
	public ArrowDrawable(int colorBg, int colorFg, final int arrowType) {
		this.arrowType = arrowType;
		
		// Each of the four corners gets x and y radii of 10, with no inner cutout.
		RoundRectShape rr= new RoundRectShape(new float[] {10f, 10f, 10f, 10f, 10f, 10f, 10f, 10f}, null, null);
		final BgShapeDrawable backgroundShape = new BgShapeDrawable(rr, colorBg, colorFg);
		
		switch(arrowType) {
		case ARROW_HIDE:
			delegate = backgroundShape;
			break;
		case ARROW_DOWN:
		case ARROW_UP:
			
			// After the offset the points are (30,90), (72,30), (114,90), so the apex is
			// horizontally centred in the 144x120 space that PathShape scales to the resized
			// shape.
			Path path = new Path(); path.moveTo(-42f, 30f); path.lineTo(0f, -30f); path.lineTo(+42f, 30f); path.offset(72f, 60f);
			// The paint uses Style.FILL, so the open path is filled as a triangle.
			final ArrowShapeDrawable arrowShape = new ArrowShapeDrawable(new PathShape(path, 144f, 120f), colorFg, 2);

		    Drawable[] ds = new Drawable[2];
		    ds[0] = backgroundShape;
		    ds[1] = arrowShape;
		    
		    // LayerDrawable draws the array in order, so the arrow lands on top of the background.
		    delegate = new LayerDrawable(ds);
			break;
		}
		
		
		
	}
	
	public ArrowDrawable(int colorBg, int colorFg, final int arrowType, int width, int height) {
		this.width = width;
		this.height = height;
		this.arrowType = arrowType;
		
        RoundRectShape rr= new RoundRectShape(new float[] {10f, 10f, 10f, 10f, 10f, 10f, 10f, 10f}, null, null);
        
        final BgShapeDrawable backgroundShape = new BgShapeDrawable(rr, colorBg, colorFg);
        backgroundShape.setIntrinsicWidth(width); backgroundShape.setIntrinsicHeight(height);
        
        switch(arrowType) {
        case ARROW_HIDE:
            delegate = backgroundShape;
            break;
        case ARROW_DOWN:
        case ARROW_UP:
        
            Path path = new Path(); path.moveTo(-42f, 30f); path.lineTo(0f, -30f); path.lineTo(+42f, 30f); path.offset(72f, 60f);
            final ArrowShapeDrawable arrowShape = new ArrowShapeDrawable(new PathShape(path, 144f, 120f), colorFg, 2);
            arrowShape.setIntrinsicWidth(width); arrowShape.setIntrinsicHeight(height);
            
            Drawable[] ds = new Drawable[2];
            ds[0] = backgroundShape;
            ds[1] = arrowShape;
            
            delegate = new LayerDrawable(ds);
            break;
        }       
        
        // draw() resets these bounds anyway; setting them here gives the delegate a size before
        // the first draw.
        delegate.setBounds(0, 0, width, height);
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas canvas) {
		// Rotating 180 degrees about the clip centre before delegate.draw turns the chevron to
		// point down; the background is inset equally on all sides, so it looks the same either
		// way.
		if (arrowType == ARROW_DOWN) {
			canvas.rotate(180, canvas.getClipBounds().right/2, canvas.getClipBounds().bottom/2);
		}
		delegate.setBounds(0, 0, width, height);
		delegate.draw(canvas);
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#getOpacity()
	 */
	@Override
	public int getOpacity() {
		return delegate.getOpacity();
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setAlpha(int)
	 */
	@Override
	public void setAlpha(int alpha) {
		// Reaches the inner drawables' own setAlpha overrides, which are what change their private
		// paints.
		delegate.setAlpha(alpha);
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
		delegate.setColorFilter(cf);
	}
	
	
	
	private class BgShapeDrawable extends ShapeDrawable {
		
		/**
		 * Stroke width as a fraction of the clip width.
		 */
		private final float stdShapeWidth = .1f;
		
		private final Paint fillpaint, strokepaint;
		
		public BgShapeDrawable(Shape s, int bgColor, int fgColor) {
			super(s);
			
			// Starts from a copy of the ShapeDrawable's paint, so other paint settings carry over.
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
			// onDraw ignores the paint it is given and draws with these two, so alpha has to be
			// set on them directly.
			super.setAlpha(alpha);
			fillpaint.setAlpha(alpha);
			strokepaint.setAlpha(alpha);
		}

		/* (non-Javadoc)
		 * @see android.graphics.drawable.ShapeDrawable#onDraw(android.graphics.drawable.shapes.Shape, android.graphics.Canvas, android.graphics.Paint)
		 */
		@Override
		protected void onDraw(final Shape shape, final Canvas canvas, final Paint paint) {
			shape.resize(canvas.getClipBounds().right, canvas.getClipBounds().bottom);
			final float shapeWidth = canvas.getClipBounds().right*stdShapeWidth;
			final float shapeMargin = canvas.getClipBounds().right*stdShapeMargin;
			
			final Matrix matrix = new Matrix();
			// The inset is half of stroke plus margin on each side. For a clip width of 100, the
			// stroke is 10 and the margin is 15, so the outline runs from 12.5 to 87.5 and the
			// stroke's outer edge reaches 7.5.
			matrix.setRectToRect(new RectF(0, 0, canvas.getClipBounds().right, canvas.getClipBounds().bottom), 
				new RectF((shapeMargin+shapeWidth)/2, (shapeMargin+shapeWidth)/2, 
						  canvas.getClipBounds().right-((shapeMargin+shapeWidth)/2), canvas.getClipBounds().bottom-((shapeMargin+shapeWidth)/2)), ScaleToFit.FILL);
			canvas.concat(matrix);
			
			strokepaint.setStrokeWidth(shapeWidth);
			fillpaint.setStrokeWidth(shapeWidth);
			// Fill goes first so the outline stroke is painted over its edge.
			shape.draw(canvas, fillpaint);
			shape.draw(canvas, strokepaint);
			
		}
		
	}
	
	private class ArrowShapeDrawable extends ShapeDrawable {
		
		private final Paint strokepaint;
		
		public ArrowShapeDrawable(Shape s, int fgColor, int strokeSize) {
			super(s);
			
			strokepaint = new Paint(getPaint());
			strokepaint.setStyle(Style.FILL);
			strokepaint.setStrokeWidth(strokeSize);
			strokepaint.setColor(fgColor);
			
		}
		
		/* (non-Javadoc)
		 * @see android.graphics.drawable.ShapeDrawable#setAlpha(int)
		 */
		@Override
		public void setAlpha(int alpha) {
			super.setAlpha(alpha);
			// Needed for the same reason as in BgShapeDrawable: onDraw draws only with
			// strokepaint.
			strokepaint.setAlpha(alpha);
		}
		
		
		/* (non-Javadoc)
		 * @see android.graphics.drawable.ShapeDrawable#onDraw(android.graphics.drawable.shapes.Shape, android.graphics.Canvas, android.graphics.Paint)
		 */
		@Override
		protected void onDraw(final Shape shape, final Canvas canvas, final Paint paint) {
			shape.resize(canvas.getClipBounds().right, canvas.getClipBounds().bottom);
			final float shapeMargin = canvas.getClipBounds().right*stdShapeMargin;
			
			final Matrix matrix = new Matrix();
			// There is no stroke to allow for here, so the inset is only half the margin; a clip
			// width of 100 gives 7.5 per side.
			matrix.setRectToRect(new RectF(0, 0, canvas.getClipBounds().right, canvas.getClipBounds().bottom), 
				new RectF(shapeMargin/2, shapeMargin/2, 
						  canvas.getClipBounds().right-(shapeMargin/2), canvas.getClipBounds().bottom-(shapeMargin/2)), ScaleToFit.FILL);
			canvas.concat(matrix);
			shape.draw(canvas, strokepaint);
			
		}
		
	}

}
