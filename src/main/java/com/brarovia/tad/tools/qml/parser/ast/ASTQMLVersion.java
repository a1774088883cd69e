package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;

/**
 * This class represents a source model object of type QML version.
 * 
 * <code>QMLVersion : [0-9]*.[0-9]*</code>
 */
public final class ASTQMLVersion extends ASTElement
{
	public static final String TOKEN_DOT = "."; //$NON-NLS-1$
	
	public static final int UNDEFINED = -1;
	
	/**
	 * Acceptor method of visitor pattern.
	 * 
	 * @param visitor The visitor.
	 * @return If the visit should be terminated.
	 */
	@Override
	public boolean accept(ASTVisitor visitor) {
	    // Errors attached to this leaf are visited before the leaf itself, and a negative result
	    // from acceptErrors ends the whole visit.
	    assertReadAccess();
		if (acceptErrors(visitor, null, 0) < 0) return true;
		if (visitor.visit(this) == ASTVisitor.State.ABORT) return true;
		return false;
	}

	/**
	 * UNDEFINED (-1) marks a part that was never parsed. A version written as "2" leaves minor at
	 * -1.
	 */
	private int major = UNDEFINED, minor = UNDEFINED;
	
	/**
	 * @return Major version.
	 */
	public int getMajor() {
	    assertReadAccess();
		return major;
	}

	/**
	 * @return Minor version.
	 */
	public int getMinor() {
	    assertReadAccess();
		return minor;
	}

	/**
	 * Constructor, used to create a QML version from a string.
	 * 
	 * @param version String representation of QML version. <code>null</code>
	 *            argument is not allowed
	 */
	public ASTQMLVersion(String version) {
		// There is no parser context here, so dotIndex stays UNDEFINED because there is no source
		// text to point into.
		super(null, QMLParser.QML_VERSION);
		parseVersion(version, UNDEFINED);
	}

	/**
	 * Makes a deep copy of the item.
	 * 
	 * @return the duplicated item.
	 */
	@Override
	public ASTQMLVersion duplicate() {
		return new ASTQMLVersion(this);
	}
	
	/**
	 * Constructor, used by parser only (Non API).
	 * @param context Parser context.
	 */
	ASTQMLVersion(IQMLParserContext context) { 
		super(context, QMLParser.QML_VERSION); 
	}
	
	/**
	 * Private copy constructor.
	 * @param version
	 */
	private ASTQMLVersion(ASTQMLVersion version) {
		// Only the two numbers are copied. dotIndex keeps its UNDEFINED default until the copy is
		// converted to source or shifted.
		super(version);
		this.major = version.major;
		this.minor = version.minor;
	}

	//--------------------------------------------------------------------------------
	//	Parser methods
	//--------------------------------------------------------------------------------
	
	/**
	 * Appends a QML version object to the instance.<br/>
	 * In the context of QML versions we may only have 1 or 2 version numbers. 
	 * Thus we receive only 1 version string per instance.<br/>
	 * <b>Note:</b> Parser method (Non API)
	 */
	@Override
	ASTElement appendChild(Object obj) {
		// The token text is the whole version, such as "2.1". Its start index is passed on so the
		// dot position can be worked out in source coordinates.
		CommonToken ct = (CommonToken)obj;
		parseVersion(ct.getText(), ct.getStartIndex());
		return null;
	}

	/**
	 * Parses <code>version</code> string into integers.
	 * @param version Version string.
	 * @exception NumberFormatException, if version is not a valid numeric string. 
	 */
	private void parseVersion(String version, int tokenStartIndex) {
		// The first dot splits the text, so "2.1" gives major 2 and minor 1. Text such as ".5" or
		// "2." leaves an empty part, which fails to parse.
		int dotIdx = version.indexOf('.');
		try {
			if (dotIdx == -1) {
				major = parseVersionPart(version);
			}
			else {
				// This is only recorded for parsed tokens. For a token starting at char 20 with
				// text "2.1", dotIndex becomes 21.
				if (tokenStartIndex >= 0) this.dotIndex = tokenStartIndex + dotIdx;
				major = parseVersionPart(version.substring(0, dotIdx));
				minor = parseVersionPart(version.substring(dotIdx+1));
			}
		}
		catch(NumberFormatException e) {
			// Any bad part, including a negative one, is reported with this single message, so
			// callers see no difference between the causes.
			throw new NumberFormatException("Syntax error, invalid version"); //$NON-NLS-1$
		}
	}

	/**
	 * Parses a version component to an int.
	 * 
	 * @param txt the component.
	 * @return the component value.
	 * @throws NumberFormatException in case of invalid string.
	 */
	private static int parseVersionPart(final String txt) throws NumberFormatException {
		int value = Integer.parseInt(txt);
		// parseInt accepts a leading minus sign, so negative parts are rejected here.
		if (value < 0) throw new NumberFormatException();
		return value;
	}

	//--------------------------------------------------------------------------------
	// XXX: When generating source and dataTypesEquivalent, 'Minor' part must have a value > 0.
	//--------------------------------------------------------------------------------
	
	/**
	 * Converts an element into source code.
	 * <b>Notes:</b> Abstract method add root element delimiters for 
	 * subclasses.
	 * Parser method (Non API)
	 *   
	 * @param ctx Parser context.
	 * @param sb SourceBuilder.
	 */
	@Override
	void toSource(final IQMLParserContext ctx, final SourceBuilder sb) {
		startToSource(ctx, sb);
		sb.append(String.valueOf(major));
		// The dot position is taken from the builder so that it matches the regenerated text. A
		// version without a minor part, such as "2", is written without a dot.
		if (minor != UNDEFINED) {
			dotIndex = sb.append(TOKEN_DOT);
			sb.append(String.valueOf(minor));
		}
		stopIndex = sb.getIndex();
	}
	
	@Override
	final String getValueAsString() { 
		StringBuilder sb = new StringBuilder();
		sb.append(major);
		// When minor is UNDEFINED only the major number is written, so a version parsed from "2"
		// reads back as "2".
		if (minor >= 0) {
			sb.append('.');
			sb.append(minor);
		}
		return sb.toString();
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
		// The dot is only strictly required when a minor part exists, because a major-only version
		// has no dot.
		checkToken(getDotTokenIndex(), TOKEN_DOT, isStrict && (minor != UNDEFINED));
	}

	@Override
	protected final boolean matches(ASTElement element) { 
		return (element instanceof ASTQMLVersion);
	}
	
	/**
	 * Merges the content of the other element into this node by resetting/replacing
	 * the modifiable fields of this node.
	 */
	@Override
	protected final void merge(ASTElement element) {
		ASTQMLVersion old = matches(element) ? (ASTQMLVersion)element : null;
		mergeIdentity(old);
	}
	

	/**
	 * Formats this element by resolving any inner spaces that should be
	 * empty to no spaces.
	 */
	@Override
	protected void format(IFormatterContext fc) {
		int startIndex = getStartCharIndex();
		int stopIndex = getStopCharIndex();
		String string = getContext().getText().substring(startIndex, stopIndex);
		int dotIndex = string.indexOf('.');
		// This removes blanks on either side of the dot, so "2 . 1" is formatted as "2.1".
		if (dotIndex >= 0) {
			int last = ASTUtils.findLastNonWS(string, 0, dotIndex);
			if (last < dotIndex) {
				fc.resolve(startIndex + last, startIndex + dotIndex, IFormatterContext.Space.NONE);
			}
			int first = ASTUtils.findFirstNonWS(string, dotIndex + 1, stopIndex - startIndex);
			if (dotIndex + 1 < first) {
				fc.resolve(startIndex + dotIndex + 1, startIndex + first, IFormatterContext.Space.NONE);
			}
		}
	}


	private int dotIndex = UNDEFINED;
	
	@Override
	protected void shiftRestPositions(IShiftContext sc) {
		// dotIndex is a char position in the text, so it must be moved whenever the text before it
		// shifts.
		dotIndex = sc.resolveStartIndex(getDotTokenIndex(), null);
	} 
	
	protected int getDotTokenIndex() {
		return dotIndex;
	}

	/**
	 * Compares two versions
	 * @param version the version to compare to
	 * @return 1 if this version is greater than <code>version<code>, 0 if equal and -1 if this version is less than <code>version<code>.
	 */
	public int compareTo(ASTQMLVersion version) {
		// Majors are compared first, then minors. An UNDEFINED minor (-1) orders below any parsed
		// minor, so "2" compares as less than "2.0".
		if (this.major > version.getMajor())
			return 1;
		if (this.major == version.getMajor()) {
			if (this.minor > version.minor)
				return 1;
			else if (this.minor == version.minor)
				return 0;
		}
		return -1;
	}
}
