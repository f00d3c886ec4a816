package sk.sysara.matej.bible.base.utilities;

import android.graphics.Color;

public class ColorUtils {

	/**
	 * Blends each channel, alpha included, linearly from c1 toward c2; ratio is the weight of an
	 * opaque c2, weighed down by c2's alpha. For example, ratio 0 gives c1, 1 gives an opaque c2
	 * and 0.5 the average; a fully transparent c2 (such as colour 0, "no colour") gives c1.
	 */
	public static int blend(int c1, int c2, double ratio) {
		ratio *= Color.alpha(c2) / 255d;
		double inverse = 1 - ratio;
		int a = (int) Math.round(Color.alpha(c1) * inverse + Color.alpha(c2) * ratio);
		int r = (int) Math.round(Color.red(c1) * inverse + Color.red(c2) * ratio);
		int g = (int) Math.round(Color.green(c1) * inverse + Color.green(c2) * ratio);
		int b = (int) Math.round(Color.blue(c1) * inverse + Color.blue(c2) * ratio);
		return Color.argb(a, r, g, b);
	}

	/**
	 * Blends both colors half and half.
	 */
	public static int blend(int c1, int c2) {
		return blend(c1, c2, 0.5);
	}

	/**
	 * Returns the color with its alpha replaced, e.g. 0x80FF0000 with 255 gives 0xFFFF0000.
	 */
	public static int updateAlpha(int color, int alpha) {
		return (color & 0x00FFFFFF) | (alpha << 24);
	}

	/**
	 * Returns "#AARRGGBB", or "#RRGGBB" without alpha, in upper case.
	 */
	public static String colorToString(int color, boolean withAlpha) {
		return withAlpha ? String.format("#%08X", color) : String.format("#%06X", color & 0x00FFFFFF);
	}

	/**
	 * Parses "#RRGGBB" or "#AARRGGBB" (as colorToString writes it), surrounding white space
	 * ignored. Throws IllegalArgumentException when the text is no color.
	 */
	public static int stringToColor(String s) {
		return Color.parseColor(s.trim());
	}
}
