package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;

/**
 * Represents a boolean literal <code>true</code> or <code>false</code>.
 */
public final class ASTBoolean extends ASTExpression
{
	public static final String TOKEN_TRUE = "true";
	public static final String TOKEN_FALSE = "false";

	private boolean value;

	public boolean getValue()
	{
		assertReadAccess();
		return value;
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
		// A literal has no children, so only its own errors are visited, and leave is not called.
		if (acceptErrors(visitor, null, 0) < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a boolean literal without a parser context.
	 */
	public ASTBoolean(boolean value)
	{
		super(null, QMLParser.QML_BOOLEAN);
		this.value = value;
	}

	@Override
	public ASTBoolean duplicate()
	{
		return new ASTBoolean(value);
	}

	/**
	 * Creates a literal whose value is given by the <code>true</code> or <code>false</code> token
	 * in appendChild.
	 */
	ASTBoolean(IQMLParserContext context)
	{
		super(context, QMLParser.QML_BOOLEAN);
	}

	@Override
	ASTElement appendChild(Object child)
	{
		// The only child is the 'true' or 'false' token.
		switch (((CommonToken) child).getType()) {
		case QMLParser.TRUE:
			value = true;
			break;
		case QMLParser.FALSE:
			value = false;
			break;
		default:
			throw reportExtraChild(child);
		}
		return null;
	}

	@Override
	String getValueAsString()
	{
		return value ? TOKEN_TRUE : TOKEN_FALSE;
	}

	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		checkToken(getSafeIndex(getStartCharIndex(), getValueAsString()), getValueAsString(), true);
	}

	@Override
	protected final boolean matches(ASTElement element)
	{
		return element instanceof ASTBoolean;
	}

	@Override
	protected final void merge(ASTElement element)
	{
		ASTBoolean old = matches(element) ? (ASTBoolean) element : null;
		mergeIdentity(old);
	}

	@Override
	protected final void format(IFormatterContext fc)
	{
		// no other element
	}
}
