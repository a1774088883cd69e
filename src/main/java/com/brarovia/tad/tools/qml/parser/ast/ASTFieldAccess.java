/*
 * A node of type BYFIELD for an object-dot-field access. The constructor records the dot position
 * from its token, appendChild fills the object and then the field name, and postProcessing can
 * replace the node by an ASTQualifiedName when both parts are names. Start and stop indices are
 * derived lazily from the children; toSource and shifting rewrite the dot position, which
 * formatting uses to keep the dot tight.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.Token;

public final class ASTFieldAccess extends ASTExpression
{
  public static final String TOKEN_DOT = ".";

  public ASTExpression getObject()
  {
    assertReadAccess();
    return object;
  }

  public ASTSimpleName getFieldName()
  {
    assertReadAccess();
    return fieldName;
  }

  @Override
  public boolean accept(ASTVisitor visitor)
  {
    assertReadAccess();
    switch (visitor.visit(this))
    {
    case SKIP:
      break;
    case ABORT:
      return true;
    default:
      int errorIndex = 0;
      if (object != null)
      {
        if ((errorIndex = acceptErrors(visitor, object, errorIndex)) < 0)
          return true;
        if (object.accept(visitor))
          return true;
      }
      if (fieldName != null)
      {
        if ((errorIndex = acceptErrors(visitor, fieldName, errorIndex)) < 0)
          return true;
        if (fieldName.accept(visitor))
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
  public ASTFieldAccess duplicate()
  {
    return new ASTFieldAccess(this);
  }

  ASTFieldAccess(IQMLParserContext ctx, Token valueToken)
  {
    super(ctx, QMLParser.BYFIELD);
    // The dot's character index comes from the token; the children arrive later through
    // appendChild.
    dotIndex = getIndexFromToken(valueToken, QMLParser.DOT);
  }

  private ASTFieldAccess(ASTFieldAccess elem)
  {
    super(elem);
    // Children are deep copied and reparented onto the copy.
    if (elem.object != null)
    {
      object = elem.object.duplicate();
      object.setParent(this);
    }
    if (elem.fieldName != null)
    {
      fieldName = elem.fieldName.duplicate();
      fieldName.setParent(this);
    }
  }

  @Override
  ASTElement appendChild(Object node)
  {
    ASTExpression child = processChild(node, this);
    // The first appended child becomes the object; each later one overwrites fieldName and must be
    // an ASTSimpleName or the cast fails.
    if (object == null)
      object = child;
    else
      fieldName = (ASTSimpleName) child;
    return child;
  }

  @Override
  public int getStartCharIndex()
  {
    // -1 means unknown; the value is then taken from the object and cached.
    if (startIndex == -1 && object != null)
      startIndex = object.getStartCharIndex();
    return startIndex;
  }

  @Override
  public int getStopCharIndex()
  {
    // Same lazy rule as the start, taken from the field name when present.
    if (stopIndex == -1 && fieldName != null)
      stopIndex = fieldName.getStopCharIndex();
    return stopIndex;
  }

  @Override
  ASTExpression postProcessing()
  {
    // A name followed by a name, or by nothing as in incomplete input like "a.", becomes a
    // qualified name; anything else stays a field access.
    if (isName(object) && (fieldName == null || isName(fieldName)))
      return new ASTQualifiedName(this);
    return this;
  }

  @Override
  protected void integrityCheck(boolean isStrict)
  {
    super.integrityCheck(isStrict);
    check(object);
    // The field name is checked only in a strict check.
    if (isStrict)
      check(fieldName);
    // The dot token is checked with the same strictness as the whole check.
    checkToken(getDotTokenIndex(), TOKEN_DOT, isStrict);
  }

  @Override
  void toSource(IQMLParserContext ctx, SourceBuilder src)
  {
    startToSource(ctx, src);
    object.toSource(ctx, src);
    // Comments attached at the old dot position are written first, then dotIndex moves to where
    // the dot lands in the new source.
    src.appendComments(this, dotIndex);
    dotIndex = src.append(TOKEN_DOT);
    // The field name may be missing, in which case only the dot is emitted.
    if (fieldName != null)
      fieldName.toSource(ctx, src);
    stopIndex = src.getTrimmedIndex();
  }

  @Override
  protected final boolean matches(ASTElement node)
  {
    if (node instanceof ASTFieldAccess)
    {
      ASTFieldAccess old = (ASTFieldAccess) node;
      // Nodes match only through their field names; a node without a field name never matches.
      return fieldName != null ? fieldName.matches(old.getFieldName()) : false;
    }
    return false;
  }

  @Override
  protected final void merge(ASTElement node)
  {
    // A non-matching node leaves old null, so the children merge against nothing.
    ASTFieldAccess old = matches(node) ? (ASTFieldAccess) node : null;
    mergeIdentity(old);
    ASTUtils.mergeElement(object, old != null ? old.getObject() : null);
    ASTUtils.mergeElement(fieldName, old != null ? old.getFieldName() : null);
  }
  
  @Override
  protected void format(IFormatterContext formatter)
  {
    final ASTExpression object = getObject();
    final ASTSimpleName fieldName = getFieldName();
    final int dotIndex = getDotTokenIndex();
    formatter.resolve(object);
    // No space on either side of the dot.
    formatter.resolve(object, dotIndex, IFormatterContext.Space.NONE);
    formatter.resolve(dotIndex, TOKEN_DOT, fieldName, IFormatterContext.Space.NONE);
    formatter.resolve(fieldName);    
  }
  
  @Override
  protected void shiftRestPositions(IShiftContext shifter)
  {
    // Only the dot needs shifting here; the children shift their own positions.
    dotIndex = shifter.resolveStartIndex(getDotTokenIndex(), null);
  }
  
  protected final int getDotTokenIndex()
  {
    // Any negative value is normalized to -1.
    return dotIndex < 0 ? -1: dotIndex;
  }

  private ASTExpression object;
  private ASTSimpleName fieldName;
  // character index of the dot token, -1 if unknown
  private int dotIndex = -1;
}
