package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IFormatterContext.Space;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * Represents the <i>try/catch</i> statement.
 */
public final class ASTTryCatch extends ASTStatement
{

  /** The 'try' keyword. */
  public static final String TOKEN_TRY = "try";

  /** The 'catch' keyword. */
  public static final String TOKEN_CATCH = "catch";

  /** The 'finally' keyword. */
  public static final String TOKEN_FINALLY = "finally";

  /** The left parenthesis token. */
  public static final String TOKEN_LPAREN = "(";

  /** The right parenthesis token. */
  public static final String TOKEN_RPAREN = ")";

  /**
   * All four token indices are -1 until appendChild sets them; toSource and shiftRestPositions
   * overwrite them with new positions.
   */
  private ASTBlock          block;
  private ASTSimpleName     varName;
  private ASTBlock          catchBlock;
  private ASTBlock          finallyBlock;
  private int catchIndex = -1;
  private int lparenIndex = -1;
  private int rparenIndex = -1;
  private int finallyIndex = -1;

  /**
   * Returns the block of this <i>try</i> statement.
   *
   * @return The block, may be <code>null</code>.
   */
  public ASTBlock getGuardedBlock()
  {
    assertReadAccess();
    return block;
  }

  /**
   * Returns the name of the exception variable of this <i>catch</i> clause.
   *
   * @return The variable name, may be <code>null</code>.
   */
  public ASTSimpleName getVariableName()
  {
    assertReadAccess();
    return varName;
  }

  /**
   * Returns the block of the <i>catch</i> clause.
   *
   * @return The block, may be <code>null</code>.
   */
  public ASTBlock getCatchBlock()
  {
    assertReadAccess();
    return catchBlock;
  }

  /**
   * Returns the block of the <i>finally</i> clause.
   *
   * @return The block, may be <code>null</code>.
   */
  public ASTBlock getFinallyBlock()
  {
    assertReadAccess();
    return finallyBlock;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean accept(final ASTVisitor visitor)
  {

    assertReadAccess();

    switch (visitor.visit(this))
    {
      case SKIP:
        return false;
      case ABORT:
        return true;
      default:
        int errorIndex = 0;
        // Children are visited in source order: guarded block, variable name, catch block, finally
        // block. errorIndex is threaded through so errors interleave, and any abort returns true.
        if (block != null && ((errorIndex = acceptErrors(visitor, block, errorIndex)) < 0 || block.accept(visitor)))
          return true;
        if (varName != null && ((errorIndex = acceptErrors(visitor, varName, errorIndex)) < 0 || varName.accept(visitor)))
          return true;
        if (catchBlock != null && ((errorIndex = acceptErrors(visitor, catchBlock, errorIndex)) < 0 || catchBlock.accept(visitor)))
          return true;
        if (finallyBlock != null && ((errorIndex = acceptErrors(visitor, finallyBlock, errorIndex)) < 0 || finallyBlock.accept(visitor)))
          return true;
        if (acceptErrors(visitor, null, errorIndex) < 0)
          return true;
        if (visitor.leave(this) == ASTVisitor.State.ABORT)
          return true;
    }

    return false;

  }

  /**
   * Returns a duplicate of this <i>try/catch</i> statement.
   *
   * @return The duplicate element, never <code>null</code>
   */
  public ASTTryCatch duplicate()
  {
    return new ASTTryCatch(this);
  }

  /* ------ IMPLEMENTATION ---------------------------------------------------------------------------------------- */

  ASTTryCatch(final IQMLParserContext context)
  {
    super(context, QMLParser.JS_TRY);
  }

  /**
   * The blocks and the name are duplicated and reparented. Token indices are not assigned here, so
   * the copy starts with -1 for all four.
   */
  private ASTTryCatch(final ASTTryCatch elem)
  {
    super(elem);
    if (elem.block != null)
    {
      block = elem.block.duplicate();
      block.setParent(this);
    }
    if (elem.varName != null)
    {
      varName = elem.varName.duplicate();
      varName.setParent(this);
    }
    if (elem.catchBlock != null)
    {
      catchBlock = elem.catchBlock.duplicate();
      catchBlock.setParent(this);
    }
    if (elem.finallyBlock != null)
    {
      finallyBlock = elem.finallyBlock.duplicate();
      finallyBlock.setParent(this);
    }
  }

  /**
   * Child positions are 0 guarded block, 1 'catch', 2 '(', 3 variable name, 4 ')', 5 catch block,
   * 6 'finally', 7 finally block; 8 and up go to reportExtraChild. Slots are assigned without
   * checking whether they are already set.
   */
  @Override
  ASTElement appendChild(final Object child)
  {

    switch(getChildIndex())
    {
      case 0:
        return block = (ASTBlock)ASTStatement.processChild(child, this);
      case 1:
        catchIndex = getIndexFromToken(child, QMLParser.CATCH);
        break;
      case 2:
        lparenIndex = getIndexFromToken(child, QMLParser.LPAREN);
        break;
      case 3:
        return varName = ASTSimpleName.processChild(child, this);
      case 4:
        rparenIndex = getIndexFromToken(child, QMLParser.RPAREN);
        break;
      case 5:
        return catchBlock = (ASTBlock)ASTStatement.processChild(child, this);
      case 6:
        finallyIndex = getIndexFromToken(child, QMLParser.FINALLY);
        break;
      case 7:
        return finallyBlock = (ASTBlock)ASTStatement.processChild(child, this);

      default:
        throw reportExtraChild(child);
    }
    // Token children return null, so no element is added for them.
    return null;
  }

  @Override
  boolean appendDumpTokens(final ASTVisitor visitor, final List<String> dump)
  {
    // The guarded block must be set. As in toSource, the catch token goes with the variable name;
    // a try with only finally has neither. This returns true, where switch and throw return false.
    dump.add(TOKEN_TRY);
    block.accept(visitor);
    if (varName != null)
    {
      dump.add(TOKEN_CATCH);
      varName.accept(visitor);
    }
    if (catchBlock != null)
    {
      catchBlock.accept(visitor);
    }
    if (finallyBlock != null)
    {
      dump.add(TOKEN_FINALLY);
      finallyBlock.accept(visitor);
    }
    return true;
  }

  @Override
  protected void integrityCheck(final boolean deep)
  {

    super.integrityCheck(deep);

    // The guarded and catch blocks are checked on every call, the variable name only when deep.
    // The finally token is always checked with deep false, whatever was passed.
    check(block);

    if (deep)
    {
      check(varName);
    }

    check(catchBlock);

    checkToken(getTryTokenIndex(), TOKEN_TRY, deep);
    checkToken(getCatchTokenIndex(), TOKEN_CATCH, deep);
    checkToken(getLeftParenTokenIndex(), TOKEN_LPAREN, deep);
    checkToken(getRightParenTokenIndex(), TOKEN_RPAREN, deep);
    checkToken(getFinallyTokenIndex(), TOKEN_FINALLY, false);

  }

  @Override
  void toSource(IQMLParserContext ctx, final SourceBuilder buf)
  {
    startToSource(ctx, buf);
    buf.append(TOKEN_TRY);
    // The guarded block must be set. The catch part is written only when a variable name exists,
    // and its block is then optional.
    block.toSource(ctx, buf);
    if (varName != null)
    {
      // Comments are fetched by the old index, so each must be appended before the position
      // returned by append replaces it.
      buf.appendComments(this, catchIndex);
      catchIndex = buf.append(TOKEN_CATCH);
      buf.appendComments(this, lparenIndex);
      lparenIndex = buf.append(TOKEN_LPAREN);
      varName.toSource(ctx, buf);
      buf.appendComments(this, rparenIndex);
      rparenIndex = buf.append(TOKEN_RPAREN);
      if (catchBlock != null) catchBlock.toSource(ctx, buf);
    }
    if (finallyBlock != null)
    {
      // Only 'finally' gets an explicit space before it here.
      buf.append(" ");
      buf.appendComments(this, finallyIndex);
      finallyIndex = buf.append(TOKEN_FINALLY);
      finallyBlock.toSource(ctx, buf);
    }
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
  protected final boolean matches(final ASTElement elem)
  {
    return elem instanceof ASTTryCatch;
  }

  /** @see ASTElement#merge(ASTElement) */
  @Override
  protected final void merge(final ASTElement elem)
  {

    final ASTTryCatch target = matches(elem) ? (ASTTryCatch) elem : null;
    mergeIdentity(target);
    ASTUtils.mergeElement(block, target != null ? target.getGuardedBlock() : null);
    ASTUtils.mergeElement(varName, target != null ? target.getVariableName() : null);
    ASTUtils.mergeElement(catchBlock, target != null ? target.getCatchBlock() : null);
    ASTUtils.mergeElement(finallyBlock, target != null ? target.getFinallyBlock() : null);
  }

  /** @see ASTElement#format(IFormatterContext) */
  @Override
  protected final void format(final IFormatterContext ctx)
  {
    // Get indices of all tokens.
    final int tryIndex = getTryTokenIndex();
    final int catchIndex = getCatchTokenIndex();
    final int finallyIndex = getFinallyTokenIndex();
    final int lParenIndex = getLeftParenTokenIndex();
    final int rParenIndex = getRightParenTokenIndex();
    // Get sub-elements.
    final ASTBlock guardedBlock = getGuardedBlock();
    final ASTSimpleName variableName = getVariableName();
    final ASTBlock catchBlock = getCatchBlock();
    final ASTBlock finallyBlock = getFinallyBlock();
    // Resolve spacing between tokens and sub-elements.
    ctx.resolve(tryIndex, TOKEN_TRY, guardedBlock, Space.SINGLE_SPACE);
    ctx.resolve(guardedBlock);
    ctx.resolve(guardedBlock, catchIndex, Space.SINGLE_SPACE);
    ctx.resolve(catchIndex, TOKEN_CATCH, lParenIndex, Space.SINGLE_SPACE);
    ctx.resolve(lParenIndex, TOKEN_LPAREN, variableName, Space.NONE);
    ctx.resolve(variableName);
    ctx.resolve(variableName, rParenIndex, Space.NONE);
    ctx.resolve(rParenIndex, TOKEN_RPAREN, catchBlock, Space.SINGLE_SPACE);
    ctx.resolve(catchBlock);
    ctx.resolve(catchBlock, finallyIndex, Space.SINGLE_SPACE);
    ctx.resolve(finallyIndex, TOKEN_FINALLY, finallyBlock, Space.SINGLE_SPACE);
    ctx.resolve(finallyBlock);
  }
  
  @Override
  protected void shiftRestPositions(IShiftContext ctx)
  {

    // The 'try' index derives from the start index, so only the four stored indices need shifting.
    lparenIndex = ctx.resolveStartIndex(getLeftParenTokenIndex(), null);
    rparenIndex = ctx.resolveStartIndex(getRightParenTokenIndex(), null);

    catchIndex = ctx.resolveStartIndex(getCatchTokenIndex(), null);
    finallyIndex = ctx.resolveStartIndex(getFinallyTokenIndex(), null);
  }

  /**
   * Returns the index of the 'try' keyword.
   *
   * @return The index of the keyword
   */
  protected final int getTryTokenIndex()
  {
    return getSafeIndex(getStartCharIndex(), TOKEN_TRY);
  }

  /**
   * Returns the index of the 'catch' keyword.
   *
   * @return The index, <code>-1</code> if there is none.
   * @see #TOKEN_CATCH
   */
  protected final int getCatchTokenIndex()
  {
    return catchIndex < 0 ? -1 : catchIndex;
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

  /**
   * Returns the index of the 'finally' keyword.
   *
   * @return The index, <code>-1</code> if there is none.
   * @see #TOKEN_FINALLY
   */
  protected final int getFinallyTokenIndex()
  {
    return finallyIndex < 0 ? -1 : finallyIndex;
  }

  @Override
  public int getCondClue(final int offset)
  {

    // Offsets outside the statement give 0 instead of deferring to getBinOperCtx.
    if (offset < getStartCharIndex() || offset > getStopCharIndex()) {  // Ptr is out of context span
      return 0;
    }

    if (offset > getLeftParenTokenIndex() && offset <= getRightParenTokenIndex()) {
      return NEED_VAL;
    }


    // These locals are assigned inside the condition below and rely on short-circuit order.
    // catblock is set in the third operand, which always runs before the fourth can, and finblock
    // is set just before its own use. Reordering the operands breaks definite assignment.
    final ASTBlock tryblock;
    final ASTBlock catblock;
    final ASTBlock finblock;

    // If ptr is in front of one of the blocks
    if ((tryblock = getGuardedBlock()) != null && offset <= getLeftParenTokenIndex() && offset <= tryblock.getStartCharIndex()
    ||  (tryblock != null && offset >  getRightParenTokenIndex() && offset <= tryblock.getStartCharIndex())
    ||  (((catblock = getCatchBlock()) != null && tryblock != null && offset >= tryblock.getStopCharIndex() && offset <= catblock.getStartCharIndex()))
    ||  (catblock != null && offset >= catblock.getStopCharIndex() && (finblock = getFinallyBlock()) != null && offset <= finblock.getStartCharIndex())) {
      // The offset lies in a gap in front of the guarded, catch or finally block.
      return NO_PROP;
    }

    return 0;
  }
}
