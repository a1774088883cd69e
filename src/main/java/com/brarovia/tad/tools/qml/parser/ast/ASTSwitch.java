package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IFormatterContext.Space;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * Represents the <i>switch</i> statement.
 */
public final class ASTSwitch extends ASTStatement
{

  /** The 'switch' keyword. */
  public static final String TOKEN_SWITCH = "switch";

  /** The left parenthesis token. */
  public static final String TOKEN_LPAREN = "(";

  /** The right parenthesis token. */
  public static final String TOKEN_RPAREN = ")";

  /**
   * A value of -1 means the paren was not recorded; toSource and shiftRestPositions overwrite both
   * with new positions.
   */
  private ASTExpression  expression;
  private ASTList<ASTCase>  caseClauses;
  private int lparenIndex = -1;
  private int rparenIndex = -1;

  /**
   * Returns the expression of this <i>switch</i> statement.
   * 
   * @return The expression, may be <code>null</code>.
   */
  public ASTExpression getExpression()
  {
    assertReadAccess();
    return expression;
  }

  /**
   * Provides access to the list of clauses of this <i>switch</i> statement.
   * 
   * @return The list of case clauses, may be <code>null</code>.
   */
  public ASTList<ASTCase> getCaseClauses()
  {
    assertReadAccess();
    return caseClauses;
  }

  /**
   * {@inheritDoc}
   */
  public boolean accept(ASTVisitor visitor)
  {
    assertReadAccess();
    // SKIP returns false so the walk goes on without entering the children; ABORT, or an abort
    // anywhere below, returns true up the chain.
    switch (visitor.visit(this))
    {
      case SKIP:
        return false;
      case ABORT:
        return true;
      default:
        // errorIndex is threaded through each acceptErrors call so attached errors are visited
        // between the children in order; a negative result aborts.
        int errorIndex = 0;
        if (expression != null && ((errorIndex = acceptErrors(visitor, expression, errorIndex)) < 0 || expression.accept(visitor)))
          return true;
        if (caseClauses != null && ((errorIndex = acceptErrors(visitor, caseClauses, errorIndex)) < 0 || caseClauses.accept(visitor)))
          return true;
        if (acceptErrors(visitor, null, errorIndex) < 0)
          return true;
        if (visitor.leave(this) == ASTVisitor.State.ABORT)
          return true;
    }
    return false;
  }

  /**
   * Returns a duplicate of this <i>switch</i> element.
   * 
   * @return A duplicate of this element
   */
  public ASTSwitch duplicate()
  {
    return new ASTSwitch(this);
  }

  /* ------ IMPLEMENTATION ----------------------------------------------- */

  /**
   * Creates a new <i>switch</i> statement.
   */
  ASTSwitch(IQMLParserContext context,Token lparen)
  {
    super(context, QMLParser.JS_SWITCH);
    this.lparenIndex = getIndexFromToken(lparen, QMLParser.LPAREN);
  }

  /**
   * The children are duplicated and reparented to the copy. The paren indices are not assigned
   * here, so the copy starts with -1 for both.
   */
  private ASTSwitch(ASTSwitch elem)
  {
    super(elem);
    if (elem.expression != null)
    {
      expression = elem.expression.duplicate();
      expression.setParent(this);
    }
    if (elem.caseClauses != null)
    {
      caseClauses = elem.caseClauses.duplicate();
      caseClauses.setParent(this);
    }
  }

  @Override
  ASTElement appendChild(Object child)
  {

    // Children arrive in order: 0 is the ')' token, 1 the expression, 2 the case list, since the
    // constructor already took '('. Each slot is filled once; a repeat or a later child goes to
    // reportExtraChild.
    switch (getChildIndex())
    {
      case 0:
        if (rparenIndex == -1) {
          rparenIndex = getIndexFromToken(child, QMLParser.RPAREN);
          return null;
        }
        break;
      case 1:
        if (expression == null) {
          return (expression = ASTExpression.processChild(child, this));
        }
        break;
      case 2:
        if (caseClauses == null) {
          return (caseClauses = (ASTList<ASTCase>) ASTElement.processChild(child, this));
        }
        break;
    }

    throw reportExtraChild(child);

  }

  @Override
  boolean appendDumpTokens(ASTVisitor visitor, List<String> dump)
  {
    dump.add(TOKEN_SWITCH);

    return false;
  }

  @Override
  protected void integrityCheck(boolean deep)
  {
    super.integrityCheck(deep);

    if (deep)
    {
      check(expression);
      check(caseClauses);
    }

    checkToken(getSwitchTokenIndex(), TOKEN_SWITCH, deep);
    checkToken(getLeftParenTokenIndex(), TOKEN_LPAREN, deep);
    checkToken(getRightParenTokenIndex(), TOKEN_RPAREN, deep);
  }
  
  @Override
  void toSource(IQMLParserContext ctx, SourceBuilder buf)
  {
    startToSource(ctx, buf);
    buf.append(TOKEN_SWITCH);
    // Comments are looked up by the old index, so they must be appended before the index is
    // replaced with the builder's position.
    buf.appendComments(this, lparenIndex);
    lparenIndex = buf.getIndex();
    buf.append(TOKEN_LPAREN);
    if (expression != null) expression.toSource(ctx, buf);
    buf.appendComments(this, rparenIndex);
    rparenIndex = buf.getIndex();
    buf.append(TOKEN_RPAREN);
    if (caseClauses != null) caseClauses.toSource(ctx, buf);
    stopIndex = buf.getTrimmedIndex();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isSemicolonAllowed()
  {
    return false;
  }
  
  /** @see ASTElement#matches(ASTElement) */
  @Override
  protected final boolean matches(ASTElement elem)
  {
    return elem instanceof ASTSwitch;
  }
  
  /** @see ASTElement#merge(ASTElement) */
  @Override
  protected final void merge(ASTElement elem)
  {

    ASTSwitch target = matches(elem) ? (ASTSwitch) elem : null;
    mergeIdentity(target);
    ASTUtils.mergeElement(expression, target != null ? target.getExpression() : null);
    ASTUtils.mergeElement(caseClauses, target != null ? target.getCaseClauses() : null);
  }
  
  /** @see ASTElement#format(IFormatterContext) */
  @Override
  protected final void format(final IFormatterContext ctx)
  {
    final int switchIndex = getSwitchTokenIndex();
    final int lParenIndex = getLeftParenTokenIndex();
    final int rParenIndex = getRightParenTokenIndex();
    final ASTExpression expression = getExpression();
    final ASTList<ASTCase> caseClauses = getCaseClauses();

    ctx.resolve(switchIndex, TOKEN_SWITCH, lParenIndex, Space.SINGLE_SPACE);
    ctx.resolve(lParenIndex, TOKEN_LPAREN, expression, Space.NONE);
    ctx.resolve(expression);
    ctx.resolve(expression, rParenIndex, Space.NONE);
    ctx.resolve(rParenIndex, TOKEN_RPAREN, caseClauses, Space.SINGLE_SPACE);
    ctx.resolve(caseClauses);
  }
  
  
  @Override
  protected void shiftRestPositions(IShiftContext ctx)
  {
    // Only the paren indices are stored; the keyword index derives from the start index and needs
    // no shift.
    lparenIndex = ctx.resolveStartIndex(getLeftParenTokenIndex(), null);
    rparenIndex = ctx.resolveStartIndex(getRightParenTokenIndex(), null);
  }

  /**
   * Returns the index of the 'switch' keyword.
   * 
   * @return The index of the keyword
   */
  protected final int getSwitchTokenIndex()
  {
    return getSafeIndex(getStartCharIndex(), TOKEN_SWITCH);
  }

  /**
   * Returns the index of the left parenthesis token.
   * 
   * @return The index, <code>-1</code> if there is none.
   * @see #TOKEN_LPAREN
   */
  protected final int getLeftParenTokenIndex()
  {
    return lparenIndex < 0 ? -1 : lparenIndex;
  }

  /**
   * Returns the index of the right parenthesis token.
   * 
   * @return The index, <code>-1</code> if there is none.
   * @see #TOKEN_RPAREN
   */
  protected final int getRightParenTokenIndex()
  {
    return rparenIndex < 0 ? -1 : rparenIndex;
  }
  
  @Override
  public int getCondClue(final int offset)
  {

    if (offset < getStartCharIndex() || offset > getStopCharIndex()) {
      return getBinOperCtx(this, offset);
    }

    // This covers offsets after '(' up to and including ')'. A 0 from the expression becomes 1.
    // When both indices are -1 this test never holds.
    if (offset > getLeftParenTokenIndex() && offset <= getRightParenTokenIndex()) {
      final int oper = getBinOperCtx(expression, offset);
      return oper != 0 ? oper : NEED_VAL;
    }

    final ASTList<ASTCase> cases = getCaseClauses();
    // Offsets on or before '(', or in the gap between ')' and the case list, give -1.
    if (offset <= getLeftParenTokenIndex() || (offset > getRightParenTokenIndex() && cases != null && offset <= cases.getStartCharIndex())) {
      return NO_PROP;
    }
    if (cases == null) {
      return getBinOperCtx(this, offset);
    }

    final String src = ASTElement.getText(getQML());
    final boolean onSpaceChar = src.charAt(offset-1) == ' ';

    nextCase:
    for (final ASTCase cs : cases) {
      // If ptr is on space char directly after the case stop index.
      if (onSpaceChar && offset == cs.getStopCharIndex()+1) {
        // Only a statement ending right before the caret counts. A bare name statement gives 8; if
        // none matches, the next case is tried.
        for (final ASTStatement stm : cs.getStatements()) {
          if (offset == stm.getStopCharIndex()+1) {           // Ptr is directly after this statement
            if (stm instanceof ASTExpressionStatement && ((ASTExpressionStatement)stm).getExpression() instanceof ASTName) {
              return NEED_ASG;
            }
            return getBinOperCtx(stm, offset);
          }
        }
        continue nextCase;
      }

      // The +4 skips the 'case' keyword. For a case starting at 100, offsets below 104 or past the
      // colon move on to the next case.
      if (offset < cs.getStartCharIndex()+4 || offset > cs.getColonTokenIndex()) {
        continue nextCase;
      }

      final ASTExpression lbl = cs.getLabel();
      if (lbl == null || offset < lbl.getStartCharIndex()) { // No label or ptr is before the label
        return NEED_VAL;
      } else if (offset < lbl.getStopCharIndex()) {       // Ptr is inside the label
        continue nextCase;
      }

      return getBinOperCtx(lbl, offset);   // Ptr is at or after the label end
    }

    return getBinOperCtx(this, offset);
  }
}
