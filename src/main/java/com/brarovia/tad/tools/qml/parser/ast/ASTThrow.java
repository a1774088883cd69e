/*
 * Models a throw statement node that holds at most one child, the thrown expression. The parser
 * hands children to appendChild, which stores the first as the exception and throws on any later
 * one. The accept method walks a visitor over the node, the expression and any error entries, then
 * calls leave. toSource writes the keyword and expression back out, and format asks the formatter
 * for one space between them.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IFormatterContext.Space;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * Represents a <i>throw</i> statement.
 */
public final class ASTThrow extends ASTStatement
{

  /** The 'throw' keyword. */
  public static final String TOKEN_THROW = "throw";

  /**
   * Set only by appendChild, so it stays null when the parser supplies no expression.
   */
  protected ASTExpression exception;

  /**
   * Returns the thrown expression.
   *
   * @return The expression, may be <code>null</code>.
   */
  public final ASTExpression getException()
  {
    assertReadAccess();
    return exception;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean accept(final ASTVisitor visitor)
  {

    assertReadAccess();

    // A true return means the walk was aborted and callers should stop too; SKIP returns false, so
    // the children are not visited but the walk goes on.
    switch (visitor.visit(this))
    {
      case SKIP:
        return false;
      case ABORT:
        return true;
      default:
        int errorIndex = 0;
        // The index from acceptErrors goes into the next call; a negative index, or true from the
        // expression, ends the walk and returns true.
        if (exception != null && ((errorIndex = acceptErrors(visitor, exception, errorIndex)) < 0 || exception.accept(visitor)))
          return true;
        if (acceptErrors(visitor, null, errorIndex) < 0)
          return true;
        if (visitor.leave(this) == ASTVisitor.State.ABORT)
          return true;
    }

    return false;

  }

  /**
   * Returns a duplicate of this <i>throw</i> statement.
   *
   * @return The duplicate element, never <code>null</code>
   */
  public ASTThrow duplicate()
  {
    return new ASTThrow(this);
  }

  /* ------ IMPLEMENTATION ---------------------------------------------------------------------------------------- */

  ASTThrow(final IQMLParserContext context)
  {
    super(context, QMLParser.JS_THROW);
  }

  private ASTThrow(final ASTThrow elem)
  {
    super(elem);
    if (elem.exception != null)
    {
      exception = elem.exception.duplicate();
      // Reparenting ties the copied expression to this node instead of the original.
      exception.setParent(this);
    }
  }

  @Override
  ASTElement appendChild(final Object child)
  {
    // Only the first child is accepted; a second one reaches reportExtraChild.
    if (exception == null) {
      return (exception = ASTExpression.processChild(child, this));
    }
    throw reportExtraChild(child);
  }

  @Override
  boolean appendDumpTokens(final ASTVisitor visitor, final List<String> dump)
  {
    dump.add(TOKEN_THROW);
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isSemicolonAllowed()
  {
    // True here, unlike switch and try, which return false.
    return true;
  }

  @Override
  protected boolean matches(final ASTElement elem)
  {
    return elem instanceof ASTThrow;
  }

  @Override
  protected void integrityCheck(final boolean deep)
  {

    super.integrityCheck(deep);

    if (deep) {
      check(exception);
    }

    checkToken(getThrowTokenIndex(), TOKEN_THROW, deep);
  }

  @Override
  void toSource(IQMLParserContext ctx, final SourceBuilder buf)
  {
    startToSource(ctx, buf);
    buf.append(TOKEN_THROW);
    // Writes one space after the keyword, then the expression when there is one.
    buf.append(" ");
    if (exception != null) exception.toSource(ctx, buf);
    stopIndex = buf.getTrimmedIndex();
  }

  @Override
  protected void merge(final ASTElement elem)
  {
    // A non-throw element yields a null target, so the null is passed on for both identity and
    // expression.
    final ASTThrow target = matches(elem) ? (ASTThrow) elem : null;
    mergeIdentity(target);
    ASTUtils.mergeElement(exception, target != null ? target.getException() : null);
  }

  @Override
  protected final void format(final IFormatterContext ctx)
  {
    final int throwIndex = getThrowTokenIndex();
    final ASTExpression exception = getException();
    ctx.resolve(throwIndex, TOKEN_THROW, exception, Space.SINGLE_SPACE);
    ctx.resolve(exception);
  }

  /**
   * Returns the index of the 'throw' keyword.
   *
   * @return The index of the keyword
   */
  protected final int getThrowTokenIndex()
  {
    // Derived from the start index rather than stored in a field.
    return getSafeIndex(getStartCharIndex(), TOKEN_THROW);
  }

}
