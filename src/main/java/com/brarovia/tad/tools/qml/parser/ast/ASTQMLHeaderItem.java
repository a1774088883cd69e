/*
 * Shared base for QML header entries such as imports, only passing construction and copying
 * through to ASTElement.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

public abstract class ASTQMLHeaderItem extends ASTElement
{

    ASTQMLHeaderItem( IQMLParserContext context, int type )
    {
        super( context, type );
    }



    protected ASTQMLHeaderItem( ASTQMLHeaderItem item )
    {
        super( item );
    }

}
