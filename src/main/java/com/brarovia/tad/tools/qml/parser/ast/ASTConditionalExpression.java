package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.Token;

/**
 * {@link ASTExpression} element that represents the conditional operator. The structure <code>a?b:c</code><br>
 * The sub-elements are specified by {@link #getCondition()}, {@link #getThenExpression()} and
 * {@link #getElseExpression()}. <br>
 * <br>
 * The operator is marked by operators {@link #TOKEN_QUESTION} <code>'?'</code> and {@link #TOKEN_COLON}
 * <code>':'</code>.<br>
 */
public final class ASTConditionalExpression extends ASTExpression {
    /**
     * <code>"?"</code> a token of the conditional expression. The conditional expression is specified by structure:
     * <code>cond?a:b</code><br>
     * 
     * @see #getQuestionTokenIndex()
     */
    public static final String TOKEN_QUESTION = "?"; //$NON-NLS-1$
    /**
     * <code>":"</code> a token of the conditional expression. The conditional expression is specified by structure:
     * <code>cond?a:b</code><br>
     * 
     * @see #getColonTokenIndex()
     */
    public static final String TOKEN_COLON = ":"; //$NON-NLS-1$

    /**
     * Each part stays null until appendChild fills it, and may still be null while code is being
     * completed, so readers check before use.
     */
    protected ASTExpression condition;
    protected ASTExpression thenExpr;
    protected ASTExpression elseExpr;
    /**
     * -1 means the token position is unknown; the getters below turn any negative value into -1.
     */
    protected int questionIndex = -1;
    protected int colonIndex = -1;

    /**
     * Returns condition expression "cond" in the structure: <code>cond?a:b</code>.
     * 
     * @see ASTNode
     * @pending NULL - condition part is missing code completion case.
     */
    public ASTExpression getCondition() {
        assertReadAccess();
        return condition;
    }

    /**
     * Returns "a" expression (then) in the structure: <code>cond?a:b</code>.
     * 
     * @see ASTNode
     * @pending NULL - then part is missing code completion case.
     */
    public ASTExpression getThenExpression() {
        assertReadAccess();
        return thenExpr;
    }

    /**
     * Returns "b" expression (else) in the structure: <code>cond?a:b</code>.
     * 
     * @see ASTNode
     * @pending NULL - else part is missing code completion case.
     */
    public ASTExpression getElseExpression() {
        assertReadAccess();
        return elseExpr;
    }

    /*
     * (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#accept(com.brarovia.tad.tools.qml.parser.ast.ASTVisitor)
     */
    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        // SKIP skips the children but lets the walk go on (false); ABORT ends the whole walk
        // (true).
        switch (visitor.visit(this)) {
        case SKIP:
            return false;
        case ABORT:
            return true;
        default:
            // errorIndex is passed along so that errors before each child are visited in source
            // order; a negative result means the visitor aborted.
            int errorIndex = 0;
            if (condition != null && ((errorIndex = acceptErrors(visitor, condition, errorIndex)) < 0
                    || condition.accept(visitor))) {
                return true;
            }
            if (thenExpr != null && ((errorIndex = acceptErrors(visitor, thenExpr, errorIndex)) < 0
                    || thenExpr.accept(visitor))) {
                return true;
            }
            if (elseExpr != null && ((errorIndex = acceptErrors(visitor, elseExpr, errorIndex)) < 0
                    || elseExpr.accept(visitor))) {
                return true;
            }
            // Visits errors that follow the last child before leaving this node.
            if (acceptErrors(visitor, null, errorIndex) < 0) {
                return true;
            }
            if (visitor.leave(this) == ASTVisitor.State.ABORT) {
                return true;
            }
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#getStartCharIndex()
     */
    @Override
    public int getStartCharIndex() {
        assertReadAccess();
        // Falls back to the condition's start and caches it, so the lookup only runs while the
        // index is still -1.
        if (startIndex == -1 && condition != null) {
            startIndex = condition.getStartCharIndex();
        }
        return startIndex;
    }

    /*
     * (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#getStopCharIndex()
     */
    @Override
    public int getStopCharIndex() {
        assertReadAccess();
        // Falls back to the else expression's end and caches it the same way.
        if (stopIndex == -1 && elseExpr != null) {
            stopIndex = elseExpr.getStopCharIndex();
        }
        return stopIndex;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ASTConditionalExpression duplicate() {
        return new ASTConditionalExpression(this);
    }

    ASTConditionalExpression(IQMLParserContext ctx, Token t) {
        super(ctx, QMLParser.QUE);
        // The '?' position comes from the constructor's token, not from appendChild.
        questionIndex = getIndexFromToken(t, QMLParser.QUE);
    }

    /**
     * Deep copy: each child is duplicated and re-parented, so the copy shares no nodes with elem.
     */
    private ASTConditionalExpression(ASTConditionalExpression elem) {
        super(elem);
        if (elem.condition != null) {
            condition = elem.condition.duplicate();
            condition.setParent(this);
        }
        if (elem.thenExpr != null) {
            thenExpr = elem.thenExpr.duplicate();
            thenExpr.setParent(this);
        }
        if (elem.elseExpr != null) {
            elseExpr = elem.elseExpr.duplicate();
            elseExpr.setParent(this);
        }
    }

    @Override
    ASTElement appendChild(Object t) {
        // Children arrive in source order: condition, then, the ':' token, else.
        switch (getChildIndex()) {
        case 0:
            return condition = processChild(t, this);
        case 1:
            return thenExpr = processChild(t, this);
        case 2:
            // The colon is kept only as a position; no child node is created, so null is returned.
            colonIndex = getIndexFromToken(t, QMLParser.COLON);
            return null;
        case 3:
            return elseExpr = processChild(t, this);
        }
        // Any child after the fourth is an error.
        throw reportExtraChild(t);
    }

    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);
        if (isStrict) {
            check(condition);
            check(thenExpr);
            check(elseExpr);
        }

        // Token checks run even when isStrict is false; only the child checks depend on it.
        checkToken(getQuestionTokenIndex(), TOKEN_QUESTION, isStrict);
        checkToken(getColonTokenIndex(), TOKEN_COLON, isStrict);
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder buffer) {
        startToSource(ctx, buffer);
        if (condition != null) condition.toSource(ctx, buffer);
        // <condition> <? > <then> <: > <else>
        buffer.appendComments(this, questionIndex);
        buffer.append(" ");
        questionIndex = buffer.append(TOKEN_QUESTION);
        buffer.append(" ");
        if (thenExpr != null) thenExpr.toSource(ctx, buffer);
        buffer.append(" ");
        buffer.appendComments(this, colonIndex);
        colonIndex = buffer.append(TOKEN_COLON);
        buffer.append(" ");
        if (elseExpr != null) elseExpr.toSource(ctx, buffer);
        stopIndex = buffer.getTrimmedIndex();
    }

    @Override
    protected final boolean matches(ASTElement element) {
        return element instanceof ASTConditionalExpression;
    }

    @Override
    protected final void merge(ASTElement element) {
        // A non-matching element merges as null, so each child is merged against nothing.
        ASTConditionalExpression old = matches(element) ? (ASTConditionalExpression) element : null;
        mergeIdentity(old);
        ASTUtils.mergeElement(condition, old != null ? old.getCondition() : null);
        ASTUtils.mergeElement(thenExpr, old != null ? old.getThenExpression() : null);
        ASTUtils.mergeElement(elseExpr, old != null ? old.getElseExpression() : null);
    }

    @Override
    protected final void format(IFormatterContext fc) {
        final int questionIndex = getQuestionTokenIndex();
        final int colonIndex = getColonTokenIndex();
        final ASTExpression condition = getCondition();
        final ASTExpression thenExpression = getThenExpression();
        final ASTExpression elseExpression = getElseExpression();
        // Steps follow source order: condition, '?', then, ':', else, with a single space on each
        // side of both tokens.
        fc.resolve(condition);
        fc.resolve(condition, questionIndex, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(questionIndex, ASTConditionalExpression.TOKEN_QUESTION, thenExpression, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(thenExpression);
        fc.resolve(thenExpression, colonIndex, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(colonIndex, ASTConditionalExpression.TOKEN_COLON, elseExpression, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(elseExpression);
    }

    @Override
    protected void shiftRestPositions(IShiftContext sc) {
        // Token positions are shifted separately because they are plain ints and not child nodes.
        questionIndex = sc.resolveStartIndex(getQuestionTokenIndex(), null);
        colonIndex = sc.resolveStartIndex(getColonTokenIndex(), null);
    }

    protected int getQuestionTokenIndex() {
        return questionIndex < 0 ? -1 : questionIndex;
    }

    protected int getColonTokenIndex() {
        return colonIndex < 0 ? -1 : colonIndex;
    }
}
