/*
 * Models a labelled statement: a label, then ":", then a statement, together with the colon's
 * character position. The constructor records the colon from the parser token. When the label is
 * absent, it marks the label slot as already filled and attaches a syntax error, so appendChild
 * sends the only child to the statement. toSource writes the label, colon and statement with no
 * space between them and moves colonIndex to the colon's output position, and shiftRestPositions
 * remaps it after edits. matches and merge pair labelled statements by their label.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;

public final class ASTLabelled extends ASTStatement
{
    public static final String TOKEN_COLON = ":";

    private ASTSimpleName label;
    private ASTStatement statement;
    /**
     * A value of -1 means no colon position is known, and getColonTokenIndex reports any negative
     * value as -1.
     */
    private int colonIndex = -1;

    public final ASTSimpleName getLabel()
    {
        assertReadAccess();
        return label;
    }

    public final ASTStatement getStatement()
    {
        assertReadAccess();
        return statement;
    }

    @Override
    public final boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();
        switch (visitor.visit(this)) {
        case SKIP:
            return false;
        case ABORT:
            return true;
        }
        int errorIndex = 0;
        if (label != null) {
            if ((errorIndex = acceptErrors(visitor, label, errorIndex)) < 0 || label.accept(visitor)) { return true; }
        }
        if (statement != null) {
            if ((errorIndex = acceptErrors(visitor, statement, errorIndex)) < 0 || statement.accept(visitor)) { return true; }
        }
        if (acceptErrors(visitor, null, errorIndex) < 0) { return true; }
        if (visitor.leave(this) == ASTVisitor.State.ABORT) { return true; }
        return false;
    }

    @Override
    public ASTLabelled duplicate()
    {
        return new ASTLabelled(this);
    }

    // ======================================================
    // >>> Package-private

    ASTLabelled(IQMLParserContext parserContext, CommonToken token, boolean complete)
    {
        super(parserContext, QMLParser.JS_LABELLED);
        // The colon position is read from the token the parser passes in, whether or not the label
        // is complete.
        colonIndex = getIndexFromToken(token, QMLParser.COLON);
        if (complete == false) {
            // Setting FLAG_CHILD1_SET up front makes appendChild skip the label slot, so the first
            // child becomes the statement and the label stays null.
            setFlag(FLAG_CHILD1_SET);
            // The error is anchored on the same token as both start and end, and it is kept as an
            // extra on this node, so acceptErrors can offer it to visitors.
            implAddExtra(new ASTError(parserContext, token, token, "Syntax error, the label is missing"));
        }
    }

    // ======================================================
    // >>> Private

    private ASTLabelled(final ASTLabelled original)
    {
        super(original);
        if (original.label != null) {
            label = original.label.duplicate();
            label.setParent(this);
        }
        if (original.statement != null) {
            statement = original.statement.duplicate();
            statement.setParent(this);
        }
    }

    @Override
    ASTElement appendChild(final Object child)
    {
        // Unless the label was reported missing, the first child is the label
        if (isFlagSet(FLAG_CHILD1_SET) == false) {
            setFlag(FLAG_CHILD1_SET);
            return label = ASTSimpleName.processChild(child, this);
        }
        if (statement == null) {
            return statement = ASTStatement.processChild(child, this);
        } else {
            // A labelled statement holds exactly one statement, and any further child is rejected.
            throw reportExtraChild(child);
        }
    }

    @Override
    protected void integrityCheck(boolean isStrict)
    {
        super.integrityCheck(isStrict);
        // Strict mode requires both the label and the statement, so a node built with complete
        // false fails the strict check even though parsing went on.
        if (isStrict) {
            check(label);
            check(statement);
        }
        checkToken(getColonTokenIndex(), TOKEN_COLON, isStrict);
    }

    @Override
    void toSource(final IQMLParserContext parserContext, final SourceBuilder sourceBuilder)
    {
        startToSource(parserContext, sourceBuilder);
        if (label != null) {
            label.toSource(parserContext, sourceBuilder);
        }
        sourceBuilder.appendComments(this, colonIndex);
        // append returns the index where the colon is written. Storing it keeps colonIndex
        // pointing into the new text for later format and shift passes.
        colonIndex = sourceBuilder.append(TOKEN_COLON);
        if (statement != null) {
            statement.toSource(parserContext, sourceBuilder);
        }
        stopIndex = sourceBuilder.getTrimmedIndex();
    }

    @Override
    protected boolean isSemicolonAllowed()
    {
        // Defers to the wrapped statement, and allows a semicolon when there is no statement.
        if (statement != null && !statement.isSemicolonAllowed()) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean matches(final ASTElement other)
    {
        if (other instanceof ASTLabelled) {
            // Labelled statements match by label only, so "outer: for (...)" pairs with any other
            // statement labelled outer.
            return ASTUtils.matches(label, ((ASTLabelled) other).getLabel());
        }
        return false;
    }

    @Override
    protected void merge(final ASTElement other)
    {
        // When other does not match, old is null and both children are merged against null.
        final ASTLabelled old = matches(other) ? (ASTLabelled) other : null;
        mergeIdentity(old);
        ASTUtils.mergeElement(label, (old != null) ? old.getLabel() : null);
        ASTUtils.mergeElement(statement, (old != null) ? old.getStatement() : null);
    }

    @Override
    protected void shiftRestPositions(IShiftContext ictx)
    {
        colonIndex = ictx.resolveStartIndex(getColonTokenIndex(), null);
    }

    protected final int getColonTokenIndex()
    {
        return colonIndex < 0 ? -1 : colonIndex;
    }

    @Override
    protected final void format(final IFormatterContext context)
    {
        ASTSimpleName label = getLabel();
        ASTStatement statement = getStatement();
        int colonIndex = getColonTokenIndex();

        context.resolve(label);
        // The label is followed by the colon with no space, and the statement always goes on a new
        // line after the colon.
        context.resolve(label, colonIndex, IFormatterContext.Space.NONE);
        context.resolve(colonIndex, TOKEN_COLON, statement, IFormatterContext.Space.NEW_LINE);
        context.resolve(statement);
    }
}
