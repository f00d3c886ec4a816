/*
 * Turns a pair of tag bit masks into a SQL boolean fragment over the verse.upSet and verse.downSet
 * columns. The first mask is tested against upSet and the second against downSet. A zero mask adds
 * no test, and when both masks add a test the two are joined by AND or OR to match the tag mode.
 */
package sk.sysara.matej.bible.core.localservices.support;

import sk.sysara.matej.bible.core.localservices.SearchRequest;

public class WhereConditionBuilder {

	/**
	 * Requires every bit of the mask: with mask 5, ( verse.upSet & 5 ) = ( 5 | 0) holds only when
	 * bits 0 and 2 are both set.
	 */
	private final String TAG_MODE_AND_BLOCK_0_CONDITION = "( verse.upSet & %s ) = ( %s | 0)";
	private final String TAG_MODE_AND_BLOCK_1_CONDITION = "( verse.downSet & %s ) = ( %s | 0)";

	/**
	 * Requires any bit of the mask: the second argument is filled with 0, so the test is that the
	 * masked value is non-zero.
	 */
	private final String TAG_MODE_OR_BLOCK_0_CONDITION = "( verse.upSet & %s ) <> ( %s | 0)";
	private final String TAG_MODE_OR_BLOCK_1_CONDITION = "( verse.downSet & %s ) <> ( %s | 0)";

	public WhereConditionBuilder() {
		super();
	}

	/**
	 * Checks if is empty.
	 * 
	 * @param str
	 *            the str
	 * @return true, if is empty
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Creates the condition.
	 * 
	 * @param tagMasks
	 *            the tag ids
	 * @param tagMode
	 *            the tag mode (0 = AND, 1 = OR)
	 * @return the string
	 */
	public String createCondition(long[] tagMasks, int tagMode) {
		// A null array yields null. An array of another length, two zero masks or an unmatched
		// mode yield an empty string instead.
		if (tagMasks == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		if (tagMasks.length == 2) {
			String upSetMask = Long.toString(tagMasks[0]);
			String downSetMask = Long.toString(tagMasks[1]);
			String tagId0sum = Long.toString(0L);
			if (tagMasks[0] != 0 && tagMasks[1] != 0) {
				if (tagMode == SearchRequest.TAG_MODE_AND) {
					sb.append(" ( ").append(String.format(TAG_MODE_AND_BLOCK_0_CONDITION, upSetMask, upSetMask)).append(" AND ").append(String.format(TAG_MODE_AND_BLOCK_1_CONDITION, downSetMask, downSetMask)).append(" )");
				}
				if (tagMode == SearchRequest.TAG_MODE_OR) {
					sb.append(" ( ").append(String.format(TAG_MODE_OR_BLOCK_0_CONDITION, upSetMask, tagId0sum)).append(" OR ").append(String.format(TAG_MODE_OR_BLOCK_1_CONDITION, downSetMask, tagId0sum)).append(" )");
				}
			} else if (tagMasks[0] != 0) {
				if (tagMode == SearchRequest.TAG_MODE_AND) {
					sb.append(" ( ").append(String.format(TAG_MODE_AND_BLOCK_0_CONDITION, upSetMask, upSetMask)).append(" )");
				}
				if (tagMode == SearchRequest.TAG_MODE_OR) {
					sb.append(" ( ").append(String.format(TAG_MODE_OR_BLOCK_0_CONDITION, upSetMask, tagId0sum)).append(" )");
				}
			} else if (tagMasks[1] != 0) {
				if (tagMode == SearchRequest.TAG_MODE_AND) {
					sb.append(" ( ").append(String.format(TAG_MODE_AND_BLOCK_1_CONDITION, downSetMask, downSetMask)).append(" )");
				}
				if (tagMode == SearchRequest.TAG_MODE_OR) {
					sb.append(" ( ").append(String.format(TAG_MODE_OR_BLOCK_1_CONDITION, downSetMask, tagId0sum)).append(" )");
				}
			}
		}
		return sb.toString();
	}

}
