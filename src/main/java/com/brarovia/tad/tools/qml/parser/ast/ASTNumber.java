package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * Represents a number literal in a Parse Tree.
 * <pre>
 *  <i>NumberLiteral:</i>
 *      IntegerLiteral
 *      FloatingPointLiteral
 *
 *  <i>IntegerLiteral:</i>
 *      DecimalNumeral
 *      HexDecimalNumeral
 *      OctalNumeral
 *
 *  <i>FloatingPointLiteral:</i>
 *      Digits . Digits<sub>opt</sub>
 * </pre>
 *
 */
public final class ASTNumber extends ASTExpression {
    /**
     * Hex value prefix
     */
    private static final String HEX_PREFIX = "0x";

    /**
     * Value as string
     */
    private String value;

    /*
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#accept
     */
    @Override
    public final boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        switch (visitor.visit(this)) {
            case SKIP: return false; // continue with sibling
            case ABORT: return true;
        }

        // A number has no children, so only its own errors are visited, and leave is never called.
        if (acceptErrors(visitor, null, 0) < 0) return true;

        return false;
    }

    /**
     * Returns the exact number value as a string.
     *
     * @return String number value (<code>null</code> if not specified)
     *
     * @see #getNumberValue
     */
    public String getValue() {
        assertReadAccess();
        return value;
    }

    /**
     * Returns the number value as double if possible.
     *
     * @return A double number, <code>null</code> if value is not specified or not a number
     *
     * @see #getValue
     */
    public final Double getNumberValue() {
        assertReadAccess();
        // Text that Double.valueOf rejects gives null instead of an exception, as does an unset
        // value.
        if (value != null) {
            try {
                return Double.valueOf(value);
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns whether the number is an int or not
     *
     * @return <code>true</code> if this number is an int, <code>false</code> otherwise
     */
    public boolean isInteger() {
        // Only the presence of a '.' is tested, and the value must be set. For example,
        // Double.toString(5.0) gives "5.0", which is not an integer.
        return value.indexOf('.') == -1;
    }

    /**
     * Returns the integer value if possible
     *
     * @return The integer value (can be negative if hex is used for example)
     *
     * @throws java.lang.NumberFormatException if value is not a valid integer
     */
    public int getInteger() throws NumberFormatException {
        if (value != null) {
            // A sign added by negate is skipped for the prefix check. Only a lowercase "0x" prefix
            // is handled: "0x1F" gives 31, "-0x1F" gives -31 and "0xFFFFFFFF" gives -1. A leading
            // '0' before more octal digits is octal: "017" gives 15. Any other text is parsed as
            // decimal, e.g. "42".
            String digits = value.startsWith("-") ? value.substring(1) : value;
            if (digits.startsWith(HEX_PREFIX)) { // check if hex
                int hex = Integer.parseUnsignedInt(digits.substring(HEX_PREFIX.length()), 16);
                return value.startsWith("-") ? -hex : hex;
            }
            return Integer.parseInt(value, digits.matches("0[0-7]+") ? 8 : 10);
        }
        throw new NumberFormatException("Value is null");
    }

    /**
     * Creates a new ASTNumber instance from an int value.
     *
     * @param value Number value
     */
    public ASTNumber(int value) {
        super(null, QMLParser.QML_NUMBER);
        this.value = Integer.toString(value);
    }

    /**
     * Creates a new ASTNumber instance from a double value.
     *
     * @param value Number value
     */
    public ASTNumber(double value) {
        super(null, QMLParser.QML_NUMBER);
        // Double.toString always adds a fraction or exponent, e.g. 5.0 becomes "5.0".
        this.value = Double.toString(value);
    }

    /*
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#duplicate
     */
    @Override
    public ASTNumber duplicate() {
        // The copy keeps only the text, not the parser context.
        return new ASTNumber(value);
    }

    /**
     * Creates a new ASTNumber instance. The number string will be specified in the <code>appendChild</code> method.
     *
     * @param context Parser context (can be <code>null</code>)
     */
    ASTNumber(IQMLParserContext context) {
        super(context, QMLParser.QML_NUMBER);
    }

    /**
     * Creates a new ASTNumber instance.
     *
     * @param value Number value
     */
    ASTNumber(String value) {
        super(null, QMLParser.QML_NUMBER);
        this.value = value;
    }

    /*
     * @see ASTElement#appendChild
     */
    @Override
    ASTElement appendChild(Object argObj) {
        // The argument must be a CommonToken, or the cast throws.
        CommonToken ct = (CommonToken)argObj;
        this.value = ct.getText();

        switch (ct.getType()) {
            case QMLParser.DecimalLiteral: // decimal / floating point
                // Parsing only validates the text: a bad literal throws NumberFormatException and
                // the node is rejected.
                Double.parseDouble(value); // parse and ignore
                break;
            case QMLParser.OctalIntegerLiteral: // octal
                // An octal literal needs a leading '0' and at least two characters, e.g. "017".
                if (value != null && value.length() >= 2 && value.charAt(0) == '0') {
                    Long.parseLong(value, 8); // parse and ignore
                } else {
                    throw new IllegalArgumentException("Invalid octal value: " + value);
                }
                break;
            case QMLParser.HexIntegerLiteral: // hex
                // A hex literal needs a lowercase "0x" and at least one digit, e.g. "0x1F"; "0X1F"
                // is rejected.
                if (value != null && value.length() >= 3 && value.charAt(0) == '0' && value.charAt(1) == 'x') {
                    Long.parseLong(value.substring(2), 16); // parse and ignore, but ignore non-hex 0X
                } else {
                    throw new IllegalArgumentException("Invalid hex value: " + value);
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid number token: " + ct);
        }

        // A number is a leaf, so no child element is returned.
        return null; // terminal
    }

    /*
     * @see ASTElement#getValueAsString
     */
    @Override
    final String getValueAsString() {
        return value.toString();
    }

    /*
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#appendDumpTokens
     */
    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> toks) {
        // A sign added by negate is not dumped: "-5" dumps as "5".
        if (value.startsWith("-")) {
            // drop the leading minus sign
            toks.add(value.substring(1));
        } else {
            toks.add(value);
        }
        return false;
    }

    /*
     * @see ASTElement#integrityCheck
     */
    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);
        check(value);
        check(value.length() > 0);
        if (isStrict) {
            // The span must equal the text length, sign included. For example, start 10 with "-5"
            // gives stop 12.
            check(getStartCharIndex() + value.length() == getStopCharIndex());
        }
    }

    @Override
    protected final boolean matches(ASTElement oldElem) {
        return oldElem instanceof ASTNumber;
    }

    @Override
    protected final void merge(ASTElement oldElem) {
        ASTNumber old = matches(oldElem) ? (ASTNumber)oldElem : null;
        mergeIdentity(old);
    }

    /**
     * Converts and returns the number to a negative number by setting the value with negative sign and the proper start index.
     *
     * @param startIndex New start index
     *
     * @return The new negated number
     */
    final ASTNumber negate(int startIndex) {
        // The number is changed in place and this same instance is returned, not a copy. For
        // example, "5" becomes "-5", and the start moves to the given index so the span covers the
        // sign.
        value = '-' + value;
        this.startIndex = startIndex;
        return this;
    }

    @Override
    protected final void format(IFormatterContext fc) {
        // no other element
    }
}
