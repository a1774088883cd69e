package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * Base of the elements attached to a node beside its children: comments and errors. An extra has
 * no children.
 */
public abstract class ASTExtra extends ASTElement {

	ASTExtra(final IQMLParserContext context, final int type) {
		super(context, type);
	}

	protected ASTExtra(final ASTExtra extra) {
		super(extra);
	}

	/**
	 * @return true for an error, false for a comment
	 */
	public abstract boolean isErrorElement();

	@Override
	ASTElement appendChild(final Object child) {
		throw reportExtraChild(child);
	}

	/**
	 * Moves this extra from its parent to the innermost element of the tree that covers its range,
	 * or to the root when none does.
	 */
	final void fitInTree() {
		final ASTQML root = parent.getQML();
		parent.removeExtra(this);
		resetParent();
		final ASTElement found = ASTUtils.findChild(root, getStartCharIndex(), getStopCharIndex());
		(found != null ? found : root).addChildOrExtra(this, false);
	}
}
