package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * Base for the members of a QML object; it only passes the type code to ASTElement.
 */
public abstract class ASTQMLMember extends ASTElement
{

    ASTQMLMember( IQMLParserContext context, int type )
    {
        super( context, type );
    }

    protected ASTQMLMember( ASTQMLMember member )
    {
        super( member );
    }

}
