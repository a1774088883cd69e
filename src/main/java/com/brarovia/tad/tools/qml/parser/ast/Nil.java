package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.Token;

/**
 * The flat list the parser builds before the real parent of its items exists. It keeps the raw
 * items, tokens, elements and extras, in the order they arrive, and hands them on to the parent.
 * The items do not get the Nil as their parent.
 */
final class Nil extends ASTElement {

	private final List<Object> children = new ArrayList<Object>();

	Nil(final IQMLParserContext context) {
		super(context, Token.INVALID_TOKEN_TYPE);
	}

	@Override
	boolean isNil() {
		return true;
	}

	@Override
	ASTElement appendChild(final Object child) {
		children.add(child);
		// An element is returned, so that this Nil covers it.
		return child instanceof ASTElement ? (ASTElement) child : null;
	}

	@Override
	void addExtra(final ASTExtra child, final boolean directly) {
		children.add(child);
	}

	/**
	 * Adds the items to the target in their order, as if the parser had added them there.
	 */
	void moveChildren(final ASTElement target) {
		for (final Object child : children)
			target.addChildOrExtra(child, false);
	}

	void destroy() {
		children.clear();
	}

	/**
	 * @return the only item, or null when there are none or several
	 */
	Object getSingleChildOrError() {
		return children.size() == 1 ? children.get(0) : null;
	}

	/**
	 * Visits the elements and extras held; the Nil itself is not visited.
	 */
	@Override
	public boolean accept(final ASTVisitor visitor) {
		for (final Object child : children)
			if (child instanceof ASTElement && ((ASTElement) child).accept(visitor))
				return true;
		return false;
	}

	@Override
	public ASTElement duplicate() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean matches(final ASTElement element) {
		return false;
	}

	@Override
	protected void merge(final ASTElement element) {
	}

	@Override
	protected void format(final IFormatterContext fc) {
	}
}
