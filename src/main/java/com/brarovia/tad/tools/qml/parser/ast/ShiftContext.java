package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IShiftContext;

import java.util.List;

/**
 * Maps old offsets to the offsets after the edits, which must be in ascending order and must not
 * overlap. An offset before an edit keeps its place, one after it moves by the change of length,
 * and one inside a replaced range goes to the end of the new text. At the offset of an edit:
 * <ul>
 * <li>a start (or token) moves with text inserted there, and stays before text replaced there;</li>
 * <li>a stop stays before the new text;</li>
 * <li>the parent and its ancestors contain the new text: their start stays and their stop moves
 * after it.</li>
 * </ul>
 */
final class ShiftContext implements IShiftContext {

	private static final int MOVE = 0, STAY = 1, GROW = 2;

	private final List<DocumentEdit> edits;
	private final ASTElement parent;
	private final int childIndex;

	ShiftContext(final List<DocumentEdit> edits, final ASTElement parent, final int childIndex) {
		this.edits = edits;
		this.parent = parent;
		this.childIndex = childIndex;
	}

	@Override
	public ASTElement getParent() {
		return parent;
	}

	@Override
	public int getChildIndex() {
		return childIndex;
	}

	@Override
	public int resolveStartIndex(final int oldIndex, final ASTElement elem) {
		return resolve(oldIndex, isContainer(elem) ? STAY : MOVE);
	}

	@Override
	public int resolveStopIndex(final int oldIndex, final ASTElement elem) {
		return resolve(oldIndex, isContainer(elem) ? GROW : STAY);
	}

	private boolean isContainer(final ASTElement elem) {
		return elem != null && ASTUtils.isParentChild(elem, parent);
	}

	private int resolve(final int oldIndex, final int mode) {
		if (oldIndex < 0)
			return oldIndex;
		int delta = 0;
		for (final DocumentEdit edit : edits) {
			final int offset = edit.getOffset(), end = edit.getEnd();
			if (oldIndex < offset || oldIndex == offset && (mode == STAY || mode == MOVE && end > offset))
				break;
			if (oldIndex < end)
				return offset + delta + edit.getText().length();
			delta += edit.getText().length() - edit.getLength();
		}
		return oldIndex + delta;
	}
}
