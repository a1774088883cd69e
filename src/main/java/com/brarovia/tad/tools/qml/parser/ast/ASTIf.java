/*
 * Models an if statement with a condition, a then-statement and an optional else-statement, plus
 * the character positions of "(", ")" and "else". While parsing, appendChild uses the arrival of
 * the RPAREN and ELSE tokens to decide which slot each later child fills, and it records where
 * those tokens were. toSource rewrites the text and moves the stored token positions to where the
 * tokens land in the output, and shiftRestPositions remaps them after edits. format and
 * integrityCheck read these positions back through getters that turn any negative value into -1.
 * getCondClue tells, for a character position, what kind of place the cursor is in, and follows
 * else-if chains.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.ParserTextUtils;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

public final class ASTIf extends ASTStatement
{
    public static final String TOKEN_IF = "if";
    public static final String TOKEN_LPAREN = "(";
    public static final String TOKEN_RPAREN = ")";
    public static final String TOKEN_ELSE = "else";

    private ASTExpression condition;
    private ASTStatement thenStat;
    private ASTStatement elseStat;

    /**
     * A value of -1 means the token has not been seen. The "(" comes from the constructor, while
     * ")" and "else" are set only when appendChild receives those tokens.
     */
    private int lparenIndex = -1;
    private int rparenIndex = -1;
    private int elseIndex = -1;

    public ASTExpression getCondition()
    {
        assertReadAccess();
        return condition;
    }

    public ASTStatement getThenStatement()
    {
        assertReadAccess();
        return thenStat;
    }

    public ASTStatement getElseStatement()
    {
        assertReadAccess();
        return elseStat;
    }

    @Override
    public boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();
        switch (visitor.visit(this)) {
        case SKIP:
            return false;
        case ABORT:
            return true;
        }

        int errorIndex = 0;
        if (condition != null) {
            if ((errorIndex = acceptErrors(visitor, condition, errorIndex)) < 0 || condition.accept(visitor)) {
                return true;
            }
        }

        if (thenStat != null) {
            if ((errorIndex = acceptErrors(visitor, thenStat, errorIndex)) < 0 || thenStat.accept(visitor)) {
                return true;
            }
        }

        if (elseStat != null) {
            if ((errorIndex = acceptErrors(visitor, elseStat, errorIndex)) < 0 || elseStat.accept(visitor)) {
                return true;
            }
        }

        if (acceptErrors(visitor, /* child */ null, errorIndex) < 0) {
            return true;
        }

        if (visitor.leave(this) == ASTVisitor.State.ABORT) {
            return true;
        }
        return false;
    }

    @Override
    public ASTIf duplicate()
    {
        return new ASTIf(this);
    }

    // ======================================================
    // >>> Package-private

    ASTIf(IQMLParserContext parserContext, Token token)
    {
        super(parserContext, QMLParser.JS_IF);
        // Only the "(" position is known when the node is created. The remaining tokens arrive
        // later as children.
        lparenIndex = getIndexFromToken(token, QMLParser.LPAREN);
    }

    // ======================================================
    // >>> Private

    private ASTIf(ASTIf original)
    {
        super(original);
        if (original.condition != null) {
            condition = original.condition.duplicate();
            condition.setParent(this);
        }
        if (original.thenStat != null) {
            thenStat = original.thenStat.duplicate();
            thenStat.setParent(this);
        }
        if (original.elseStat != null) {
            elseStat = original.elseStat.duplicate();
            elseStat.setParent(this);
        }
    }

    @Override
    ASTElement appendChild(Object child)
    {
        // Which slot a child fills depends on which tokens have arrived. Before the RPAREN
        // token, non-token children go to the condition. After it and before the ELSE token,
        // they go to the then-statement. After that, exactly one else-statement is accepted.
        if (rparenIndex == -1) {
            // The ")" token only records its position and moves later children on to the
            // then-statement. It never becomes a child node.
            if (child instanceof Token && ((Token) child).getType() == QMLParser.RPAREN) {
                rparenIndex = getIndexFromToken(child, QMLParser.RPAREN);
            } else {
                return condition = ASTExpression.processChild(child, this);
            }
        } else if (elseIndex != -1) {
            if (elseStat == null) {
                return elseStat = ASTStatement.processChild(child, this);
            } else {
                throw reportExtraChild(child);
            }
        } else if (child instanceof Token && ((Token) child).getType() == QMLParser.ELSE) {
            // The "else" token likewise only records its position. After it, the next child
            // becomes the else-statement.
            elseIndex = getIndexFromToken(child, QMLParser.ELSE);
        } else {
            return thenStat = ASTStatement.processChild(child, this);
        }
        // Token children produce no AST node, so null is returned for them.
        return null;
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokenList)
    {
        tokenList.add(TOKEN_IF);
        // A part missing after a syntax error is skipped. Visiting the parts directly puts the else
        // token between the then and else output.
        if (condition != null) {
            condition.accept(visitor);
        }
        if (thenStat != null) {
            thenStat.accept(visitor);
        }
        if (elseStat != null) {
            tokenList.add(TOKEN_ELSE);
            elseStat.accept(visitor);
        }
        // Returns true because the parts were already visited above, unlike ASTFunction, which
        // returns false.
        return true;
    }

    @Override
    protected void integrityCheck(boolean isStrict)
    {
        super.integrityCheck(isStrict);
        // Strict mode requires the condition and the then-statement. The else part is optional, so
        // its token is checked with isStrict forced to false below.
        if (isStrict) {
            check(condition);
            check(thenStat);
        }
        checkToken(getIfTokenIndex(), TOKEN_IF, isStrict);
        checkToken(getLeftParenTokenIndex(), TOKEN_LPAREN, isStrict);
        checkToken(getRightParenTokenIndex(), TOKEN_RPAREN, isStrict);
        checkToken(getElseTokenIndex(), TOKEN_ELSE, false);
    }

    @Override
    void toSource(final IQMLParserContext parserContext, final SourceBuilder sourceBuilder)
    {
        startToSource(parserContext, sourceBuilder);
        sourceBuilder.append(TOKEN_IF);
        sourceBuilder.append(" ");
        // Comments held for the old "(" position are written first. The index is then taken from
        // the builder, so lparenIndex points at "(" in the new text and not in the parsed one. The
        // same happens for ")" and "else" below.
        sourceBuilder.appendComments(this, lparenIndex);
        lparenIndex = sourceBuilder.getIndex();
        sourceBuilder.append(TOKEN_LPAREN);
        if (condition != null) {
            condition.toSource(parserContext, sourceBuilder);
        }
        sourceBuilder.appendComments(this, rparenIndex);
        rparenIndex = sourceBuilder.getIndex();
        sourceBuilder.append(TOKEN_RPAREN);
        // The output takes the shape "if (cond) then else other", with single spaces, and a space
        // after the then-statement only when one exists.
        sourceBuilder.append(" ");
        if (thenStat != null) {
            thenStat.toSource(parserContext, sourceBuilder);
            sourceBuilder.append(" ");
        }
        if (elseStat != null) {
            sourceBuilder.appendComments(this, elseIndex);
            elseIndex = sourceBuilder.getIndex();
            sourceBuilder.append(TOKEN_ELSE);
            sourceBuilder.append(" ");
            elseStat.toSource(parserContext, sourceBuilder);
        }
        stopIndex = sourceBuilder.getTrimmedIndex();
    }

    @Override
    protected boolean isSemicolonAllowed()
    {
        // The semicolon rule follows the last statement in the chain: the else-statement decides
        // when present, otherwise a then-statement that forbids a semicolon makes this false, and
        // a missing then-statement allows one.
        if (elseStat != null) {
            return elseStat.isSemicolonAllowed();
        }
        if (thenStat != null && !thenStat.isSemicolonAllowed()) {
            return false;
        }
        return true;
    }

    @Override
    protected final boolean matches(final ASTElement other)
    {
        return other instanceof ASTIf;
    }

    @Override
    protected final void merge(final ASTElement other)
    {
        final ASTIf old = matches(other) ? (ASTIf) other : null;
        mergeIdentity(old);
        ASTUtils.mergeElement(condition, (old != null) ? old.getCondition() : null);
        ASTUtils.mergeElement(thenStat, (old != null) ? old.getThenStatement() : null);
        ASTUtils.mergeElement(elseStat, (old != null) ? old.getElseStatement() : null);
    }

    @Override
    protected final void format(final IFormatterContext context)
    {
        final int     ifIndex          = getIfTokenIndex();
        final int     elseIndex        = getElseTokenIndex();
        final int     lParenIndex      = getLeftParenTokenIndex();
        final int     rParenIndex      = getRightParenTokenIndex();
        final ASTExpression  condition = getCondition();
        final ASTStatement   then      = getThenStatement();
        final ASTStatement   else_     = getElseStatement();

        // Lays out "if (" with one space after the keyword, no space inside the parentheses around
        // the condition, and then lets resolveStatement choose between a space and a new line
        // before each branch.
        context.resolve(ifIndex, TOKEN_IF, lParenIndex, IFormatterContext.Space.SINGLE_SPACE);
        context.resolve(lParenIndex, TOKEN_LPAREN, condition, IFormatterContext.Space.NONE);
        context.resolve(condition);
        context.resolve(condition, rParenIndex, IFormatterContext.Space.NONE);
        resolveStatement(context, TOKEN_RPAREN, rParenIndex, then);
        context.resolve(then);
        // The spacing between the then-statement and "else" depends on the then-statement and on
        // whether an else token exists (elseIndex >= 0).
        context.resolve(then, elseIndex, FormatterContext.resolveSemicSingleSpace(then, elseIndex >= 0));
        resolveStatement(context, TOKEN_ELSE, elseIndex, else_);
        context.resolve(else_);
    }

    /**
     * Keeps the line break the source already has between a keyword (or ")") and its statement. A
     * block stays after one space. A non-block moves to a new line indented one more level. A null
     * statement, or a missing keyword (-1), formats nothing.
     */
    private void resolveStatement(final IFormatterContext context, final String keyword,
                                  final int beforeKeyword, final ASTStatement statement)
    {
        if (statement != null && beforeKeyword != -1) {

            // Takes the text from the keyword up to the statement, with both offsets made relative
            // to this node's start. For a node at 100 with ")" at 108 and the statement at 111,
            // this is substring(8, 11).
            final String spaces = ASTElement.getText(this)
                                            .substring(beforeKeyword - startIndex, statement.startIndex - startIndex);
            final int[] newLineIndices = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, spaces, /* fromIndex */ 0);
            // A first entry above -1 means the gap contains one of the ParserTextUtils.DELIMITERS,
            // so the original line break is kept.
            if (newLineIndices[0] > -1) {
                if (statement instanceof ASTBlock) {
                    context.resolve(beforeKeyword, keyword, statement, IFormatterContext.Space.SINGLE_SPACE);
                } else {
                    // The indent is raised only for this one resolve and restored right after, so
                    // a non-block branch is indented one level deeper than the if.
                    context.incrementIndent();
                    context.resolve(beforeKeyword, keyword, statement, IFormatterContext.Space.NEW_LINE);
                    context.decrementIndent();
                }
            } else {
                context.resolve(beforeKeyword, keyword, statement, IFormatterContext.Space.SINGLE_SPACE);
            }
        }
    }

    @Override
    protected void shiftRestPositions(IShiftContext ictx)
    {
        // The token positions are remapped through the shift context after an edit. Each getter
        // passes -1 for a missing token.
        lparenIndex = ictx.resolveStartIndex(getLeftParenTokenIndex(), null);
        rparenIndex = ictx.resolveStartIndex(getRightParenTokenIndex(), null);
        elseIndex = ictx.resolveStartIndex(getElseTokenIndex(), null);
    }

    protected int getIfTokenIndex()
    {
        return getSafeIndex(getStartCharIndex(), TOKEN_IF);
    }

    protected int getLeftParenTokenIndex()
    {
        // Collapses any negative stored value to -1, so callers only need to test for -1.
        return lparenIndex < 0? -1 : lparenIndex;
    }

    protected int getRightParenTokenIndex()
    {
        return rparenIndex < 0? -1 : rparenIndex;
    }

    protected int getElseTokenIndex()
    {
        return elseIndex < 0? -1 : elseIndex;
    }

    @Override
    public int getCondClue(int idx) {
        // Positions outside this node get 0.
        if (idx < getStartCharIndex() || idx > getStopCharIndex()) {
            return 0;
        }
        // Applies from just after "(" up to and including ")". It returns the condition's
        // binary-operator context when that is nonzero, otherwise NEED_VAL. When ")" is missing
        // (-1), this range is empty.
        if (idx > getLeftParenTokenIndex() && idx <= getRightParenTokenIndex()) {
            int octx;
            return ((octx = getBinOperCtx(condition, idx)) != 0)? octx: NEED_VAL;
        }
        final ASTStatement thstmt = getThenStatement(), elstmt = getElseStatement();
        // Returns NO_PROP for positions up to "(", for the gap between ")" and the start of the
        // then-statement, and for the gap between the end of the then-statement and the start of
        // the else-statement, where the "else" keyword sits.
        if (idx <= getLeftParenTokenIndex() ||
            (idx > getRightParenTokenIndex() && thstmt != null && idx <= thstmt.getStartCharIndex()) ||
            (thstmt != null && idx >= thstmt.getStopCharIndex() && elstmt != null && idx <= elstmt.getStartCharIndex()))
        {
            return NO_PROP;
        }
        // An else-if hands the position to the nested if, so a chain is resolved to any depth. A
        // plain else body gets 0.
        if (elstmt instanceof ASTIf) {
            return elstmt.getCondClue(idx);
        }
        return 0;
    }

}
