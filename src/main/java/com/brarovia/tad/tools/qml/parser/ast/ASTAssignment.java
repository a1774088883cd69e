/*
 * Holds an assignment node, whose type and operator text come from the operator token. appendChild
 * fills the left side and then the right side; any further child is reported as an error. The
 * start and stop offsets come lazily from the two sides, and the operator offset is the only
 * position kept in a field. toSource writes "lhs op rhs" with single spaces and records the new
 * operator offset, format asks for single spaces around the operator, and shiftRestPositions
 * remaps that offset after text edits.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;

import org.antlr.runtime.Token;

/**
 * An assignment <code>leftHandSide operator rightHandSide</code>, e.g. <code>a = b</code> or
 * <code>a += b</code>. The node type is the type of the operator token (ASSIGN for <code>=</code>).
 */
public final class ASTAssignment extends ASTExpression
{
	private final String operator;
	// Read directly by ASTExpressionStatement.getCondClue.
	ASTExpression leftHandSide;
	private ASTExpression rightHandSide;
	/**
	 * Char offset of the operator, or -1 when unknown; it is package-visible so that other AST
	 * classes can read it.
	 */
	int operatorIndex = -1;

	/**
	 * Returns the operator as written, e.g. <code>"="</code> or <code>"+="</code>.
	 */
	public String getOperator()
	{
		assertReadAccess();
		return operator;
	}

	public ASTExpression getLeftHandSide()
	{
		assertReadAccess();
		return leftHandSide;
	}

	/**
	 * Returns the assigned value; it is <code>null</code> while the expression is incomplete.
	 */
	public ASTExpression getRightHandSide()
	{
		assertReadAccess();
		return rightHandSide;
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
		// The pending errors are handed out before each side; a negative result from acceptErrors
		// or a true result from a child stops the walk and returns true.
		int errorIndex = 0;
		if (leftHandSide != null && ((errorIndex = acceptErrors(visitor, leftHandSide, errorIndex)) < 0 || leftHandSide.accept(visitor))) {
			return true;
		}
		if (rightHandSide != null && ((errorIndex = acceptErrors(visitor, rightHandSide, errorIndex)) < 0 || rightHandSide.accept(visitor))) {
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
		// Cached on first use; it stays -1 while the left side is missing.
		if (startIndex == -1 && leftHandSide != null) {
			startIndex = leftHandSide.getStartCharIndex();
		}
		return startIndex;
	}

	@Override
	public int getStopCharIndex()
	{
		assertReadAccess();
		// Taken from the right side on first use; with no right side it stays -1 until toSource
		// sets it.
		if (stopIndex == -1 && rightHandSide != null) {
			stopIndex = rightHandSide.getStopCharIndex();
		}
		return stopIndex;
	}

	@Override
	public ASTAssignment duplicate()
	{
		return new ASTAssignment(this);
	}

	ASTAssignment(IQMLParserContext ctx, Token operatorToken)
	{
		super(ctx, operatorToken.getType());
		operator = operatorToken.getText();
		operatorIndex = getIndexFromToken(operatorToken, -1);
	}

	private ASTAssignment(ASTAssignment elem)
	{
		super(elem);
		operator = elem.operator;
		if (elem.leftHandSide != null) {
			leftHandSide = elem.leftHandSide.duplicate();
			leftHandSide.setParent(this);
		}
		if (elem.rightHandSide != null) {
			rightHandSide = elem.rightHandSide.duplicate();
			rightHandSide.setParent(this);
		}
	}

	@Override
	ASTElement appendChild(Object child)
	{
		// The sides arrive in source order.
		if (leftHandSide == null) {
			return leftHandSide = ASTExpression.processChild(child, this);
		}
		if (rightHandSide == null) {
			return rightHandSide = ASTExpression.processChild(child, this);
		}
		throw reportExtraChild(child);
	}

	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		check(leftHandSide);
		// An assignment can lack its value while it is being typed, so only strict mode checks it.
		if (isStrict) {
			check(rightHandSide);
		}
		// Verifies that the text at the operator offset is the operator as written.
		checkToken(getOperatorTokenIndex(), operator, isStrict);
	}

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb)
	{
		startToSource(ctx, sb);
		// Requires a left side; "a=b" comes out as "a = b", and with no right side the output ends
		// after "a = ".
		leftHandSide.toSource(ctx, sb);
		sb.append(" ");
		sb.appendComments(this, operatorIndex);
		operatorIndex = sb.append(operator);
		sb.append(" ");
		if (rightHandSide != null) {
			rightHandSide.toSource(ctx, sb);
		}
		stopIndex = sb.getTrimmedIndex();
	}

	@Override
	protected final boolean matches(ASTElement element)
	{
		return element instanceof ASTAssignment;
	}

	@Override
	protected final void merge(ASTElement element)
	{
		ASTAssignment old = matches(element) ? (ASTAssignment) element : null;
		mergeIdentity(old);
		ASTUtils.mergeElement(leftHandSide, old != null ? old.getLeftHandSide() : null);
		ASTUtils.mergeElement(rightHandSide, old != null ? old.getRightHandSide() : null);
	}

	@Override
	protected final void format(IFormatterContext fc)
	{
		final int operatorIndex = getOperatorTokenIndex();
		fc.resolve(leftHandSide);
		// SINGLE_SPACE on both sides of the operator makes "a  +=b" become "a += b".
		fc.resolve(leftHandSide, operatorIndex, IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(operatorIndex, operator, rightHandSide, IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(rightHandSide);
	}

	@Override
	protected void shiftRestPositions(IShiftContext sc)
	{
		// A null element maps the offset as a token offset; a negative offset comes back
		// unchanged.
		operatorIndex = sc.resolveStartIndex(getOperatorTokenIndex(), null);
	}

	protected final int getOperatorTokenIndex()
	{
		return operatorIndex < 0 ? -1 : operatorIndex;
	}
}
