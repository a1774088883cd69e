package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * An operation with one operand: a prefix operator (<code>-a</code>, <code>!a</code>,
 * <code>typeof a</code>, <code>++a</code> ...), a postfix <code>a++</code> / <code>a--</code>, or a
 * parenthesised expression <code>(a)</code> (type PAREXPR). For an operator the node type is the type
 * of the operator token, so unary minus and plus have the types of the binary <code>-</code> and
 * <code>+</code>.
 */
public final class ASTUnaryExpression extends ASTExpression
{
	public static final String TOKEN_LPAREN = "(";
	public static final String TOKEN_RPAREN = ")";

	private final String operator;
	private ASTExpression operand;
	private boolean postfix;
	private int operatorIndex = -1;

	/**
	 * Returns the operator as written, e.g. <code>"-"</code> or <code>"typeof"</code>, and
	 * <code>"("</code> for a parenthesised expression.
	 */
	public String getOperator()
	{
		assertReadAccess();
		return operator;
	}

	public ASTExpression getOperand()
	{
		assertReadAccess();
		return operand;
	}

	/**
	 * Returns whether the operator follows the operand, as in <code>a++</code>.
	 */
	public boolean isPostfix()
	{
		assertReadAccess();
		return postfix;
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
		if (operand != null && ((errorIndex = acceptErrors(visitor, operand, errorIndex)) < 0 || operand.accept(visitor))) {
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
	public ASTUnaryExpression duplicate()
	{
		return new ASTUnaryExpression(this);
	}

	ASTUnaryExpression(IQMLParserContext ctx, Token operatorToken)
	{
		super(ctx, operatorToken.getType());
		operator = operatorToken.getText();
		operatorIndex = getIndexFromToken(operatorToken, -1);
	}

	/**
	 * Creates a node without an operator token; used for the parenthesised expression
	 * <code>(ctx, PAREXPR, "(")</code>, whose parentheses are found from its bounds.
	 */
	ASTUnaryExpression(IQMLParserContext ctx, int type, String operator)
	{
		super(ctx, type);
		this.operator = operator;
	}

	private ASTUnaryExpression(ASTUnaryExpression elem)
	{
		super(elem);
		operator = elem.operator;
		postfix = elem.postfix;
		if (elem.operand != null) {
			operand = elem.operand.duplicate();
			operand.setParent(this);
		}
	}

	@Override
	ASTElement appendChild(Object child)
	{
		if (operand == null) {
			operand = ASTExpression.processChild(child, this);
			// The parser builds a postfix ++/-- as e '++'^ with the same token types (DEC, INC) as the
			// prefix form, so only the positions tell them apart.
			postfix = (type == QMLParser.DEC || type == QMLParser.INC) && operand.getStartCharIndex() < operatorIndex;
			return operand;
		}
		throw reportExtraChild(child);
	}

	/**
	 * A unary minus written right before a number literal becomes the negative number itself.
	 */
	@Override
	ASTExpression postProcessing()
	{
		if (type == QMLParser.SUB && operand instanceof ASTNumber && extras == null
				&& operatorIndex >= 0 && operatorIndex + 1 == operand.getStartCharIndex()) {
			ASTNumber number = ((ASTNumber) operand).negate(operatorIndex);
			// The caller sets the new parent.
			number.resetParent();
			return number;
		}
		return this;
	}

	@Override
	boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens)
	{
		// Keyword operators (typeof, delete) are dumped; they are always prefix.
		if (Character.isLetter(operator.charAt(0))) {
			tokens.add(operator);
		}
		return false;
	}

	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		if (isStrict) {
			check(operand);
		}
		checkToken(getOperatorTokenIndex(), operator, isStrict);
		if (type == QMLParser.PAREXPR) {
			checkToken(getRightParenTokenIndex(), TOKEN_RPAREN, isStrict);
		}
	}

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb)
	{
		startToSource(ctx, sb);
		if (!postfix) {
			sb.appendComments(this, operatorIndex);
			operatorIndex = sb.append(operator);
			// The space keeps "typeof a" and "- -a" apart; format removes it where it is not needed.
			if (type != QMLParser.PAREXPR) {
				sb.append(" ");
			}
		}
		if (operand != null) {
			operand.toSource(ctx, sb);
		}
		if (postfix) {
			sb.appendComments(this, operatorIndex);
			operatorIndex = sb.append(operator);
		} else if (type == QMLParser.PAREXPR) {
			sb.appendRemainingComments(this);
			sb.append(TOKEN_RPAREN);
		}
		stopIndex = sb.getTrimmedIndex();
	}

	@Override
	protected final boolean matches(ASTElement element)
	{
		return element instanceof ASTUnaryExpression;
	}

	@Override
	protected final void merge(ASTElement element)
	{
		ASTUnaryExpression old = matches(element) ? (ASTUnaryExpression) element : null;
		mergeIdentity(old);
		ASTUtils.mergeElement(operand, old != null ? old.getOperand() : null);
	}

	@Override
	protected final void format(IFormatterContext fc)
	{
		final int operatorIndex = getOperatorTokenIndex();
		if (postfix) {
			fc.resolve(operand);
			fc.resolve(operand, operatorIndex, IFormatterContext.Space.NONE);
			return;
		}
		fc.resolve(operatorIndex, operator, operand, isSpaceAfterOperator() ? IFormatterContext.Space.SINGLE_SPACE : IFormatterContext.Space.NONE);
		fc.resolve(operand);
		if (type == QMLParser.PAREXPR) {
			fc.resolve(operand, getRightParenTokenIndex(), IFormatterContext.Space.NONE);
		}
	}

	/**
	 * A keyword operator needs a space, and so does <code>-</code> or <code>+</code> before an
	 * operand that starts with the same sign (<code>- -a</code>, <code>+ ++a</code>), and
	 * <code>-</code> before a number it was not folded into (<code>- 1</code> joined would parse
	 * as the number <code>-1</code>).
	 */
	private boolean isSpaceAfterOperator()
	{
		final char c = operator.charAt(0);
		if (Character.isLetter(c) || c == '-' && operand instanceof ASTNumber) {
			return true;
		}
		final String text = ASTElement.getText(operand);
		return (c == '-' || c == '+') && text != null && text.length() > 0 && text.charAt(0) == c;
	}

	@Override
	protected void shiftRestPositions(IShiftContext sc)
	{
		if (type != QMLParser.PAREXPR) {
			operatorIndex = sc.resolveStartIndex(getOperatorTokenIndex(), null);
		}
	}

	protected final int getOperatorTokenIndex()
	{
		// The '(' of a parenthesised expression is not stored: it is the first character.
		if (type == QMLParser.PAREXPR) {
			return getSafeIndex(getStartCharIndex(), TOKEN_LPAREN);
		}
		return operatorIndex < 0 ? -1 : operatorIndex;
	}

	protected final int getRightParenTokenIndex()
	{
		return type == QMLParser.PAREXPR ? getSafeIndex(getStopCharIndex() - 1, TOKEN_RPAREN) : -1;
	}
}
