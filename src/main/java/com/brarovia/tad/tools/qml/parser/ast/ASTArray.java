package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.ParserTextUtils;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;

/**
 * An array literal <code>[a, b, c]</code>. In QML it also holds object lists such as
 * <code>states: [ State {}, State {} ]</code>. The brackets are not stored: the array starts with
 * <code>[</code> and ends with <code>]</code>.
 */
public final class ASTArray extends ASTExpression
{
	public static final String TOKEN_LBRACKET = "[";
	public static final String TOKEN_RBRACKET = "]";
	public static final String TOKEN_COMMA = ",";
	public static final char CHAR_COMMA = ',';

	private final ReadIterable<ASTExpression> elements;

	/**
	 * Returns the elements of the array, in source order. May be empty.
	 */
	public ReadIterable<ASTExpression> getElements()
	{
		assertReadAccess();
		return elements;
	}

	@Override
	public boolean isArray()
	{
		assertReadAccess();
		return true;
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
		int errorIndex = 0;
		for (ASTExpression e : elements) {
			if ((errorIndex = acceptErrors(visitor, e, errorIndex)) < 0 || e.accept(visitor)) {
				return true;
			}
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
	public ASTArray duplicate()
	{
		return new ASTArray(this);
	}

	/**
	 * @param lbracket the <code>[</code> token; it is not used, because the bracket is found at
	 *                 the start of the array
	 */
	ASTArray(IQMLParserContext context, CommonToken lbracket)
	{
		super(context, QMLParser.JS_ARRAY);
		elements = new ReadIterable<ASTExpression>(CHAR_COMMA, context, 4);
	}

	private ASTArray(ASTArray elem)
	{
		super(elem);
		elements = elem.elements.duplicate(this);
	}

	@Override
	ASTElement appendChild(Object child)
	{
		ASTExpression e = ASTExpression.processChild(child, this);
		elements.implAdd(e);
		return e;
	}

	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		check(elements);
		checkToken(getLeftBracketTokenIndex(), TOKEN_LBRACKET, isStrict);
		checkToken(getRightBracketTokenIndex(), TOKEN_RBRACKET, isStrict);
	}

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb)
	{
		startToSource(ctx, sb);
		sb.append(TOKEN_LBRACKET);
		String sep = "";
		for (ASTExpression e : elements) {
			sb.appendComments(e, ASTComment.Position.BEFORE_SEPARATOR);
			sb.append(sep);
			e.toSource(ctx, sb);
			sep = TOKEN_COMMA;
		}
		sb.appendRemainingComments(this);
		sb.append(TOKEN_RBRACKET);
		stopIndex = sb.getTrimmedIndex();
	}

	@Override
	protected final char getSeparator()
	{
		return CHAR_COMMA;
	}

	@Override
	protected final boolean matches(ASTElement element)
	{
		return element instanceof ASTArray;
	}

	@Override
	protected final void merge(ASTElement element)
	{
		ASTArray old = matches(element) ? (ASTArray) element : null;
		mergeIdentity(old);
		ReadIterable.merge(elements, old != null ? old.elements : null);
	}

	@Override
	protected final void format(IFormatterContext fc)
	{
		final int lbracketIndex = getLeftBracketTokenIndex();
		final int rbracketIndex = getRightBracketTokenIndex();
		// An array written on one line stays inline: "[a, b]". One that spans lines, or holds an
		// object (objects always break their lines), gets one element per line, indented, with "]"
		// on its own line.
		boolean multiLine = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, ASTElement.getText(this), 0)[0] > -1;
		for (ASTExpression e : elements) {
			multiLine |= e instanceof ASTObject || e instanceof ASTQMLObject;
		}
		fc.incrementIndent();
		ASTExpression previous = null;
		for (ASTExpression e : elements) {
			if (previous == null) {
				fc.resolve(lbracketIndex, TOKEN_LBRACKET, e, multiLine ? IFormatterContext.Space.NEW_LINE : IFormatterContext.Space.NONE);
			} else {
				final int spaceStart = previous.getStopCharIndex();
				final int commaIndex = getTokenStartIndex(TOKEN_COMMA, spaceStart, e.getStartCharIndex());
				final IFormatterContext.Space space = multiLine ? IFormatterContext.Space.NEW_LINE : IFormatterContext.Space.SINGLE_SPACE;
				if (commaIndex != -1) {
					fc.resolve(spaceStart, commaIndex, IFormatterContext.Space.NONE);
					fc.resolve(commaIndex, TOKEN_COMMA, e, space);
				} else {
					fc.resolve(previous, e, space);
				}
			}
			fc.resolve(e);
			previous = e;
		}
		if (previous != null) {
			// a trailing comma stays before "]"
			final int commaIndex = getTokenStartIndex(TOKEN_COMMA, previous.getStopCharIndex(), rbracketIndex);
			final IFormatterContext.Space space = multiLine ? IFormatterContext.Space.NEW_LINE_WITH_UNINDENT : IFormatterContext.Space.NONE;
			if (commaIndex != -1) {
				fc.resolve(previous.getStopCharIndex(), commaIndex, IFormatterContext.Space.NONE);
				fc.resolve(commaIndex, TOKEN_COMMA, rbracketIndex, space);
			} else {
				fc.resolve(previous, rbracketIndex, space);
			}
		} else {
			fc.resolve(lbracketIndex, TOKEN_LBRACKET, rbracketIndex, IFormatterContext.Space.NONE);
		}
		fc.decrementIndent();
	}

	protected final int getLeftBracketTokenIndex()
	{
		return getSafeIndex(getStartCharIndex(), TOKEN_LBRACKET);
	}

	protected final int getRightBracketTokenIndex()
	{
		// The stop index is exclusive, so the closing bracket is the character before it.
		return getSafeIndex(getStopCharIndex() - 1, TOKEN_RBRACKET);
	}
}
