/*
 * Models a debugger statement as an AST node whose only child is an optional simple-name label.
 * The parser creates it through the package constructor and fills it through appendChild, which
 * accepts one label. After that, accept walks the label and its attached errors, toSource and
 * format print the keyword followed by the label, and duplicate and merge carry the label across
 * trees.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

public class ASTDebugger extends ASTStatement {
    public static final String TOKEN_DEBUGGER = "debugger"; //$NON-NLS-1$

    /**
     * Null until appendChild receives a child; any further child is rejected.
     */
    protected ASTSimpleName label;

    public final ASTSimpleName getLabel() {
        assertReadAccess();
        return label;
    }

    @Override
    public final boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        // A true result means the walk was aborted; SKIP returns false, so the label is not
        // visited but the caller continues.
        switch (visitor.visit(this)) {
        case SKIP:
            return false;
        case ABORT:
            return true;
        default:
            // errorIndex is threaded through acceptErrors so errors before the label are visited
            // first and leftovers after it; a negative result aborts.
            int errorIndex = 0;
            if (label != null
                    && ((errorIndex = acceptErrors(visitor, label, errorIndex)) < 0 || label.accept(visitor))) {
                return true;
            }
            if (acceptErrors(visitor, null, errorIndex) < 0) {
                return true;
            }
            if (visitor.leave(this) == ASTVisitor.State.ABORT) {
                return true;
            }
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public ASTDebugger duplicate() {
        return new ASTDebugger(this);
    }

    ASTDebugger(IQMLParserContext ctx, int typ) {
        super(ctx, typ);
    }

    /**
     * The label is duplicated deeply and re-parented, so the copy shares no child node with the
     * source.
     */
    private ASTDebugger(ASTDebugger debugger) {
        super(debugger);
        if (debugger.label != null) {
            label = debugger.label.duplicate();
            label.setParent(this);
        }
    }

    @Override
    ASTElement appendChild(Object child) {
        if (label == null) {
            return label = (ASTSimpleName) ASTExpression.processChild(child, this);
        }
        throw reportExtraChild(child);
    }

    @Override
    protected void integrityCheck(boolean full) {
        super.integrityCheck(full);
        checkToken(getDebuggerTokenIndex(), TOKEN_DEBUGGER, full);
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder buffer) {
        startToSource(ctx, buffer);
        buffer.append(TOKEN_DEBUGGER);
        if (label != null) {
            label.toSource(ctx, buffer);
        } else {
            // Without a label, comments still pending for this node are written right after the
            // keyword.
            buffer.appendRemainingComments(this);
        }
        stopIndex = buffer.getIndex();
    }

    @Override
    String getValueAsString() {
        return TOKEN_DEBUGGER;
    }

    @Override
    protected boolean isSemicolonAllowed() {
        return true;
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
        tokens.add(TOKEN_DEBUGGER);
        return false;
    }

    @Override
    protected boolean matches(ASTElement element) {
        if (element instanceof ASTDebugger) {
            return true;
        }
        return false;
    }

    @Override
    protected void merge(ASTElement element) {
        // A non-debugger element gives null, so identity and label are merged against nothing.
        ASTDebugger old = matches(element) ? (ASTDebugger) element : null;
        mergeIdentity(old);
        ASTUtils.mergeElement(label, old != null ? old.getLabel() : null);
    }

    @Override
    protected final void format(IFormatterContext fc) {
        // Space.NONE puts no whitespace between keyword and label, as toSource does.
        fc.resolve(getDebuggerTokenIndex(), ASTDebugger.TOKEN_DEBUGGER, getLabel(), IFormatterContext.Space.NONE);
    }

    protected final int getDebuggerTokenIndex() {
        // The keyword position is derived from the node's start only when type is JS_DEBUGGER; otherwise it
        // is -1.
        return type == QMLParser.JS_DEBUGGER ? getSafeIndex(getStartCharIndex(), TOKEN_DEBUGGER) : -1;
    }
}
