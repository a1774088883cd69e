/*
 * Holds a comma-separated list of expressions. The parser appends each child in order through
 * appendChild, and toSource writes the children back with commas between them. accept visits each
 * child with its preceding error nodes, and format leaves spacing untouched. getSeparator reports
 * the comma, so a comment attached to this node can decide whether it sits before or after a
 * comma.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

/**
 * {@link ASTCommaExpression} represents an expression with a comma token, e.g. <code>x++, y++</code> fragment.
 */
public final class ASTCommaExpression extends ASTExpression {

	public static final String TOKEN_COMMA = ",";
	public static final char CHAR_COMMA = ',';

	private final ReadIterable<ASTExpression> expressions;

	/**
	 * Returns a list of expressions separated by comma.
	 */
	public ReadIterable<ASTExpression> getExpressions() {
		assertReadAccess();

		return expressions;
	}

	@Override
	public boolean accept(ASTVisitor visitor) {

		assertReadAccess();

		boolean traverse = true;

		// SKIP falls through to ABORT's return: SKIP yields false and the traversal goes on, while
		// ABORT yields true.
		switch (visitor.visit(this)) {
		case CONTINUE:
			break;
		case SKIP:
			traverse = false;
		case ABORT:
			return traverse;
		}

		int errorIndex = 0;

		for (ASTExpression e : expressions) {
			if ((errorIndex = acceptErrors(visitor, e, errorIndex)) < 0) {
				return true;
			}
			if (e.accept(visitor)) {
				return true;
			}
		}

		// Visits the error nodes that remain after the last expression.
		if (acceptErrors(visitor, null, errorIndex) < 0) {
			return true;
		}

		if (visitor.leave(this) == ASTVisitor.State.ABORT) {
			return true;
		}

		return false;
	}

	@Override
	public ASTCommaExpression duplicate() {
		return new ASTCommaExpression(this);
	}

	ASTCommaExpression(IQMLParserContext context) {
		super(context, QMLParser.JS_COMMA);
		// The child list uses the comma as its separator.
		expressions = new ReadIterable<ASTExpression>(ASTCommaExpression.CHAR_COMMA, context, 8);
	}

	private ASTCommaExpression(ASTCommaExpression elem) {
		super(elem);
		expressions = elem.expressions.duplicate(this);
	}

	@Override
	ASTElement appendChild(Object obj) {
		ASTExpression e = ASTExpression.processChild(obj, this);
		expressions.implAdd(e);
		return e;
	}

	@Override
	protected void integrityCheck(boolean isStrict) {
		super.integrityCheck(isStrict);

		check(expressions);
	}

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb) {
		startToSource(ctx, sb);

		// The separator starts empty, so no comma comes before the first expression. For a and b,
		// the loop writes "" then a, then "," then b, giving "a,b".
		String sep = "";
		for (ASTExpression exp : expressions) {
			// Comments marked as lying before a separator are written ahead of the comma that
			// precedes their expression.
			sb.appendComments(exp, ASTComment.Position.BEFORE_SEPARATOR);
			sb.append(sep);
			exp.toSource(ctx, sb);
			sep = TOKEN_COMMA;
		}

		sb.appendRemainingComments(this);

		stopIndex = sb.getIndex();
	}

	@Override
	protected final boolean matches(ASTElement element) {
		// Any comma expression matches; the children are paired by the list merge, not here.
		return element instanceof ASTCommaExpression;
	}

	@Override
	protected final char getSeparator() {
		return ASTCommaExpression.CHAR_COMMA;
	}

	@Override
	protected final void merge(ASTElement element) {
		ASTCommaExpression old = matches(element) ? (ASTCommaExpression) element : null;
		mergeIdentity(old);
		ReadIterable.merge(expressions, old != null ? old.getExpressions() : null);
	}

	@Override
	protected final void format(IFormatterContext fc) {
	}
}
