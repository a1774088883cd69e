package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

/**
 * A statement the parser could not recognise. It keeps whatever children the parser gives it, in
 * source order; a token becomes a name or a string. Formatting leaves the text between them alone.
 */
public final class ASTUnknown extends ASTStatement
{
	private final ReadIterable<ASTElement> children;

	/**
	 * Returns the parts of the statement, in source order. May be empty.
	 */
	public ReadIterable<ASTElement> getChildren()
	{
		assertReadAccess();
		return children;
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
		for (ASTElement c : children) {
			if ((errorIndex = acceptErrors(visitor, c, errorIndex)) < 0 || c.accept(visitor)) {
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
	public ASTUnknown duplicate()
	{
		return new ASTUnknown(this);
	}

	ASTUnknown(IQMLParserContext context)
	{
		super(context, QMLParser.JS_UNKNOWN);
		children = new ReadIterable<ASTElement>(' ', context, 2);
	}

	private ASTUnknown(ASTUnknown elem)
	{
		super(elem);
		children = elem.children.duplicate(this);
	}

	@Override
	ASTElement appendChild(Object child)
	{
		ASTElement c = ASTElement.processChild(child, this);
		children.implAdd(c);
		return c;
	}

	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		check(children);
	}

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb)
	{
		startToSource(ctx, sb);
		String sep = "";
		for (ASTElement c : children) {
			sb.append(sep);
			c.toSource(ctx, sb);
			sep = " ";
		}
		sb.appendRemainingComments(this);
		stopIndex = sb.getTrimmedIndex();
	}

	/**
	 * Nothing is known about the statement, so no semicolon is added after it.
	 */
	@Override
	protected boolean isSemicolonAllowed()
	{
		return false;
	}

	@Override
	protected final boolean matches(ASTElement element)
	{
		return element instanceof ASTUnknown;
	}

	@Override
	protected final void merge(ASTElement element)
	{
		ASTUnknown old = matches(element) ? (ASTUnknown) element : null;
		mergeIdentity(old);
		ReadIterable.merge(children, old != null ? old.children : null);
	}

	@Override
	protected final void format(IFormatterContext fc)
	{
		for (ASTElement c : children) {
			fc.resolve(c);
		}
	}
}
