/*
 * Base for expression nodes. processChild turns raw parser output (tokens, expression nodes or
 * statements) into an expression child, lets postProcessing substitute a different node, and
 * attaches the result to the parent. Subclasses override postProcessing and isArray.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;

public abstract class ASTExpression extends ASTElement
{
  public boolean isArray()
  {
    assertReadAccess();
    return false;
  }

  public abstract ASTExpression duplicate();

  ASTExpression(IQMLParserContext ctx, int type)
  {
    super(ctx, type);
  }

  protected ASTExpression(ASTExpression expression)
  {
    super(expression);
  }

  ASTExpression postProcessing()
  {
    return this;
  }
  /**
   * True only for a non-null ASTExpression whose type is not QML_OBJECT.
   */
  public static boolean isJSExpression(ASTElement elem)
  {
    if (elem != null)
    {
      if (elem instanceof ASTExpression)
      {
        if (elem.getType() != QMLParser.QML_OBJECT)
          return true;
      }
      return false;
    }
    return false;
  }
  static ASTExpression processChild(Object node, ASTElement parent)
  {
    // A null child is rejected outright.
    if (node == null)
      throw new IllegalArgumentException();
    ASTExpression expr;
    // String literal tokens become ASTString and every other token becomes ASTSimpleName; a node
    // that is not an expression is cast to ASTStatement and wrapped, so any other type throws
    // ClassCastException.
    if (node instanceof CommonToken)
    {
      CommonToken ct = (CommonToken)node;
      if (ct.getType()==QMLParser.StringLiteral)
        expr = new ASTString(parent.getContext(), ct);
      else
        expr = new ASTSimpleName(parent.getContext(), ct);
    }
    else if (node instanceof ASTExpression)
      expr = (ASTExpression) node;
    else
      expr = new ASTStatementExpression((ASTStatement) node, false);
    // postProcessing may return a new node (ASTFieldAccess can yield an ASTQualifiedName), so the
    // parent is set on the returned node, not on the original.
    expr = expr.postProcessing();
    expr.setParent(parent);
    return expr;
  }
}
