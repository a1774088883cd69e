/*
 * Models a brace-delimited, comma-separated list of ASTMember nodes in the syntax tree, and
 * supports visiting, copying, integrity checking, source output, merging and formatting of that
 * list. The parser adds members one at a time through appendChild, which stores them in the
 * members ReadIterable. Every other operation walks that list in source order. Brace positions are
 * not stored but recomputed from the element's start and stop character indexes, so checking and
 * formatting depend on those indexes being current.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

/**
 * Represents a list of ASTMember elements.
 */
public final class ASTObject extends 
ASTExpression 
{
    /** String for Left Brace */
    public static final String TOKEN_LBRACE = "{";

    /** String for Right Brace */
    public static final String TOKEN_RBRACE = "}";

    private static final String TOKEN_COMMA = ",";

    private static final char CHAR_COMMA = ',';

    /**
     * Holds the members in source order, built with the comma separator; the copy constructor
     * gives a copy its own list through duplicate(this).
     */
    private final ReadIterable< ASTMember > members;

    /**
     * Get a list of the members.
     * 
     * @return a non-null list.
     */
    public ReadIterable< ASTMember > getMembers( )
    {
        assertReadAccess( );
        return members;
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

        // SKIP leaves the members unvisited and never calls leave, returning false so the parent's
        // walk continues; ABORT returns true so each caller up the tree stops.
        switch( visitor.visit( this ) )
        {
        case SKIP:
            return false;
        case ABORT:
            return true;
        default:
            break;
        }

        // errorIndex is threaded through acceptErrors so error nodes are delivered in step with
        // the members; a negative result means the visitor asked to abort.
        int errorIndex = 0;
        for( ASTElement m : members )
        {
            errorIndex = acceptErrors( visitor , m , errorIndex );
            if( errorIndex < 0 )
            {
                // ABORT request.
                return true;
            }
            if( m.accept( visitor ) )
            {
                return true;
            }
        }

        // A final call with no member lets acceptErrors deliver whatever remains after the loop,
        // before leave is called.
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
    public ASTObject duplicate( )
    {
        return new ASTObject( this );
    }

    /**
     * Package-private, so instances come from this package or from duplicate.
     */
    ASTObject( final IQMLParserContext context )
    {
        super( context , QMLParser.JS_OBJECT );

        members = new ReadIterable< ASTMember >( CHAR_COMMA ,
        		                                    context ,
                                                 4 );
    }

    private ASTObject( ASTObject elem )
    {
        super( elem );

        members = elem.members.duplicate( this );
    }

    @Override
    ASTElement appendChild( Object obj )
    {
    	ASTMember child;
        // The cast throws ClassCastException if processChild yields anything other than an
        // ASTMember, so only members can be appended.
        members.implAdd( ( child = ( ASTMember )ASTElement.processChild( obj , this ) ) );
        return child;
    }

    @Override
    protected void integrityCheck( boolean isStrict )
    {
        super.integrityCheck( isStrict );

        check( members );

        // The right brace index is -1 when the last member reaches the object's own end, and
        // checkToken is given that value.
        checkToken( getLeftBraceTokenIndex( ) , TOKEN_LBRACE , isStrict );
        checkToken( getRightBraceTokenIndex( ) , TOKEN_RBRACE , isStrict );
    }

    @Override
    void toSource( IQMLParserContext ctx , SourceBuilder sb )
    {
    	startToSource( ctx , sb );

        sb.append( TOKEN_LBRACE );
        sb.append( " " );

        // sep starts empty so no comma precedes the first member; members a and b produce "{
        // a,b}", with each member's before-separator comments written ahead of its comma.
        String sep = "";
        for( ASTMember m : members )
        {
            sb.appendComments( m , ASTComment.Position.BEFORE_SEPARATOR );
            sb.append( sep );
            m.toSource( ctx , sb );
            sep = TOKEN_COMMA;
        }

        sb.appendRemainingComments( this );
        sb.append( TOKEN_RBRACE );

        // Records the trimmed end position of this element's emitted text.
        stopIndex = sb.getTrimmedIndex( );
    }

    @Override
    protected final boolean matches( ASTElement element )
    {
        return element instanceof ASTObject;
    }

    @Override
    protected final void merge( ASTElement element )
    {
    	// matches accepts any ASTObject, so old is null only for another kind of element;
    	// mergeIdentity and ReadIterable.merge still run, with null as the counterpart.
    	ASTObject old = matches( element ) ? ( ASTObject ) element : null;

        mergeIdentity( old );

        ReadIterable.merge( members , old != null ? old.getMembers( ) : null );
    }

    @Override
    protected final char getSeparator( )
    {
        return CHAR_COMMA;
    }

    @Override
    protected void format( IFormatterContext fc )
    {
        int leftBraceIndex = getLeftBraceTokenIndex( );
        int rightBraceIndex = getRightBraceTokenIndex( );

        // Members are indented one level for the whole walk; the decrementIndent at the end
        // restores the level on both branches.
        fc.incrementIndent( );
        if( !members.isEmpty( ) )
        {
            for( int i = 0; i < members.size( ); i++ )
            {
            	ASTMember item = members.get( i );

                if( i == 0 )
                {
                    fc.resolve( leftBraceIndex , TOKEN_LBRACE , item , IFormatterContext.Space.NEW_LINE );
                }
                else
                {
                    // The gap between two members is searched for a comma; for "a , b" the comma
                    // gets no space before it and a new line after, and without a comma the whole
                    // gap becomes a new line.
                    int spaceStartIndex = members.get( i - 1 ).getStopCharIndex( );
                    int spaceStopIndex = item.getStartCharIndex( );
                    int commaIndex = getTokenStartIndex( TOKEN_COMMA , spaceStartIndex , spaceStopIndex );

                    if( commaIndex != -1 )
                    {
                        fc.resolve( spaceStartIndex , commaIndex , IFormatterContext.Space.NONE );
                        fc.resolve( commaIndex , TOKEN_COMMA , spaceStopIndex , IFormatterContext.Space.NEW_LINE );
                    }
                    else
                    {
                        fc.resolve( spaceStartIndex , spaceStopIndex , IFormatterContext.Space.NEW_LINE );
                    }
                }

                fc.resolve( item );
            }

            // The last member is followed by a new line that also unindents before the closing
            // brace.
            fc.resolve( members.getLast( ) , rightBraceIndex , IFormatterContext.Space.NEW_LINE_WITH_UNINDENT );
        }
        else
        {
            // Empty object: only the gap between the two braces is resolved.
            fc.resolve( leftBraceIndex , TOKEN_LBRACE , rightBraceIndex , IFormatterContext.Space.NEW_LINE_WITH_UNINDENT );
        }
        fc.decrementIndent( );
    }

    protected int getLeftBraceTokenIndex( )
    {
        // Expects the left brace at the element's first character.
        return getSafeIndex( getStartCharIndex( ) , TOKEN_LBRACE );
    }

    /**
     * Example: an object spanning chars 10 to 25 has stop index 26, so the brace is looked for at
     * 25; if the last member's stop index is also 26, -1 is returned instead.
     */
    protected int getRightBraceTokenIndex( )
    {
        // The stop index is one past the last character, which should be the closing brace; a brace
        // that ends the last member (this object's own brace missing) is not it.
        return members.isEmpty( ) || members.getLast( ).getStopCharIndex( ) < getStopCharIndex( ) ? getSafeIndex( getStopCharIndex( ) - 1 , TOKEN_RBRACE ) : -1;
    }
}
