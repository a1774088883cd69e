/*
 * Represents a QML "Type on property" member, holding an animation type, a property name and a
 * member list. The parser creates it from the on keyword token and then appends the three children
 * in that fixed order. Visiting, dumping, source output and formatting all walk them in the same
 * order. The on keyword has no node of its own; its character position lives in onIndex, which
 * source output and position shifting rewrite. Merging pairs this node with an older one only when
 * their property names match.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * This class models the QML Animation Expression AST element with the following rule
 * <code>
 *   AnimationExpression
 *      AnimationType OnKeyword PropertyName AnimationMembers
 * </code>
 */
public final class ASTQMLAnimation extends ASTQMLMember
{
    public static final String TOKEN_ON  = "on";

    private ASTSimpleName      animType  = null;
    private ASTSimpleName      propName  = null;
    private ASTList<ASTQMLMember> members = null;

    /**
     * Character position of the on keyword, or -1 when unknown; it is set from the token at
     * construction, replaced by toSource with the position in the rebuilt text and remapped by
     * shiftRestPositions.
     */
    private int                onIndex   = -1;


    /**
     * @return -  the elements animation type
     */
    public ASTSimpleName getAnimationType()
    {
        assertReadAccess();
        return animType;
    }


    /**
     * @return - the animations property name referenced in {@link ASTSimpleName} class
     */
    public ASTSimpleName getPropertyName()
    {
        assertReadAccess();
        return propName;
    }


    /**
     * @return - the list of the animation's members
     */
    public ASTList<ASTQMLMember> getMembers()
    {
        assertReadAccess();
        return members;
    }



    @Override
    public boolean accept( ASTVisitor visitor )
    {
        assertReadAccess();
        // A return of true means the traversal was aborted: ABORT stops at once, while SKIP
        // returns false without visiting the children or calling leave.
        switch ( visitor.visit( this ) )
        {
            case ABORT:
                return true;
            case SKIP:
                return false;
            default:
                break;
        }

        // errorIndex carries the position reached in this node's error list from one acceptErrors
        // call to the next, so errors placed before each child are visited just ahead of it; a
        // negative result means the visitor aborted.
        int errorIndex = 0;
        if ( animType != null
             && ( ( errorIndex = acceptErrors( visitor, animType, errorIndex ) ) < 0 || animType.accept( visitor ) ) )
        {
            return true;
        }

        if ( propName != null
             && ( ( errorIndex = acceptErrors( visitor, propName, errorIndex ) ) < 0 || propName.accept( visitor ) ) )
        {
            return true;
        }

        if ( members != null && ( ( errorIndex = acceptErrors( visitor, members, errorIndex ) ) < 0||
                        members.accept( visitor )))
        {
            return true;
        }

        // Passing null visits the error entries left after the last child.
        if ( acceptErrors( visitor, null, errorIndex ) < 0 )
        {
            return true;
        }

        // Only an ABORT from leave turns the result into true.
        if ( visitor.leave( this ) != ASTVisitor.State.ABORT )
        {
            return false;
        }
        return true;
    }



    @Override
    public ASTQMLAnimation duplicate()
    {
        return new ASTQMLAnimation( this );
    }



    /**
     * Constructs the animation element.
     *
     * @param context
     *            the parser context
     * @param token
     *            the <code>on</code> keyword token
     */
    ASTQMLAnimation( IQMLParserContext context , Token token)
    {
        super( context, QMLParser.QML_MEMBER_ON );
        this.onIndex = getIndexFromToken( token, QMLParser.ON );

    }



    private ASTQMLAnimation( ASTQMLAnimation anim )
    {
        super( anim );
        if ( anim.animType != null )
        {
            this.animType = anim.animType.duplicate();
            this.animType.setParent( this );
        }

        if ( anim.propName != null )
        {
            this.propName = anim.propName.duplicate();
            this.propName.setParent( this );
        }
        if ( anim.members != null )
        {
            this.members = anim.members.duplicate();
            this.members.setParent( this );
        }

    }



    @Override
    ASTElement appendChild( Object obj )
    {
        // Children are assigned by arrival order, not by type: the first fills animType, the
        // second propName, the third members, and a fourth is rejected by reportExtraChild.
        if ( animType == null )
        {
            return animType = ASTSimpleName.processChild( obj, this );
        }
        else if ( propName == null )
        {
            return propName = ASTSimpleName.processChild( obj, this );
        }
        else if ( members == null )
        {
            return members = (ASTList<ASTQMLMember>) ASTElement.processChild( obj, this );
        }
        throw reportExtraChild( obj );
    }



    @Override
    boolean appendDumpTokens( ASTVisitor visitor, List<String> tokens )
    {
        // All three children are used without a null check, so this needs a fully built node; the
        // literal on is emitted between type and property name because it has no node to dump.
        animType.accept( visitor );
        tokens.add( TOKEN_ON );
        propName.accept( visitor );
        members.accept( visitor );

        return true;
    }



    @Override
    protected void integrityCheck( boolean deepCheck )
    {
        super.integrityCheck( deepCheck );
        check( animType );
        check( propName );
        check( members );

        checkToken( getOnTokenIndex(), TOKEN_ON, deepCheck );
    }


	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb) {
		startToSource(ctx, sb);

		animType.toSource(ctx ,sb);
		sb.append(" ");
		// Comments tied to the old on position are written first, then onIndex takes the value
		// returned by appending the keyword, so later formatting and checks refer to the rebuilt
		// text.
		sb.appendComments(this, onIndex);
		onIndex = sb.append(TOKEN_ON);
		sb.append(" ");
		propName.toSource(ctx, sb);
		sb.append(" ");
		members.toSource(ctx, sb);
		stopIndex = sb.getTrimmedIndex();
	}

    /*--------------------------------------------------------------------*/
    /**
     * Two animations match when their property names match.
     */
    @Override
    protected final boolean matches( ASTElement element )
    {
        // For example, NumberAnimation on x and SpringAnimation on x match, because only the
        // property names are compared and the animation types are ignored.
        if (element instanceof ASTQMLAnimation ){
            ASTQMLAnimation old = (ASTQMLAnimation)element;
            return ASTUtils.matches( this.propName, old.getPropertyName() );

        }
        return false;

    }



    @Override
    protected final void merge( ASTElement element )
    {
        // When the element does not match, old is null and the identity and every child are merged
        // against null.
        ASTQMLAnimation old = ( matches( element ) ? (ASTQMLAnimation)element : null );
        mergeIdentity( old );
        ASTUtils.mergeElement( this.animType, ( old != null ? old.getAnimationType() : null ) );
        ASTUtils.mergeElement( this.propName, ( old != null ? old.getPropertyName() : null ) );
        ASTUtils.mergeElement( this.members, ( old != null ? old.getMembers() : null ) );
    }


	@Override
	protected final void format(IFormatterContext fc) {
		ASTSimpleName animationType = getAnimationType();
		ASTSimpleName propertyName = getPropertyName();
		ASTList<ASTQMLMember> members = getMembers();

		int onTokenIndex = getOnTokenIndex();

		// Spacing rule: one space after the type, one on each side of on, and one before the
		// member list, giving for example NumberAnimation on x { ... }.
		fc.resolve(animationType);
		fc.resolve(animationType, onTokenIndex, IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(onTokenIndex, TOKEN_ON, propertyName,
				IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(propertyName);
		fc.resolve(propertyName, members, IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(members);

	}
    /*--------------------------------------------------------------------*/

    @Override
    protected void shiftRestPositions( IShiftContext sc )
    {
        // onIndex is the only position this node stores outside its children, so it is the one
        // remapped here.
        onIndex = sc.resolveStartIndex( getOnTokenIndex(), null );
    }


    protected int getOnTokenIndex()
    {
        return ( onIndex < 0 ? -1 : onIndex );
    }
}
