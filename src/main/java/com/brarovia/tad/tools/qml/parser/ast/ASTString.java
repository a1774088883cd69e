package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * A string literal. value keeps the escaped text without its quotes, and quoteChar records which
 * quote surrounds it.
 */
public final class ASTString extends ASTExpression {

    private static final char DOUBLE_QUOTE = '"';
    private static final char SINGLE_QUOTE = '\'';
    private static final char DEFAULT_QUOTE = DOUBLE_QUOTE;

    /**
     * Text of the string literal between the quotes, as it appears in the
     * source (escape sequences are kept as written).
     */
    private String value;

    /**
     * Quote character of the literal. During the parsing phase it is taken
     * from the first character of the token.
     */
    private char quoteChar;

    @Override
    public final boolean accept(final ASTVisitor visitor) {
        assertReadAccess();
        switch (visitor.visit(this)) {
        case SKIP:
            return false;

        case ABORT:
            return true;
        }
        // Visit children
        int errorIndex = acceptErrors(visitor, null, 0);

        if (errorIndex < 0) {   // error is returned by accept
            return true;
        }
        return false;
    }// close accept

    public String getValue() {
        assertReadAccess();
        return value;
    }// close getValue

    public char getQuote() {
        assertReadAccess();
        return quoteChar;
    }// close getQuote

    @Override
    public ASTString duplicate() {
        assertReadAccess();
        return new ASTString(this);
    }// close duplicate

    public int getFirstCharInQuotesIndex() {
        assertReadAccess();
        // The opening quote is skipped only when the source really has one there. For example,
        // "ab" spanning 10..14 gives 11.
        if (startIndex < stopIndex && ctx.getText().charAt(startIndex) == quoteChar) {
            return startIndex + 1;// String open quote index + 1
        }// close if
        return startIndex;
    }// close getFirstCharInQuotesIndex

    public int getLastCharInQuotesIndex() {
        assertReadAccess();
        // For the same "ab" at 10..14 this gives 13, the exclusive end of the content. An unclosed
        // literal has no closing quote, so stopIndex itself is returned.
        if (startIndex + 1 < stopIndex && ctx.getText().charAt(stopIndex - 1) == quoteChar) {
            return stopIndex  - 1;// String close quote index - 1
        }// close if
        return stopIndex;
    }// close getLastCharInQuotesIndex

    /**
     * Creates a syntax tree for a string literal.
     * The value is written between the quotes as given, so it should already be
     * escaped (see {@link #encode(String, char)}) and SHOULD NOT BE QUOTED.
     * @throws IllegalArgumentException if the quote character is not valid.
     */
    public ASTString(String value, char quoteChar) {
        // value is written between the quotes unchanged; valueOf is the way to pass raw, unescaped
        // text.
        super(null, QMLParser.QML_STRING);
        this.value = value;
        if (!(quoteChar == SINGLE_QUOTE || quoteChar == DOUBLE_QUOTE)) {
            throw new IllegalArgumentException("Invalid quote character: " + quoteChar);
        }// close if
        this.quoteChar = quoteChar;
    }// close ASTString

    public ASTString(String value) {
        this(value, DEFAULT_QUOTE);
    }// close ASTString

    /*package*/ ASTString(IQMLParserContext ctx) {
        super(ctx, QMLParser.QML_STRING);
    }// close ASTString

    private ASTString(ASTString el) {
        super(el);
        value = el.value;
        quoteChar = el.quoteChar;
    }// close ASTString

    /*package*/ ASTString(IQMLParserContext ctx, CommonToken t) {
        this(ctx);
        setStartCharIndex(t.getStartIndex());
        // The token stop index is inclusive, so the node's exclusive stop is one past it.
        setStopCharIndex(t.getStopIndex() + 1);
        implSetValue(t);
    }// close ASTString

    /*
     * (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#appendChild(java.lang.Object)
     */
    @Override
    ASTElement appendChild(final Object child) {
        implSetValue((CommonToken)child);
        return null;
    }// end of appendChild method

    /**
     * Sets the quote character and the value from the token text.
     * @param t string literal token
     */
    private void implSetValue(CommonToken t) {
        // Token 'ab' gives quote ' and value ab. An unclosed "ab gives value ab plus an error, and
        // a lone " gives an empty value plus an error. Empty text, or text not starting with a
        // quote, leaves value and quote unchanged and only adds an error.
        String tokenText = t.getText();
        int len;
        if ((len = tokenText.length()) > 0) {
            char ch = tokenText.charAt(0);
            if (ch == SINGLE_QUOTE || ch == DOUBLE_QUOTE) {
                quoteChar = ch;
                if (len == 1 || !(quoteChar == tokenText.charAt(len - 1))) {
                    // Add the syntax error if the string is not ended with a quote
                    addExtra(new ASTError(getContext(), t, t, "Syntax error, unclosed string literal"), true);
                    value = tokenText.substring(1);
                }// close if
                else {
                    // Set value leaving aside the heading and the trailing quote chars
                    value = tokenText.substring(1, len - 1);
                }// close else
                return;
            }// close if
        }// close if
        addExtra(new ASTError(getContext(), t, t, "Syntax error, invalid string literal"), true);
    }// close implSetValue

    /*
     * (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#getValueAsString()
     */
    @Override
    final String getValueAsString() {
        return value;
    }// close getValueAsString

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
        // The dump shows the escaped value inside its quotes, e.g. "a\"b".
        tokens.add(quoteChar + value + quoteChar);
        return false;
    }// close appendDumpTokens

    @Override
    /*package*/ final void toSource(final IQMLParserContext ctx, final SourceBuilder sb) {
        startToSource(ctx, sb);
        sb.appendStringLiteral(value, quoteChar);
        stopIndex = sb.getIndex();
    }// close toSource

    /*
     * (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#integrityCheck(boolean)
     */
    @Override
    protected void integrityCheck(final boolean isStrict) {
        super.integrityCheck(isStrict);
        check(value);
        if (isStrict) {
            // In a strict check, the range must be exactly the value plus two quotes. For example,
            // value ab starting at 10 needs stop 14, which an unclosed literal fails.
            check(getStartCharIndex() + value.length() + 2 == getStopCharIndex());
        }// close if
    }// close integrityCheck

    /*
     * (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#matches(com.brarovia.tad.tools.qml.parser.ast.ASTElement)
     */
    @Override
    protected final boolean matches(ASTElement el) {
        return el instanceof ASTString;
    }// close matches

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#merge(com.brarovia.tad.tools.qml.parser.ast.ASTElement)
     */
    @Override
    protected final void merge(ASTElement el) {
        ASTString old = matches(el) ? (ASTString) el : null;
        // Merge generic properties
        super.mergeIdentity(old);
        // Cannot merge children as ASTString is a 'leaf' in source tree
    }// close merge

    /*
     * (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#format(com.brarovia.tad.tools.qml.parser.IFormatterContext)
     */
    @Override
    protected final void format(IFormatterContext fc) {
        // Nothing to do here...
        return;
    }// close format

    /**
     * Escapes the given javascript string specified with any escapes needed to be valid within a javascript literal between double quotes.
     * @param js the string that needs escaping.
     * @return the escaped representation of the string, ready for writing in a javascript literal to source code.
     */
    public static String encode(final String js) {
        return encode(js, DEFAULT_QUOTE);
    }

    public static String encode(final String s, char quoteChar) {
        if (s == null) {
            return s;
        }// close if
        final int len = s.length();
        int i;
        char ch;
        for (i = 0; i < len; ++i) {
            ch = s.charAt(i);
            if (ch < ' '            // NOSONAR
                || ch == '"'
                || ch == '\''
                || ch == '\\'
                ) {
                break;
            }// close if
        }// close for
        if (i >= len) {
            return s;
        }// close if
        final StringBuilder dst = new StringBuilder(len + 4);
        dst.append(s.substring(0, i));
        while (i < len) { //Note: this also gets through surrogate pairs intact
            ch = s.charAt(i++);
            switch (ch) {
            case '\n':
                dst.append("\\n");
                break;
            case '\r':
                dst.append("\\r");
                break;
            case '\t':
                dst.append("\\t");
                break;
            default:
                if (ch == quoteChar || ch == '\\') {
                    dst.append('\\');
                    dst.append(ch);
                }// close if
                else if (ch < ' ') {
                    dst.append("\\u00");
                    String hex = Integer.toHexString(ch);
                    // toHexString gives a single digit below 16, so 0x05 is padded to "05" while
                    // 0x1b stays "1b".
                    if (hex.length() < 2) {
                        dst.append('0');
                    }// close if
                    dst.append(hex);
                }// close else if
                else {
                    dst.append(ch);
                }// close else
            }// close switch
        }// close while
        return dst.toString();
    }// close encode

    /**
     * Resolves the escape sequences of the given string literal text.
     * @param s escaped text, may be null
     * @return the unescaped text
     */
    public static String decode(final String s) {
        if (s == null) {
            return null;
        }// close if
        // Find indexof '\\'
        final int last = s.length();
        int i = 0;
        char ch;
        // Skip viewed symbols
        do {
            if (i >= last) {
                return s;
            }// close if
            ch = s.charAt(i++);
        } while (ch != '\\');
        // Please note there is at least one '\\'
        final StringBuilder dst = new StringBuilder(last);
        // Without a backslash, s is returned unchanged. Otherwise i is stepped back so the copied
        // prefix stops just before the first backslash.
        dst.append(s.substring(0, --i));
        while (i < last) {
            ch = s.charAt(i++);
            if (ch != '\\') {
                dst.append(ch);
                continue;
            }// close if
            // '\0' remains only for a backslash at the very end of s, which is then dropped.
            char escaped = '\0';
            if (i < last) {
                switch (escaped = s.charAt(i++)) {
                    case '"':
                    case '\'':
                    case '\\':
                        dst.append(escaped);
                        continue;
                    case 'n':
                        dst.append('\n');
                        continue;
                    case 'r':
                        dst.append('\r');
                        continue;
                    case 't':
                        dst.append('\t');
                        continue;
                    case 'u': {
                        final int code = HexadecimaStringParser.parse(s, i, i + 4);
                        if (code != -1) {
                            i += 4;
                            dst.append((char)code);
                            continue;
                        }// close if
                        break;
                    }
                    case 'x': {
                        final int code = HexadecimaStringParser.parse(s, i, i + 2);
                        if (code != -1) {
                            i += 2;
                            dst.append((char)code);
                            continue;
                        }// close if
                        break;
                    }
                    default:
                        break;
                }// close switch
            }// close if
            // Unknown or malformed escape: keep the escaped character itself
            if (escaped != '\0') {
                dst.append(escaped);
            }// close if
        }// close while

        return dst.toString();
    }// close decode

    private static class HexadecimaStringParser {

        private static int hexValue(final char ch) {
            if (ch >= '0' && ch <= '9') {
                return ch - '0';
            }// close if
            else if (ch >= 'a' && ch <= 'f') {
                return 10 + (ch - 'a');
            }// close else if
            else if (ch >= 'A' && ch <= 'F') {
                return 10 + (ch - 'A');
            }// close else if
            // Parsing error
            return -1;
        }// close hexValue

        /**
         * Returns -1 if endIndex is beyond the string or if any character is not a hex digit. For
         * example, "1F" gives 31.
         */
        static int parse(final String hexDigits, int beginIndex, int endIndex) {
            int result = 0;
            int digit = 0;
            if (endIndex > hexDigits.length()) {
                return -1;
            }// close if
            for (int i = beginIndex; i < endIndex; ++i) {
                digit = HexadecimaStringParser.hexValue(hexDigits.charAt(i));
                if (digit == -1) {
                    // Parsing 'hex' error
                    return -1;
                }// close if
                result = 16 * result + digit;
            }// close for
            return result;
        }// close parse
    }// close HexadecimaStringParser

    /**
     * Obtains a ASTString from a given string.
     * @param value    String value. Please note that the string SHOULD NOT BE ESCAPED with
     *                 the encode method since it is escaped inside this method.
     * @param quoteChar Either SINGLE_QUOTE or DOUBLE_QUOTE.
     * @return New instance of the class corresponding to the given value.
     * @throws IllegalArgumentException if the quote character is not valid.
     */
    public static ASTString valueOf(String value, char quoteChar) {
        // Unlike the constructor, this escapes raw text for the chosen quote before storing it.
        return new ASTString(encode(value, quoteChar), quoteChar);
    }// close valueOf

    public static ASTString valueOf(String value) {
        return new ASTString(encode(value, DEFAULT_QUOTE), DEFAULT_QUOTE);
    }// close valueOf
}// close ASTString
