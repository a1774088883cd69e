/*
 * Holds a binary operation node, whose type and operator text come from the operator token.
 * appendChild fills operand1 and then operand2, and implSetOperand2 lets other code swap the
 * second operand later. The start comes lazily from operand1 and the stop from operand2; the
 * operator offset is the only position stored. toSource writes "a op b" with single spaces, format
 * keeps single spaces around the operator, shiftRestPositions remaps the operator offset, and
 * appendDumpTokens places keyword operators between the operands in a dump.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * A binary operation <code>operand1 operator operand2</code>, e.g. <code>a + b</code> or
 * <code>x instanceof Y</code>. The node type is the type of the operator token, and the operator
 * text is kept as written.
 */
public final class ASTBinaryExpression extends ASTExpression
{
	private final String operator;
	private ASTExpression operand1;
	private ASTExpression operand2;
	/**
	 * Char offset of the operator, or -1 when unknown.
	 */
	private int operatorIndex = -1;

	/**
	 * Returns the operator as written, e.g. <code>"+"</code> or <code>"in"</code>.
	 */
	public String getOperator()
	{
		assertReadAccess();
		return operator;
	}

	public ASTExpression getOperand1()
	{
		assertReadAccess();
		return operand1;
	}

	/**
	 * Returns the second operand; it is <code>null</code> while the expression is incomplete.
	 */
	public ASTExpression getOperand2()
	{
		assertReadAccess();
		return operand2;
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
		// Errors before each operand are passed to the visitor first; a negative result from
		// acceptErrors or an aborting child returns true at once.
		int errorIndex = 0;
		if (operand1 != null && ((errorIndex = acceptErrors(visitor, operand1, errorIndex)) < 0 || operand1.accept(visitor))) {
			return true;
		}
		if (operand2 != null && ((errorIndex = acceptErrors(visitor, operand2, errorIndex)) < 0 || operand2.accept(visitor))) {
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
		// Cached on first use; while operand1 is missing the start stays -1.
		if (startIndex == -1 && operand1 != null) {
			startIndex = operand1.getStartCharIndex();
		}
		return startIndex;
	}

	@Override
	public int getStopCharIndex()
	{
		assertReadAccess();
		// Cached from operand2; without it the stop stays -1 until toSource sets it.
		if (stopIndex == -1 && operand2 != null) {
			stopIndex = operand2.getStopCharIndex();
		}
		return stopIndex;
	}

	@Override
	public ASTBinaryExpression duplicate()
	{
		return new ASTBinaryExpression(this);
	}

	ASTBinaryExpression(IQMLParserContext ctx, Token operatorToken)
	{
		super(ctx, operatorToken.getType());
		operator = operatorToken.getText();
		operatorIndex = getIndexFromToken(operatorToken, -1);
	}

	private ASTBinaryExpression(ASTBinaryExpression elem)
	{
		super(elem);
		operator = elem.operator;
		if (elem.operand1 != null) {
			operand1 = elem.operand1.duplicate();
			operand1.setParent(this);
		}
		if (elem.operand2 != null) {
			operand2 = elem.operand2.duplicate();
			operand2.setParent(this);
		}
	}

	@Override
	ASTElement appendChild(Object child)
	{
		// The operands arrive in source order.
		if (operand1 == null) {
			return operand1 = ASTExpression.processChild(child, this);
		}
		if (operand2 == null) {
			return operand2 = ASTExpression.processChild(child, this);
		}
		throw reportExtraChild(child);
	}

	/**
	 * Replaces the second operand; the caller detaches the old one.
	 */
	void implSetOperand2(ASTExpression operand)
	{
		// The operand must not be null, since it is given this node as its parent.
		operand2 = operand;
		operand.setParent(this);
	}

	@Override
	boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens)
	{
		// Only keyword operators (in, instanceof) are dumped; they go between the operands.
		if (!Character.isLetter(operator.charAt(0))) {
			return false;
		}
		if (operand1 != null) {
			operand1.accept(visitor);
		}
		tokens.add(operator);
		if (operand2 != null) {
			operand2.accept(visitor);
		}
		return true;
	}

	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		// A half-typed expression lacks an operand, so operands are checked only in strict mode.
		if (isStrict) {
			check(operand1);
			check(operand2);
		}
		checkToken(getOperatorTokenIndex(), operator, isStrict);
	}

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb)
	{
		startToSource(ctx, sb);
		// Requires operand1; comments found at the old operator offset go before the operator, and
		// the offset returned by append becomes the new operator position.
		operand1.toSource(ctx, sb);
		sb.append(" ");
		sb.appendComments(this, operatorIndex);
		operatorIndex = sb.append(operator);
		sb.append(" ");
		if (operand2 != null) {
			operand2.toSource(ctx, sb);
		}
		stopIndex = sb.getTrimmedIndex();
	}

	@Override
	protected final boolean matches(ASTElement element)
	{
		return element instanceof ASTBinaryExpression;
	}

	@Override
	protected final void merge(ASTElement element)
	{
		ASTBinaryExpression old = matches(element) ? (ASTBinaryExpression) element : null;
		mergeIdentity(old);
		ASTUtils.mergeElement(operand1, old != null ? old.getOperand1() : null);
		ASTUtils.mergeElement(operand2, old != null ? old.getOperand2() : null);
	}

	@Override
	protected final void format(IFormatterContext fc)
	{
		final int operatorIndex = getOperatorTokenIndex();
		fc.resolve(operand1);
		fc.resolve(operand1, operatorIndex, IFormatterContext.Space.SINGLE_SPACE);
		// "a+b" is formatted as "a + b".
		fc.resolve(operatorIndex, operator, operand2, IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(operand2);
	}

	@Override
	protected void shiftRestPositions(IShiftContext sc)
	{
		// A null element maps the operator offset as a token offset.
		operatorIndex = sc.resolveStartIndex(getOperatorTokenIndex(), null);
	}

	protected final int getOperatorTokenIndex()
	{
		return operatorIndex < 0 ? -1 : operatorIndex;
	}
}
