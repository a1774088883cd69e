/*
 * An AST node that records a parse error over a character range and keeps the RecognitionException
 * behind it. Constructors take either raw indices or tokens; a plain message is wrapped in a
 * QMLParser.ErrorRecoveryException, and that exception's bubbling flag is copied into isBubbling.
 * The node never matches another node when merging, cannot be duplicated and formats to nothing.
 * After its positions are shifted it hands itself to its parent's expand.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Abstract syntax tree element representing a parsing error. 
 */
public final class ASTError extends ASTExtra
{
  private final RecognitionException error;
  
  /**
   * Copied from an ErrorRecoveryException in the constructor; stays false for any other exception
   * type.
   */
  boolean isBubbling = false;

  public RecognitionException getError()
  {
    assertReadAccess();
    return error;
  }

  @Override
  public boolean isErrorElement()
  {
    return true;
  }

  @Override
  public final boolean accept(ASTVisitor visitor)
  {
    assertReadAccess();
    // There is a single visit call with no children and no leave call, so only ABORT makes this
    // return true.
    if (visitor.visit(this) == ASTVisitor.State.ABORT)
      return true;
    return false;
  }

  @Override
  public ASTError duplicate()
  {
    throw new IllegalStateException("The ASTError cannot be duplicated");
  }

  ASTError(IQMLParserContext ctx, int startIndex, int stopIndex, RecognitionException error)
  {
    super(ctx, QMLParser.ERROR);
    setStartCharIndex(startIndex);
    setStopCharIndex(stopIndex);
    this.error = error;
    if (error instanceof QMLParser.ErrorRecoveryException)
      isBubbling = ((QMLParser.ErrorRecoveryException) error).isBubbling;
  }
  
  /**
   * Adds one to the token's stop index so the range ends past it, e.g. a token spanning 10..12
   * gives 13; an EOF token keeps its index unchanged.
   */
  private static int getErrorStopIndex(CommonToken token)
  {
    int stop = token.getStopIndex();
    if (token.getType() != Token.EOF)
    {
      // increase the index to include the offended token
      stop++;
    }
    return stop;
  }

  ASTError(IQMLParserContext ctx, CommonToken startToken, CommonToken lastToken, RecognitionException error)
  {
    // Without a last token the range collapses to the start token's start, e.g. 5..5.
    this(ctx, startToken.getStartIndex(), lastToken != null ? getErrorStopIndex(lastToken) : startToken.getStartIndex(), error);
  }

  ASTError(IQMLParserContext ctx, CommonToken token, String message)
  {
    // A DOT token is also used as the last token, so the range reaches past the dot; any other
    // token leaves lastToken null and an empty range.
    this(ctx, token, token.getType() == QMLParser.DOT ? token : null, message);
  }

  ASTError(IQMLParserContext ctx, CommonToken startToken, CommonToken lastToken, String message)
  {
    this(ctx, startToken, lastToken, new QMLParser.ErrorRecoveryException(ctx.getParser().input, message, startToken));
  }

  @Override
  ASTElement appendChild(Object node)
  {
    assert false;
    return null;
  }

  @Override
  final String getValueAsString()
  {
    // The recovery message if there is one, otherwise the exception's simple class name.
    if (error instanceof QMLParser.ErrorRecoveryException)
      return ((QMLParser.ErrorRecoveryException) error).msg;
    return error.getClass().getSimpleName();
  }

  @Override
  protected final boolean matches(ASTElement node)
  {
    return false;
  }

  @Override
  protected final void merge(ASTElement node)
  {
    // Errors never match, so there is no old node to take identity from.
    mergeIdentity(null);
  }

  @Override
  protected final void format(IFormatterContext formatter)
  {
  }
  
  @Override
  final void shiftPositions(IShiftContext ctx)
  {
    super.shiftPositions(ctx);
    // After shifting, the parent receives this error through expand.
    if (parent != null)
      parent.expand(this);
  }
}
