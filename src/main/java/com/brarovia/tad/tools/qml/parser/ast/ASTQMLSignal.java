/*
 * Represents a QML signal declaration as an AST member with an optional name and an optional
 * parameter list. The parser constructor starts both empty, and appendChild fills the name first
 * and the parameters second, rejecting any third child; the copy constructor deep-copies both.
 * Visiting, source output, merging and formatting all handle the name before the parameters and
 * skip whichever is null. Signals are matched by name only, so a change in parameters does not
 * stop a merge from pairing two signals.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * QML Parser for signal nodes.
 */
public final class ASTQMLSignal extends ASTQMLMember {
    /**
     * Null until the first appendChild call, and required only by strict integrity checks.
     */
    private ASTSimpleName name;
    /**
     * Filled by the second appendChild call; it may stay null, and source output then omits the
     * list.
     */
    private ASTList<ASTParameter> params;
    public static final String TOKEN_SIGNAL = "signal";

    private ASTQMLSignal(ASTQMLSignal signal) {
        super(signal);
        this.name = null;
        if (signal.name != null) {
            this.name = signal.name.duplicate();
            this.name.setParent(this);
        }

        this.params = null;
        if (signal.params != null) {
            // The list copy is reparented so its parent link points at the new signal, not the
            // original.
            this.params = signal.params.duplicate();
            this.params.setParent(this);
        }
    }

    @Override
    public ASTQMLSignal duplicate() {
        return new ASTQMLSignal(this);
    }

    /**
     * Gets the name of the QML signal. Example with name in bold:
     * <pre>
     * signal <b>clicked</b>()
     * </pre>
     *
     * @return An AST element wrapping the signal name.
     */
    public ASTSimpleName getName() {
        assertReadAccess();
        return name;
    }

    public ASTList<ASTParameter> getParameters() {
        assertReadAccess();
        return params;
    }

    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        // ABORT returns true to stop the whole traversal, while SKIP returns false without
        // visiting the children or calling leave.
        switch (visitor.visit(this)) {
            case ABORT:
                return true;
            case SKIP:
                return false;
            case CONTINUE:
            default:
                // errorIndex passes from the name call into the parameter call and then into the
                // final call with null; any negative result ends the walk with true.
                int errorIndex = 0;
                if (name != null) {
                    if (((errorIndex = acceptErrors(visitor, name, errorIndex)) < 0) || name.accept(visitor)) {
                        return true;
                    }
                }
                if (params != null) {
                    if (((errorIndex = acceptErrors(visitor, params, errorIndex)) < 0) || params.accept(visitor)) {
                        return true;
                    }
                }

                if (acceptErrors(visitor, null, errorIndex) < 0) {
                    return true;
                }
                if (visitor.leave(this) == ASTVisitor.State.ABORT) {
                    return true;
                }
        }

        return false;
    }

    ASTQMLSignal(IQMLParserContext context) {
        super(context, QMLParser.QML_MEMBER_SIGNAL);
    }

    @Override
    ASTElement appendChild(Object obj) {

        // Order of arrival decides the role: the first child becomes the name, the second the
        // parameters, and a third throws the exception from reportExtraChild.
        if (name == null) {
            return name = ASTSimpleName.processChild(obj, this);
        }
        else if (params == null) {
            return params = (ASTList<ASTParameter>) ASTElement.processChild(obj, this);
        }

        throw reportExtraChild(obj);
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
        tokens.add(TOKEN_SIGNAL);
        return false;
    }

    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);

        if (isStrict) {
            check(name);
        }

        // The keyword is checked in both modes with isStrict passed through, while the name is
        // only required when strict.
        checkToken(getSignalTokenIndex(), ASTQMLSignal.TOKEN_SIGNAL, isStrict);
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        startToSource(ctx, sb);

        // The keyword is written even with no name, and each part that is present gets one leading
        // space.
        sb.append(TOKEN_SIGNAL);

        if (name != null) {
            sb.append(" ");
            name.toSource(ctx, sb);
        }

        if (params != null) {
            sb.append(" ");
            params.toSource(ctx, sb);
        }

        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected final boolean matches(ASTElement element) {

        if (element instanceof ASTQMLSignal) {
            ASTQMLSignal old = (ASTQMLSignal) element;
            // Only names are compared, so "signal clicked()" and "signal clicked(int x)" match and
            // are merged together.
            return ASTUtils.matches(name, old != null ? old.getName() : null);
        }

        return false;
    }

    @Override
    protected final void merge(ASTElement element) {

        // With no match, identity and both children are merged against null.
        ASTQMLSignal old = matches(element) ? (ASTQMLSignal) element : null;

        mergeIdentity(old);

        ASTUtils.mergeElement(name, old != null ? old.getName() : null);

        ASTUtils.mergeElement(params, old != null ? old.getParameters() : null);
    }

    @Override
    protected final void format(IFormatterContext fc) {

        int signalIndex = getSignalTokenIndex();

        ASTSimpleName name = getName();
        ASTList<ASTParameter> parameters = getParameters();

        // Keyword to name takes a single space and name to parameter list takes none, so the
        // formatted list sits directly after the name, as in "clicked()".
        fc.resolve(signalIndex, ASTQMLSignal.TOKEN_SIGNAL, name, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(name);
        fc.resolve(name, parameters, IFormatterContext.Space.NONE);
        fc.resolve(parameters);
    }

    protected final int getSignalTokenIndex() {
        // Derived from the node's start index because the keyword begins the declaration, so no
        // separate field is kept.
        return getSafeIndex(getStartCharIndex(), ASTQMLSignal.TOKEN_SIGNAL);
    }
}
