/*
 * Abstracts the document queries an indenter needs: text, cursor position, line starts, delimiter
 * positions, whitespace lengths, tab counts and empty-line checks.
 */
package com.brarovia.tad.tools.qml.parser;

public interface IIndentCallBack {
	boolean isDocumentExists();

	String getDocumentText();

	int[] getCurrentDelimiterIndex(final String delimiter, final int defaultLength);

	int getCurrentCursorPos();

	int findLineStartOffset(final int currentOffset);

	int findWhiteSpaceLength(final int startOffset, final int defaultLength);

	int countTabsInDocument(final int start, final int endOffset);

	boolean isEmptyLine(final int currentOffset);

}
