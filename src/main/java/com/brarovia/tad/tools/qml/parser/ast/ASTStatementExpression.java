package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

/**
 * An expression that wraps exactly one statement. appendChild rejects any further child.
 */
public final class ASTStatementExpression extends ASTExpression {

    protected final ASTStatement statement;

    public final ASTStatement getStatement() {
        assertReadAccess();
        return this.statement;
    }// close getStatement

    @Override
    public final boolean accept(final ASTVisitor visitor) {
        assertReadAccess();
        switch (visitor.visit(this)) {
        case SKIP:
            return false;
        case ABORT:
            return true;
        }// close switch
        // Visit children
        int errorIndex = 0;

        // acceptErrors is called with the statement first and with null after it, so errors are
        // reported in order around the statement. Any abort returns true at once, and leave is not
        // called.
        if (this.statement != null) {
            errorIndex = acceptErrors(visitor, this.statement, errorIndex);
            if (errorIndex < 0) {   // error is returned by accept
                return true;
            }

            if (this.statement.accept(visitor)) {
                return true;
            }

        }// close if

        errorIndex = acceptErrors(visitor, null, errorIndex);
        if (errorIndex < 0) {   // error is returned by accept
            return true;
        }

        if (visitor.leave(this) == ASTVisitor.State.ABORT) {
            return true;
        }

        return false;
    }// close accept

    @Override
    public ASTStatementExpression duplicate() {
        return new ASTStatementExpression(this);
    }// close duplicate

    public ASTStatementExpression(ASTStatement statement) {
        super(null, QMLParser.STATEMENT_EXPR);
        this.statement = statement;
        // statement must be non-null here; it is reparented to this node.
        this.statement.setParent(this);
    }// close ASTStatementExpression

    /* Wraps a statement taken from the parser, copying its character range.
     * The boolean argument is not used.
     */
    /*package*/ ASTStatementExpression(ASTStatement statement, boolean isMultipleVDecl) {
        super(statement.getContext(), QMLParser.STATEMENT_EXPR);
        // The statement passes through processChild to be post-processed and reparented.
        // The character range is then copied from the argument as given.
        this.statement = ASTStatement.processChild(statement, this);
        setStartCharIndex(statement.getStartCharIndex());
        setStopCharIndex(statement.getStopCharIndex());
    }// close ASTStatementExpression

    private ASTStatementExpression(ASTStatementExpression el) {
        super(el);
        if (el.statement != null) {
            // Copies are deep: the statement is duplicated, so the copy never shares a child with
            // the source.
            statement = el.statement.duplicate();
            statement.setParent(this);
        }// close if
        else {
            statement = null;
        }// close else
    }// close ASTStatementExpression

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#appendChild(java.lang.Object)
     */
    @Override
    ASTElement appendChild(Object child) {
        // We always have only the one and sole statement
        throw new IllegalStateException("Only one statement is allowed: " + toString());
    }// close appendChild

    @Override
    protected void integrityCheck(final boolean isStrict) {
        super.integrityCheck(isStrict);
        // The statement is always available
        check(this.statement);
    }// close integrityCheck

    @Override
    void toSource(final IQMLParserContext ctx, final SourceBuilder sb) {
        startToSource(ctx, sb);
        this.statement.toSource(ctx, sb);
        // The stop index is read from the builder's trimmed index once the statement has been
        // written.
        stopIndex = sb.getTrimmedIndex();
    }// close toSource

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#matches(com.brarovia.tad.tools.qml.parser.ast.ASTElement)
     */
    @Override
    protected boolean matches(final ASTElement el) {
        return el instanceof ASTStatementExpression;
    }// close matches

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#merge(com.brarovia.tad.tools.qml.parser.ast.ASTElement)
     */
    @Override
    protected void merge(final ASTElement el) {
        final ASTStatementExpression old = matches(el) ? (ASTStatementExpression) el : null;
        // Merge generic properties
        super.mergeIdentity(old);
        // Merge children
        ASTUtils.mergeElement(this.statement, old != null ? old.getStatement() : null);
    }// close merge

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#format(com.brarovia.tad.tools.qml.parser.IFormatterContext)
     */
    @Override
    protected final void format(IFormatterContext fc) {
        fc.resolve(getStatement());
        return;
    }// close format
}// close ASTStatementExpression
