package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.internal.QMLLexer;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.MissingTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * This is the root of a QML tree. It holds an optional list of header items and at most one root
 * object, and its text always starts at char 0.
 */
public final class ASTQML extends ASTElement
{

    private ASTList< ASTQMLHeaderItem >   headerItems;
    private ASTQMLObject             root;

    /**
     * Returns the list of all header items. It can contain IMPORTs and PRAGMAs in any order and number.
     * 
     * @return The list of header items or <code>null</code>.
     */
    public ASTList< ASTQMLHeaderItem > getHeaderItems()
    {
        assertReadAccess();
        
        return this.headerItems;
    }
    
    /**
     * Returns an iterable object on all IMPORT statements.
     * 
     * @return The iterable on IMPORTs or <code>null</code> if there are no header items.
     */
    public ReadIterable< ASTQMLImport > getImports()
    {
        assertReadAccess();
        
        ReadIterable< ASTQMLImport > imports = null;

        if ( headerItems != null )
        {
            // The capacity is the header count. Only the imports are added.
            imports = new ReadIterable< ASTQMLImport >( ctx, headerItems.size() );

            for ( ASTQMLHeaderItem element : headerItems )
            {
                if ( element instanceof ASTQMLImport )
                {
                    imports.implAdd( (ASTQMLImport)element );
                }
            }
        }

        return imports;
    }

    /**
     * Returns an iterable object on all PRAGMAs found.
     * 
     * @return The iterable on pragmas or <code>null</code> if there are no header items.
     */
    public ReadIterable< ASTQMLPragma > getPragmas()
    {
        assertReadAccess();
        
        ReadIterable< ASTQMLPragma > pragmas = null;

        if ( headerItems != null )
        {
            pragmas = new ReadIterable< ASTQMLPragma >( ctx, headerItems.size() );

            for ( ASTQMLHeaderItem element : headerItems )
            {
                if ( element instanceof ASTQMLPragma )
                {
                    pragmas.implAdd( (ASTQMLPragma)element );
                }
            }
        }

        return pragmas;
    }
 
    /**
     * Returns the root object defined in this QML.
     * 
     * @return The root object or <code>null</code> if none is defined.
     */
    public ASTQMLObject getRootObject()
    {
        assertReadAccess();
        
        return this.root;
    }

    @Override
    public int getStartCharIndex()
    {
        assertReadAccess();
        
        return 0;
    }

    /**
     * This returns true only when the visitor aborted. SKIP returns false without visiting the
     * children or calling leave().
     */
    @Override
    public boolean accept( ASTVisitor visitor )
    {
        assertReadAccess();
        
        switch ( visitor.visit( this ) )
        {
            case SKIP:
                return false;
            case ABORT:
                return true;
            default:
        }

        {
            // errorIndex is carried from call to call, and a negative result from acceptErrors
            // means the visitor aborted.
            int errorIndex = 0; // index of extras

            if ( headerItems != null && ((errorIndex = acceptErrors( visitor, headerItems, errorIndex )) < 0 || headerItems.accept( visitor )) )
            {
                return true;
            }

            if ( root != null && ((errorIndex = acceptErrors( visitor, root, errorIndex )) < 0 || root.accept( visitor )) )
            {
                return true;
            }

            // Errors after the last child are visited after the root.
            if ( acceptErrors( visitor, null, errorIndex ) < 0 )
            {
                return true;
            }
        }

        if ( visitor.leave( this ) == ASTVisitor.State.ABORT )
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the line and column of the first token starting at or after the given index.
     */
    public int[] getCoordinates( int index, int[] coords )
    {
        if ( coords == null )
        {
            coords = new int[2];
        }

        TokenStream ts = ctx.getParser().input;
        int tokenNum = ts.size();
        
        for ( int i = 0; i < tokenNum; i++ )
        {
            CommonToken ct = (CommonToken) ts.get( i );

            if ( ct.getCharPositionInLine() != -1 && ct.getStartIndex() >= index )
            {
                coords[0] = ct.getLine();
                coords[1] = ct.getCharPositionInLine() + 1;

                return coords;
            }
        }

        // the token is not found. The returned coordinates will be:
        coords[1] = -1;
        coords[0] = -1;

        return coords;
    }

    /**
     * Creates a copy of this AST tree.
     * 
     * @return The copy of this AST tree.
     */
    @Override
    public ASTQML duplicate()
    {
        return new ASTQML( this );
    }

    /**
     * This method allows setting a new root object for the QML.
     * The old root, if any, is detached and replaced.
     * 
     * @param newRoot The root to set or <code>null</code>.
     */
    public void setRootObject( ASTQMLObject newRoot )
    {
        assertWriteAccess();

        // With a context, the text and positions are edited together. Without one, only the tree
        // links change.
        if ( ctx != null )
        {
            String prefix = "";
            ASTQMLObject oldRoot = root;
            int from, to;
            
            if ( root != null )
            {
                from = root.getStartCharIndex();
                to = root.getStopCharIndex();
                
                // detach
                {
                    root.detach();
                    root = null;
                }
            }
            else // no root, insert at the end of QML
            {
                // When there is no root, the new root goes after the last header item or error,
                // with a line break if any text comes before it.
                from = this.getMaxStopIndex();
                
                if ( from > 0 )
                {
                    prefix = "\n";
                }
                // The unit's span is extended to the insertion point so it covers the place where
                // the edit lands.
                setStopCharIndex( from );
                to = from;
            }
            
            // manipulate text
            List< DocumentEdit > edits = new ArrayList< DocumentEdit >( 1 );
            // The builder starts at "from", so its offset and length describe the inserted text in
            // document coordinates. The format call below formats exactly that range.
            SourceBuilder sb = new SourceBuilder( from );
            
            if ( newRoot != null )
            {
                sb.append( prefix );
                newRoot.toSource( ctx, sb );
            }
            // The edit replaces [from, to). A null newRoot gives empty text, so the old root's
            // text is simply deleted.
            edits.add( new DocumentEdit( from, to - from, sb.getSource() ) );
            
            // bind IDs
            ctx.applyEdits( edits, ASTUtils.collectAllIdentities( oldRoot ), ASTUtils.toPackedList( newRoot ) );
            // Positions are shifted before the new root is linked in, because its positions
            // already come from the builder at "from".
            ASTUtils.shiftPositions( this, this, 1, edits );
            
            // set new root
            root = newRoot;
            
            if ( newRoot != null )
            {
                root.setParent( this );
            }
            else
            {
                // After a removal the unit's stop shrinks to the remaining header items and
                // errors.
                this.setStopCharIndex( this.getMaxStopIndex() );
            }

            ASTUtils.format( this, TextRange.forOffsetLength( sb.getOffset(), sb.getLength() ) );
            // Each root change ends by checking that the text and the AST still agree.
            ctx.validateTextInSyncWithAST();
        }
        else // detached
        {
            // detach
            if ( root != null )
            {
                root.detach();
            }

            {
                root = newRoot;
                
                if ( root != null )
                {
                    root.setParent( this );
                }
            }
        }
    }

    /**
     * Creates a root AST node.
     * 
     * @param context The parser context in which the whole compilation unit is processed.
     */
    ASTQML( IQMLParserContext context )
    {
        super( context, QMLParser.QML_DOCUMENT );
    }

    /**
     * This deep copy duplicates the header list and the root, and re-parents both to the copy.
     */
    private ASTQML( ASTQML qml )
    {
        super( qml );

        if ( qml.headerItems != null )
        {
            headerItems = qml.headerItems.duplicate();
            headerItems.setParent( this );
        }

        if ( qml.root != null )
        {
            root = qml.root.duplicate();
            root.setParent( this );
        }
    }

    @Override
    ASTElement appendChild( Object obj )
    {
        ASTElement child = ASTElement.processChild( obj, this );
        
        // A QML_HEADER_LIST child becomes the header list and a QML_OBJECT child becomes the root. Any other
        // type is rejected.
        switch ( child.getType() )
        {
            case QMLParser.QML_HEADER_LIST:
                headerItems = (ASTList) child;
                return headerItems;
            case QMLParser.QML_OBJECT:
                return root = (ASTQMLObject) child;
            default:
                throw reportExtraChild( obj );
        }
    }

    @Override
    protected void integrityCheck( boolean isStrict )
    {
        checkBounds();
    }
    
    @Override
    protected final boolean matches( ASTElement element )
    {
        return (element instanceof ASTQML);
    }

    @Override
    protected final void merge( ASTElement element )
    {
        // An element that is not an ASTQML is merged as if there were no old tree.
        ASTQML old = matches( element ) ? (ASTQML) element : null;

        mergeIdentity( old );
        ASTUtils.mergeElement( headerItems, old != null ? old.getHeaderItems() : null );
        ASTUtils.mergeElement( root, old != null ? old.getRootObject() : null );
    }

    /**
     * Resolves IDs of this tree against another QML tree.
     * 
     * @param oldUnit The merge is performed to/from this QML from another QML.
     * @exception RuntimeException Thrown if both compilation units do not have the same context.
     */
    public void resolveIdentity( ASTQML oldUnit )
    {
        assertUpdateAccess();
        
        // Both trees must share one context. A null oldUnit is allowed and merges against nothing.
        if ( oldUnit != null && ctx != oldUnit.ctx )
        {
            throw new RuntimeException( "Trees are not having the same context." );
        }

        merge( oldUnit );
    }

    /**
     * This method wraps the code formating module.
     * 
     * @param fc The formatting context.
     */
    @Override
    protected final void format( IFormatterContext fc )
    {
        int textStart = 0;
        int textStop  = this.getContext().getText().length();
        
        ASTList< ASTQMLHeaderItem > headerItems = this.getHeaderItems();
        ASTQMLObject root = this.getRootObject();
        
        if ( headerItems == null && root == null ) // nothing to format
        {
            return;
        }
        
        for ( int i = 0; headerItems != null && i < headerItems.size(); i++ )
        {
            ASTQMLHeaderItem item = headerItems.get( i );
            
            if ( i == 0 )
            {
                fc.resolve( textStart, item.getStartCharIndex(), IFormatterContext.Space.NEW_LINE );
            }
            else
            {
                fc.resolve( headerItems.get( i - 1 ), item, IFormatterContext.Space.NEW_LINE );
            }
            fc.resolve( item );
        }
        
        if ( root != null )
        {
            if ( headerItems == null || headerItems.isEmpty() )
            {
                fc.resolve( textStart, root.getStartCharIndex(), IFormatterContext.Space.NEW_LINE );
            }
            else
            {
                fc.resolve( headerItems.getLast(), root, IFormatterContext.Space.NEW_LINE );
            }
            fc.resolve( root );
            fc.resolve( root, textStop, IFormatterContext.Space.NEW_LINE );
        }
        else
        {
            if ( headerItems.isEmpty() )
            {
                fc.resolve( textStart, textStop, IFormatterContext.Space.NEW_LINE );
            }
            else
            {
                fc.resolve( this.getHeaderItems().getLast(), textStop, IFormatterContext.Space.NEW_LINE );
            }
        }
    }

    /**
     * Returns the max stop index of all header items and the root object
     * including error nodes of QML unit.
     * @return The maximum stop index or 0 if no children are present.
     */
    private int getMaxStopIndex()
    {
        // Only the last extra is considered among the errors. The result is 0 when there are no
        // children.
        int stop = 0;
        
        if ( headerItems != null )
        {
            stop = headerItems.getStopCharIndex();
        }
        
        if ( root != null )
        {
            stop = Math.max( stop, root.getStopCharIndex() );
        }
        
        if ( extras != null && ! extras.isEmpty() )
        {
            stop = Math.max( stop, extras.getLast().getStopCharIndex() );
        }
        
        return stop;
    }
    
    /**
     * Parses a QML unit and attaches lexer errors to the resulting tree.
     * 
     * @param lexer The lexer.
     * @param parserContext This is from the context the IDs will be taken from.
     * @return The parsed tree.
     * @throws RecognitionException Thrown if an error occurred.
     */
    public static ASTQML parse( QMLLexer lexer, IQMLParserContext parserContext ) throws RecognitionException
    {
        QMLParser parser;
        ASTQML qml;
        
        try
        {
            parser = ASTQML.createParser( lexer, parserContext );
            qml = ASTQML.qmlUnit( parser );
        }
        catch( QMLLexer.UnclosedStringException e )
        {
            // reset lexer and context, then try again
            lexer.reset();
            parserContext.reset();
            parser = ASTQML.createParser( lexer, parserContext );
            qml = ASTQML.qmlUnit( parser );
        }
        
        // The tree must belong to the parser built here, because later steps read tokens through
        // the context's parser.
        if ( qml.getContext().getParser() != parser )
        {
            throw new IllegalStateException();
        }
        
        ASTQML.postProcessAST( parser );
        
        // Lexer errors are attached only after post-processing, so the tree reshaping does not
        // move them.
        for ( Iterator< RecognitionException > iterator = lexer.errors.iterator(); iterator.hasNext(); )
        {
            RecognitionException err = iterator.next();
            int stop, start;
            
            if ( err instanceof MissingTokenException )
            {
                MissingTokenException mte = (MissingTokenException) err;
                // A missing token gets a zero-width error at the position of the inserted token.
                start = stop = ( (CommonToken) mte.inserted ).getStartIndex();
            }
            else
            {
                final CommonToken ct = (CommonToken) err.token;

                stop = ct.getStopIndex();

                // The stop is pushed one past the token's last char unless the error is at EOF (c
                // == CharStream.EOF). For example, a token at 5..7 gives 5..8.
                if ( err.c != CharStream.EOF )
                { // not EOF
                    stop++;
                }

                start = ct.getStartIndex();
            }
            
            ASTError error = new ASTError( qml.getContext(), start, stop, err );
            qml.addExtra( error, false );
        }
        
        // check for different error types on the same position
        // check for 2 adjecent errors with same type
        // case: nested declarations when . is missing
        {
            // Errors are compared only with the error visited just before them, and only when both
            // have the same parent.
            final List< ASTError > toRemove = new ArrayList< ASTError >();
            
            qml.accept( new ASTVisitor.Adapter() {

                private ASTError previous;

                @Override
                public ASTVisitor.State visit( ASTError elem )
                {
                    if ( elem.parent != null )
                    {
                        // Every node that carries an error is flagged, whether or not that error
                        // is later merged away.
                        elem.parent.setHasError();
                        
                        if ( previous != null && previous.parent == elem.parent )
                        {
                            // Spans that touch (one ends where the next starts) are merged. With
                            // the same exception class the newer error is stretched back to the
                            // older start and the older one is dropped.
                            if ( previous.getStopCharIndex() == elem.getStartCharIndex() ) // adjust start index of new and remove old
                            {
                                Class<?> previousClass = previous.getError().getClass();
                                Class<?> currentClass = elem.getError().getClass();
                                
                                if ( previousClass.equals( currentClass ) )
                                {
                                    elem.setStartCharIndex( previous.getStartCharIndex() );
                                    toRemove.add( previous );
                                }
                                else if ( previousClass.equals( NoViableAltException.class ) &&
                                          ( currentClass.equals( NoViableAltException.class ) || ".".equals( ASTQML.getText( elem ) ) ) )
                                {
                                    // A NoViableAltException followed by a "." error is folded
                                    // into the earlier error. Returning here keeps "previous" on
                                    // the surviving node, so a further touching error extends it
                                    // again.
                                    previous.setStopCharIndex( elem.getStopCharIndex() );
                                    toRemove.add( elem );
                                    return ASTVisitor.State.CONTINUE;
                                }
                            }
                            else if ( previous.getStopCharIndex() > elem.getStartCharIndex() )
                            {
                                // For overlapping spans the shorter error is dropped and the
                                // survivor covers both. For example, previous 10..20 (length 10)
                                // and current 15..30 (length 15) keep the current one as 10..30.
                                int previousLength = previous.getStopCharIndex() - previous.getStartCharIndex();
                                int currentLength = elem.getStopCharIndex() - elem.getStartCharIndex();
                                
                                if ( previousLength < currentLength ) // keep last
                                {
                                    toRemove.add( previous );
                                    elem.setStartCharIndex( previous.getStartCharIndex() );
                                }
                                else // keep previous
                                {
                                    toRemove.add( elem );
                                    previous.setStopCharIndex( Math.max( previous.getStopCharIndex(), elem.getStopCharIndex() ) );
                                    // The survivor becomes "previous", so the next error is
                                    // compared against the merged span.
                                    elem = previous;
                                }
                            }
                        }
                    }
                    previous = elem;
                    return ASTVisitor.State.CONTINUE;
                }
            });
            
            // Removal waits until the walk is over, so the extras lists are not changed while they
            // are being visited.
            for ( ASTError error : toRemove )
            {
                error.getParent().removeExtra( error );
            }
        }

        return qml;
    }

    /*
     *  Sometimes, parser creates invalid results when both named value and extras
     *  are used. For example, the parser produces a NAMED_OBJECT when it shouldn't.
     *  This post processes the invalid AST tree and fixes these errors.
     */
    private static void postProcessAST( QMLParser parser )
    {
        List< Object > invalidObjects = parser.getLowerCaseObjectNames();
        
        if ( ! invalidObjects.isEmpty() )
        {
            List< String > ids = parser.getIdentifiers();
            
            for ( Object obj : invalidObjects )
            {
                ReadIterable< ASTExtra > extras = null;
                
                if ( obj instanceof ASTQMLObject )
                {
                    ASTQMLObject qmlObj = (ASTQMLObject) obj;
                    ASTElement parent = qmlObj.getParent();
                    
                    if ( parent instanceof ASTQMLNamedValue )
                    {
                        ASTQMLNamedValue nv = (ASTQMLNamedValue) parent;
                        parent = nv.getParent();
                        
                        // Only objects sitting in a members list are reshaped. splitByEOL
                        // returning null means there is no line break to split on, and the tree
                        // stays as it is.
                        if ( parent != null && parent.getType() == QMLParser.QML_MEMBER_LIST ) // members list
                        {
                            ASTQualifiedName oldName = (ASTQualifiedName) qmlObj.getObjectID();
                            
                            // Names that already carry an error are left alone in this branch.
                            if ( ! oldName.containsError() )
                            {
                                @SuppressWarnings( "unchecked" )
                                ASTList< ASTQMLMember > members = (ASTList< ASTQMLMember >) parent;
                                ASTQualifiedName newName = oldName.splitByEOL();

                                if ( newName != null )
                                {
                                    extras = oldName.getExtras();
                                    qmlObj.setStartCharIndex( oldName.getStartCharIndex() );
                                    
                                    // shift objectID back by one step
                                    int pos = members.indexOf( nv );

                                    // determine property type
                                    if ( nv.getName() == null )
                                    {
                                        nv.setStartCharIndex( qmlObj.getStartCharIndex() );
                                        // only the first part is checked
                                        String firstPart = newName.getPartAsString( 0 );
                                        ASTQMLNamedValue newNV = null;

                                        // The first part is looked up in the parser's identifiers.
                                        // A known id gives a named value of type QML_MEMBER_DEFAULT_VALUE holding the
                                        // name as its value. Otherwise a named value of type QML_MEMBER_PROPERTY_VALUE
                                        // is created with an artificial error on the token after
                                        // the name.
                                        if ( ids.contains( firstPart ) )
                                        {
                                            // simple case, NV points to ID
                                            newNV = new ASTQMLNamedValue( members.ctx, QMLParser.QML_MEMBER_DEFAULT_VALUE, null, newName );
                                        }
                                        else
                                        {
                                            newNV = new ASTQMLNamedValue( members.ctx, QMLParser.QML_MEMBER_PROPERTY_VALUE, newName, null );
                                            // we have to create artificial ERROR node
                                            CommonToken ct = (CommonToken) parser.input.get( newName.getStopTokenIndex() + 1 );
                                            newNV.addChildOrExtra ( new ASTError( members.ctx, ct, "Syntax error, missing property value" ), true );
                                        }
                                        
                                        members.implAdd( pos, newNV );
                                    }
                                    else
                                    {
                                        // property type, don't waste time
                                        // setting an object ID to property
                                        
                                        nv.implSetValue( newName );
                                        nv.setStopCharIndex( newName.getStopCharIndex() );
                                        
                                        // replace objectID with named value to ID
                                        qmlObj.parent = null;
                                        ASTQMLNamedValue newNV = new ASTQMLNamedValue( members.ctx, QMLParser.QML_MEMBER_DEFAULT_VALUE, null, qmlObj );
                                        members.implAdd( pos + 1, newNV );
                                    }
                                }
                            }
                        }
                    }
                    else if ( parent instanceof ASTQMLProperty )
                    {
                        ASTQMLProperty prop = (ASTQMLProperty) parent;
                        parent = prop.getParent();
                        
                        if ( parent != null && parent.getType() == QMLParser.QML_MEMBER_LIST ) // members list
                        {
                            @SuppressWarnings("unchecked")
                            ASTList< ASTQMLMember > members = (ASTList<ASTQMLMember>) parent;
                            ASTQualifiedName oldName = (ASTQualifiedName) qmlObj.getObjectID();
                            
                            {
                                ASTQualifiedName newName = oldName.splitByEOL();

                                if ( newName != null )
                                {
                                    extras = oldName.getExtras();
                                    qmlObj.setStartCharIndex( oldName.getStartCharIndex() );

                                    // shift objectID back by one step
                                    int pos = members.indexOf( prop );
                                    
                                    // move objectID into new named value
                                    {
                                        prop.implSetPropertyValue( newName );
                                        prop.setStopCharIndex( newName.getStopCharIndex() );
                                        
                                        qmlObj.parent = null;
                                        ASTQMLNamedValue newNV = new ASTQMLNamedValue( members.ctx, QMLParser.QML_MEMBER_DEFAULT_VALUE, null, qmlObj );
                                        members.implAdd( pos + 1, newNV );
                                    }
                                }
                            }
                        }
                    }
                    else if ( parent instanceof ASTBinaryExpression )
                    {
                        ASTQMLMember member = ASTElement.getMemberObject( parent );
                        
                        if ( member != null )
                        {
                            ASTBinaryExpression expr = (ASTBinaryExpression) parent;
                            ASTQualifiedName oldName = (ASTQualifiedName) qmlObj.getObjectID();

                            ASTQualifiedName newName = oldName.splitByEOL();

                            if ( newName != null )
                            {
                                extras = oldName.getExtras();

                                @SuppressWarnings("unchecked")
                                ASTList<ASTQMLMember> members = (ASTList<ASTQMLMember>) member.getParent();

                                qmlObj.setStartCharIndex( oldName.getStartCharIndex() );
                                int pos = members.indexOf( member );

                                int stopIndex = newName.getStopCharIndex();
                                expr.implSetOperand2( newName );
                                expr.setStopCharIndex( stopIndex );

                                // extend stop index of all ancestors up to the member
                                {
                                    // This loop assumes member is an ancestor of expr. Each node
                                    // on the way up gets the new stop index.
                                    ASTElement e = expr;
                                    
                                    do
                                    {
                                        e = e.getParent();
                                        e.setStopCharIndex( stopIndex );
                                    }
                                    while( e != member );
                                }
                                
                                qmlObj.parent = null;
                                ASTQMLNamedValue newNV = new ASTQMLNamedValue( members.ctx, QMLParser.QML_MEMBER_DEFAULT_VALUE, null, qmlObj );
                                members.implAdd( pos + 1, newNV );
                            }
                        }
                    }
                }
                else // named value
                {
                    ASTQMLNamedValue nv = (ASTQMLNamedValue) obj;
                    ASTName name = nv.getName();
                    
                    // we got here because of error ask for a named value where ID was expected
                    if ( nv.getType() == QMLParser.QML_MEMBER_PROPERTY_VALUE && name != null && ! name.isSimple() && name.getPartNum() > 0 )
                    {
                        String firstPart = name.getPartAsString( 0 );

                        if ( firstPart != null && ids.contains( firstPart ) )
                        {
                            @SuppressWarnings( "unchecked" )
                            ASTList< ASTQMLMember > members = (ASTList< ASTQMLMember >) nv.getParent();

                            name.parent = null;
                            ASTQMLNamedValue newNV = new ASTQMLNamedValue( members.ctx, QMLParser.QML_MEMBER_DEFAULT_VALUE, null, name );
                            members.implSet( members.indexOf( nv ), newNV );
                            nv.parent = null;
                        }
                    }
                }

                if ( extras != null )
                {
                    int extraNum = extras.size();
                    
                    if ( extraNum > 0 )
                    {
                        // The extras of the split name are refitted into the tree from last to
                        // first.
                        for ( int i = extraNum - 1; i >= 0; i-- )
                        {
                            ASTExtra extra = extras.get( i );
                            extra.fitInTree();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Creates and returns QML parser.
     * 
     * @return QML parser.
     */
    private static QMLParser createParser( QMLLexer lexer, IQMLParserContext parserContext ) throws RecognitionException
    {
        // The tree adaptor is bound to the context, so the nodes it builds share that context.
        QMLParser parser = new QMLParser( new QMLParser.ModifiableTokenStream( lexer ) );
        parser.setTreeAdaptor( new QMLTreeAdaptor( parserContext, parser ) );
        
        return parser;
    }

    /**
     * Parses a QML unit with the given parser and attaches comments to the tree.
     * 
     * @param parser The parser to use.
     * @return The parsed tree.
     * @throws RecognitionException Thrown if an error occurred.
     */
    public static ASTQML qmlUnit( QMLParser parser ) throws RecognitionException
    {
        // Comments are attached after the whole tree exists, because placing them needs every
        // node's span.
        ASTQML qml = (ASTQML)parser.qmlUnit( false ).getTree();
        qml.addComments();
        
        return qml;
    }
    
    private void addComments()
    {
        QMLParser parser = getContext().getParser();
        int tokenNum = parser.input.size();
        List< ASTError > errors = new ArrayList< ASTError >( 4 );
        boolean errorsCollected = false;
        
        for ( int i = 0; i < tokenNum; i++ )
        {
            Token t = parser.input.get( i );
            int type = t.getType();
            
            if ( type == QMLParser.SingleLineComment || type == QMLParser.MultiLineComment ) // comment tokens
            {
                // Error nodes are collected once, at the first comment token. Comments attached
                // afterwards do not change that list.
                if ( ! errorsCollected )
                {
                    this.accept( new ASTVisitor.Adapter()
                    {
                        @Override
                        public ASTVisitor.State visit( ASTError error )
                        {
                            errors.add( error );
                            return ASTVisitor.State.CONTINUE;
                        }
                    });
                    errorsCollected = true;
                }
                
                final CommonToken ct = (CommonToken) t;
                int tokenStart = ct.getStartIndex();
                int tokenStop = ct.getStopIndex();
                
                // comments lying inside an error are skipped
                boolean insideError = false;
                
                for ( ASTError error : errors )
                {
                    // A comment wholly covered by an error span is not attached anywhere.
                    if ( error.getStartCharIndex() <= tokenStart && error.getStopCharIndex() >= tokenStop )
                    {
                        insideError = true;
                        break;
                    }
                }
                
                if ( insideError )
                {
                    continue;
                }

                final ASTComment cm = new ASTComment( getContext(), ct, type == QMLParser.SingleLineComment );
                
                // A comment at the very first char is always attached to the unit itself.
                if ( tokenStart == 0 )
                {
                    this.addChildOrExtra( cm, false );
                    continue;
                }
                
                final ASTElement[] found = new ASTElement[ 1 ];
                
                this.accept( new ASTVisitor.Adapter()
                {
                    @Override
                    public ASTVisitor.State visit( ASTElement elem )
                    {
                        int start = elem.getStartCharIndex();
                        int stop = elem.getStopCharIndex();
                        
                        // Elements without a position (negative start or stop) are walked through
                        // but never chosen.
                        if ( start >= 0 && stop >= 0 )
                        {
                            if ( start <= tokenStart && stop >= tokenStop )
                            {
                                // Among the enclosing elements, the one starting last wins, and
                                // ties go to the one visited later. This selects the innermost
                                // enclosing node.
                                if ( found[0] == null || found[0].getStartCharIndex() <= start )
                                {
                                    found[0] = elem;
                                }
                            }
                            // The walk stops at the first element that starts at or after the
                            // comment. This relies on the visitor meeting elements in increasing
                            // start order.
                            return start < tokenStart ? ASTVisitor.State.CONTINUE : ASTVisitor.State.ABORT;
                        }
                        return ASTVisitor.State.CONTINUE;
                    }
                });
                
                // A comment that no positioned element encloses falls back to the unit.
                if ( found[0] != null )
                {
                    found[0].addChildOrExtra( cm, false );
                }
                else
                {
                    this.addChildOrExtra( cm, false );
                }
            }
        }
    }
}
