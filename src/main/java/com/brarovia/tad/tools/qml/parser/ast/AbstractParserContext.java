package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * Base of the parser contexts outside an editor: no access locks, "\n" as line delimiter and a
 * new identity object for each call of {@link #createIdentity()}. Subclasses provide the text;
 * {@link #applyEdits} does nothing here, so a context whose text can change must override it.
 */
public abstract class AbstractParserContext implements IQMLParserContext {

	private static final class Identity implements IIdentity {
	}

	private QMLParser parser;

	/**
	 * Keeps the parser: it is replaced by the next {@link #setParser(QMLParser)}.
	 */
	@Override
	public void reset() {
	}

	@Override
	public QMLParser getParser() {
		return parser;
	}

	@Override
	public void setParser(final QMLParser parser) {
		this.parser = parser;
	}

	@Override
	public void assertReadAccess() {
	}

	@Override
	public void assertWriteAccess() {
	}

	@Override
	public void assertUpdateAccess() {
	}

	@Override
	public IIdentity createIdentity() {
		return new Identity();
	}

	@Override
	public String getDefaultLineDelimiter() {
		return "\n";
	}

	/**
	 * Does nothing: the text of this context cannot change.
	 */
	@Override
	public void applyEdits(final List<DocumentEdit> edits, final List<Object> oldIdentities, final List<ASTElement> newRoots) {
	}

	/**
	 * Does nothing: this context does not know the tree.
	 */
	@Override
	public void validateTextInSyncWithAST() {
	}
}
