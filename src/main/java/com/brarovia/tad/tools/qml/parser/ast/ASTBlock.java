package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.Token;

/**
 * A block statement: a list of statements enclosed in braces.
 * <pre> block: <b>{</b> statement* <b>}</b> </pre>
 * The brace positions are not stored: the block starts with <code>{</code> and ends with
 * <code>}</code>.
 */
public final class ASTBlock extends ASTStatement
{
	public static final String TOKEN_LBRACE = "{";
	public static final String TOKEN_RBRACE = "}";

	private final ReadIterable<ASTStatement> statements;

	/**
	 * Returns the statements of this block. May be empty.
	 */
	public ReadIterable<ASTStatement> getStatements()
	{
		assertReadAccess();
		return statements;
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
		for (ASTStatement s : statements) {
			if ((errorIndex = acceptErrors(visitor, s, errorIndex)) < 0 || s.accept(visitor)) {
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
	public ASTBlock duplicate()
	{
		return new ASTBlock(this);
	}

	ASTBlock(IQMLParserContext context)
	{
		super(context, QMLParser.BLOCK);
		statements = new ReadIterable<ASTStatement>('\n', context, 4);
	}

	private ASTBlock(ASTBlock block)
	{
		super(block);
		statements = block.statements.duplicate(this);
	}

	@Override
	ASTElement appendChild(Object child)
	{
		// Brace tokens (LBRACE '{', RBRACE '}') are ignored; every other child is a statement.
		if (child instanceof Token && (((Token) child).getType() == QMLParser.LBRACE || ((Token) child).getType() == QMLParser.RBRACE)) {
			return null;
		}
		ASTStatement s = ASTStatement.processChild(child, this);
		statements.implAdd(s);
		return s;
	}

	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		check(statements);
		checkToken(getLeftBraceTokenIndex(), TOKEN_LBRACE, isStrict);
		checkToken(getRightBraceTokenIndex(), TOKEN_RBRACE, isStrict);
	}

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb)
	{
		startToSource(ctx, sb);
		sb.append(TOKEN_LBRACE);
		// Writes the statements with their semicolons and flushes the remaining comments.
		ASTStatement.statementsToSource(statements, this, ctx, sb);
		sb.append(TOKEN_RBRACE);
		stopIndex = sb.getTrimmedIndex();
	}

	@Override
	protected boolean isSemicolonAllowed()
	{
		return false;
	}

	@Override
	protected final boolean matches(ASTElement element)
	{
		return element instanceof ASTBlock;
	}

	@Override
	protected final void merge(ASTElement element)
	{
		ASTBlock old = matches(element) ? (ASTBlock) element : null;
		mergeIdentity(old);
		ReadIterable.merge(statements, old != null ? old.statements : null);
	}

	@Override
	protected final void format(IFormatterContext fc)
	{
		final int lbraceIndex = getLeftBraceTokenIndex();
		final int rbraceIndex = getRightBraceTokenIndex();
		// Statements go one per line, one level deeper than the braces; a ';' after a statement
		// is kept where the statement allows one.
		fc.incrementIndent();
		ASTStatement previous = null;
		for (ASTStatement s : statements) {
			if (previous == null) {
				fc.resolve(lbraceIndex, TOKEN_LBRACE, s, IFormatterContext.Space.NEW_LINE);
			} else {
				fc.resolve(previous, s, FormatterContext.resolveSemicNewLineSpace(previous));
			}
			fc.resolve(s);
			previous = s;
		}
		if (previous != null) {
			fc.resolve(previous, rbraceIndex, FormatterContext.resolveSemicNewLineSpaceWithUnindent(previous));
		} else {
			fc.resolve(lbraceIndex, TOKEN_LBRACE, rbraceIndex, IFormatterContext.Space.NEW_LINE_WITH_UNINDENT);
		}
		fc.decrementIndent();
	}

	protected final int getLeftBraceTokenIndex()
	{
		return getSafeIndex(getStartCharIndex(), TOKEN_LBRACE);
	}

	protected final int getRightBraceTokenIndex()
	{
		// The stop index is exclusive, so the closing brace is the character before it; a brace that
		// ends the last statement (this block's own brace missing) is not it.
		return statements.isEmpty() || statements.getLast().getStopCharIndex() < getStopCharIndex() ? getSafeIndex(getStopCharIndex() - 1, TOKEN_RBRACE) : -1;
	}
}
