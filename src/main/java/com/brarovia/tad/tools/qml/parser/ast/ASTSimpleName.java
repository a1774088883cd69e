package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;

/**
 * A name with exactly one identifier part. It has no child nodes, so visiting it only reports the
 * errors attached to it.
 */
public final class ASTSimpleName extends ASTName {

    private String id;

    @Override
    public final boolean accept(final ASTVisitor visitor) {
        assertReadAccess();
        switch (visitor.visit(this)) {
        case SKIP:
            return false;

        case ABORT:
            return true;
        }
        // Visit children
        int errorIndex = acceptErrors(visitor, null, 0);

        // acceptErrors gives a negative index when the visitor aborted on an error, and true
        // passes that abort up to the caller.
        if (errorIndex < 0) {   // error is returned by accept
            return true;
        }
        return false;
    }// close accept

    @Override
    public String getID() {
        assertReadAccess();
        return id;
    }// close getID

    @Override
    public ASTSimpleName getPart(final int index) {
        // Ignore index argument, no index checking in place
        return this;
    }// close getPart

    /**
     * Only part 0 exists, and any other index throws. getPart, by contrast, ignores its index.
     */
    @Override
    public String getPartAsString(final int index) {
        assertReadAccess();
        if (index != 0) {
            throw new IllegalArgumentException("Part index != 0 :" + index);
        }
        return id;
    }// close getPartAsString

    @Override
    public int getPartNum() {
        assertReadAccess();
        return 1;
    }// close getPartNum

    @Override
    public boolean isSimple() {
        return true;
    }// close isSimple

    @Override
    public ASTSimpleName duplicate() {
        return new ASTSimpleName(this);
    }// close duplicate

    public ASTSimpleName(String id) {
        super(null, QMLParser.QML_IDENTIFIER);
        this.id = id;
    }// close ASTSimpleName

    ASTSimpleName(IQMLParserContext ctx) {
        super(ctx, QMLParser.QML_IDENTIFIER);
    }// close ASTSimpleName

    /*package*/ ASTSimpleName(IQMLParserContext ctx, CommonToken t) {
        this(ctx);
        id = t.getText();
        setStartCharIndex(t.getStartIndex());
        // Token stop indices are inclusive but this node's stop index is exclusive. For example, a
        // token spanning 10..12 gives start 10 and stop 13.
        setStopCharIndex(t.getStopIndex() + 1);
        setTokenStopIndex(t.getTokenIndex());
    }// close ASTSimpleName

    /**
     * Turns a qualified name into a simple one. It keeps the ID and the character range, but the
     * token index is not copied.
     */
    ASTSimpleName(ASTQualifiedName qname) {
        this(qname.getContext());
        id = qname.getID();
        setStartCharIndex(qname.getStartCharIndex());
        setStopCharIndex(qname.getStopCharIndex());
    }// close ASTSimpleName

    private ASTSimpleName(ASTSimpleName n) {
        super(n);
        id = n.id;
    }// close ASTSimpleName

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#appendChild(java.lang.Object)
     */
    @Override
    ASTElement appendChild(final Object child) {
        // The child must be a CommonToken, or the cast throws ClassCastException.
        id = ((CommonToken) child).getText();
        return null;
    }// close appendChild

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#getValueAsString()
     */
    @Override
    final String getValueAsString() {
        return id;
    }// close getValueAsString

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#integrityCheck(boolean)
     */
    @Override
    protected void integrityCheck(final boolean isStrict) {
        super.integrityCheck(isStrict);
        // The id must be non-null and non-empty, and must not begin or end with a quote, so a
        // quoted literal is never held as a name.
        check(id);
        check(id.length() > 0);
        int ch = id.charAt(0);
        check(ch != '\"' && ch != '\'');
        ch = id.charAt(id.length() - 1);
        check(ch != '\"' && ch != '\'');
    }// close integrityCheck

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#matches(com.brarovia.tad.tools.qml.parser.ast.ASTElement)
     */
    @Override
    protected final boolean matches(ASTElement el) {
        if (el instanceof ASTSimpleName) {
            // Case sensitive comparison of the identifiers
            return ASTUtils.equals(id, ((ASTSimpleName)el).getID());
        }// close if
        return false;
    }// close matches

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#merge(com.brarovia.tad.tools.qml.parser.ast.ASTElement)
     */
    @Override
    protected final void merge(ASTElement el) {
        // An element that is not a simple name with the same id is passed on as null.
        ASTSimpleName old = matches(el) ? (ASTSimpleName) el : null;
        // Merge generic properties
        super.mergeIdentity(old);
    }// close merge

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#postProcessing()
     */
    @Override
    ASTSimpleName postProcessing() {
        return this;
    }// close postProcessing

    /*package*/ static ASTSimpleName processChild(final Object child, ASTElement parent) {
        if (child == null) {
            throw new IllegalArgumentException();
        }// close if
        ASTSimpleName res;
        if (child instanceof CommonToken) {
            res = new ASTSimpleName(parent.getContext(), (CommonToken)child);
        }// close if
        else {
            res = (ASTSimpleName)child;
        }// close else
        // Perform post-processing for the new child ASTName
        res = res.postProcessing();
        // Attach the child to its parent
        res.setParent(parent);
        // Return AST node associated to the new child
        return res;
    }// close processChild

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#format(com.brarovia.tad.tools.qml.parser.IFormatterContext)
     */
    @Override
    protected final void format(IFormatterContext fc) {
        // Nothing to do here...
        return;
    }// close format

}// close ASTSimpleName
