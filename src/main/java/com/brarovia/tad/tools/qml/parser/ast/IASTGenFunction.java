/*
 * Exposes a function's name, its parameters as simple names, and its block body.
 */
package com.brarovia.tad.tools.qml.parser.ast;

public interface IASTGenFunction {
	ASTSimpleName getName();
	ASTList<ASTSimpleName> getParameterList();
	ASTBlock getBody();
}
