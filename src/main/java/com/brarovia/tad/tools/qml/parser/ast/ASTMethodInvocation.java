package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

/**
 * Represents a method invocation expression in a Parse Tree.
 *
 */
public final class ASTMethodInvocation extends ASTExpression {
    /**
     * Method name
     */
    private ASTExpression method;

    /**
     * Actual called parameters
     */
    private ASTList<ASTExpression> args;

    /**
     * @return the method
     */
    public ASTExpression getMethod() {
        assertReadAccess();
        return method;
    }

    /**
     * @return the args
     */
    public ASTList<ASTExpression> getArgs() {
        assertReadAccess();
        return args;
    }

    /*
     * @see ASTElement#getStartCharIndex
     */
    @Override
    public int getStartCharIndex() {
        // The start is derived lazily from the method expression and cached. For "foo(1)" it is
        // where "foo" begins.
        if (startIndex == -1 && method != null) {
            startIndex = method.getStartCharIndex();
        }
        return super.getStartCharIndex();
    }

    /*
     * @see ASTElement#getStopCharIndex
     */
    @Override
    public int getStopCharIndex() {
        // The stop is derived lazily from the argument list and cached, so it ends at the closing
        // part of the arguments.
        if (stopIndex == -1 && args != null) {
            stopIndex = args.getStopCharIndex();
        }
        return super.getStopCharIndex();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean accept(ASTVisitor v) {
        assertReadAccess();
        switch (v.visit(this)) {
            case SKIP: return false; // continue with sibling
            case ABORT: return true;
        }

        // errorIndex carries the error position from the method to the arguments, keeping errors in source
        // order; a negative result ends the walk.
        int errorIndex = 0;
        if (method != null) {
            if ((errorIndex = acceptErrors(v, method, errorIndex)) < 0 || method.accept(v)) return true;
        }
        if (args != null) {
            if ((errorIndex = acceptErrors(v, args, errorIndex)) < 0 || args.accept(v)) return true;
        }

        // integrate trailing errors with preceding errors of the element or the parent
        if (acceptErrors(v, null, errorIndex) < 0) return true;

        if (v.leave(this) == ASTVisitor.State.ABORT) return true;

        return false;
    }

    /**
     * Creates a new instance with the specified arguments.
     *
     * @param method Expression evaluating to the method to invoke
     * @param args Argument expressions
     */
    public ASTMethodInvocation(ASTExpression method, ASTExpression[] args) {
        // method and args must both be non-null; there is no null check. The element has no parser
        // context.
        super(null, QMLParser.CALL);
        this.method = method;
        this.method.setParent(this);

        // Capacity is sized to the given argument count; an empty array gives an empty list.
        this.args = new ASTList<ASTExpression>(null, QMLParser.JS_ARGS, args.length);
        this.args.add(args);
        this.args.setParent(this);
    }

    /*
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#duplicate
     */
    @Override
    public ASTMethodInvocation duplicate() {
        return new ASTMethodInvocation(this);
    }

    /**
     * Creates a new ASTMethodInvocation instance.
     *
     * @param context Parser context (can be <code>null</code>)
     */
    ASTMethodInvocation(IQMLParserContext context) {
        super(context, QMLParser.CALL);
    }

    /**
     * Creates a copy of a given instance.
     *
     * @param source Instance to copy
     */
    private ASTMethodInvocation(ASTMethodInvocation source) {
        super(source);
        if (source.method != null) {
            method = source.method.duplicate();
            method.setParent(this);
        }
        if (source.args != null) {
            args = source.args.duplicate();
            args.setParent(this);
        }
    }

    /*
     * @see ASTElement#appendChild
     */
    @Override
    @SuppressWarnings("unchecked")
    ASTElement appendChild(Object argObj) {
        // Routing is by kind, not order: an ASTList always goes to args and anything else to
        // method. A second child of either kind is rejected.
        if (argObj instanceof ASTList) {
            if (args == null) {
                args = (ASTList<ASTExpression>)ASTElement.processChild(argObj, this);
                return args;
            }
        } else {
            if (method == null) {
                method = processChild(argObj, this);
                return method;
            }
        }

        throw reportExtraChild(argObj);
    }

    /*
     * @see ASTElement#integrityCheck
     */
    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);
        if (isStrict) {
            check(method);
            check(args);
            // These hold only if the cached start and stop were taken from the children, as the
            // getters above do.
            check(getStartCharIndex() == method.getStartCharIndex());
            check(getStopCharIndex() == args.getStopCharIndex());
        }
    }

    /*
     * @see ASTExpression#toSource
     */
    @Override
    void toSource(IQMLParserContext context, SourceBuilder sb) {
        startToSource(context, sb);

        // method is required here; args may be absent, in which case only the method text is
        // written.
        method.toSource(context, sb);
        if (args != null) {
            args.toSource(context, sb);
        }

        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected final boolean matches(ASTElement oldElem) {
        // Any invocation matches, whatever its method or arguments; the children are then merged
        // pairwise.
        return oldElem instanceof ASTMethodInvocation;
    }

    @Override
    protected final void merge(ASTElement oldElem) {
        ASTMethodInvocation old = matches(oldElem) ? (ASTMethodInvocation)oldElem : null;
        mergeIdentity(old);

        ASTUtils.mergeElement(method, old != null ? old.getMethod() : null);
        ASTUtils.mergeElement(args, old != null ? old.getArgs() : null);
    }

    @Override
    protected final void format(IFormatterContext fc) {
        final ASTExpression method = getMethod();
        final ASTList<ASTExpression> args = getArgs();

        fc.resolve(method);
        // No space between the method and its arguments: "foo(1)", never "foo (1)".
        fc.resolve(method, args, IFormatterContext.Space.NONE);
        fc.resolve(args);
    }
}
