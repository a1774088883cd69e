/*
 * Represents one QML import line: a path that is either a qualified name or a string literal, an
 * optional version and an optional alias after as. It is built either from plain strings or by the
 * parser, which appends raw tokens and typed children. The import keyword position is derived from
 * the node's start, while the as keyword's position is stored in asIndex and rewritten by source
 * output and shifting. Matching for merge uses the path alone.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * This class models the QML import header entry.
 *
 * <code>import Path [Version] [as Name]</code>
 */
public final class ASTQMLImport extends ASTQMLHeaderItem
{
	public static final String TOKEN_IMPORT = "import";
	public static final String TOKEN_AS = "as";

	private ASTElement importPath;
	private ASTQMLVersion version;
	private ASTSimpleName as;

	/**
	 * Character position of the as keyword, or -1 until one is known.
	 */
	private int asIndex = -1;

	public ASTElement getPath() {
		assertReadAccess();
		return importPath;
	}

	/**
	 * When isName accepts the path, its ID is returned; any other path is cast to ASTString and
	 * its value returned, and a missing path yields null.
	 */
	public String getPathAsString() {
		assertReadAccess();
		if (importPath != null) {
			if (isName(importPath)) {
				return ((ASTName) importPath).getID();
			} else {
				return ((ASTString) importPath).getValue();
			}
		}
		return null;
	}

	public boolean isPackagePath() {
		return isName(importPath);
	}

	public ASTQMLVersion getVersion() {
		assertReadAccess();
		return version;
	}

	public ASTSimpleName getAs() {
		assertReadAccess();
		return as;
	}

	@Override
	public boolean accept(ASTVisitor visitor) {
		assertReadAccess();
		switch (visitor.visit(this)) {
		case ABORT:
			return true;

		case SKIP:
			return false;

		default:
			break;
		}

		// Children are visited as path, version, alias, with error entries interleaved through
		// errorIndex; true means the visitor aborted.
		int errorIndex = 0;
		if ((importPath != null)
				&& (((errorIndex = acceptErrors(visitor, importPath, errorIndex)) < 0) || importPath.accept(visitor))) {
			return true;

		}
		if ((this.version != null)
				&& (((errorIndex = acceptErrors(visitor, this.version, errorIndex )) < 0) ||  this.version.accept(visitor))) {
			return true;

		}
		if ((as != null)
				&& (((errorIndex = acceptErrors(visitor, as, errorIndex)) < 0) || as.accept(visitor))) {
			return true;
		}

		if (acceptErrors(visitor, null, errorIndex) < 0) {
			return true;
		}

		if (visitor.leave(this) != ASTVisitor.State.ABORT) {
			return false;
		}
		return true;

	}

	@Override
	public ASTQMLImport duplicate() {
		return new ASTQMLImport(this);
	}

    /**
     * Constructs an import element from its textual parts.
     */
    public ASTQMLImport( String importStr, String versionStr, String asStr)
    {
        super( null, QMLParser.QML_IMPORT );
        this.importPath = new ASTQualifiedName( importStr );
        this.importPath.setParent( this );
        if (versionStr!=null) {
            this.version = new ASTQMLVersion( versionStr);
            this.version.setParent( this );
        }
        if (asStr!=null) {
            this.as = new ASTSimpleName( asStr );
            this.as.setParent( this );
        }
    }

    public ASTQMLImport( String importStr, String versionStr)
    {
        this( importStr, versionStr, null );
    }

    public ASTQMLImport( String importStr)
    {
        this( importStr, null, null );
    }

    /**
     * Used by the parser; a non-null token marks a malformed import and is kept as an error entry
     * spanning that token, while children arrive later through appendChild.
     */
    ASTQMLImport( IQMLParserContext context, CommonToken token )
    {
        super( context, QMLParser.QML_IMPORT );
        if( token != null )
        {
        	implAddExtra( new ASTError( context, token , token ,
                                        "Syntax error, invalid import" ) );
        }
    }



    private ASTQMLImport( ASTQMLImport imp )
    {
        super( imp );
        if (imp.importPath!=null) {
            this.importPath = imp.importPath.duplicate();
            this.importPath.setParent( this );
        }
        if (imp.version!=null) {
            this.version = imp.version.duplicate();
            this.version.setParent( this );
        }

        if ( imp.as != null )
        {
            this.as = imp.as.duplicate();
            this.as.setParent( this );
        }
    }



    @Override
    boolean appendDumpTokens( ASTVisitor visitor, List<String> tokens )
    {
        // Dump order mirrors the source: keyword, path, version, then the as keyword and alias
        // only when an alias exists.
        tokens.add( TOKEN_IMPORT );
        if ( importPath != null ) {
            importPath.accept(visitor);
        }
        if ( version != null ) {
            version.accept(visitor);
        }
        if ( as != null )
        {
            tokens.add( TOKEN_AS );
            as.accept(visitor);
        }
        return true;
    }



    @Override
    ASTElement appendChild( Object obj )
    {
        // Raw tokens and built elements arrive through the same method, so tokens are handled
        // before the cast to ASTElement.
        if ( obj instanceof CommonToken )
        {

        	CommonToken ct = (CommonToken)obj;
			// A StringLiteral token becomes the path. Any other raw token is taken as the as keyword;
			// only its position is kept, so null is returned.
			if (ct.getType() == QMLParser.StringLiteral) {
				return this.importPath = processChild( obj, this);
			} else {
				asIndex = getIndexFromToken( obj, QMLParser.AS );
			}
            return null;
        }

        // Built elements are placed by parser type; a repeated type replaces the earlier child,
        // and any other type is reported as an extra child.
        ASTElement child = (ASTElement)obj;
        child.setParent( this );

        switch ( child.getType() )
        {

            case QMLParser.QML_QUALIFIED_NAME:
                return this.importPath = (ASTQualifiedName)child;
            case QMLParser.QML_VERSION:
                return this.version = (ASTQMLVersion)child;
            case QMLParser.QML_IDENTIFIER:
                return as = (ASTSimpleName)child;
            default:
                throw reportExtraChild( obj );
        }
    }



    @Override
    protected void integrityCheck( boolean deepCheck )
    {
        super.integrityCheck( deepCheck );

        // Only the path is checked, and only on a deep check; version and alias are not checked
        // here.
        if ( deepCheck )
        {
            check(importPath);
        }


        checkToken( getImportTokenIndex(), TOKEN_IMPORT, deepCheck );
        // The as keyword is checked deeply only when an alias exists.
        checkToken( getAsTokenIndex(), TOKEN_AS, deepCheck && ( as != null ) );
    }

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb) {
		startToSource(ctx, sb);
		// Produces for example import QtQuick 2.0 as Q; a space always follows import, and the
		// others are written only ahead of parts that are present.
		sb.append(TOKEN_IMPORT);
		sb.append(" ");
		if (importPath!=null) {
		importPath.toSource(ctx, sb);
		}
		if (version!=null) {
		sb.append(" ");

			this.version.toSource(ctx, sb);

		}
		if (as!=null) {
			sb.append(" ");
			// Comments tied to the old as position are written before the keyword, and asIndex
			// then takes the position returned by appending it.
			sb.appendComments(this,  asIndex);
			asIndex = sb.append(TOKEN_AS);
			sb.append(" ");
			as.toSource(ctx, sb);
		}

		stopIndex = sb.getTrimmedIndex();

	}

    /*--------------------------------------------------------------------*/

    /**
     * Equality relation for ASTQMLImport corresponds to it's path only, therefore when trying to match
     * element we query the import path
     */
    @Override
    protected final boolean matches( ASTElement element )
    {
        if ( element instanceof ASTQMLImport )
        {
            ASTQMLImport oldImport = ( (ASTQMLImport)element );
            // For example, imports of QtQuick at versions 2.0 and 2.15 match, because only the
            // path is compared.
            return  ASTUtils.matches( this.importPath, oldImport.getPath());
        }
        return false;
    }



    @Override
    protected final void merge( ASTElement element )
    {
        // A non-matching element leaves old null, so the identity and each child are merged
        // against null.
        ASTQMLImport old = ( matches( element ) ? (ASTQMLImport)element : null );
        mergeIdentity( old );
        ASTUtils.mergeElement( this.importPath, ( old != null ? old.getPath() : null ) );
        ASTUtils.mergeElement( this.version, ( old != null ? old.getVersion() : null ) );
        ASTUtils.mergeElement( this.as, ( old != null ? old.getAs() : null ) );
    }



	@Override
	protected final void format(IFormatterContext fc) {
		int importIndex = getImportTokenIndex();
		int asIndex = getAsTokenIndex();
		ASTElement path = getPath();
		ASTQMLVersion version = getVersion();
		ASTSimpleName as = getAs();

		// Each gap is a single space: after import, between path and version, and on both sides of
		// as.
		fc.resolve(importIndex, TOKEN_IMPORT, path,
				IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(path);
		fc.resolve(path, version, IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(version);
		fc.resolve(version, asIndex, IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(asIndex, TOKEN_AS, as,
				IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(as);
	}
    /*--------------------------------------------------------------------*/

    @Override
    protected void shiftRestPositions(IShiftContext sc) {
        // asIndex is the one position stored outside the children, so it is the one remapped here.
        asIndex = sc.resolveStartIndex( getAsTokenIndex(), null );
    }



    protected int getImportTokenIndex()
    {
        return getSafeIndex( getStartCharIndex(), TOKEN_IMPORT );
    }



    protected int getAsTokenIndex()
    {
        return ( asIndex < 0 ? -1 : asIndex );
    }
}
