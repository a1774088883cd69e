package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

/**
 * A <code>break</code> (type JS_BREAK) or <code>continue</code> (type JS_CONTINUE) statement with an optional
 * label. The keyword starts the statement and is not stored as a child.
 * <pre> branch: (<b>break</b> | <b>continue</b>) [label]; </pre>
 */
public final class ASTBranch extends ASTStatement
{
	public static final String TOKEN_BREAK = "break";
	public static final String TOKEN_CONTINUE = "continue";

	private ASTSimpleName label;

	/**
	 * Returns the label, or <code>null</code> when there is none.
	 */
	public ASTSimpleName getLabel()
	{
		assertReadAccess();
		return label;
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
		if (label != null && ((errorIndex = acceptErrors(visitor, label, errorIndex)) < 0 || label.accept(visitor))) {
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
	public ASTBranch duplicate()
	{
		return new ASTBranch(this);
	}

	ASTBranch(IQMLParserContext ctx, int type)
	{
		super(ctx, type);
	}

	private ASTBranch(ASTBranch branch)
	{
		super(branch);
		if (branch.label != null) {
			label = branch.label.duplicate();
			label.setParent(this);
		}
	}

	@Override
	ASTElement appendChild(Object child)
	{
		// The only child is the optional label.
		if (label == null) {
			return label = ASTSimpleName.processChild(child, this);
		}
		throw reportExtraChild(child);
	}

	/**
	 * Returns the keyword; it is also what the default dump adds.
	 */
	@Override
	String getValueAsString()
	{
		return type == QMLParser.JS_CONTINUE ? TOKEN_CONTINUE : TOKEN_BREAK;
	}

	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		checkToken(getKeywordTokenIndex(), getValueAsString(), isStrict);
	}

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb)
	{
		startToSource(ctx, sb);
		sb.append(getValueAsString());
		if (label != null) {
			sb.append(" ");
			label.toSource(ctx, sb);
		}
		sb.appendRemainingComments(this);
		stopIndex = sb.getTrimmedIndex();
	}

	@Override
	protected boolean isSemicolonAllowed()
	{
		return true;
	}

	@Override
	protected final boolean matches(ASTElement element)
	{
		return element instanceof ASTBranch && element.getType() == getType();
	}

	@Override
	protected final void merge(ASTElement element)
	{
		ASTBranch old = matches(element) ? (ASTBranch) element : null;
		mergeIdentity(old);
		ASTUtils.mergeElement(label, old != null ? old.getLabel() : null);
	}

	@Override
	protected final void format(IFormatterContext fc)
	{
		fc.resolve(getKeywordTokenIndex(), getValueAsString(), label, IFormatterContext.Space.SINGLE_SPACE);
	}

	protected final int getKeywordTokenIndex()
	{
		return getSafeIndex(getStartCharIndex(), getValueAsString());
	}
}
