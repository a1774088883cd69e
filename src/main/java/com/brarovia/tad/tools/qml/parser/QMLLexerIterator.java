package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.internal.QMLLexer;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Turns lexer output into a gap-free QMLToken stream. Text the lexer skipped or reported an error
 * on becomes an ERROR token ahead of the next real token. remove is unsupported.
 */
public final class QMLLexerIterator implements Iterator<QMLToken> {

    private final QMLLexer lexer;
    private boolean        buffered    = false;
    /**
     * This is a one-element array so the lexer subclass's error hook can set the flag that
     * buffer() reads.
     */
    private final boolean  error[]     = new boolean[1];
    /**
     * Holds at most one ERROR token and one real token per lexer call.
     */
    private final QMLToken relTokens[] = new QMLToken[2];
    private int            relTokenStart;
    private int            relTokenEnd;
    /**
     * End offset of the text covered by the last emitted token. A new token starting anywhere else
     * means there is a gap.
     */
    private int            lastOffset     = 0;
    /**
     * The four most recently returned tokens, oldest first.
     */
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
                // This only records the error. The affected range is emitted as an ERROR token on
                // the next buffer() call.
                QMLLexerIterator.this.error[0] = true;
            }
        };
    }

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
        // This is also false after EOF with no trailing gap. In that case buffer() adds nothing
        // and stays marked buffered, so the lexer is not polled again.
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
            // The lexer is polled again only after every buffered token of this batch has been
            // returned.
            this.buffered = this.relTokenStart < this.relTokenEnd;
            pushLastToken (ret);
            return ret;
        }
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

    /**
     * Fetches one lexer token and converts it into up to two QMLTokens, in text order.
     */
    private void
    buffer() {
        if (!this.buffered) {
            this.buffered = true;
            this.relTokenStart = this.relTokenEnd = 0;
            final CommonToken lexerToken = (CommonToken) this.lexer.nextToken();
            if (lexerToken == null) {
                throw new IllegalStateException("Null token returned from QML lexer: Last offset: " + this.lastOffset); //$NON-NLS-1$
            }
            int errorLength;
            final int startOffset = lexerToken.getStartIndex();
            int endOffset = lexerToken.getStopIndex();
            final int lexerTokenType = lexerToken.getType();
            final boolean notEOFToken = lexerTokenType != Token.EOF;
            if (notEOFToken) {
                // The stop index is inclusive, so this makes it exclusive. The EOF token is never
                // emitted itself.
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
                // A token starting before the end of the previous one would break offset order, so
                // it is rejected.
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
            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
            case 22:
            case 24:
            case 30:
            case 33:
            case 34:
            case 36:
            case 45:
            case 59:
            case 60:
            case 67:
            case 70:
            case 103:
            case 108:
            case 111:
            case 112:
            case 115:
            case 116:
            case 117:
            case 118:
            case 122:
            case 124:
            case 125:
            case 129:
            case 130:
            case 167:
            case 177:
            case 178:
            case 179:
            case 180:
            case 181:
            case 182:
            case 183:
            case 184:
            case 190:
            case 191:
            case 214:
            case 215:
                return QMLTokenType.OPERATOR;

            case 6:
            case 9:
            case 13:
            case 14:
            case 20:
            case 21:
            case 23:
            case 25:
            case 26:
            case 28:
            case 29:
            case 31:
            case 32:
            case 35:
            case 37:
            case 42:
            case 43:
            case 51:
            case 53:
            case 54:
            case 57:
            case 64:
            case 65:
            case 66:
            case 68:
            case 69:
            case 123:
            case 126:
            case 128:
            case 137:
            case 139:
            case 140:
            case 142:
            case 170:
            case 171:
            case 172:
            case 185:
            case 189:
            case 192:
            case 198:
            case 199:
            case 200:
            case 201:
            case 202:
            case 204:
            case 207:
            case 208:
            case 209:
            case 211:
            case 212:
                return QMLTokenType.KEYWORD;

            case 41:
            case 63:
            case 133:
                return QMLTokenType.NUMBER;

            case 72:
                return QMLTokenType.OTHERS;

            case 104:
            case 105:
            case 109:
            case 168:
            case 169:
            case 173:
                return QMLTokenType.BRACE;

            case 119:
            case 194:
                return QMLTokenType.COMMENT;

            case 196:
                return QMLTokenType.STRING;

            default:
        }

        // Any type not listed above is treated as whitespace.
        return QMLTokenType.WHITESPACE;
    }

    private void pushLastToken (final QMLToken tok)
    {
    	// Shifts left by one, dropping the oldest token, then stores the newest token last.
    	for (int i = 0; i < 3; i++) {
    		this.lastTokens [i] = this.lastTokens [i+1];
    	}
    	this.lastTokens [3] = tok;
    }
}
