/*
 * Wraps the generated ANTLR QML lexer as an iterator of QMLToken spans that together cover the
 * input, with each lexer type mapped to a coarse category. Every hasNext or next call first runs
 * buffer, which pulls one lexer token and stores up to two results in relTokens. The first is an
 * ERROR span covering any characters skipped since lastOffset, or following a reported recognition
 * error, and the second is the lexed token itself. next hands these out in order and clears
 * buffered once the batch is used up, so the following call lexes again. At EOF no token is added,
 * so unless an error span is pending hasNext becomes false.
 */
package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.internal.QMLLexer;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

public final class QMLLexerIterator implements Iterator<QMLToken> {

    /**
     * Anonymous lexer subclass whose error callback only raises the error flag instead of
     * reporting.
     */
    private final QMLLexer lexer;
    /**
     * True while relTokens holds the current batch, or after a lexing step produced nothing; it
     * stops buffer from pulling another lexer token.
     */
    private boolean        buffered    = false;
    /**
     * Raised by the lexer's error callback and cleared by buffer when the matching ERROR span is
     * created.
     */
    private final boolean  error[]     = new boolean[1];
    /**
     * Holds at most two entries per lexing step, the optional error span and then the token; the
     * unread entries are those from relTokenStart up to, but not including, relTokenEnd.
     */
    private final QMLToken relTokens[] = new QMLToken[2];
    private int            relTokenStart;
    private int            relTokenEnd;
    /**
     * Exclusive end offset of the last span produced; a lexer token starting anywhere else means
     * characters were skipped.
     */
    private int            lastOffset     = 0;
    private final QMLToken lastTokens []  = new QMLToken [4];

    public QMLLexerIterator(final String content) {
        QMLLexerIterator.this.relTokenEnd = QMLLexerIterator.this.relTokenStart = 0;
        this.lexer = new QMLLexer(new ANTLRStringStream(content)) {
            /*
             * @see
             * org.antlr.runtime.BaseRecognizer#displayRecognitionError(java.lang.String[],
             * org.antlr.runtime.RecognitionException)
             */
            @Override
            public void
            displayRecognitionError(final String[] tokenNames,
                                    final RecognitionException e) {
                // Nothing is reported here; the flag makes buffer emit an ERROR span before the
                // next token.
                QMLLexerIterator.this.error[0] = true;
            }
        };
    }

    /**
     * Returns the lexer and the batch state to their constructed values, so iteration starts again
     * at offset 0 with no pending error.
     */
    public void
    reset() {
        this.lexer.reset();
        this.error[0] = false;
        this.buffered = false;
        this.relTokens[0] = this.relTokens[1] = null;
        this.relTokenStart = this.relTokenEnd = this.lastOffset = 0;
    }

    @Override
    public boolean
    hasNext() {
        buffer();
        // The slot check matters because next nulls each slot it hands out.
        return this.relTokenStart < this.relTokenEnd && this.relTokens[this.relTokenStart] != null;
    }

    @Override
    public QMLToken
    next() {
        buffer();
        if (this.relTokenStart < this.relTokenEnd) {
            final QMLToken ret = this.relTokens[this.relTokenStart];
            this.relTokens[this.relTokenStart] = null;
            this.relTokenStart++;
            // While the second token of a batch is still unread, buffered stays true; once the
            // batch is used up it becomes false so the next call lexes again.
            this.buffered = this.relTokenStart < this.relTokenEnd;
            pushLastToken (ret);
            return ret;
        }
        // This is reached only when buffer produced nothing, which happens at EOF without a
        // pending error span.
        throw new NoSuchElementException();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    @Override
    public void
    remove() {
        throw new UnsupportedOperationException();
    }

    private void
    buffer() {
        if (!this.buffered) {
            this.buffered = true;
            this.relTokenStart = this.relTokenEnd = 0;
            // Cast to CommonToken because the character start and stop indexes used below are read
            // from it.
            final CommonToken lexerToken = (CommonToken) this.lexer.nextToken();
            if (lexerToken == null) {
                throw new IllegalStateException("Null token returned from QML lexer: Last offset: " + this.lastOffset); //$NON-NLS-1$
            }
            int errorLength;
            final int startOffset = lexerToken.getStartIndex();
            // ANTLR stop indexes are inclusive, so non-EOF tokens get +1 to make the end
            // exclusive. For example, a two-character identifier at 5 has stop 6, giving endOffset
            // 7 and length 2.
            int endOffset = lexerToken.getStopIndex();
            final int lexerTokenType = lexerToken.getType();
            final boolean notEOFToken = lexerTokenType != Token.EOF;
            if (notEOFToken) {
                endOffset++;
            }
            /*
             * Handle errors.
             */
            if (this.error[0] || this.lastOffset != startOffset) {
                this.error[0] = false;
                final int errorOffset = this.lastOffset;
                errorLength = 0;
                errorLength = startOffset - this.lastOffset;
                // A token starting before the end of the previous span breaks the gap-free
                // ordering this iterator relies on, so it fails instead.
                if (errorLength < 0) {
                    throw new IllegalStateException("Invalid error-valid token length: End of last valid token: " //$NON-NLS-1$
                            + this.lastOffset + ", New valid token start offset: " + startOffset); //$NON-NLS-1$
                }
                this.relTokens[this.relTokenEnd++] = new QMLToken(errorOffset, errorLength, QMLTokenType.ERROR);
                this.lastOffset = lexerToken.getStartIndex();
            }
            /*
             * Handle source parts.
             */
            if (notEOFToken) {
                // EOF adds no span, so lastOffset stays at the end of the last real token.
                this.relTokens[this.relTokenEnd++] = new QMLToken(startOffset, endOffset - startOffset,
                		convertType(lexerTokenType, lexerToken.getText()));
                this.lastOffset = endOffset;

            }
        }
    }

    private QMLTokenType
    convertType(final int lexerTokenType, final String lexerTokenText) {
        // Maps the grammar's token types to highlighting categories
        switch (lexerTokenType) {
            case QMLLexer.ADD:
            case QMLLexer.ADDASS:
            case QMLLexer.AND:
            case QMLLexer.ANDASS:
            case QMLLexer.ASSIGN:
            case QMLLexer.COLON:
            case QMLLexer.COMMA:
            case QMLLexer.DEC:
            case QMLLexer.DIV:
            case QMLLexer.DIVASS:
            case QMLLexer.DOT:
            case QMLLexer.EQ:
            case QMLLexer.GT:
            case QMLLexer.GTE:
            case QMLLexer.INC:
            case QMLLexer.INV:
            case QMLLexer.LAND:
            case QMLLexer.LOR:
            case QMLLexer.LT:
            case QMLLexer.LTE:
            case QMLLexer.MOD:
            case QMLLexer.MODASS:
            case QMLLexer.MUL:
            case QMLLexer.MULASS:
            case QMLLexer.NEQ:
            case QMLLexer.NOT:
            case QMLLexer.NSAME:
            case QMLLexer.OR:
            case QMLLexer.ORASS:
            case QMLLexer.QUE:
            case QMLLexer.SAME:
            case QMLLexer.SEMIC:
            case QMLLexer.SHL:
            case QMLLexer.SHLASS:
            case QMLLexer.SHR:
            case QMLLexer.SHRASS:
            case QMLLexer.SHU:
            case QMLLexer.SHUASS:
            case QMLLexer.SUB:
            case QMLLexer.SUBASS:
            case QMLLexer.XOR:
            case QMLLexer.XORASS:
                return QMLTokenType.OPERATOR;

            case QMLLexer.ALIAS:
            case QMLLexer.AS:
            case QMLLexer.BOOL:
            case QMLLexer.BREAK:
            case QMLLexer.CASE:
            case QMLLexer.CATCH:
            case QMLLexer.COLOR:
            case QMLLexer.CONST:
            case QMLLexer.CONTINUE:
            case QMLLexer.DATE:
            case QMLLexer.DEBUGGER:
            case QMLLexer.DEFAULT:
            case QMLLexer.DELETE:
            case QMLLexer.DO:
            case QMLLexer.DOUBLE:
            case QMLLexer.ELSE:
            case QMLLexer.ENUMERATION:
            case QMLLexer.FALSE:
            case QMLLexer.FINALLY:
            case QMLLexer.FOR:
            case QMLLexer.FUNCTION:
            case QMLLexer.IF:
            case QMLLexer.IMPORT:
            case QMLLexer.IN:
            case QMLLexer.INSTANCEOF:
            case QMLLexer.INT:
            case QMLLexer.NEW:
            case QMLLexer.NULL:
            case QMLLexer.ON:
            case QMLLexer.POINT:
            case QMLLexer.PRAGMA:
            case QMLLexer.PROPERTY:
            case QMLLexer.PUBLIC:
            case QMLLexer.READONLY:
            case QMLLexer.REAL:
            case QMLLexer.RETURN:
            case QMLLexer.SIGNAL:
            case QMLLexer.STRING:
            case QMLLexer.SWITCH:
            case QMLLexer.THIS:
            case QMLLexer.THROW:
            case QMLLexer.TRUE:
            case QMLLexer.TRY:
            case QMLLexer.TYPEOF:
            case QMLLexer.URL:
            case QMLLexer.VAR:
            case QMLLexer.VARIANT:
            case QMLLexer.VOID:
            case QMLLexer.WHILE:
            case QMLLexer.WITH:
                return QMLTokenType.KEYWORD;

            case QMLLexer.DecimalLiteral:
            case QMLLexer.HexIntegerLiteral:
            case QMLLexer.OctalIntegerLiteral:
                return QMLTokenType.NUMBER;

            case QMLLexer.Identifier:
                return QMLTokenType.OTHERS;

            case QMLLexer.LBRACE:
            case QMLLexer.LBRACK:
            case QMLLexer.LPAREN:
            case QMLLexer.RBRACE:
            case QMLLexer.RBRACK:
            case QMLLexer.RPAREN:
                return QMLTokenType.BRACE;

            case QMLLexer.MultiLineComment:
            case QMLLexer.SingleLineComment:
                return QMLTokenType.COMMENT;

            case QMLLexer.StringLiteral:
                return QMLTokenType.STRING;

            // Every token type not listed above falls through to WHITESPACE.
            default:
        }

        return QMLTokenType.WHITESPACE;
    }

    private void pushLastToken (final QMLToken tok)
    {
    	for (int i = 0; i < 3; i++) {
    		this.lastTokens [i] = this.lastTokens [i+1];
    	}
    	this.lastTokens [3] = tok;
    }
}
