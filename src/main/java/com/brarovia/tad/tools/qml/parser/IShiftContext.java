package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

/**
 * Maps the char offsets of a tree to the offsets they have after a list of edits was applied to
 * the text.
 */
public interface IShiftContext {

	/**
	 * @return the element the text was inserted into, or null when the whole tree is shifted
	 */
	ASTElement getParent();

	/**
	 * @return the children of the parent with a lower relative child index are left alone; -1
	 *         shifts them all
	 */
	int getChildIndex();

	/**
	 * Maps a start offset (or a token offset). A negative offset is returned unchanged.
	 * @param oldIndex offset before the edits
	 * @param elem the element the offset belongs to, or null for a token
	 * @return offset after the edits
	 */
	int resolveStartIndex(int oldIndex, ASTElement elem);

	/**
	 * Maps an exclusive stop offset. A negative offset is returned unchanged.
	 * @param oldIndex offset before the edits
	 * @param elem the element the offset belongs to
	 * @return offset after the edits
	 */
	int resolveStopIndex(int oldIndex, ASTElement elem);
}
