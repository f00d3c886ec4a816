package sk.sysara.matej.bible.base.utilities;

import android.util.SparseIntArray;

/**
 * Finds a longest common subsequence of two arrays. Elements are compared by match at level 0,
 * the strictest level; every gap left between matched pairs (and before the first or after the
 * last pair) is then matched again at the next, looser level, up to maxLevel.
 */
public abstract class DiffTool<T> {

	/**
	 * Type of the compared elements.
	 */
	protected final Class<T> type;

	public DiffTool(Class<T> type) {
		this.type = type;
	}

	/**
	 * True if the two elements are considered equal at the given level; levels run from 0 (strict)
	 * to maxLevel (loose).
	 */
	protected abstract boolean match(T a, T b, int level);

	/**
	 * The loosest level passed to match.
	 */
	protected abstract int maxLevel();

	/**
	 * Same as getLCSIndices(a, b, 0, 0).
	 */
	public SparseIntArray getLCSIndices(T[] a, T[] b) {
		return getLCSIndices(a, b, 0, 0);
	}

	/**
	 * Returns the matched pairs: key is the index in a plus offsetA, value is the index in b plus
	 * offsetB. Keys and values both strictly increase. For example "abc" and "xbc" with offsets
	 * 10 and 0 give {11=1, 12=2}.
	 */
	public SparseIntArray getLCSIndices(T[] a, T[] b, int offsetA, int offsetB) {
		SparseIntArray result = new SparseIntArray();
		lcs(a, 0, a.length, b, 0, b.length, 0, result, offsetA, offsetB);
		return result;
	}

	/**
	 * Appends to result, in increasing order, the pairs of a[aFrom..aTo) and b[bFrom..bTo) matched
	 * at the level, then those matched in the gaps at the looser levels.
	 */
	private void lcs(T[] a, int aFrom, int aTo, T[] b, int bFrom, int bTo, int level,
			SparseIntArray result, int offsetA, int offsetB) {
		// A common prefix or suffix always belongs to some longest common subsequence, so it is
		// taken without the table.
		int prefix = 0;
		while (aFrom + prefix < aTo && bFrom + prefix < bTo
				&& match(a[aFrom + prefix], b[bFrom + prefix], level)) {
			result.append(aFrom + prefix + offsetA, bFrom + prefix + offsetB);
			prefix++;
		}
		aFrom += prefix;
		bFrom += prefix;
		int suffix = 0;
		while (aTo - suffix > aFrom && bTo - suffix > bFrom
				&& match(a[aTo - suffix - 1], b[bTo - suffix - 1], level)) {
			suffix++;
		}
		aTo -= suffix;
		bTo -= suffix;

		if (aFrom < aTo && bFrom < bTo) {
			int n = aTo - aFrom;
			int m = bTo - bFrom;
			// lengths[i][j] is the LCS length of a[aFrom+i..aTo) and b[bFrom+j..bTo).
			int[][] lengths = new int[n + 1][m + 1];
			for (int i = n - 1; i >= 0; i--) {
				for (int j = m - 1; j >= 0; j--) {
					if (match(a[aFrom + i], b[bFrom + j], level)) {
						lengths[i][j] = lengths[i + 1][j + 1] + 1;
					} else {
						lengths[i][j] = Math.max(lengths[i + 1][j], lengths[i][j + 1]);
					}
				}
			}

			int i = 0;
			int j = 0;
			int gapA = 0;
			int gapB = 0;
			while (i < n && j < m) {
				if (lengths[i][j] == lengths[i + 1][j + 1] + 1 && match(a[aFrom + i], b[bFrom + j], level)) {
					refine(a, aFrom + gapA, aFrom + i, b, bFrom + gapB, bFrom + j, level, result, offsetA, offsetB);
					result.append(aFrom + i + offsetA, bFrom + j + offsetB);
					gapA = ++i;
					gapB = ++j;
				} else if (lengths[i + 1][j] >= lengths[i][j + 1]) {
					i++;
				} else {
					j++;
				}
			}
			refine(a, aFrom + gapA, aTo, b, bFrom + gapB, bTo, level, result, offsetA, offsetB);
		}

		for (int k = 0; k < suffix; k++) {
			result.append(aTo + k + offsetA, bTo + k + offsetB);
		}
	}

	/**
	 * Matches a gap at the next level, if there is one and both sides of the gap are non-empty.
	 */
	private void refine(T[] a, int aFrom, int aTo, T[] b, int bFrom, int bTo, int level,
			SparseIntArray result, int offsetA, int offsetB) {
		if (level < maxLevel() && aFrom < aTo && bFrom < bTo) {
			lcs(a, aFrom, aTo, b, bFrom, bTo, level + 1, result, offsetA, offsetB);
		}
	}

	/**
	 * Matches equal elements (by equals, null matching null) at the single level 0.
	 */
	public static class Default<T> extends DiffTool<T> {

		public Default(Class<T> type) {
			super(type);
		}

		@Override
		protected boolean match(T a, T b, int level) {
			return a == null ? b == null : a.equals(b);
		}

		@Override
		protected int maxLevel() {
			return 0;
		}
	}
}
