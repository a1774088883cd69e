/*
 * Models a for-in loop statement with an optional initializer, an optional iterable expression and
 * an optional body, plus the character positions of the opening paren, the in keyword and the
 * closing paren. The parser constructs it with the opening paren token and then passes children in
 * source order to appendChild, where the positions already recorded decide where each child goes.
 * Once built, accept walks the children for visitors, toSource regenerates the text and rewrites
 * the stored positions, format gives the formatter the spacing between tokens and children, and
 * getCondClue maps a caret offset to a completion hint.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * the class corresponds to For in Statements
 *
 * @exclude
 */
public final class ASTForIter extends ASTStatement {

    public static final String TOKEN_FOR = "for";
    public static final String TOKEN_IN = "in";
    public static final String TOKEN_LPAREN = "(";
    public static final String TOKEN_RPAREN = ")";

    /**
     * Children stay null when the source lacks that part; accept, the copy constructor,
     * appendDumpTokens and toSource skip null ones.
     */
    private ASTElement initializer;
    private ASTExpression iterable;
    private ASTStatement bodyStatement;
    /**
     * Character offsets of the punctuation tokens; -1 means not seen yet. appendChild reads
     * rparenIndex and inIndex to route the next child, so these fields also act as the parse
     * state.
     */
    private int lparenIndex = -1;
    private int rparenIndex = -1;
    private int inIndex = -1;

    /**
     * @return the initializer
     */
    public ASTElement getInitializer() {
        assertReadAccess();
        return initializer;
    }

    /**
     * @return the iterable
     */
    public ASTExpression getIterable() {
        assertReadAccess();
        return iterable;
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

        // SKIP returns false without visiting any children, while ABORT returns true at once and
        // passes the stop up to the caller.
        switch (visitor.visit(this)) {
            case SKIP:
                return false;

            case ABORT:
                return true;

            default:
                // position carries acceptErrors' progress from one child to the next, in source
                // order: initializer, iterable, body. A negative result from acceptErrors stops
                // the walk.
                int position = 0;
                // Visit the children of myself
                if (this.initializer != null && (position = this.acceptErrors(visitor, this.initializer, position)) < 0) {
                    return true;
                }
                if (this.initializer != null && this.initializer.accept(visitor)) {
                    return true;
                }

                if (this.iterable != null && (position = this.acceptErrors(visitor, this.iterable, position)) < 0) {
                    return true;
                }
                if (this.iterable != null && this.iterable.accept(visitor)) {
                    return true;
                }
                if (this.bodyStatement != null && (position = this.acceptErrors(visitor, this.bodyStatement, position)) < 0) {
                    return true;
                }
                if (this.bodyStatement != null && this.bodyStatement.accept(visitor)) {
                    return true;
                }

                // One last acceptErrors call with null follows the final child.
                if (this.acceptErrors(visitor, null, position) < 0) {
                    return true;
                }

                // leave is reached only if no child aborted; its ABORT also turns into true.
                if (visitor.leave(this) == ASTVisitor.State.ABORT) {
                    return true;
                }
        }

        return false;
    }

    @Override
    public ASTForIter duplicate() {
        return new ASTForIter(this);
    }

    ASTForIter(IQMLParserContext context, Token lparen) {
        super(context, QMLParser.FORITER);

        this.lparenIndex = getIndexFromToken(lparen, QMLParser.LPAREN);
    }

    /**
     * Deep-copies each present child and reparents the copy to this node. The paren and in
     * positions are private to this class and are not copied here, so they stay -1 in the
     * duplicate.
     */
    private ASTForIter(ASTForIter element) {
        super(element);

        if (element.initializer != null) {
            this.initializer = element.initializer.duplicate();
            this.initializer.setParent(this);
        }

        if (element.iterable != null) {
            this.iterable = element.iterable.duplicate();
            this.iterable.setParent(this);
        }
        if (element.bodyStatement != null) {
            this.bodyStatement = element.bodyStatement.duplicate();
            this.bodyStatement.setParent(this);
        }
    }

    @Override
    ASTElement appendChild(Object child) {
        // An RPAREN token child is stored as the closing paren. This check runs before the
        // others, so that token never becomes the body, initializer or iterable.
        if (isToken(child, QMLParser.RPAREN)) {
            this.rparenIndex = getIndexFromToken(child, QMLParser.RPAREN);
        } else if (this.rparenIndex != -1) {
            if (this.bodyStatement == null) {
                this.bodyStatement = ASTStatement.processChild(child, this);
                return this.bodyStatement;
            }

            throw reportExtraChild(child);

        } else if (this.inIndex != -1) {
            this.iterable = ASTExpression.processChild(child, this);
            return this.iterable;
        } else if (isToken(child, QMLParser.IN)) {
            this.inIndex = getIndexFromToken(child, QMLParser.IN);
        } else {
            // Before in, any other child becomes the initializer. Example: for (x in list) body
            // arrives as x, IN, list, RPAREN, body, which sets initializer, inIndex, iterable,
            // rparenIndex and then the body.
            this.initializer = ASTElement.processChild(child, this);
            return this.initializer;
        }

        // Tokens stored only as positions produce no child element, so null is returned.
        return null;
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> dump) {

        // Adds for and in as strings and lets each child add its own entries through the visitor,
        // in the order for, initializer, in, iterable, body; the parens are not added.
        dump.add(TOKEN_FOR);
        if (this.initializer != null) {
            this.initializer.accept(visitor);
        }
        dump.add(TOKEN_IN);
        if (this.iterable != null) {
            this.iterable.accept(visitor);
        }

        if (this.bodyStatement != null) {
            this.bodyStatement.accept(visitor);
        }

        return true;
    }

    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);

        // The for position comes from getSafeIndex on the node start, not from a field.
        checkToken(getForParenTokenIndex(), TOKEN_FOR, isStrict);
        checkToken(getLeftParenTokenIndex(), TOKEN_LPAREN, isStrict);
        checkToken(getInTokenIndex(), TOKEN_IN, isStrict);
        checkToken(getRightParenTokenIndex(), TOKEN_RPAREN, isStrict);
    }

    @Override
    void toSource(IQMLParserContext context, SourceBuilder sourceBuilder) {
        this.startToSource(context, sourceBuilder);

        // Writes the form for (init in iter) body. At each token it first writes any comments
        // attached at the old position, then replaces the field with the value append returns. The
        // fields must therefore hold old positions on entry; afterwards they hold the new ones.
        sourceBuilder.append(TOKEN_FOR);
        sourceBuilder.appendComments(this, this.lparenIndex);
        sourceBuilder.append(" ");
        this.lparenIndex = sourceBuilder.append(TOKEN_LPAREN);

        if (this.initializer != null) {
            this.initializer.toSource(context, sourceBuilder);
        }

        sourceBuilder.append(" ");
        sourceBuilder.appendComments(this, this.inIndex);
        this.inIndex = sourceBuilder.append(TOKEN_IN);
        sourceBuilder.append(" ");

        if (this.iterable != null) {
            this.iterable.toSource(context, sourceBuilder);
        }

        sourceBuilder.appendComments(this, this.rparenIndex);
        this.rparenIndex = sourceBuilder.append(TOKEN_RPAREN);
        sourceBuilder.append(" ");

        if (this.bodyStatement != null) {
            this.bodyStatement.toSource(context, sourceBuilder);
        }

        // stopIndex takes the builder's trimmed index once the body has been written.
        this.stopIndex = sourceBuilder.getTrimmedIndex();
    }

    @Override
    protected boolean isSemicolonAllowed() {
        // A loop without a body allows a semicolon; otherwise the body decides.
        if (this.bodyStatement == null || this.bodyStatement.isSemicolonAllowed()) {
            return true;
        }

        return false;
    }

    @Override
    protected final boolean matches(ASTElement other) {
        return other instanceof ASTForIter;
    }

    @Override
    protected final void merge(ASTElement other) {
        // When other is not a for-in node, forElem is null and each child is still merged, against
        // null.
        final ASTForIter forElem = matches(other) ? (ASTForIter) other : null;

        mergeIdentity(forElem);
        ASTUtils.mergeElement(this.initializer, forElem != null ? forElem.initializer : null);
        ASTUtils.mergeElement(this.iterable, forElem != null ? forElem.iterable : null);
        ASTUtils.mergeElement(this.bodyStatement, forElem != null ? forElem.bodyStatement : null);
    }

    @Override
    protected final void format(IFormatterContext context) {
        int forIndex = getForParenTokenIndex();
        int lparenIndex = getLeftParenTokenIndex();
        int inIndex = getInTokenIndex();
        int rparenIndex = getRightParenTokenIndex();
        ASTElement initializer = getInitializer();
        ASTExpression iterable = getIterable();
        ASTElement body = getBodyStatement();

        // noparts is true only with no initializer, no iterable and no in token. Then for is
        // followed by ( with no space, as in for(); otherwise a single space is used, as in for (x
        // in y).
        boolean noparts = initializer == null && iterable == null && inIndex < 0;
        context.resolve(forIndex, TOKEN_FOR, lparenIndex,
                noparts ? IFormatterContext.Space.NONE : IFormatterContext.Space.SINGLE_SPACE);
        // The resolve calls run in source order. Each call pairs a token or child with what
        // follows it and sets the spacing: none inside the parens, one space around in and one
        // before the body.
        context.resolve(lparenIndex, TOKEN_LPAREN, initializer, IFormatterContext.Space.NONE);
        context.resolve(initializer);
        context.resolve(initializer, inIndex, IFormatterContext.Space.SINGLE_SPACE);
        context.resolve(inIndex, TOKEN_IN, iterable, IFormatterContext.Space.SINGLE_SPACE);
        context.resolve(iterable);
        context.resolve(iterable, rparenIndex, IFormatterContext.Space.NONE);
        context.resolve(rparenIndex, TOKEN_RPAREN, body, IFormatterContext.Space.SINGLE_SPACE);
        context.resolve(body);
    }

    @Override
    protected void shiftRestPositions(IShiftContext context) {
        // Moves the three stored positions through the shift context after an edit. Negative
        // positions are passed as -1. The for position is derived from the start index and is not
        // stored.
        this.lparenIndex = context.resolveStartIndex(getLeftParenTokenIndex(), null);
        this.rparenIndex = context.resolveStartIndex(getRightParenTokenIndex(), null);
        this.inIndex = context.resolveStartIndex(getInTokenIndex(), null);
    }

    /**
     * Position of the for keyword, derived from the node start through getSafeIndex.
     */
    protected int getForParenTokenIndex() {
        return getSafeIndex(getStartCharIndex(), TOKEN_FOR);
    }

    protected int getLeftParenTokenIndex() {
        // Any negative stored value becomes -1, so callers can test either < 0 or == -1.
        return this.lparenIndex < 0 ? -1 : this.lparenIndex;
    }

    protected int getRightParenTokenIndex() {
        return this.rparenIndex < 0 ? -1 : this.rparenIndex;
    }

    protected int getInTokenIndex() {
        return this.inIndex < 0 ? -1 : this.inIndex;
    }

    private static boolean isToken(Object other, int tokenType) {
        return other instanceof Token && ((Token) other).getType() == tokenType;
    }

    @Override
    public int getCondClue(int offset) {
        // Offsets outside this node give 0.
        if (offset < getStartCharIndex() || offset > getStopCharIndex()) {
            return 0;
        }
        // The in keyword covers inIndex through inIndex + 2; with in at 10, offsets 10, 11 and 12
        // give NO_PROP.
        if (offset >= this.inIndex && offset <= this.inIndex + 2) {
            return NO_PROP;
        }

        if (offset > getLeftParenTokenIndex() && offset <= getRightParenTokenIndex()) {
            if (offset < this.inIndex) {
                return NEED_VAR;
            }

            // With in at 10, offset 13 gives NEED_ITER. NEED_VAL is returned when inIndex is not
            // above 0 and the offset is not before it.
            return (this.inIndex > 0 && offset > this.inIndex + 2) ? NEED_ITER : NEED_VAL;
        }

        ASTStatement body = getBodyStatement();

        // Outside the parens, offsets up to and including ( and offsets after ) up to the body
        // start give NO_PROP; all others give 0.
        return (offset <= getLeftParenTokenIndex() || offset > getRightParenTokenIndex() && body != null && offset <= body
                .getStartCharIndex()) ? NO_PROP : 0;
    }
}
