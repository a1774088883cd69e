package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * Binds the AST to the document it was parsed from: the text, the edits of the text, the
 * identities and the access locks.
 */
public interface IQMLParserContext {

	/**
	 * Called before the text is parsed again after a failed attempt.
	 */
	void reset();

	/**
	 * @return the parser set by {@link #setParser(QMLParser)}
	 */
	QMLParser getParser();

	void setParser(QMLParser parser);

	void assertReadAccess();

	void assertWriteAccess();

	void assertUpdateAccess();

	/**
	 * @return a new identity, never null
	 */
	IIdentity createIdentity();

	String getDefaultLineDelimiter();

	/**
	 * @return the document text, or null if there is none
	 */
	String getText();

	/**
	 * Applies the edits to the document text.
	 * @param edits edits in ascending offset order
	 * @param oldIdentities identities of the removed elements, or null
	 * @param newRoots roots of the inserted subtrees, or null
	 */
	void applyEdits(List<DocumentEdit> edits, List<Object> oldIdentities, List<ASTElement> newRoots);

	/**
	 * Called after each edit of the tree, to check that the text and the tree still agree.
	 */
	void validateTextInSyncWithAST();
}
