package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * Abstract base class for Name Parse Tree elements.
 *
 */
public abstract class ASTName extends ASTQMLPropertyType {
    /**
     * Returns whether or not this name consists of a single part.
     *
     * @return <code>true</code> if this Name consists of a single part, <code>false</code> otherwise.
     */
    public abstract boolean isSimple();

    /**
     * Returns the full name ID.
     *
     * @return Name ID.
     */
    public abstract String getID();

    /**
     * Returns the number of name parts of this name.
     *
     * @return 1 if this is a simple name, more than 1 otherwise.
     */
    public abstract int getPartNum();

    /**
     * Returns the n-th part of this name.
     *
     * @param n Name part number
     *
     * @return n-th name part
     *
     * @exception java.lang.ArrayIndexOutOfBoundsException
     *
     * @see #getPartNum
     */
    public abstract ASTSimpleName getPart(int n);

    /**
     * Returns the n-th part of this name.
     *
     * @param ix Name part number to return
     *
     * @return n-th name part
     *
     * @exception java.lang.ArrayIndexOutOfBoundsException
     *
     * @see #getPartNum
     */
    public abstract String getPartAsString(int ix);

    /*
     * @see ASTQMLPropertyType#isListType
     */
    @Override
    public boolean isListType() {
        // A name never denotes a list type; subclasses inherit this unless they override it.
        return false;
    }

    /*
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#duplicate
     */
    @Override
    public abstract ASTName duplicate();

    /**
     * Creates a new ASTName instance.
     *
     * @param context Parser context (can be <code>null</code>)
     * @param type Element type
     */
    ASTName(IQMLParserContext context, int type) {
        // Only classes in this package can create names from a parser context.
        super(context, type);
    }

    /**
     * Creates a copy from a given instance.
     *
     * @param source Instance to copy.
     */
    protected ASTName(ASTName source) {
        // Copies only the base state; each subclass copies its own parts.
        super(source);
    }
}
