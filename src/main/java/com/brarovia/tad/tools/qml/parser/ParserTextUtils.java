package com.brarovia.tad.tools.qml.parser;

/**
 * Text helpers of the parser.
 */
public final class ParserTextUtils {

	/**
	 * The line delimiters.
	 */
	public static final String[] DELIMITERS = {"\n", "\r", "\r\n"};

	private ParserTextUtils() {
	}

	/**
	 * Finds the first occurrence of any of the search strings. When several of them start at the
	 * same position, the longest wins, so "\r\n" is found rather than "\r".
	 * @param searchStrings the strings to search for
	 * @param text the text to search in
	 * @param fromIndex the index to start from
	 * @return {position, index into searchStrings}, or {-1, -1} when none is found
	 */
	public static int[] indexOf(final String[] searchStrings, final String text, final int fromIndex) {
		final int[] result = {-1, -1};
		for (int i = 0; i < searchStrings.length; i++) {
			final int index = text.indexOf(searchStrings[i], fromIndex);
			if (index >= 0 && (result[0] == -1 || index < result[0]
					|| index == result[0] && searchStrings[i].length() > searchStrings[result[1]].length())) {
				result[0] = index;
				result[1] = i;
			}
		}
		return result;
	}
}
