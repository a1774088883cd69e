/*
 * Models a JavaScript var statement as fragments kept in a comma-separated ReadIterable. The
 * parser creates it and then feeds each fragment to appendChild. accept walks the fragments, with
 * this node's errors between them, and then calls leave. toSource writes "var " and the fragments
 * joined by commas, and format then fixes the spaces around the keyword and the commas. The
 * position of the var keyword is never stored; getVarTokenIndex derives it from the statement's
 * start, so it follows any move of that start without extra bookkeeping.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * A variable declaration statement.
 * <pre> varDeclaration: <b>var</b> fragment (<b>,</b> fragment)* </pre>
 * The statement starts with the <code>var</code> keyword, whose position is therefore not stored.
 */
public final class ASTVarDeclaration extends ASTStatement
{
	public static final String TOKEN_VAR = "var";
	public static final String TOKEN_COMMA = ",";
	/**
	 * The char form feeds both the ReadIterable separator and getSeparator, so the two stay in
	 * agreement.
	 */
	public static final char CHAR_COMMA = ',';

	/**
	 * Set in both constructors, so it is never null; the copy constructor gets a duplicate whose
	 * elements belong to the copy.
	 */
	private final ReadIterable<ASTVarDeclarationFragment> variables;

	/**
	 * Returns the declared variables, in source order.
	 */
	public ReadIterable<ASTVarDeclarationFragment> getVariables()
	{
		assertReadAccess();
		return variables;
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
		// errorIndex carries the progress through this node's errors from one acceptErrors call to
		// the next; a negative result ends the walk, and accept returns true just as for ABORT.
		int errorIndex = 0;
		for (ASTVarDeclarationFragment f : variables) {
			if ((errorIndex = acceptErrors(visitor, f, errorIndex)) < 0 || f.accept(visitor)) {
				return true;
			}
		}
		// The call with a null child handles the errors still left after the last fragment.
		if (acceptErrors(visitor, null, errorIndex) < 0) {
			return true;
		}
		if (visitor.leave(this) == ASTVisitor.State.ABORT) {
			return true;
		}
		return false;
	}

	@Override
	public ASTVarDeclaration duplicate()
	{
		return new ASTVarDeclaration(this);
	}

	/**
	 * @param varToken the <code>var</code> token; it is not used, because the keyword is found
	 *                 at the start of the statement
	 */
	ASTVarDeclaration(IQMLParserContext context, CommonToken varToken)
	{
		super(context, QMLParser.JS_VAR);
		variables = new ReadIterable<ASTVarDeclarationFragment>(CHAR_COMMA, context, 2);
	}

	private ASTVarDeclaration(ASTVarDeclaration elem)
	{
		super(elem);
		variables = elem.variables.duplicate(this);
	}

	/**
	 * The result of processChild is cast straight to a fragment, so a child of any other kind
	 * fails with a ClassCastException instead of going through reportExtraChild.
	 */
	@Override
	ASTElement appendChild(Object child)
	{
		// Every child is a fragment (JS_VAR_FRAGMENT).
		ASTVarDeclarationFragment f = (ASTVarDeclarationFragment) ASTElement.processChild(child, this);
		variables.implAdd(f);
		return f;
	}

	@Override
	boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens)
	{
		// The keyword is not a child, so the dump gets it only from here.
		tokens.add(TOKEN_VAR);
		return false;
	}

	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		check(variables);
		// The keyword is required only in strict mode, while the fragments are checked in every
		// mode.
		checkToken(getVarTokenIndex(), TOKEN_VAR, isStrict);
	}

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb)
	{
		startToSource(ctx, sb);
		// Example: fragments "a = 1" and "b" give "var a = 1,b"; no space follows the comma here,
		// and format adds it later.
		sb.append(TOKEN_VAR);
		sb.append(" ");
		String sep = "";
		for (ASTVarDeclarationFragment f : variables) {
			// Comments that belong before a separator go ahead of the comma; for the first
			// fragment sep is still "", so they land right after "var ".
			sb.appendComments(f, ASTComment.Position.BEFORE_SEPARATOR);
			sb.append(sep);
			f.toSource(ctx, sb);
			sep = TOKEN_COMMA;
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
	protected final char getSeparator()
	{
		return CHAR_COMMA;
	}

	@Override
	protected final boolean matches(ASTElement element)
	{
		return element instanceof ASTVarDeclaration;
	}

	@Override
	protected final void merge(ASTElement element)
	{
		ASTVarDeclaration old = matches(element) ? (ASTVarDeclaration) element : null;
		mergeIdentity(old);
		ReadIterable.merge(variables, old != null ? old.variables : null);
	}

	@Override
	protected final void format(IFormatterContext fc)
	{
		// "var a = 1, b": one space after the keyword and after each comma, none before a comma.
		ASTVarDeclarationFragment previous = null;
		for (ASTVarDeclarationFragment f : variables) {
			if (previous == null) {
				// Example: for "var  a=1 ,b", the first fragment gets one space after var, the
				// text between "a=1" and the comma gets no space, and one space goes after the
				// comma before b.
				fc.resolve(getVarTokenIndex(), TOKEN_VAR, f, IFormatterContext.Space.SINGLE_SPACE);
			} else {
				final int spaceStart = previous.getStopCharIndex();
				// The comma is searched for only between the end of the previous fragment and the
				// start of the next; when none is found, the two fragments are simply set one
				// space apart.
				final int commaIndex = getTokenStartIndex(TOKEN_COMMA, spaceStart, f.getStartCharIndex());
				if (commaIndex != -1) {
					fc.resolve(spaceStart, commaIndex, IFormatterContext.Space.NONE);
					fc.resolve(commaIndex, TOKEN_COMMA, f, IFormatterContext.Space.SINGLE_SPACE);
				} else {
					fc.resolve(previous, f, IFormatterContext.Space.SINGLE_SPACE);
				}
			}
			fc.resolve(f);
			previous = f;
		}
	}

	protected final int getVarTokenIndex()
	{
		return getSafeIndex(getStartCharIndex(), TOKEN_VAR);
	}
}
