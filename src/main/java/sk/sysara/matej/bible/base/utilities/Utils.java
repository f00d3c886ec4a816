package sk.sysara.matej.bible.base.utilities;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils {

	/**
	 * Sets View.NO_ID on all descendants of the view, so that several inflated copies of a layout
	 * share no ids. The view keeps its own id: widgets pass themselves, as the root they inflated
	 * into, and keep the id their screen's layout gives them.
	 */
	public static void removeAllIds(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				group.getChildAt(i).setId(View.NO_ID);
				removeAllIds(group.getChildAt(i));
			}
		}
	}

	/**
	 * Rounds half up to the given number of decimals, e.g. 1.235f with scale 2 gives 1.24f.
	 * NaN and infinities are returned as they are.
	 */
	public static float round(float value, int scale) {
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			return value;
		}
		return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).floatValue();
	}

	/**
	 * Converts density-independent pixels to pixels of the device display.
	 */
	public static float dpToPx(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * Converts pixels of the device display to density-independent pixels.
	 */
	public static float pxToDp(float px) {
		return px / Resources.getSystem().getDisplayMetrics().density;
	}
}
