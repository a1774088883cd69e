package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * Represents a <code>null</code> literal in a Parse Tree.
 * <pre>
 *  <i>NullLiteral:</i>
 *      <b>null</b>
 * </pre>
 *
 */
public final class ASTNull extends ASTExpression {
    /**
     * <code>null</code> literal name used for the dump output.
     */
    public static final String TOKEN_NULL = "null"; //$NON-NLS-1$

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean accept(ASTVisitor v) {
        assertReadAccess();
        // There are no children, errors or leave call. SKIP and any other state except ABORT
        // continue the walk.
        if (v.visit(this) == ASTVisitor.State.ABORT) return true;
        return false;
    }

    /*
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#duplicate
     */
    @Override
    public ASTNull duplicate() {
        // The copy is context-free, like the public constructor; no state is copied.
        return new ASTNull();
    }

    /**
     * Creates a new ASTNull instance without a parser context.
     */
    public ASTNull() {
        super(null, QMLParser.NULL);
    }

    /**
     * Creates a new ASTNull instance.
     *
     * @param context Parser context (can be <code>null</code>)
     */
    ASTNull(IQMLParserContext context) {
        super(context, QMLParser.NULL);
    }

    /*
     * @see ASTElement#appendChild
     */
    @Override
    ASTElement appendChild(Object argObj) {
        // A null literal is a leaf, so every child is rejected.
        throw reportExtraChild(argObj);
    }

    /*
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#appendDumpTokens
     */
    @Override
    boolean appendDumpTokens(ASTVisitor vtr, List<String> toks) {
        toks.add(TOKEN_NULL);
        return false;
    }

    /*
     * @see ASTElement#integrityCheck
     */
    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);
        // The token is checked for any check, strict or not, since it is the element's only
        // content.
        checkToken(getNullTokenIndex(), TOKEN_NULL, true);
    }

    /*
     * @see ASTExpression#toSource
     */
    @Override
    void toSource(IQMLParserContext context, SourceBuilder sb) {
        setContext(context);
        // The span is exactly the literal, e.g. start 20 gives stop 24. The untrimmed index is
        // used because nothing but "null" is written.
        startIndex = sb.append(TOKEN_NULL);
        stopIndex = sb.getIndex();
    }

    @Override
    protected final boolean matches(ASTElement oldElem) {
        return oldElem instanceof ASTNull;
    }

    @Override
    protected final void merge(ASTElement oldElem) {
        ASTNull old = matches(oldElem) ? (ASTNull)oldElem : null;
        mergeIdentity(old);
    }

    @Override
    protected void format(IFormatterContext fc) {
        // no other element
    }

    /**
     * Returns the <code>null</code> token index.
     *
     * @return <code>null</code> token index
     */
    protected int getNullTokenIndex() {
        return getSafeIndex(getStartCharIndex(), TOKEN_NULL);
    }

}
