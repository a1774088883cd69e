/*
 * Models one formal parameter as up to two ASTSimpleName children, a type followed by an optional
 * name, and provides visiting, copying, checking, source output, merging and formatting over them.
 * The parser fills the two slots in order through appendChild, and the other methods read them in
 * that same type-then-name order. Matching against another element compares names only, and that
 * decides which old parameter merge takes identity and children from.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

/**
 * Represents a formal parameter within a function parameter list.
 */
public final class ASTParameter extends 
ASTElement 
{   
    /**
     * Set by the first appended child; null until then.
     */
    private ASTSimpleName paramType;
    /**
     * Set by the second appended child; stays null when only one child was appended.
     */
    private ASTSimpleName paramName;
    
    
    /**
     * Get the type of this parameter.
     * 
     * @return the type, or null if none was set.
     */
    public ASTSimpleName getParamType( )
    {
        assertReadAccess( );
        return paramType;
    }

    /**
     * Get the name of this parameter.
     * 
     * @return the name, or null if none was set.
     */
    public ASTSimpleName getParamName( )
    {
        assertReadAccess( );
        return paramName;
    }

    /**
     * Accept a visitor.
     * <p>
     * Please refer to {@link ASTElement#accept(ASTVisitor)}
     */
    @Override
    public boolean accept( ASTVisitor visitor )
    {
        assertReadAccess( );

        switch( visitor.visit( this ) )
        {
        case SKIP:
            return false;
        case ABORT:
            return true;
        default:
            break;
        }

        // The type and its errors are visited before the name; a negative errorIndex or a true
        // from a child ends the walk at once with true.
        int errorIndex = 0;
        if( paramType != null )
        {
            if( ( ( errorIndex = acceptErrors( visitor , paramType , errorIndex ) ) < 0 ) || paramType.accept( visitor ) )
            {
                return true;
            }
        }

        if( paramName != null )
        {
            if( ( ( errorIndex = acceptErrors( visitor , paramName , errorIndex ) ) < 0 ) || paramName.accept( visitor ) )
            {
                return true;
            }
        }

        if( acceptErrors( visitor , null , errorIndex ) < 0 )
        {
            // ABORT request.
            return true;
        }

        if( visitor.leave( this ) == ASTVisitor.State.ABORT )
        {
            return true;
        }

        return false;
    }

    @Override
    public ASTParameter duplicate( )
    {
        return new ASTParameter( this );
    }

    ASTParameter( final IQMLParserContext context )
    {
        super( context , QMLParser.QML_PARAMETER );
    }

    private ASTParameter( ASTParameter param )
    {
        super( param );

        // Each child is duplicated and reparented so its parent link points at the copy rather
        // than the original.
        if( param.paramType != null )
        {
            paramType = param.paramType.duplicate( );
            paramType.setParent( this );
        }

        if( param.paramName != null )
        {
            paramName = param.paramName.duplicate( );
            paramName.setParent( this );
        }
    }

    @Override
    ASTElement appendChild( Object obj )
    {
    	ASTSimpleName child = ( ASTSimpleName )ASTExpression.processChild( obj , this );
        
        // The first child is the type, the second one the name.
        if( paramType == null )
        {
            paramType = child;
        }
        else
        {
            // A third child is rejected with the exception built by reportExtraChild.
            if( paramName != null )
            {
            	throw reportExtraChild( obj );
            }
            paramName = child;
        }
        
        return child;
    }

    @Override
    protected void integrityCheck( boolean isStrict )
    {
        super.integrityCheck( isStrict );

        check( paramType );
        // The name is required only in strict mode, while the type is checked either way.
        if( isStrict )
        {
            check( paramName );
        }
    }

    @Override
    void toSource( IQMLParserContext ctx , SourceBuilder sb )
    {
    	startToSource( ctx , sb );

        paramType.toSource( ctx , sb );
        // A space is emitted after the type even when no name follows.
        sb.append( " " );

        if( paramName != null )
        {
        	paramName.toSource( ctx , sb );
        }

        stopIndex = sb.getTrimmedIndex( );
    }

    @Override
    protected boolean matches( ASTElement element )
    {
        if( element instanceof ASTParameter )
        {
        	ASTParameter param = ( ASTParameter )element;
            // Only the names are compared, through ASTUtils.matches; the type plays no part.
            if( ASTUtils.matches( paramName , param.getParamName( ) ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected final void merge( ASTElement element )
    {
    	// When element does not match, old is null and both children are merged against null.
    	ASTParameter old = matches( element ) ? ( ASTParameter )element : null;
        mergeIdentity( old );
        ASTUtils.mergeElement( paramType , old != null ? old.getParamType( ) : null );
        ASTUtils.mergeElement( paramName , old != null ? old.getParamName( ) : null );
    }

    @Override
    protected final void format( IFormatterContext fc )
    {
        ASTSimpleName paramType = getParamType( );
        ASTSimpleName paramName = getParamName( );
        fc.resolve( paramType );
        // The gap between type and name is set to a single space, with the type resolved before it
        // and the name after.
        fc.resolve( paramType , paramName , IFormatterContext.Space.SINGLE_SPACE );
        fc.resolve( paramName );
    }
}
