package com.brarovia.tad.tools.qml.parser;

/**
 * A range of the text and its highlighting category, as QMLLexerIterator returns them.
 */
public final class QMLToken {

    private final int          offset;
    private final int          length;
    private final QMLTokenType type;

    public QMLToken(final int offset, final int length, final QMLTokenType type) {
        this.offset = offset;
        this.length = length;
        this.type = type;
    }

    public int
    getOffset() {
        return this.offset;
    }

    public int
    getLength() {
        return this.length;
    }

    public QMLTokenType
    getType() {
        return this.type;
    }
}
