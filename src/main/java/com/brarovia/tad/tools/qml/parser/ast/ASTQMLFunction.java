/*
 * Represents a QML function declaration with a name, a parameter list and a block body, each of
 * which may be absent. Unlike the positional animation member, its children are placed by their
 * parser type, and each slot accepts only one child. The function keyword is not stored; its
 * position is derived from the node's start, and formatting and checks rely on that. Two functions
 * match for merging by name alone, after which name, parameters and body are merged pairwise.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * This class models the QML Function declaration AST element with the following rule
 *
 * <code>
 *   FunctionDeclaration
 *      FunctionName
 *      FunctionParameters
 *      FunctionBody
 * </code>
 */
public final class ASTQMLFunction extends ASTQMLMember implements IASTGenFunction
{
    public final static String TOKEN_FUNCTION = "function";

    /**
     * These children are null until appended and may stay null, which is why traversal and
     * toSource test each one.
     */
    private ASTSimpleName      name;
    private ASTList<ASTSimpleName> params;
    private ASTBlock           body;



    /**
     * @return - the name of function
     */
    @Override
    public ASTSimpleName getName()
    {
        assertReadAccess();
        return name;
    }



    /**
     * @return - the parameters of function in list
     */
    @Override
    public ASTList<ASTSimpleName> getParameterList()
    {
        assertReadAccess();
        return params;
    }



    /**
     * @return - the body ( i. e. block of the function source )
     */
    @Override
    public ASTBlock getBody()
    {
        assertReadAccess();
        return body;
    }



    @Override
    public boolean accept( ASTVisitor visitor )
    {
        assertReadAccess();
        switch ( visitor.visit( this ) )
        {
            case ABORT:
                return true;
            case SKIP:
                return false;
            default:
                break;
        }

        // Traversal order is name, parameters, body, with pending error entries visited before
        // each child through errorIndex and the rest after the last one.
        int errorIndex = 0;
        if ( name != null && ( ( errorIndex = acceptErrors( visitor, name, errorIndex ) ) < 0 || name.accept( visitor ) ) )
        {
            return true;
        }
        if ( params != null && ( ( errorIndex = acceptErrors( visitor, params, errorIndex ) ) < 0 || params.accept( visitor ) ) )
        {
            return true;
        }
        if ( body != null && ( ( errorIndex = acceptErrors( visitor, body, errorIndex ) ) < 0 || body.accept( visitor ) ) )
        {
            return true;
        }

        if ( acceptErrors( visitor, null, errorIndex ) < 0 )
        {
            return true;
        }

        // As with the children, the result is true only when leave asks to abort.
        if ( visitor.leave( this ) != ASTVisitor.State.ABORT )
        {
            return false;
        }
        return true;
    }



    @Override
    public ASTQMLFunction duplicate()
    {
        return new ASTQMLFunction( this );
    }



    /**
     * Constructs the function element.
     *
     * @param context
     *            the parser context
     */
    ASTQMLFunction( IQMLParserContext context )
    {
        super( context, QMLParser.QML_FUNCTION );
    }



    private ASTQMLFunction( ASTQMLFunction function )
    {
        super( function );
        if ( function.name != null )
        {
            this.name = function.name.duplicate();
            this.name.setParent( this );
        }

        if ( function.params != null )
        {
            this.params = function.params.duplicate();
            this.params.setParent( this );

        }

        if ( function.body != null )
        {
            this.body = function.body.duplicate();
            this.body.setParent( this );

        }

    }



    @Override
    ASTElement appendChild( Object obj )
    {
        // The raw object is first turned into an element so its parser type can be read: BLOCK
        // fills body, JS_ARGS fills params and QML_IDENTIFIER fills name.
        ASTElement child = ASTElement.processChild( obj, this );
        switch ( child.getType() )
        {
            case QMLParser.BLOCK:
                if ( body == null )
                {
                    return body = (ASTBlock)child;
                }
                break;
            case QMLParser.JS_ARGS:
                if ( params == null )
                {
                    return params = (ASTList<ASTSimpleName>)child;
                }
                break;
            case QMLParser.QML_IDENTIFIER:
                if ( name == null )
                {
                    return name = (ASTSimpleName)child;
                }
                break;
            default:
                break;
        }
        // A second child of an already filled kind, like any unknown kind, ends here.
        throw reportExtraChild( obj );
    }



    @Override
    boolean appendDumpTokens( ASTVisitor visitor, List<String> tokens )
    {
        // Only the keyword is added; unlike the animation element, this method does not visit the
        // children itself.
        tokens.add( TOKEN_FUNCTION );
        return false;
    }



    @Override
    protected void integrityCheck( boolean deepCheck )
    {
        super.integrityCheck( deepCheck );
        // params and body are checked only on a deep check, and name is not checked here.
        if ( deepCheck )
        {
            check( params );
            check( body );
        }

        checkToken( getFunctionTokenIndex(), TOKEN_FUNCTION, deepCheck );
    }


	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb) {
		startToSource(ctx ,sb);

		// The keyword and one space are always written; name, parameters and body follow with no
		// separator added here, so any spacing between them comes from the children.
		sb.append(TOKEN_FUNCTION);
		sb.append(" ");

		if (name != null) {
			name.toSource(ctx , sb);

		}
		if (params != null) {
			this.params.toSource(ctx, sb);

		}
		if (body != null) {
			body.toSource(ctx, sb);
		}
		stopIndex = sb.getTrimmedIndex();

	}



    /*--------------------------------------------------------------------*/

    /**
     * Equality relation for ASTQMLFunction corresponds to it's name only, therefore when trying to match
     * element we query the name
     */
    @Override
    protected final boolean matches( ASTElement element )
    {
        if ( element instanceof ASTQMLFunction )
        {
            // For example, two declarations of function update match even when their parameters or
            // bodies differ.
            return ASTUtils.matches( name, ( (ASTQMLFunction)element ).getName() );
        }
        return false;
    }



    @Override
    protected final void merge( ASTElement element )
    {
        ASTQMLFunction old = ( matches( element ) ? (ASTQMLFunction)element : null );
        mergeIdentity( old );
        ASTUtils.mergeElement( this.name, ( old != null ? old.getName() : null ) );
        ASTUtils.mergeElement( this.params, ( old != null ? old.getParameterList() : null ) );
        ASTUtils.mergeElement( this.body, ( old != null ? old.getBody() : null ) );

    }



	@Override
	protected final void format(IFormatterContext fc) {
		ASTSimpleName name = getName();
		ASTList<ASTSimpleName> parameters = getParameterList();
		ASTBlock body = getBody();

		int functionIndex = getFunctionTokenIndex();

		// Spacing rule: one space after function, none between name and parameters, one before the
		// body, as in function update(a, b) { ... }.
		fc.resolve(functionIndex, TOKEN_FUNCTION, name,
				IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(name);
		fc.resolve(name, parameters, IFormatterContext.Space.NONE);
		fc.resolve(parameters);
		fc.resolve(parameters, body, IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(body);
	}
    /*--------------------------------------------------------------------*/

    protected final int getFunctionTokenIndex()
    {
        // The keyword position is derived from the node's start character, since no separate index
        // is stored for it.
        return getSafeIndex( getStartCharIndex(), TOKEN_FUNCTION );
    }

}
