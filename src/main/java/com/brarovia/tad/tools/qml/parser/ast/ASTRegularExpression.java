package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;

/**
 * This element represents a regular expression.
 * This type of expression can replace a literal.
 */
public final class ASTRegularExpression extends ASTExpression
{
	@Override
	public final boolean accept(ASTVisitor visitor) {
	    assertReadAccess();
		// This is a leaf. Errors and then the node are visited, and no leave call is made.
		if (acceptErrors(visitor, null, 0) < 0) return true;
		if (visitor.visit(this) == ASTVisitor.State.ABORT) return true;
		return false;
	}
	
	
	/**
	 * This holds the token text as the parser gave it. Its only check is the integrity check.
	 */
	private String value;


	
// ----------------------------------- API Methods -----------------------------------


    /**
     * Get regular expression value.
     * @return Value.
     */
    public String getValue() {
        assertReadAccess();
        return value;
    }
    
	
    /**
     * Duplicates this regular expression.
     * @return The duplicated regular expression.
     */
    @Override
    public ASTRegularExpression duplicate() {
        return new ASTRegularExpression(this);
    }
    
    /**
     * Constructor.
     * @param context Parser context.
     * @param text Literal value as a string.
     */
	ASTRegularExpression(final IQMLParserContext context, final String text) {
		super(context, QMLParser.RegularExpressionLiteral);
		value = text;
	}
	
	/**
	 * Private copy constructor.
	 * @param elem The regular expression to duplicate.
	 */
	private ASTRegularExpression(ASTRegularExpression elem) {
	    super(elem);
	    value = elem.value;
	}

	/**
	 * Adds a pattern value.<br/>
	 * <b>Note:</b> Parser method (Non API)
	 */
	@Override
	ASTElement appendChild(final Object obj) {
		final CommonToken ct = (CommonToken)obj;
		// Each call replaces the value, so only the last token appended is kept.
		value = ct.getText();
		return null;
	}
	
	/** 
	 * @return String value of regular expression.
	 */
	@Override
	final String getValueAsString() {
        return value;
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
        // The value must be present in every tree, whether parsed or built in code.
        check(value);
    }

    @Override
	protected final boolean matches(ASTElement element) {
		return (element instanceof ASTRegularExpression);
	}
	
	/**
	 * Merges the content of the other element into this node by resetting/replacing
	 * the modifiable fields of this node.
	 */
	@Override
	protected final void merge(ASTElement element) {
		ASTRegularExpression old = matches(element) ? (ASTRegularExpression)element : null;
		mergeIdentity(old);
	}


	@Override
	protected final void format(IFormatterContext fc) {
		// Nothing to format.
	}
	
	
}
