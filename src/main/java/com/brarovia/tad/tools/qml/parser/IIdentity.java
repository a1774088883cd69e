package com.brarovia.tad.tools.qml.parser;

/**
 * Opaque identity of an AST element. It is kept across re-parses, so that a client can tell which
 * new element stands for which old one. Identities are compared by reference.
 * @see IQMLParserContext#createIdentity()
 */
public interface IIdentity {
}
