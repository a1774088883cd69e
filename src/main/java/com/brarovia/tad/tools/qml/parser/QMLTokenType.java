package com.brarovia.tad.tools.qml.parser;

/**
 * Highlighting category of a QMLToken.
 */
public enum QMLTokenType {
    ERROR, OPERATOR, KEYWORD, NUMBER, OTHERS, BRACE, COMMENT, STRING, WHITESPACE
}
