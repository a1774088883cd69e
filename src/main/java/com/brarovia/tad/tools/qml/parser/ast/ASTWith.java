/*
 * Models a JavaScript with statement as an AST node holding a parenthesized expression and a body
 * statement. The parser builds it through the constructor, which records the '(' token, and
 * through appendChild, which takes ')', then the expression, then the body. Once built, accept
 * walks the expression and then the body with error nodes interleaved. toSource rewrites the text
 * and re-records the paren positions, and format and shiftRestPositions keep those positions in
 * step with layout. The 'with' keyword position is never stored; it is derived from the element's
 * start.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * Represents a {@code with} statement.
 */
public final class ASTWith extends ASTStatement {
  
  public static final String TOKEN_WITH = "with";
  public static final String TOKEN_LPAREN = "(";
  public static final String TOKEN_RPAREN = ")";
  
  /**
   * Creates a new {@code with} statement.
   * 
   * @param context a parser context
   * @param lparen
   *          the '(' token
   */
  ASTWith(IQMLParserContext context, Token lparen) {
    super(context, QMLParser.JS_WITH);
    // The '(' position is known at construction; ')' is recorded later, by appendChild.
    lparenIndex = getIndexFromToken(lparen, QMLParser.LPAREN);
  }
  
  private ASTWith(ASTWith elem) {
    // Children are duplicated and given this copy as parent, so the two trees do not share child
    // nodes.
    super(elem);
    if (elem.expression != null) {
      expression = elem.expression.duplicate();
      expression.setParent(this);
    }
    if (elem.statement != null) {
      statement = elem.statement.duplicate();
      statement.setParent(this);
    }
  }
  
  /**
   * Gets expression element for this statement.
   * 
   * @return expression
   */
  public final ASTExpression getExpression() {
    assertReadAccess();
    return expression;
  }
  
  /**
   * Gets the body statement of this statement.
   * 
   * @return statement
   */
  public final ASTStatement getStatement() {
    assertReadAccess();
    return statement;
  }
  
  @Override
  public final boolean accept(ASTVisitor visitor) {
    assertReadAccess();
    // CONTINUE walks the children, SKIP returns false so the caller carries on past this node, and
    // anything else returns true, which is the abort signal.
    switch (visitor.visit(this)) {
    
      // Continue
      case CONTINUE:
        break;
      
      // Skip
      case SKIP:
        return false;
      
      // Abort
      default:
        return true;
    }
    // eix tracks how far error nodes have been visited; acceptErrors visits them before each child
    // and returns a negative value when the walk is aborted.
    int eix = 0;
    if (expression != null) {
      if ((eix = acceptErrors(visitor, expression, eix)) < 0 || expression.accept(visitor)) {
        return true;
      }
    }
    if (statement != null) {
      if ((eix = acceptErrors(visitor, statement, eix)) < 0 || statement.accept(visitor)) {
        return true;
      }
    }
    // Passing null visits any error nodes left after the last child.
    if (acceptErrors(visitor, null, eix) < 0) {
      return true;
    }
    if (visitor.leave(this) == ASTVisitor.State.ABORT) {
      return true;
    }
    return false;
  }
  
  @Override
  public ASTWith duplicate() {
    return new ASTWith(this);
  }
  
  @Override
  ASTElement appendChild(Object newChild) {
    // Children arrive in a fixed order: the first is read as the ')' token, the next as the
    // expression, the next as the body, and any further child is rejected.
    if (rparenIndex == -1) {
      rparenIndex = getIndexFromToken(newChild, QMLParser.RPAREN);
      return null;
    }
    if (expression == null) {
      return expression = ASTExpression.processChild(newChild, this);
    }
    if (statement == null) {
      return statement = ASTStatement.processChild(newChild, this);
    }
    throw reportExtraChild(newChild);
  }
  
  // ======================================================
  // AST Integrity
  // ======================================================
  @Override
  boolean appendDumpTokens(ASTVisitor visitor, List<String> list) {
    // Only the keyword is added and false is returned, unlike the do form of ASTWhile, which
    // visits its own children here and returns true.
    list.add(TOKEN_WITH);
    return false;
  }
  
  @Override
  protected void integrityCheck(boolean deep) {
    super.integrityCheck(deep);
    if (deep) {
      check(expression);
      check(statement);
    }
    // The third argument decides whether a token mismatch counts as an error; here that holds only
    // on a deep check.
    checkToken(getWithTokenIndex(), TOKEN_WITH, deep);
    checkToken(getLeftParenTokenIndex(), TOKEN_LPAREN, deep);
    checkToken(getRightParenTokenIndex(), TOKEN_RPAREN, deep);
  }
  
  // ======================================================
  // Formatting
  // ======================================================
  @Override
  void toSource(IQMLParserContext context, SourceBuilder sb) {
    super.startToSource(context, sb);
    sb.append(TOKEN_WITH);
    sb.appendComments(this, lparenIndex);
    // The paren fields are overwritten with their positions in the rebuilt text, so later
    // formatting and shifting refer to the new source.
    lparenIndex = sb.append(TOKEN_LPAREN);
    // The expression and the body are dereferenced without a null check, so the node must be
    // complete before it is rendered.
    expression.toSource(context, sb);
    sb.appendComments(this, rparenIndex);
    rparenIndex = sb.append(TOKEN_RPAREN);
    sb.append(" ");
    statement.toSource(context, sb);
    stopIndex = sb.getTrimmedIndex();
  }
  
  @Override
  protected boolean isSemicolonAllowed() {
    // A missing body allows a semicolon; otherwise the body's own answer is used.
    return (statement == null) || statement.isSemicolonAllowed();
  }
  
  @Override
  protected boolean matches(ASTElement other) {
    // Every with statement matches another, since, unlike ASTWhile, there is no kind to compare.
    return (other instanceof ASTWith);
  }
  
  @Override
  protected void merge(ASTElement other) {
    // When other does not match, identity and both children are merged against null.
    ASTWith old = matches(other) ? (ASTWith) other : null;
    mergeIdentity(old);
    ASTUtils.mergeElement(expression, old != null ? old.getExpression() : null);
    ASTUtils.mergeElement(statement, old != null ? old.getStatement() : null);
  }
  
  @Override
  protected final void format(IFormatterContext fc) {
    int ixWith = getWithTokenIndex();
    int ixLeft = getLeftParenTokenIndex();
    int ixRight = getRightParenTokenIndex();
    ASTExpression exp = getExpression();
    ASTStatement stm = getStatement();
    // Layout is one space after 'with', none inside the parentheses and one space before the body.
    fc.resolve(ixWith, ASTWith.TOKEN_WITH, ixLeft, IFormatterContext.Space.SINGLE_SPACE);
    fc.resolve(ixLeft, ASTWith.TOKEN_LPAREN, exp, IFormatterContext.Space.NONE);
    fc.resolve(exp);
    fc.resolve(exp, ixRight, IFormatterContext.Space.NONE);
    fc.resolve(ixRight, ASTWith.TOKEN_RPAREN, stm, IFormatterContext.Space.SINGLE_SPACE);
    fc.resolve(stm);
  }
  
  @Override
  protected void shiftRestPositions(IShiftContext context) {
    // Only the paren positions are stored; the 'with' position is derived from the start index, so
    // it needs no shift.
    lparenIndex = context.resolveStartIndex(getLeftParenTokenIndex(), null);
    rparenIndex = context.resolveStartIndex(getRightParenTokenIndex(), null);
  }
  
  /**
   * Gets token index for the 'with' token.
   */
  protected final int getWithTokenIndex() {
    return getSafeIndex(getStartCharIndex(), TOKEN_WITH);
  }
  
  /**
   * Gets token index for the '(' token.
   */
  protected final int getLeftParenTokenIndex() {
    // Any negative stored value is reported as -1, meaning the position is not recorded.
    return lparenIndex < 0 ? -1 : lparenIndex;
  }
  
  /**
   * Gets token index for the ')' token.
   */
  protected final int getRightParenTokenIndex() {
    return rparenIndex < 0 ? -1 : rparenIndex;
  }
  
  // Members
  protected ASTExpression expression;
  protected ASTStatement statement;
  /**
   * Both stay -1 until the constructor, appendChild or toSource records a position.
   */
  protected int lparenIndex = -1;
  protected int rparenIndex = -1;
}
