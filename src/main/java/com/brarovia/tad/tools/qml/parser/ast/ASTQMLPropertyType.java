package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * QML Parser base class for QML property type nodes. If
 * {@link #isListType()} returns {@code true} the type describes a list,
 * such as an {@link ASTQMLListType}.
 */
public abstract class ASTQMLPropertyType extends ASTExpression {
    /**
     * Indicates whether this type represents a list.
     *
     * @return {@code true} if this is a list type.
     */
    public abstract boolean isListType();

    @Override
    public abstract ASTQMLPropertyType duplicate();

    ASTQMLPropertyType(IQMLParserContext context, int type) {
        super(context, type);
    }

    /**
     * Used when duplicating.
     *
     * @param other An AST node element.
     */
    protected ASTQMLPropertyType(ASTQMLPropertyType other) {
        super(other);
    }

    /**
     * Convenience method for getting the type declaration string.
     *
     * @param typeElem An ASTQMLPropertyType, which can be an {@link ASTSimpleName}
     * or {@link ASTQMLListType}. If {@code null}, the method returns null.
     *
     * @return A string representation of the property type, or {@code null}.
     */
    public static String getTypeDeclaration(ASTQMLPropertyType typeElem) {
        String typeDecl = null;
        if (typeElem != null) {
            // A null element gives null rather than throwing.
            typeDecl = typeElem.getValueAsString();
        }
        return typeDecl;
    }

    /**
     * Gets the type name; for an {@link ASTQMLListType} this is its parameter.
     *
     * @param typeElem An {@code ASTQMLPropertyType}, likely an
     * {@code ASTSimpleName} or {@code ASTQMLListType}; if {@code null},
     * {@code null} is returned.
     *
     * @return An {@code ASTName} representing the type. The return name may or
     * may not be a qualified name.
     *
     * @see #getTypeDeclaration(ASTQMLPropertyType)
     */
    public static ASTName getTypeName(ASTQMLPropertyType typeElem) {
        // A list type yields its parameter rather than the list element itself.
        if (typeElem instanceof ASTQMLListType) {
            return ((ASTQMLListType) typeElem).getParameter();
        }
        // Any other non-null subtype must be an ASTName, or this cast throws ClassCastException. A
        // null argument passes through the cast as null.
        return (ASTName) typeElem;
    }
}
