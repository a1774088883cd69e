/*
 * A statement node of type EXPR that wraps exactly one expression. The constructor converts the
 * raw child through processChild and takes its character range from it. Visiting interleaves
 * pending errors with the expression, merging pairs it with any old expression statement, and
 * getCondClue classifies a cursor position against an assignment's operator.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

public final class ASTExpressionStatement extends ASTStatement
{
  /**
   * Set only by the constructors; appendChild refuses a second child.
   */
  private final ASTExpression expression;

  public ASTExpression getExpression()
  {
    assertReadAccess();
    return expression;
  }

  @Override
  public final boolean accept(ASTVisitor visitor)
  {
    assertReadAccess();
    // SKIP bypasses children and leave, ABORT stops at once. Otherwise errors placed before the
    // expression are visited first, then the expression, then the remaining errors, then leave; a
    // negative acceptErrors result means the walk was aborted.
    switch (visitor.visit(this))
    {
    case SKIP:
      break;
    case ABORT:
      return true;
    default:
      int errorIndex = 0;
      if (expression != null)
      {
        if ((errorIndex = acceptErrors(visitor, expression, errorIndex)) < 0)
          return true;
        if (expression.accept(visitor))
          return true;
      }
      if (acceptErrors(visitor, null, errorIndex) < 0)
        return true;
      if (visitor.leave(this) == ASTVisitor.State.ABORT)
        return true;
    }
    return false;
  }

  @Override
  public ASTExpressionStatement duplicate()
  {
    return new ASTExpressionStatement(this);
  }

  ASTExpressionStatement(IQMLParserContext ctx, Object expression)
  {
    super(ctx, QMLParser.EXPR);
    this.expression = ASTExpression.processChild(expression, this);
    // processChild throws on null, so the expression exists here and its range becomes this
    // statement's range.
    setStartCharIndex(this.expression.getStartCharIndex());
    setStopCharIndex(this.expression.getStopCharIndex());
  }

  private ASTExpressionStatement(ASTExpressionStatement elem)
  {
    super(elem);
    if (elem.expression != null)
    {
      // Deep copy, reparented so the copy does not point back to the source tree.
      this.expression = elem.expression.duplicate();
      expression.setParent(this);
    }
    else
      expression = null;
  }

  @Override
  ASTElement appendChild(Object node)
  {
    throw new IllegalStateException("Only one expression is allowed: " + toString());
  }

  @Override
  protected void integrityCheck(boolean isStrict)
  {
    super.integrityCheck(isStrict);
    check(expression);
  }

  @Override
  void toSource(IQMLParserContext ctx, SourceBuilder src)
  {
    startToSource(ctx, src);
    expression.toSource(ctx, src);
    // The stop index is updated to the trimmed end of what was just written.
    stopIndex = src.getTrimmedIndex();
  }
  
  @Override
  protected boolean isSemicolonAllowed()
  {
    return true;
  }

  @Override
  protected boolean matches(ASTElement node)
  {
    return node instanceof ASTExpressionStatement;
  }

  @Override
  protected void merge(ASTElement node)
  {
    // Any expression statement matches regardless of content, so the old expression is always
    // offered to mergeElement.
    ASTExpressionStatement old = matches(node) ? ((ASTExpressionStatement) node) : null;
    mergeIdentity(old);
    ASTUtils.mergeElement(expression, old != null ? old.getExpression() : null);
  }
  
  @Override
  protected final void format(IFormatterContext formatter)
  {
    formatter.resolve(getExpression());
  }

  @Override
  public int getCondClue(int character)
  {
    // For assignments: right of the operator use the inherited clue (1 if none),
    // between the left-hand side and the operator return -1, otherwise 0.
    if (expression instanceof ASTAssignment)
    {
      // With operatorIndex 2 and a left-hand side ending at 1: character 3 gives the inherited
      // clue or NEED_VAL, character 2 gives NO_PROP, character 1 falls through to 0.
      if (character > ((ASTAssignment)expression).operatorIndex)
      {
        int clue = super.getCondClue(character);
        return (clue == 0) ? NEED_VAL : clue;
      }
      else if (character > ((ASTAssignment)expression).leftHandSide.getStopCharIndex())
      {
        return NO_PROP;
      }      
    }
    return 0;
  }
}
