package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * QML Parser for pragma statements. This element is <b>not</b> an
 * {@link ASTExpression}.
 * <p>
 * Example:
 * <pre>
 * <b>pragma</b> Singleton
 * </pre>
 */
public final class ASTQMLPragma extends ASTQMLHeaderItem {
    /**
     * Stays null when the parser constructor gets no element child; visiting, source output and
     * duplication skip it then.
     */
    private ASTElement pragmaId;
    public static final String TOKEN_PRAGMA = "pragma";

    /**
     * Gets the pragma identifier element.
     *
     * @return The element following the "pragma" keyword, or {@code null}
     * if there is none.
     */
    public ASTElement getPragmaId() {
        assertReadAccess();
        return pragmaId;
    }

    /**
     * @see ASTElement#accept(ASTVisitor)
     */
    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        // ABORT from visit returns true so the caller stops the whole traversal, while SKIP
        // returns false without visiting the child or calling leave.
        switch (visitor.visit(this)) {
            case ABORT:
                return true;
            case SKIP:
                return false;
            case CONTINUE:
            default:
                // The value returned by acceptErrors for the child is passed on to the final call
                // with null, and a negative value from either call ends the traversal with true.
                int errorIndex = 0;
                if (pragmaId != null) {
                    if (((errorIndex = acceptErrors(visitor, pragmaId, errorIndex)) < 0) || pragmaId.accept(visitor)) {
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

    /**
     * @see ASTElement#duplicate()
     */
    @Override
    public ASTQMLPragma duplicate() {
        return new ASTQMLPragma(this);
    }

    /**
     * Creates a new AST object for a "pragma" statement.
     *
     * @param pragmaIdStr The pragma identifier, e.g. "{@code Singleton}".
     */
    public ASTQMLPragma(String pragmaIdStr) {
        // No parser context is passed, and the new child is parented here so its parent link
        // points at this node.
        super(null, QMLParser.QML_PRAGMA);
        pragmaId = new ASTSimpleName(pragmaIdStr);
        pragmaId.setParent(this);
    }

    ASTQMLPragma(IQMLParserContext context, CommonToken token) {
        super(context, QMLParser.QML_PRAGMA);

        // The error is added as an extra rather than thrown, so the node stays in the tree with a
        // null identifier.
        if (token != null) {
            // token could not be parsed as a pragma
            implAddExtra(new ASTError(context, token, token, "Syntax error, invalid pragma"));
        }
    }

    private ASTQMLPragma(ASTQMLPragma pragma) {
        super(pragma);
        if (pragma.pragmaId != null) {
            // The identifier is deep-copied and reparented so the copy shares no child with the
            // original.
            pragmaId = pragma.pragmaId.duplicate();
            pragmaId.setParent(this);
        }
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
        tokens.add("pragma");
        if (pragmaId != null) {
            pragmaId.accept(visitor);
        }
        return true;
    }

    @Override
    ASTElement appendChild(Object obj) {

        // Raw tokens such as the keyword are ignored and yield null; any other object is cast to
        // ASTElement and replaces the current identifier, so the last element appended wins.
        if (obj instanceof CommonToken) {
            // Nothing to do here
            return null;
        }

        ASTElement child = (ASTElement) obj;
        child.setParent(this);
        this.pragmaId = child;
        return child;
    }

    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);

        if (isStrict) {
            check(pragmaId);
        }

        // The keyword token is checked in both modes with isStrict passed through, whereas the
        // identifier is only checked when strict.
        checkToken(getPragmaTokenIndex(), TOKEN_PRAGMA, isStrict);
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        startToSource(ctx, sb);

        sb.append(TOKEN_PRAGMA);
        sb.append(" ");

        if (pragmaId != null) {
            pragmaId.toSource(ctx, sb);
        }

        // stopIndex is taken from the builder's trimmed index after the identifier has been
        // written.
        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected final boolean matches(ASTElement element) {

        if (element instanceof ASTQMLPragma) {
            ASTQMLPragma oldPragma = (ASTQMLPragma) element;
            return ASTUtils.matches(pragmaId, oldPragma.getPragmaId());
        }

        return false;
    }

    @Override
    protected final void merge(ASTElement element) {

        // A non-matching element is treated as having no old counterpart, so identity and
        // identifier are merged against null.
        ASTQMLPragma old = matches(element) ? (ASTQMLPragma) element : null;

        mergeIdentity(old);

        ASTUtils.mergeElement(pragmaId, old != null ? old.getPragmaId() : null);
    }

    @Override
    protected final void format(IFormatterContext fc) {

        int pragmaIndex = getPragmaTokenIndex();

        ASTElement pragmaId = getPragmaId();

        // The keyword is joined to the identifier by a single space, and then the identifier
        // formats itself.
        fc.resolve(pragmaIndex, TOKEN_PRAGMA, pragmaId, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(pragmaId);
    }

    protected int getPragmaTokenIndex() {
        // The keyword position is derived from the node's start index rather than stored, since
        // the keyword opens the statement.
        return getSafeIndex(getStartCharIndex(), ASTQMLPragma.TOKEN_PRAGMA);
    }
}
