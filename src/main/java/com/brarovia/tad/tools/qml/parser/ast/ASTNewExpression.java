package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * Represents a <code>new</code> expression in a Parse Tree.
 * <pre>
 *  <i>NewExpression:</i>
 *      <b>new</b> Expression
 * </pre>
 *
 */
public final class ASTNewExpression extends ASTExpression {
    /**
     * <code>new</code> literal name used for the dump output.
     */
    public static final String TOKEN_NEW = "new"; //$NON-NLS-1$

    /**
     * Expression executed
     */
    protected ASTExpression expression;

    /**
     * Returns the underlying expression.
     *
     * @return Expression (can be <code>null</code>)
     */
    public final ASTExpression getExpression() {
        assertReadAccess();
        return expression;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean accept(ASTVisitor v) {
        // SKIP leaves the inner expression unvisited but lets the walk continue with siblings;
        // ABORT stops everything.
        assertReadAccess();
        switch (v.visit(this)) {
            case SKIP: return false; // continue with sibling
            case ABORT: return true;
        }

        int errorIndex = 0;
        if (expression != null) {
            if ((errorIndex = acceptErrors(v, expression, errorIndex)) < 0 || expression.accept(v)) return true;
        }

        // integrate trailing errors with preceding errors of the element or the parent
        if (acceptErrors(v, null, errorIndex) < 0) return true;

        if (v.leave(this) == ASTVisitor.State.ABORT) return true;

        return false;
    }

    /*
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#duplicate
     */
    @Override
    public ASTNewExpression duplicate() {
        return new ASTNewExpression(this);
    }

    /**
     * Creates a new ASTNewExpression instance.
     *
     * @param context Parser context (can be <code>null</code>)
     */
    ASTNewExpression(IQMLParserContext context) {
        super(context, QMLParser.JS_NEW);
    }

    /**
     * Creates a copy of a given instance.
     *
     * @param elem Instance to copy
     */
    private ASTNewExpression(ASTNewExpression elem) {
        super(elem);
        if (elem.expression != null) {
            expression = elem.expression.duplicate();
            expression.setParent(this);
        }
    }

    /*
     * @see ASTElement#appendChild
     */
    @Override
    ASTElement appendChild(Object argObj) {
        // Takes exactly one child, the expression after "new"; any further child is rejected.
        if (expression == null) {
            expression = processChild(argObj, this);
            return expression;
        } else {
            throw reportExtraChild(argObj);
        }
    }

    /*
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#appendDumpTokens
     */
    @Override
    boolean appendDumpTokens(ASTVisitor vtr, List<String> toks) {
        // Only the keyword is dumped here; the inner expression dumps its own tokens.
        toks.add(TOKEN_NEW);
        return false;
    }

    /*
     * @see ASTElement#integrityCheck
     */
    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);

        if (isStrict) {
            check(expression);
        }

        // The keyword is checked even for a non-strict check, since it belongs to this element
        // rather than to a child.
        checkToken(getNewTokenIndex(), TOKEN_NEW, isStrict);
    }

    /*
     * @see ASTExpression#toSource
     */
    @Override
    void toSource(IQMLParserContext context, SourceBuilder sb) {
        startToSource(context, sb);

        // Always written as "new " with one space before the expression, which must be non-null.
        sb.append(TOKEN_NEW);
        sb.append(" "); //$NON-NLS-1$

        expression.toSource(context, sb);

        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected boolean matches(ASTElement oldElem) {
        return oldElem instanceof ASTNewExpression;
    }

    @Override
    protected void merge(ASTElement oldElem) {
        ASTNewExpression old = matches(oldElem) ? (ASTNewExpression)oldElem : null;
        mergeIdentity(old);

        // The inner expression is merged against the old one only when the old element is also a
        // new expression.
        ASTUtils.mergeElement(expression, old != null ? old.expression : null);
    }

    @Override
    protected final void format(IFormatterContext fc) {
        final int newToken = getNewTokenIndex();
        final ASTExpression expression = getExpression();

        // Exactly one space between the keyword and the expression: "new Foo()".
        fc.resolve(newToken, TOKEN_NEW, expression, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(expression);
    }

    /**
     * Returns the <code>new</code> token index.
     *
     * @return <code>new</code> token index
     */
    protected final int getNewTokenIndex() {
        // The keyword begins the element, so its index is derived from the start index.
        return getSafeIndex(getStartCharIndex(), TOKEN_NEW);
    }
}
