/*
 * Holds an indexed access node, which the parser builds through appendChild: the first child
 * becomes the object, the second the index, and an RBRACK token only fixes the exclusive stop
 * offset. Only the '[' offset is kept in a field; the start is taken lazily from the object, and
 * the ']' is looked for one character before the stop offset. toSource regenerates the text and
 * records the new '[' offset, format removes all space around the brackets, and shiftRestPositions
 * remaps the '[' offset after text edits.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;

/**
 * An indexed access <code>object[index]</code>. The position of <code>[</code> is stored; the
 * <code>]</code> is the last character of the element.
 */
public final class ASTArrayAccess extends ASTExpression
{
	public static final String TOKEN_LBRACKET = "[";
	public static final String TOKEN_RBRACKET = "]";

	private ASTExpression object;
	private ASTExpression index;
	/**
	 * Char offset of '[', or -1 when unknown; the getter maps any negative value to -1.
	 */
	private int lbracketIndex = -1;

	public ASTExpression getObject()
	{
		assertReadAccess();
		return object;
	}

	public ASTExpression getIndex()
	{
		assertReadAccess();
		return index;
	}

	@Override
	public boolean accept(ASTVisitor visitor)
	{
		assertReadAccess();
		switch (visitor.visit(this)) {
		case SKIP:
			return false;
		case ABORT:
			return true;
		}
		// Before each child, acceptErrors hands the visitor the pending parser errors that belong
		// before it and returns the next error index, or a negative value to stop; errors left
		// after the last child are flushed with null. A true result means the walk was aborted.
		int errorIndex = 0;
		if (object != null && ((errorIndex = acceptErrors(visitor, object, errorIndex)) < 0 || object.accept(visitor))) {
			return true;
		}
		if (index != null && ((errorIndex = acceptErrors(visitor, index, errorIndex)) < 0 || index.accept(visitor))) {
			return true;
		}
		if (acceptErrors(visitor, null, errorIndex) < 0) {
			return true;
		}
		if (visitor.leave(this) == ASTVisitor.State.ABORT) {
			return true;
		}
		return false;
	}

	@Override
	public int getStartCharIndex()
	{
		assertReadAccess();
		// Derived on first use from the object and cached; it stays -1 while there is no object.
		if (startIndex == -1 && object != null) {
			startIndex = object.getStartCharIndex();
		}
		return startIndex;
	}

	@Override
	public ASTArrayAccess duplicate()
	{
		return new ASTArrayAccess(this);
	}

	ASTArrayAccess(IQMLParserContext ctx, CommonToken lbracket)
	{
		super(ctx, QMLParser.BYINDEX);
		lbracketIndex = getIndexFromToken(lbracket, QMLParser.LBRACK);
	}

	private ASTArrayAccess(ASTArrayAccess elem)
	{
		super(elem);
		if (elem.object != null) {
			object = elem.object.duplicate();
			object.setParent(this);
		}
		if (elem.index != null) {
			index = elem.index.duplicate();
			index.setParent(this);
		}
	}

	@Override
	ASTElement appendChild(Object child)
	{
		// Children: the object, the index, then optionally the ']' token (RBRACK). The token makes
		// the element end after the bracket even where it is not the root of a parser rule, as in
		// a[i][j].
		if (child instanceof Token && ((Token) child).getType() == QMLParser.RBRACK) {
			final int i = getIndexFromToken(child, QMLParser.RBRACK);
			// Only a real offset moves the stop: a ']' at offset 9 gives the exclusive stop 10.
			if (i >= 0) {
				stopIndex = i + 1;
				setTokenStopIndex(((Token) child).getTokenIndex());
			}
			return null;
		}
		// A third non-bracket child is reported as an error below.
		if (object == null) {
			return object = ASTExpression.processChild(child, this);
		}
		if (index == null) {
			return index = ASTExpression.processChild(child, this);
		}
		throw reportExtraChild(child);
	}

	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		check(object);
		// The index may be absent in an incomplete access, so it is checked only in strict mode.
		if (isStrict) {
			check(index);
		}
		checkToken(getLeftBracketTokenIndex(), TOKEN_LBRACKET, isStrict);
		checkToken(getRightBracketTokenIndex(), TOKEN_RBRACKET, isStrict);
	}

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb)
	{
		startToSource(ctx, sb);
		object.toSource(ctx, sb);
		sb.appendComments(this, lbracketIndex);
		// Comments found at the old bracket offset are written first; the offset returned by
		// append becomes the new '[' position, so it matches the regenerated text.
		lbracketIndex = sb.append(TOKEN_LBRACKET);
		if (index != null) {
			index.toSource(ctx, sb);
		}
		sb.appendRemainingComments(this);
		sb.append(TOKEN_RBRACKET);
		stopIndex = sb.getTrimmedIndex();
	}

	@Override
	protected final boolean matches(ASTElement element)
	{
		return element instanceof ASTArrayAccess;
	}

	@Override
	protected final void merge(ASTElement element)
	{
		ASTArrayAccess old = matches(element) ? (ASTArrayAccess) element : null;
		mergeIdentity(old);
		ASTUtils.mergeElement(object, old != null ? old.getObject() : null);
		ASTUtils.mergeElement(index, old != null ? old.getIndex() : null);
	}

	@Override
	protected final void format(IFormatterContext fc)
	{
		final int lbracketIndex = getLeftBracketTokenIndex();
		fc.resolve(object);
		// Formats the object first, then sets both gaps to NONE, so "a [ i ]" becomes "a[i]".
		fc.resolve(object, lbracketIndex, IFormatterContext.Space.NONE);
		fc.resolve(lbracketIndex, TOKEN_LBRACKET, index, IFormatterContext.Space.NONE);
		fc.resolve(index);
		fc.resolve(index, getRightBracketTokenIndex(), IFormatterContext.Space.NONE);
	}

	@Override
	protected void shiftRestPositions(IShiftContext sc)
	{
		// Passes a null element so the offset is mapped as a token offset.
		lbracketIndex = sc.resolveStartIndex(getLeftBracketTokenIndex(), null);
	}

	protected final int getLeftBracketTokenIndex()
	{
		return lbracketIndex < 0 ? -1 : lbracketIndex;
	}

	protected final int getRightBracketTokenIndex()
	{
		// The stop index is exclusive, so the closing bracket is the character before it.
		return getSafeIndex(getStopCharIndex() - 1, TOKEN_RBRACKET);
	}
}
