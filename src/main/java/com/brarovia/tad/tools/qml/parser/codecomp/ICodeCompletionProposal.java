package com.brarovia.tad.tools.qml.parser.codecomp;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

import java.util.List;

/**
 * This is the interface for creating code completion proposals for QML
 * documents.
 * 
 */
public interface ICodeCompletionProposal {

    /**
     * Read once, when the interface is first initialized, so changing the system property later
     * has no effect. Boolean.parseBoolean gives true only for "true" in any letter case, so an
     * unset or misspelled property leaves enumeration support off. As an interface field it is
     * implicitly public, static and final.
     */
    static final boolean OPTION_CODE_COMPLETION_ENUM_SUPPORT = Boolean
            .parseBoolean(System.getProperty("qml.js.enumeration.support")); //$NON-NLS-1$

    /**
     * Each proposal reports exactly one of these through getKind(). Callers can switch on the kind
     * to decide which of the other getters to consult, so adding or renaming a constant affects
     * every such switch.
     */
    public static enum Kind {
        /**
         * QML_ROOT is the root of all proposals.
         * 
         * e.g. import QtQuick 1.0
         */
        QML_ROOT,

        /**
         * QML_NAMED_VALUE_NAME proposes the name of a named value.
         * 
         * e.g. Rectangle{ width: 0 }
         * "width" is the named value name.
         */
        QML_NAMED_VALUE_NAME,
        /**
         * QML_NAMED_VALUE_NON_OBJECT_VALUE proposes the potential values
         * of a property.
         * 
         * e.g. Image{ smooth: true }
         * the value true for the property smooth is of KIND
         * QML_NAMED_VALUE_NON_OBJECT_VALUE.
         */
        QML_NAMED_VALUE_NON_OBJECT_VALUE,
        /**
         * QML_NAMED_VALUE_OBJECT_VALUE proposes an object as the value of a
         * named value.
         */
        QML_NAMED_VALUE_OBJECT_VALUE,
        /**
         * QML_PROPERTY_VLAUE_URL proposes a URL as a property value.
         * 
         * e.g. Image{ source: "qml/
         */
        QML_PROPERTY_VLAUE_URL,
        /**
         * JAVASCRIPT proposes JavaScript.
         */
        JAVASCRIPT,
        /**
         * QML_PROPERTY_TYPE proposes property types.
         */
        QML_PROPERTY_TYPE,
        /**
         * QML_IMPORT proposes imports.
         * 
         * i.e. import QtQuick 1.0
         * "QtQuick" is QML_IMPORT.
         */
        QML_IMPORT,
        /**
         * QUALIFIED_NAME proposes the members of a qualified name.
         */
        QUALIFIED_NAME,
        /**
         * KEYWORD proposes keywords.
         */
        KEYWORD
    };

    /**
     * A kind indicator on what the proposals would be.
     * 
     * @return the kind/mode for this proposal.
     */
    Kind getKind();

    /**
     * The QML Type name of the object being proposed for.
     * 
     * @return the QML Type name.
     */
    String getObjectName();

    /**
     * Return the element.
     * 
     * @return the ASTElement.
     */
    ASTElement getElement();

    /**
     * Get the named value name.
     * 
     * @return the named value name.
     */
    String getNamedValueName();

    /**
     * Returns a list of existing named values inside the object definition
     * that is being proposed for.
     * 
     * @return list of named value names
     */
    List<String> getExistingNamedValueNameList();

    /**
     * Return whether or not only the name is proposed.
     * 
     * @return whether or not only the name is proposed.
     */
    boolean isNameOnly();

    /**
     * @return the parts of the qualified ID.
     */
    String[] getQualifiedIDParts();

    /**
     * Return the keyword.
     * 
     * @return the keyword.
     */
    String getKeyword();

    /**
     * whether or not to propose objectIDs.
     * 
     * @return whether or not to propose objectIDs.
     */
    boolean isProposeObjectIDs();
}
