/*
 * Models a three-part for statement with an optional initializer, condition, update and body, plus
 * the character positions of both parens and both semicolons. The parser constructs it with the
 * opening paren token and passes children in source order to appendChild. There, the semicolon and
 * closing-paren positions already seen decide whether a child becomes the initializer, condition,
 * update or body. accept visits the children in that same order, toSource rewrites the text and
 * the stored positions, format sets the token spacing, and getCondClue turns a caret offset into a
 * completion hint.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * the class corresponds to For Statements.
 *
 * @exclude
 */
public final class ASTForStep extends ASTStatement {

    public static final String TOKEN_FOR = "for";
    public static final String TOKEN_LPAREN = "(";
    public static final String TOKEN_RPAREN = ")";
    public static final String TOKEN_SEMIC = ";";

    /**
     * Each part may stay null when the source omits it, as in for (;;). The visiting, copying and
     * source-writing code checks for null before using them.
     */
    private ASTElement initializer;
    private ASTExpression condition;
    private ASTExpression update;
    private ASTStatement bodyStatement;
    /**
     * Character offsets of the punctuation; -1 until the token is seen. appendChild reads
     * semic1Index, semic2Index and rparenIndex to route children, so these fields also act as the
     * parse state.
     */
    private int lparenIndex = -1;
    private int rparenIndex = -1;
    private int semic1Index = -1;
    private int semic2Index = -1;

    /**
     * @return the initializer
     */
    public ASTElement getInitializer() {
        assertReadAccess();
        return initializer;
    }

    /**
     * @return the condition
     */
    public ASTExpression getCondition() {
        assertReadAccess();
        return condition;
    }

    /**
     * @return the update
     */
    public ASTExpression getUpdate() {
        assertReadAccess();
        return update;
    }

    /**
     * @return the bodyStatement
     */
    public ASTStatement getBodyStatement() {
        assertReadAccess();
        return bodyStatement;
    }

    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();

        // SKIP ends the visit without touching children and returns false; ABORT returns true at
        // once.
        switch (visitor.visit(this)) {
            case SKIP:
                return false;

            case ABORT:
                return true;

            default:
                // position carries acceptErrors' progress across the initializer, condition,
                // update and body. A final call with null follows the last child, and any negative
                // result aborts the walk with true.
                int position = 0;
                // Visit the children of myself
                if (this.initializer != null && (position = this.acceptErrors(visitor, this.initializer, position)) < 0) {
                    return true;
                }
                if (this.initializer != null && this.initializer.accept(visitor)) {
                    return true;
                }

                if (this.condition != null && (position = this.acceptErrors(visitor, this.condition, position)) < 0) {
                    return true;
                }
                if (this.condition != null && this.condition.accept(visitor)) {
                    return true;
                }

                if (this.update != null && (position = this.acceptErrors(visitor, this.update, position)) < 0) {
                    return true;
                }
                if (this.update != null && this.update.accept(visitor)) {
                    return true;
                }

                if (this.bodyStatement != null && (position = this.acceptErrors(visitor, this.bodyStatement, position)) < 0) {
                    return true;
                }
                if (this.bodyStatement != null && this.bodyStatement.accept(visitor)) {
                    return true;
                }

                if (this.acceptErrors(visitor, null, position) < 0) {
                    return true;
                }

                // leave is reached only when nothing before it aborted.
                if (visitor.leave(this) == ASTVisitor.State.ABORT) {
                    return true;
                }
        }

        return false;
    }

    @Override
    public ASTForStep duplicate() {
        return new ASTForStep(this);
    }

    ASTForStep(IQMLParserContext context, Token lparen) {
        super(context, QMLParser.FORSTEP);

        // The opening paren index is taken from the token passed in, checked against the same type
        // LPAREN used by ASTForIter.
        this.lparenIndex = getIndexFromToken(lparen, QMLParser.LPAREN);
    }

    /**
     * Deep-copies the present children and reparents them to this node. The four position fields
     * are private and are not copied, so they start at -1 in the duplicate.
     */
    private ASTForStep(ASTForStep element) {
        super(element);

        if (element.initializer != null) {
            this.initializer = element.initializer.duplicate();
            this.initializer.setParent(this);
        }

        if (element.condition != null) {
            this.condition = element.condition.duplicate();
            this.condition.setParent(this);
        }

        if (element.update != null) {
            this.update = element.update.duplicate();
            this.update.setParent(this);
        }

        if (element.bodyStatement != null) {
            this.bodyStatement = element.bodyStatement.duplicate();
            this.bodyStatement.setParent(this);
        }
    }

    @Override
    ASTElement appendChild(Object child) {
        // An RPAREN token child is stored as the closing paren. This check runs first, so that
        // token is never taken as a header part or as the body.
        if (isToken(child, QMLParser.RPAREN)) {
            this.rparenIndex = getIndexFromToken(child, QMLParser.RPAREN);
        } else if (this.rparenIndex != -1) {
            // After the closing paren, the first child is the body and a second one throws the
            // exception from reportExtraChild.
            if (this.bodyStatement == null) {
                this.bodyStatement = ASTStatement.processChild(child, this);
                return this.bodyStatement;
            }

            throw reportExtraChild(child);

        } else if (this.semic1Index == -1) {
            if (isSemicolon(child)) {
                this.semic1Index = getIndexFromToken(child, QMLParser.SEMIC);
            } else {
                this.initializer = ASTElement.processChild(child, this);
                return this.initializer;
            }
        } else if (this.semic2Index == -1) {
            if (isSemicolon(child)) {
                this.semic2Index = getIndexFromToken(child, QMLParser.SEMIC);
            } else {
                this.condition = ASTExpression.processChild(child, this);
                return this.condition;
            }
        } else {
            // After both semicolons and before ), each child is stored as the update. Example: for
            // (i = 0; i < n; i++) s arrives as init, ;, cond, ;, update, ), body, while for (;;) s
            // arrives as ;, ;, ), body and leaves all three header parts null.
            this.update = ASTExpression.processChild(child, this);
            return this.update;
        }

        // Tokens stored only as positions yield no element, so null is returned.
        return null;
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> dump) {
        // Only the for keyword is added. Unlike the for-in node, the children are not visited
        // here, and the method returns false.
        dump.add(TOKEN_FOR);

        return false;
    }

    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);

        checkToken(getForTokenIndex(), TOKEN_FOR, isStrict);
        checkToken(getLeftParenTokenIndex(), TOKEN_LPAREN, isStrict);
        checkToken(getRightParenTokenIndex(), TOKEN_RPAREN, isStrict);
        // Both semicolons are checked against the same ; text.
        checkToken(getSemic1TokenIndex(), TOKEN_SEMIC, isStrict);
        checkToken(getSemic2TokenIndex(), TOKEN_SEMIC, isStrict);
    }

    @Override
    void toSource(IQMLParserContext context, SourceBuilder sourceBuilder) {
        this.startToSource(context, sourceBuilder);

        // Writes the compact form for(init;cond;update)body without adding spaces. At each token
        // it first writes the comments attached at the old position, then reads getIndex just
        // before appending the token and stores that as the new position.
        sourceBuilder.append(TOKEN_FOR);
        sourceBuilder.appendComments(this, this.lparenIndex);
        this.lparenIndex = sourceBuilder.getIndex();
        sourceBuilder.append(TOKEN_LPAREN);

        if (this.initializer != null) {
            this.initializer.toSource(context, sourceBuilder);
        }
        sourceBuilder.appendComments(this, this.semic1Index);
        this.semic1Index = sourceBuilder.getIndex();
        sourceBuilder.append(TOKEN_SEMIC);

        if (this.condition != null) {
            this.condition.toSource(context, sourceBuilder);
        }
        sourceBuilder.appendComments(this, this.semic2Index);
        this.semic2Index = sourceBuilder.getIndex();
        sourceBuilder.append(TOKEN_SEMIC);

        if (this.update != null) {
            this.update.toSource(context, sourceBuilder);
        }
        sourceBuilder.appendComments(this, this.rparenIndex);
        this.rparenIndex = sourceBuilder.getIndex();
        sourceBuilder.append(TOKEN_RPAREN);

        if (this.bodyStatement != null) {
            this.bodyStatement.toSource(context, sourceBuilder);
        }

        // stopIndex takes the builder's trimmed index after the body is written.
        this.stopIndex = sourceBuilder.getTrimmedIndex();
    }

    @Override
    protected boolean isSemicolonAllowed() {
        // True when there is no body; otherwise the body decides.
        if (this.bodyStatement == null || this.bodyStatement.isSemicolonAllowed()) {
            return true;
        }

        return false;
    }

    @Override
    protected final boolean matches(ASTElement other) {
        return other instanceof ASTForStep;
    }

    @Override
    protected final void merge(ASTElement other) {
        // If other is not a three-part for node, forElem is null and every part is merged against
        // null.
        final ASTForStep forElem = matches(other) ? (ASTForStep) other : null;

        mergeIdentity(forElem);
        ASTUtils.mergeElement(this.initializer, forElem != null ? forElem.initializer : null);
        ASTUtils.mergeElement(this.condition, forElem != null ? forElem.condition : null);
        ASTUtils.mergeElement(this.update, forElem != null ? forElem.update : null);
        ASTUtils.mergeElement(this.bodyStatement, forElem != null ? forElem.bodyStatement : null);
    }

    @Override
    protected final void format(IFormatterContext context) {
        int forIndex = getForTokenIndex();
        int lparenIndex = getLeftParenTokenIndex();
        int semic1Index = getSemic1TokenIndex();
        int semic2Index = getSemic2TokenIndex();
        int rparenIndex = getRightParenTokenIndex();
        ASTElement initializer = getInitializer();
        ASTExpression condition = getCondition();
        ASTExpression update = getUpdate();
        ASTElement body = getBodyStatement();

        // noparts also requires that both semicolons are absent, so for (;;) still gets a single
        // space after for.
        boolean noparts = initializer == null && condition == null && update == null && semic1Index < 0 && semic2Index < 0;
        context.resolve(forIndex, TOKEN_FOR, lparenIndex,
                noparts ? IFormatterContext.Space.NONE : IFormatterContext.Space.SINGLE_SPACE);
        // Spacing is none inside the parens and before each semicolon, and one space after each
        // semicolon and before the body, which gives for (init; cond; update) body.
        context.resolve(lparenIndex, TOKEN_LPAREN, initializer, IFormatterContext.Space.NONE);
        context.resolve(initializer);
        context.resolve(initializer, semic1Index, IFormatterContext.Space.NONE);
        context.resolve(semic1Index, TOKEN_SEMIC, condition, IFormatterContext.Space.SINGLE_SPACE);
        context.resolve(condition);
        context.resolve(condition, semic2Index, IFormatterContext.Space.NONE);
        context.resolve(semic2Index, TOKEN_SEMIC, update, IFormatterContext.Space.SINGLE_SPACE);
        context.resolve(update);
        context.resolve(update, rparenIndex, IFormatterContext.Space.NONE);
        context.resolve(rparenIndex, TOKEN_RPAREN, body, IFormatterContext.Space.SINGLE_SPACE);
        context.resolve(body);
    }

    @Override
    protected void shiftRestPositions(IShiftContext context) {
        // Shifts the four stored positions after an edit; the for position is derived from the
        // start index and needs no shift.
        this.lparenIndex = context.resolveStartIndex(getLeftParenTokenIndex(), null);
        this.rparenIndex = context.resolveStartIndex(getRightParenTokenIndex(), null);
        this.semic1Index = context.resolveStartIndex(getSemic1TokenIndex(), null);
        this.semic2Index = context.resolveStartIndex(getSemic2TokenIndex(), null);
    }

    protected int getForTokenIndex() {
        // Derived from the node start through getSafeIndex rather than stored.
        return getSafeIndex(getStartCharIndex(), TOKEN_FOR);
    }

    protected int getLeftParenTokenIndex() {
        return this.lparenIndex < 0 ? -1 : this.lparenIndex;
    }

    protected int getRightParenTokenIndex() {
        return this.rparenIndex < 0 ? -1 : this.rparenIndex;
    }

    protected int getSemic1TokenIndex() {
        return this.semic1Index < 0 ? -1 : this.semic1Index;
    }

    protected int getSemic2TokenIndex() {
        return this.semic2Index < 0 ? -1 : this.semic2Index;
    }

    private static boolean isSemicolon(Object token) {
        return isToken(token, QMLParser.SEMIC);
    }

    private static boolean isToken(Object other, int tokenType) {
        return other instanceof Token && ((Token) other).getType() == tokenType;
    }

    @Override
    public int getCondClue(int offset) {
        if (offset < getStartCharIndex() || offset > getStopCharIndex()) {
            return 0;
        }

        // Inside the parens means after "(" and up to and including ")", or to the end while ")" is missing.
        if (!(offset <= getLeftParenTokenIndex() || getRightParenTokenIndex() >= 0 && offset > getRightParenTokenIndex())) {
            // The condition slot runs after the first semicolon up to and including the second, or
            // to the end if the second is missing. With semicolons at 10 and 20, offsets 11
            // through 20 land here, and the hint comes from getBinOperCtx on the condition.
            if (this.semic1Index > 0 && offset > this.semic1Index && (this.semic2Index < 0 || offset <= this.semic2Index)) {
                int octx = getBinOperCtx(this.condition, offset);
                if (octx != 0) {
                    return octx;
                }
            } else if (this.initializer == null) {

                return ASTUtils.firstExtraHasVar(this) ? NEED_ASG : NEED_VAR;
            }

            // Any other offset inside the parens gets NEED_VAL, including the condition slot when
            // getBinOperCtx returns 0.
            return NEED_VAL;
        }

        ASTStatement body = getBodyStatement();

        // Outside the parens, offsets up to and including ( and offsets after ) up to the body
        // start give NO_PROP; all others give 0.
        return (offset <= getLeftParenTokenIndex() || offset > getRightParenTokenIndex() && body != null && offset <= body
                .getStartCharIndex()) ? NO_PROP : 0;
    }
}
