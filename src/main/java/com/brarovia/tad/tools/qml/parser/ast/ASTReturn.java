package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * This class represents return statement.
 * 
 * <pre> retStatement: <b>return [retValue];</b> </pre>
 */
public final class ASTReturn extends ASTStatement
{
	public static final String TOKEN_RETURN = "return"; //$NON-NLS-1$

    /**
	 * This is the return statement '<code>return</code>' value.
	 */
	protected ASTExpression retValue;

	public final ASTExpression getReturnValue() {
	    assertReadAccess();
	    return retValue;
	}
	
	/**
	 * Acceptor method for visitor pattern.
	 */
	@Override
	public final boolean accept(ASTVisitor visitor) {
	    assertReadAccess();
		// SKIP leaves the return value unvisited but lets the overall visit continue.
		switch(visitor.visit(this)) {
			case SKIP: return false;
			case ABORT: return true;
		}
		int errorIndex = 0;
		// A bare "return" has no value, so only the trailing errors are visited.
		if (retValue != null) {
			if ((errorIndex = acceptErrors(visitor, retValue, errorIndex)) < 0 || retValue.accept(visitor)) return true;
		}
		if (acceptErrors(visitor, null, errorIndex) < 0) return true;
		if (visitor.leave(this) == ASTVisitor.State.ABORT) return true;
		return false;
	}
	
// ------------------------ API Methods ------------------------

	/**
	 * Duplicates this return statement.
	 * @return The duplicated statement.
	 */
	@Override
	public ASTReturn duplicate() {
		return new ASTReturn(this);
	}
	
	/**
	 * Constructor used by parser code (Non API).
	 * @param context Parser context.
	 */
	ASTReturn(IQMLParserContext context) {
		super(context, QMLParser.JS_RETURN);
	}

	
	/**
	 * Private copy constructor.
	 */
	private ASTReturn(ASTReturn ret) {
		super(ret);
		// The value is deep-copied and re-parented, so the copy shares no nodes with the original.
		if (ret.retValue != null) {
			retValue = ret.retValue.duplicate();
			retValue.setParent(this);
		}
	}

	/**
	 * Sets the return value of return statement. (Parser method (Non API))
	 */
	@Override
	ASTElement appendChild(Object obj) {
		// Only one value is accepted. A second child is reported as an extra child.
		if (retValue == null) {
			retValue = ASTExpression.processChild(obj, this);
			return retValue;
		}
		throw reportExtraChild(obj);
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
	protected void integrityCheck(final boolean isStrict) {
	    super.integrityCheck(isStrict);
        // The return keyword is required whenever the check is strict, with or without a value.
        checkToken(getReturnTokenIndex(), TOKEN_RETURN, isStrict);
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
	void toSource(final IQMLParserContext ctx, final SourceBuilder sb) {
		startToSource(ctx, sb);
		sb.append(TOKEN_RETURN);
		if (retValue != null) {
			// A single space separates the keyword from the value, giving "return x".
			sb.append(" ");
			retValue.toSource(ctx, sb);
		}
		// The trimmed index is used so the statement's stop does not include any trailing blank.
		stopIndex = sb.getTrimmedIndex();
	}

    @Override
    boolean appendDumpTokens(final ASTVisitor visitor, final List<String> tokens) {
        tokens.add(TOKEN_RETURN);
        return false;
    }

    @Override
    protected boolean isSemicolonAllowed() { return true; }

    @Override
	protected boolean matches(final ASTElement element) {
		return element instanceof ASTReturn;
	}
	
	@Override
	protected void merge(final ASTElement element) {
		ASTReturn old = matches(element) ? (ASTReturn)element : null;
		mergeIdentity(old);
		ASTUtils.mergeElement(retValue, (old != null) ? old.getReturnValue() : null);
	}

    @Override
	protected void format(IFormatterContext fc) {
		int returnIndex = getReturnTokenIndex();
		ASTExpression returnValue = getReturnValue();
		// Exactly one space is kept between the keyword and the value.
		fc.resolve(returnIndex, TOKEN_RETURN, returnValue, IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(returnValue);
	}

	protected final int getReturnTokenIndex() {
		// The keyword position is derived from the statement's start char, because the statement
		// begins with "return".
		return getSafeIndex(getStartCharIndex(), TOKEN_RETURN);
	}
	
	
}
