package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;

/**
 * Represents a while (do..while) statement in the code. There are two "flavours" of a while loop: {@link Kind#WHILE}
 * (standard (header, body) while implementation) and {@link Kind#DO} (body, header).
 * <p>
 * The header consists of a condition expression enclosed in brackets in both cases.
 */
@SuppressWarnings("PMD.LongVariable")
public final class ASTWhile extends ASTStatement {
  
  /**
   * Defines while/do..while loop types.
   */
  public static enum Kind {
    
    DO, WHILE;
    
    @Override
    public String toString() {
      return super.toString().toLowerCase();
    }
  }
  public static final String TOKEN_WHILE = "while";
  public static final String TOKEN_DO = "do";
  public static final String TOKEN_LPAREN = "(";
  public static final String TOKEN_RPAREN = ")";
  
  /**
   * Creates a new while (do..while) loop with specified type.
   * 
   * @param context a parser context
   * @param type
   *          the token type of the loop (either the do or the while token type)
   * @param lparen
   *          the '(' token
   * 
   * @throws IllegalStateException if the type is wrong
   */
  ASTWhile(IQMLParserContext context, int type, Token lparen) {
    super(context, type);
    // Only these two token types are accepted. getKind maps JS_DO to DO and anything else to WHILE,
    // so this check keeps every instance to one of the two kinds.
    if ((type != QMLParser.JS_WHILE) && (type != QMLParser.JS_DO)) {
      throw new IllegalStateException("Invalid while loop type: " + type);
    }
    // The '(' index comes from the constructor. The 'while' and ')' indices are filled in later by
    // appendChild as their tokens arrive.
    lparenIndex = getIndexFromToken(lparen, QMLParser.LPAREN);
  }
  
  /**
   * Children are duplicated and reparented to the copy, and null children stay null.
   */
  private ASTWhile(ASTWhile elem) {
    super(elem);
    if (elem.condition != null) {
      condition = elem.condition.duplicate();
      condition.setParent(this);
    }
    if (elem.statement != null) {
      statement = elem.statement.duplicate();
      statement.setParent(this);
    }
  }
  
  // Expression accessors
  /**
   * Gets the kind of the loop.
   * 
   * @return loop kind
   */
  public Kind getKind() {
    assertReadAccess();
    return type == QMLParser.JS_DO ? Kind.DO : Kind.WHILE;
  }
  
  /**
   * Gets condition expression for the loop.
   * 
   * @return expression
   */
  public ASTExpression getCondition() {
    assertReadAccess();
    return condition;
  }
  
  /**
   * Gets loop evaluator (iteration statement).
   * 
   * @return loop evaluator (may be null)
   */
  public ASTStatement getStatement() {
    assertReadAccess();
    return statement;
  }
  
  @Override
  @SuppressWarnings("PMD.NcssMethod")
  public boolean accept(ASTVisitor visitor) {
    assertReadAccess();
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
    // eix carries the error position from one acceptErrors call to the next. A negative result
    // aborts the walk, and the final call with null handles errors left after the last child.
    int eix = 0;
    // Children are visited in source order: the do form visits the body before the condition, and
    // the while form does the reverse.
    if (type == QMLParser.JS_DO) {
      if (statement != null) {
        if ((eix = acceptErrors(visitor, statement, eix)) < 0 || statement.accept(visitor)) {
          return true;
        }
      }
      if (condition != null) {
        if ((eix = acceptErrors(visitor, condition, eix)) < 0 || condition.accept(visitor)) {
          return true;
        }
      }
    }
    else { // while
      if (condition != null) {
        if ((eix = acceptErrors(visitor, condition, eix)) < 0 || condition.accept(visitor)) {
          return true;
        }
      }
      if (statement != null) {
        if ((eix = acceptErrors(visitor, statement, eix)) < 0 || statement.accept(visitor)) {
          return true;
        }
      }
    }
    if (acceptErrors(visitor, null, eix) < 0) {
      return true;
    }
    if (visitor.leave(this) == ASTVisitor.State.ABORT) {
      return true;
    }
    return false;
  }
  
  @Override
  public ASTWhile duplicate() {
    return new ASTWhile(this);
  }
  
  @Override
  ASTElement appendChild(Object newChild) {
    // Tokens arrive as 'while' first, then ')'. Any later token is silently ignored, and a token
    // never becomes a subtree, hence the null result.
    if (newChild instanceof CommonToken) {
      if (whileIndex == -1) {
        whileIndex = getIndexFromToken(newChild, QMLParser.WHILE);
      }
      else if (rparenIndex == -1) {
        rparenIndex = getIndexFromToken(newChild, QMLParser.RPAREN);
      }
      return null;
    }
    // A non-token child seen before ')' is the condition, and one seen after it is the body. A
    // second condition or a second body falls through and throws.
    if ((rparenIndex == -1) && (condition == null)) {
      return condition = ASTExpression.processChild(newChild, this);
    }
    if ((rparenIndex != -1) && (statement == null)) {
      return statement = ASTStatement.processChild(newChild, this);
    }
    throw reportExtraChild(newChild);
  }
  
  // ======================================================
  // AST Integrity
  // ======================================================
  @Override
  final String getValueAsString() {
    return getKind().toString();
  }
  
  @Override
  boolean appendDumpTokens(ASTVisitor visitor, List<String> list) {
    // The while form contributes only its keyword. The do form walks its own children here so that
    // 'while' falls between body and condition. A condition missing after a syntax error is skipped.
    if (type == QMLParser.JS_WHILE) {
      list.add(TOKEN_WHILE);
      return false;
    }
    list.add(TOKEN_DO);
    if (statement != null) {
      statement.accept(visitor);
    }
    list.add(TOKEN_WHILE);
    if (condition != null) {
      condition.accept(visitor);
    }
    return true;
  }
  
  @Override
  protected void integrityCheck(boolean deep) {
    super.integrityCheck(deep);
    if (deep) {
      check(condition);
    }
    
    // Other checks
    boolean errorNeeded = deep && (type == QMLParser.JS_DO);
    checkToken(getDoTokenIndex(), TOKEN_DO, errorNeeded);
    checkToken(getWhileTokenIndex(), TOKEN_WHILE, deep);
    checkToken(getLeftParenTokenIndex(), TOKEN_LPAREN, deep);
    checkToken(getRightParenTokenIndex(), TOKEN_RPAREN, deep);
  }
  
  // ======================================================
  // Formatting
  // ======================================================
  @Override
  void toSource(IQMLParserContext context, SourceBuilder sb) {
    super.startToSource(context, sb);
    if (type == QMLParser.JS_DO) {
      sb.append(TOKEN_DO);
      sb.append(" ");
      if (statement != null) {
        statement.toSource(context, sb);
        sb.append(" ");
      }
      // Comments attached to a token are written before it, and each stored index moves to the
      // token's position in the rebuilt text.
      sb.appendComments(this, whileIndex);
      whileIndex = sb.append(TOKEN_WHILE);
      sb.appendComments(this, lparenIndex);
      lparenIndex = sb.append(TOKEN_LPAREN);
      // The condition must be non-null here, while the body may be absent.
      condition.toSource(context, sb);
      sb.appendComments(this, rparenIndex);
      rparenIndex = sb.append(TOKEN_RPAREN);
    }
    else {
      sb.appendComments(this, whileIndex);
      whileIndex = sb.append(TOKEN_WHILE);
      sb.appendComments(this, lparenIndex);
      lparenIndex = sb.append(TOKEN_LPAREN);
      condition.toSource(context, sb);
      sb.appendComments(this, rparenIndex);
      rparenIndex = sb.append(TOKEN_RPAREN);
      sb.append(" ");
      if (statement != null) {
        statement.toSource(context, sb);
      }
    }
    stopIndex = sb.getTrimmedIndex();
  }
  
  @Override
  protected boolean isSemicolonAllowed() {
    switch (getKind()) {
    
      // A do statement always accepts a trailing ';'. A while statement defers to its body, and an
      // absent body allows one.
      case DO:
        return true;
      
      case WHILE:
        return (statement == null) || statement.isSemicolonAllowed();
      
      default:
        throw new IllegalStateException("Unknown ASTWhile.kind: " + getKind());
    }
    
  }
  
  @Override
  protected final boolean matches(ASTElement other) {
    if (other instanceof ASTWhile) {
      // Only the same kind matches, so a do loop never merges with a while loop.
      return getKind().equals(((ASTWhile) other).getKind());
    }
    return false;
  }
  
  @Override
  protected final void merge(ASTElement other) {
    // A non-matching element is merged as null, both for identity and for each child.
    ASTWhile old = matches(other) ? (ASTWhile) other : null;
    mergeIdentity(old);
    ASTUtils.mergeElement(condition, old != null ? old.getCondition() : null);
    ASTUtils.mergeElement(statement, old != null ? old.getStatement() : null);
  }
  
  @Override
  protected final void format(IFormatterContext fc) {
    int ixDo = getDoTokenIndex();
    int ixWhile = getWhileTokenIndex();
    int ixLeft = getLeftParenTokenIndex();
    int ixRight = getRightParenTokenIndex();
    ASTExpression exp = getCondition();
    ASTStatement stm = getStatement();
    switch (getKind()) {
    
      case DO:
        fc.resolve(ixDo, ASTWhile.TOKEN_DO, stm, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(stm);
        // The spacing between the body and 'while' is derived from the body instead of being
        // fixed; a body that allows a semicolon needs one, as none is inserted before 'while'.
        fc.resolve(stm, ixWhile, FormatterContext.resolveSemicSingleSpace(stm, true));
        fc.resolve(ixWhile, ASTWhile.TOKEN_WHILE, ixLeft, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(ixLeft, ASTWhile.TOKEN_LPAREN, exp, IFormatterContext.Space.NONE);
        fc.resolve(exp);
        fc.resolve(exp, ixRight, IFormatterContext.Space.NONE);
        break;
      
      case WHILE:
        fc.resolve(ixWhile, ASTWhile.TOKEN_WHILE, ixLeft, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(ixLeft, ASTWhile.TOKEN_LPAREN, exp, IFormatterContext.Space.NONE);
        fc.resolve(exp);
        fc.resolve(exp, ixRight, IFormatterContext.Space.NONE);
        fc.resolve(ixRight, ASTWhile.TOKEN_RPAREN, stm, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(stm);
        break;
      
      default:
        throw new IllegalStateException("Unknown kind: " + getKind());
    }
  }
  
  @Override
  protected void shiftRestPositions(IShiftContext context) {
    // The 'do' index is derived from the start index, so only the three stored indices are
    // shifted.
    lparenIndex = context.resolveStartIndex(getLeftParenTokenIndex(), null);
    rparenIndex = context.resolveStartIndex(getRightParenTokenIndex(), null);
    whileIndex = context.resolveStartIndex(getWhileTokenIndex(), null);
  }
  
  /**
   * Gets token index for the 'while' token.
   */
  protected final int getWhileTokenIndex() {
    return whileIndex < 0 ? -1 : whileIndex;
  }
  
  /**
   * Gets token index for the 'do' token.
   */
  protected final int getDoTokenIndex() {
    // 'do' begins the statement, so it is looked up at the start index. The while form has no 'do'
    // and reports -1.
    return type == QMLParser.JS_DO ? getSafeIndex(getStartCharIndex(), TOKEN_DO) : -1;
  }
  
  /**
   * Gets token index for the '(' token.
   */
  protected final int getLeftParenTokenIndex() {
    return lparenIndex < 0 ? -1 : lparenIndex;
  }
  
  /**
   * Gets token index for the ')' token.
   */
  protected final int getRightParenTokenIndex() {
    return rparenIndex < 0 ? -1 : rparenIndex;
  }
  
  /**
   * Determines whether given index is in context of conditional expression of the structure
   */
  @Override
  public int getCondClue(int index) {
    // Returns 0 outside this statement, a positive value inside the parentheses and -1 in header
    // positions around them. For "while (a) b" at index 0, '(' is at 6, ')' at 8 and the body
    // starts at 10. Index 7 or 8 is in the condition, while 5 or 9 gives -1.
    if (index < getStartCharIndex() || index > getStopCharIndex()) {
      return 0;
    }
    if ((index > getLeftParenTokenIndex()) && (index <= getRightParenTokenIndex())) {
      // Inside the parentheses the binary-operator context of the condition takes precedence, and
      // 1 is the fallback when it yields 0.
      int c = getBinOperCtx(condition, index);
      return c != 0 ? c : NEED_VAL;
    }
    ASTStatement rh = getStatement();
    if(getKind() == Kind.WHILE && ((index <= getLeftParenTokenIndex()) || ((index > getRightParenTokenIndex() )&& rh != null && (index <= rh.getStartCharIndex())))){
      return NO_PROP;
    }
    // In the do form, every position up to the start of the body counts as header.
    if(getKind() == Kind.DO && ((index <= getDoTokenIndex()) || ((index > getDoTokenIndex() )&& rh != null && (index <= rh.getStartCharIndex())))){
      return NO_PROP;
    }
    // The stretch between the end of the body and '(' holds the 'while' keyword, so it is header
    // too.
    if(rh != null && index >= rh.getStopCharIndex() && index <= getLeftParenTokenIndex()){
      return NO_PROP;
    }
    return 0;
  }
  // Members
  private ASTExpression condition;
  private ASTStatement statement;
  private int lparenIndex = -1;
  private int rparenIndex = -1;
  private int whileIndex = -1;
}
