package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.Token;

/**
 * Represents a single member in a Parse Tree.
 *
 */
public final class ASTMember extends ASTElement {
    /**
     * Colon literal.
     */
    public static final String TOKEN_COLON = ":";

    /**
     * Member ID
     */
    private ASTExpression id;

    /**
     * Data value
     */
    private ASTExpression value;

    /**
     * Index of the colon token associated with this element.
     */
    private int colonIndex = -1;

    /**
     * Returns the Member ID.
     *
     * @return The Member ID (can be <code>null</code>)
     */
    public ASTExpression getMemberID() {
        // Throws via assertReadAccess before any field is read, so a caller without read access
        // never sees a partial member.
        assertReadAccess();
        return id;
    }

    /**
     * Returns the Member value.
     *
     * @return The Member value (can be <code>null</code>)
     */
    public ASTExpression getValue() {
        assertReadAccess();
        return value;
    }

    /*
     * @see ASTElement#accept
     */
    @Override
    public boolean accept(ASTVisitor visitor) {
        // Visits this member first. SKIP leaves both children unvisited but lets the walk go on to
        // siblings; ABORT stops the whole walk.
        assertReadAccess();
        switch (visitor.visit(this)) {
            case SKIP: return false; // continue with sibling
            case ABORT: return true;
        }

        // errorIndex carries the error position from one child to the next, so errors interleave with id
        // and value in source order; a negative result ends the walk.
        int errorIndex = 0;
        if (id != null) {
            if ((errorIndex = acceptErrors(visitor, id, errorIndex)) < 0 || id.accept(visitor)) return true;
        }

        if (value != null) {
            if ((errorIndex = acceptErrors(visitor, value, errorIndex)) < 0 || value.accept(visitor)) return true;
        }

        // integrate trailing errors with preceding errors of the element or the parent
        if (acceptErrors(visitor, null, errorIndex) < 0) return true;

        if (visitor.leave(this) == ASTVisitor.State.ABORT) return true;

        return false;
    }

    /*
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#duplicate
     */
    @Override
    public ASTMember duplicate() {
        return new ASTMember(this);
    }

    /**
     * Creates a new ASTMember instance.
     *
     * @param context Parser context (can be <code>null</code>)
     * @param colon Colon token (can be <code>null</code>)
     */
    ASTMember(IQMLParserContext context, Token colon) {
        super(context, QMLParser.JS_PROPERTY);
        // Stays -1 (or another negative) when there is no colon token; getColonTokenIndex maps
        // every negative to -1.
        colonIndex = getIndexFromToken(colon, QMLParser.COLON);
    }

    /**
     * Creates a copy of a given instance.
     *
     * @param elem Instance to copy
     */
    private ASTMember(ASTMember elem) {
        super(elem);
        // Each child is copied and reparented, so the copy never shares id or value nodes with the
        // source.
        if (elem.id != null) {
            id = elem.id.duplicate();
            id.setParent(this);
        }
        if (elem.value != null) {
            value = elem.value.duplicate();
            value.setParent(this);
        }
    }

    /*
     * @see ASTElement#appendChild
     */
    @Override
    ASTElement appendChild(Object argObj) {
        // Children are taken in order: the first becomes the id, the second the value, and any
        // third is rejected.
        if (id == null) {
            id = ASTExpression.processChild(argObj, this);
            return id;
        } else if (value == null) {
            value = ASTExpression.processChild(argObj, this);
            return value;
        } else {
            throw reportExtraChild(argObj);
        }
    }

    /*
     * @see ASTElement#integrityCheck
     */
    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);

        if (isStrict) {
            // Child checks run only for a strict check; the colon token below is always
            // checked.
            check(id);
            check(value);
        }

        checkToken(getColonTokenIndex(), TOKEN_COLON, isStrict);
    }

    /*
     * @see ASTElement#toSource
     */
    @Override
    void toSource(IQMLParserContext context, SourceBuilder sb) {
        startToSource(context, sb);

        // Both id and value must be set here; neither is null-checked.
        id.toSource(context, sb); //name
        // Comments are placed before the colon is written, so they fall between the name and the
        // colon.
        sb.appendComments(this, colonIndex);
        // The colon index is moved to its position in the new source text, replacing any parsed
        // position.
        colonIndex = sb.append(TOKEN_COLON);
        sb.append(" "); //$NON-NLS-1$
        value.toSource(context, sb);

        // Trimmed index, so trailing whitespace is not part of this member's span.
        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected final boolean matches(ASTElement oldElem) {
        if (oldElem instanceof ASTMember) {
            ASTMember old = (ASTMember)oldElem;
            // A member matches only an old member with a matching id, so merging carries identity
            // over only for the same member name.
            return ASTUtils.matches(getMemberID(), old.getMemberID());
        }
        return false;
    }

    @Override
    protected final void merge(ASTElement oldElem) {
        // With no match, old is null and the children are merged against nothing.
        ASTMember old = matches(oldElem) ? (ASTMember)oldElem : null;
        mergeIdentity(old);

        ASTUtils.mergeElement(getMemberID(), old != null ? old.getMemberID() : null);
        ASTUtils.mergeElement(value, old != null ? old.getValue() : null);
    }

    @Override
    protected void format(IFormatterContext fc) {
        final ASTExpression memberID = getMemberID();
        final ASTExpression value = getValue();

        final int colon = getColonTokenIndex();

        fc.resolve(memberID);
        // No space between name and colon, single space after it: "width: 100".
        fc.resolve(memberID, colon, IFormatterContext.Space.NONE);

        fc.resolve(colon, TOKEN_COLON, value, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(value);
    }

    /*
     * @see ASTElement#shiftRestPositions
     */
    @Override
    protected void shiftRestPositions(IShiftContext sc) {
        // Keeps the colon index in step after the text before it shifts.
        colonIndex = sc.resolveStartIndex(getColonTokenIndex(), null);
    }

    /**
     * Returns the colon token index
     *
     * @return Index of the colon token
     */
    protected final int getColonTokenIndex() {
        // Normalizes every negative index to -1.
        return colonIndex < 0 ? -1 : colonIndex;
    }
}
