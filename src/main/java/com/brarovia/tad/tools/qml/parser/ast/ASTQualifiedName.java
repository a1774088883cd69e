package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;
import java.util.StringTokenizer;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.TokenStream;

/**
 * This class represents a qualified name.
 * 
 * <pre>
 *   QualifiedName : 
 *          SimpleName
 *          QualifiedName <b>.</b> SimpleName 
 * </pre>
 */
public final class ASTQualifiedName extends ASTName
{
	public static final String TOKEN_DOT = "."; //$NON-NLS-1$
	
	static final char DOT = '.';

	@Override
	public boolean accept(ASTVisitor visitor) {
	    assertReadAccess();
		// SKIP leaves this name and its parts unvisited but lets the overall visit continue.
		switch(visitor.visit(this)) {
			case SKIP: return false;
			case ABORT: return true;
		}
		int errorIndex = 0;
		// The errors that come before each part are visited ahead of that part. Any errors after
		// the last part are visited once the loop ends.
		for (ASTSimpleName part : parts) {
			if ((errorIndex = acceptErrors(visitor, part, errorIndex)) < 0) return true;
			if (part.accept(visitor)) return true;
		}
		if (acceptErrors(visitor, null, errorIndex) < 0) return true;
		if (visitor.leave(this) == ASTVisitor.State.ABORT) return true;
		return false;
	}


	/**
	 * readonly
	 */
	private final ReadIterable<ASTSimpleName> parts;

	/**
	 * @return The parts of this qualified name.
	 */
	public final ReadIterable<ASTSimpleName> getParts() {
	    assertReadAccess();
		return parts;
	}


// ------------------------ NON-API Methods ------------------------
	
	/** 
	 * If the name contains errors, it is not simple, even if there is no
	 * more than 1 part. 
	 * @see com.brarovia.tad.tools.qml.parser.ast.ASTName#isSimple()
	 */
	@Override
	public boolean isSimple() { return false; }
	
	/**
	 * @return The full ID.
	 */
	@Override
	public String getID() {
	    assertReadAccess();
		if (parts != null) {
			StringBuilder sb = new StringBuilder();
			for (ASTSimpleName p : parts) {
				// A separator is added only between parts, so parts a, b, c give "a.b.c".
				if (sb.length() != 0) sb.append(DOT);
				sb.append(p.getID());
			}
			return sb.toString();
		}
		return null;
	}


	/**
	 * Gets the <code>index</code>th part of this qualified name.
	 * @param index Requested part index.
     * @return The part.
     */
	@Override
	public ASTSimpleName getPart(int index) {
	    assertReadAccess();
        return parts.get(index);
    }

	/**
     * Gets the <code>index</code>th part of this qualified name as a string.
     * @param index Requested part index.
     * @return The part as a string.
     */
	@Override
	public String getPartAsString(int index) {
        return getPart(index).getID();
    }

    /**
	 * @return How many parts does this name contain.
	 */
	@Override
	public int getPartNum() {
	    assertReadAccess();
		return (parts != null) ? parts.size() : 0;
	}

	/**
     * Gets the part index that contains the <code>charIndex</code> character.<br/>
     * 'Contains' means <code>charIndex < part.stopCharIndex</code> for the first such part.
     * @param charIndex Char index.
     * @return -1 if charIndex is before the name start, the number of parts if it
     *         is after the last part, the part index otherwise.
     */
	public int getPartIndex(int charIndex) {
	    assertReadAccess();
        // Example: for "a.b" starting at 0, charIndex 2 gives 1, and charIndex 5 gives 2, which is
        // the part count.
        if (charIndex < this.getStartCharIndex()) return -1;
        int size = parts.size();
        ASTSimpleName part;
        int index;
        for (index = 0; index < size; index++) {
            part = parts.get(index);
            if (charIndex < part.getStopCharIndex()) break;
        }
        return index;
    }

	/**
     * Returns if this qualified name contains an End Of Line after a specified char index.
     * 
     * @param index the char index to check for end of line.
     * @return if the qualified name contains an end of line after the specified
     *         char index, i.e. at least one of the chars in range
     *         <code>[index, qualifiedName.stopCharIndex)</code> is
     *         <code>\n</code>, <code>false</code> otherwise.
     */
    public boolean containsEOLAfterIndex(final int index) {
        assertReadAccess();
        final int startChar = getStartCharIndex();
        final int stopChar = getStopCharIndex();
        // An index outside [start, stop), or a name without context, always gives false.
        if (ctx != null && startChar >= 0 && stopChar >= 0 && startChar <= index && index < stopChar) {
            final String txt = ctx.getText();
            for (int i = index; i < stopChar; ++i) {
                if (txt.charAt(i) == '\n') {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans children for contained errors.
     * Parser method (Non API)
     * @return If there are error children.
     */
    boolean containsError() {
        assertReadAccess();
        if (extras != null) {
            for (ASTExtra extra : extras) {
                if (extra.isErrorElement()) return true;
            }
        }
        return false;
    }

    /**
     * Scans parts for end-of-line tokens that prohibit whole qualified name viewing
     * and if found, splits the current name by replacing later parts by an error.
     * Parser method (Non API)
     * @return The replaced qualified name.
     */
    ASTQualifiedName splitByEOL() {
        assertReadAccess();
        ASTQualifiedName newName;
        final int startChar = getStartCharIndex();
        int len = parts.size();
        // A split needs at least two parts and a parsed position. Otherwise the method returns
        // null and the name is left unchanged.
        if (len > 1 && startChar >= 0) {
            ASTSimpleName prev = parts.getFirst();
            TokenStream ts = ctx.getParser().input; 
            for (int i = 1; i < len; ++i) {
                ASTSimpleName part = parts.get(i);
                int ti = prev.getStopTokenIndex();
                int startIndex = part.getStartCharIndex();
                CommonToken dot = null;
                // The loop scans tokens from prev's stop token until it reaches one that starts at
                // or after part i. A DOT token followed by an EOL token triggers the split.
                for(;;) {
                    CommonToken ct = (CommonToken)ts.get(ti++);
                    int type = ct.getType();
                    if (type == QMLParser.DOT) {
                        dot = ct;
                    }
                    else if (type == QMLParser.EOL && dot != null) {
                        ReadIterable<ASTSimpleName> newPath = new ReadIterable<ASTSimpleName>(DOT, ctx, i);
                        newName = new ASTQualifiedName(ctx, startChar, dot, newPath);
                        // The first i parts move out of this name into the new one, in their
                        // original order.
                        for (int j = 0; j < i; ++j) {
                            ASTSimpleName n = parts.implRemove(0);
                            n.resetParent();
                            newPath.implAdd(n);
                            n.setParent(newName);
                        }
                        // The new name ends at the dangling dot, and that dot carries the error.
                        newName.addChildOrExtra(new ASTError(newName.getContext(), dot, "Syntax error, uncomplete qualified name"), true); //$NON-NLS-1$
                        // This name now holds only the remaining parts, so its start moves to the
                        // first of them.
                        this.setStartCharIndex(part.getStartCharIndex());
                        return newName;
                    }
                    if (ct.getStartIndex() >= startIndex) break;
                }
                prev = part;
            }
        }
        return null;
    }
	
    /**
	 * Gets an array containing all parts before the input index.
	 * By 'before' we mean all parts that don't contain <code>index</code> char.
	 * 
	 * @param index the char index where parts scanning ends.
	 * @return an array containing the parts, a 0-length array if none.
	 */
	public String[] getPartsBeforeIndex(int index) {
		assertReadAccess();
		String[] strParts = null;
		if (ctx != null) {
			String txt = ctx.getText();
			int start = this.getStartCharIndex();
			int stop = this.getStopCharIndex();
			int partNum = parts.size();
			// Only parts that end before both the name's end and index are counted.
			if (index < stop) stop = index;
			int pi;
			for (pi=0; pi<partNum; pi++) {
				String part = getPartAsString(pi);
				// Each part is located in the source after the end of the previous one. Example:
				// "a.bc" at 0 with index 3 gives ["a"], because "bc" ends at 4.
				start = txt.indexOf(part, start);
				if (start == -1) break;
				start += part.length();
				if (start >= stop) break;
			}
			// Without a context strParts stays null.
			strParts = new String[pi];
			for (int i=0; i<strParts.length; i++) {
				strParts[i] = getPartAsString(i);
			}
		}
		
		return strParts;
	}
	
	
// ------------------------ API Methods ------------------------


	/**
	 * Constructor.
	 * @param strParts String array containing simple names to be made up of the qualified name.
	 */
	public ASTQualifiedName(final String[] strParts) {
		super(null, QMLParser.QML_QUALIFIED_NAME);
		// This name has no context. Each string becomes a simple name whose parent is this name.
		parts = new ReadIterable<ASTSimpleName>(DOT, null, strParts.length);
		for (String part : strParts) {
			ASTSimpleName sn = new ASTSimpleName(part);
			sn.setParent(this);
			parts.implAdd(sn);
		}
	}
	
	/**************************************************************
	 * 
	 * Duplicates this qualified name.
     * @return The duplicated name.
     */
    @Override
	public ASTQualifiedName duplicate() {
		return new ASTQualifiedName(this);
	}

	/**
	 * Constructor used by parser code (Non API).
	 * @param context Parser context.
	 */
	ASTQualifiedName(IQMLParserContext context) {
		super(context, QMLParser.QML_QUALIFIED_NAME);
		parts = new ReadIterable<ASTSimpleName>(DOT, context, 1);
	}
	
	/**
	 * Private constructor, used to create a qualified name, usually a reduced one.
	 * @param context Parser context.
	 * @param startChar Start character index.
	 * @param dot Dot token.
	 * @param path Element path.
	 */
	private ASTQualifiedName(IQMLParserContext context, int startChar, CommonToken dot, ReadIterable<ASTSimpleName> path) {
		super(context, QMLParser.QML_QUALIFIED_NAME);
		parts = path;
		setStartCharIndex(startChar);
		// The stop char and token indices are set to the dot, so a reduced name's span ends at its
		// trailing dot.
		setStopCharIndex(dot.getStopIndex());
		setTokenStopIndex(dot.getTokenIndex());
	}

	/**
	 * Constructor used in case we receive a field access expression instead of a qualified name.<br/>
	 * (A field access expression is always equivalent to a qualified name).
	 * @param fieldAccess Field access expression.
	 */
	ASTQualifiedName(ASTFieldAccess fieldAccess) {
		super(fieldAccess.getContext(), QMLParser.QML_QUALIFIED_NAME);
		ASTName name = (ASTName)fieldAccess.getObject();
		ASTSimpleName fldName = fieldAccess.getFieldName();
		// The object's parts and the field name are moved into this name, not copied, and are
		// re-parented here.
		if (!name.isSimple()) {
		// The object is itself a qualified name
			ASTQualifiedName qName = (ASTQualifiedName)name;
			parts = new ReadIterable<ASTSimpleName>(DOT, fieldAccess.getContext(), qName.parts.size() + 1);
			parts.implAdd(qName.parts);
			for (ASTSimpleName sn : qName.parts) {
				sn.resetParent();
				sn.setParent(this);
			}
		}
		else {
			parts = new ReadIterable<ASTSimpleName>(DOT, fieldAccess.getContext(), 2);
			parts.implAdd((ASTSimpleName)name);
			name.resetParent();
			name.setParent(this);
		}
		// Add field name
		if (fldName != null) {
			parts.implAdd(fldName);
			fldName.resetParent();
			fldName.setParent(this);
		}
		
		// Extras from the field access are moved here too, so that errors are not lost in the
		// conversion.
		if (fieldAccess.extras != null) {
			for (ASTExtra ex : fieldAccess.getExtras()) {
			    ex.resetParent();
			    implAddExtra(ex);
			}
		}
		setStartCharIndex(fieldAccess.getStartCharIndex());
		setStopCharIndex(fieldAccess.getStopCharIndex());
	}

	
	/**
	 * Constructor, creates a qualified name from a dot-separated string.
	 * @param name a String name.
	 */
	ASTQualifiedName(String name) {
		super(null, QMLParser.QML_QUALIFIED_NAME);
		// StringTokenizer drops empty tokens, so "a..b" gives two parts and "" gives none.
		StringTokenizer st = new StringTokenizer(name, ".");
		parts = new ReadIterable<ASTSimpleName>(DOT, null, st.countTokens());
		while (st.hasMoreTokens()) {
			ASTSimpleName sn = new ASTSimpleName(st.nextToken());
			parts.implAdd(sn);
			sn.setParent(this);
		}
	}

	/**
	 * Private copy constructor.
	 * @param name The name to duplicate.
	 */
	private ASTQualifiedName(ASTQualifiedName name) {
		super(name);
		// The parts are duplicated with this copy as their parent.
		parts = name.parts.duplicate(this);
	}

	/**
	 * Adds a simple name as a part of the qualified name.
	 * <b>Note:</b> Parser method (Non API)
	 */
	@Override
	ASTElement appendChild(final Object obj) {
		parts.implAdd((ASTSimpleName)processChild(obj, this));
		return null;
	}

	/**
	 * @return The qualified name ID.
	 */
	@Override
	final String getValueAsString() { 
		return getID(); 
	}
	
	
	/**
	 * Delegates this method to SimpleNameS.
	 */
	@Override
	boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
		for (ASTSimpleName sn : parts) {
			tokens.add(sn.getID());
		}
		return true;
	}
	
	/**
	 * If the name is composed of only 1 part and has no extras, 
	 * name is replaced by a simple name.
	 */
	@Override
	ASTName postProcessing() {
		// A name with extras, such as errors, stays qualified even when it has only one part.
		if (parts.size() == 1 && extras == null) {
			return new ASTSimpleName(this);
		}
		return this;
	}
	
	/**
	 * Performs the internal integrity check for this nodes and recursively
	 * performs the check also for all fields that are not marked as hidden. 
	 * @param isStrict This parameter indicates that this object has been
	 * parsed exactly from source code. If set to true, the integrity check
	 * will also confirm the correctness of internal indices in relation to the
	 * source code length. When the object has been modified manually of 
	 * programatically, the value of this flag is false.
	 */
	@Override
	protected void integrityCheck(boolean isStrict) {
	    super.integrityCheck(isStrict);
		// Structure must contain at least one part
		if (isStrict) {
			// A parsed name must have at least one part, because toSource always writes the last
			// part.
			check(parts.size() > 0);
		}
	}

	/**
	 * Converts an element into source code.
	 * <b>Notes:</b> Method add root element delimiters for 
	 * subclasses.
	 * Parser method (Non API)
	 *   
	 * @param ctx Parser context.
	 * @param sb SourceBuilder.
	 */
	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb) {
		startToSource(ctx, sb);
		int num = parts.size();
		// The parts are written with a dot and no blanks, so a.b.c comes out as "a.b.c".
		for (int i=0; i<num-1; i++) {
			parts.get(i).toSource(ctx, sb);
			sb.append(TOKEN_DOT);
		}
		parts.getLast().toSource(ctx, sb);
		stopIndex = sb.getIndex();
	}
	
	
	
	@Override
	protected final boolean matches(ASTElement element) { 
		return (element instanceof ASTQualifiedName) && ASTUtils.equals(getID(), ((ASTQualifiedName)element).getID());
	}
	
	/**
	 * Merges the content of the other element into this node by resetting/replacing
	 * the modifiable fields of this node.
	 */
	@Override
	protected final void merge(ASTElement element) { 
		ASTQualifiedName old = matches(element) ? (ASTQualifiedName)element : null;
		mergeIdentity(old);
		// When element is not a qualified name, null is passed as the old parts.
		ReadIterable.merge(parts, (old != null ? old.parts : null));
	}

	
	/**
	 * Formats this element by resolving the spaces around the tokens.
	 */
	@Override
	protected final void format(IFormatterContext fc) {
		int startIndex = getStartCharIndex();
		int stopIndex = getStopCharIndex();
		String string = getContext().getText().substring(startIndex, stopIndex);
		int lastIndex = 0;
		for (ASTSimpleName part : parts) {
			fc.resolve(part);
			// After the last part no dot is found, so the loop ends there.
			int index = string.indexOf('.', lastIndex);
			if (index < 0) {
				break;
			}
			int last = ASTUtils.findLastNonWS(string, lastIndex, index);
			if (last < index) {
				fc.resolve(startIndex + last, startIndex + index, IFormatterContext.Space.NONE);
			}
			int first = ASTUtils.findFirstNonWS(string, index + 1, stopIndex - startIndex); 
			if (index + 1 < first) {
				fc.resolve(startIndex + index + 1, startIndex + first, IFormatterContext.Space.NONE);
			}
			// The next search starts at the first non-blank char after the dot, which is where the
			// next part begins.
			lastIndex = first;
		}
	}


}
