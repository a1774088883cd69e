/*
 * Parser context over a StringBuilder that is kept, not copied: getText returns a snapshot of it,
 * and applyEdits rewrites it in place.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;

import java.util.List;

public final class StringBuilderParserContext extends AbstractParserContext {

	private final StringBuilder content;
	
	public StringBuilderParserContext(StringBuilder sb) {
		content = sb;
	}
	
	@Override
	public String getText() {
		return content.toString();
	}
	
	@Override
	public void applyEdits(List<DocumentEdit> edits, List<Object> oldIdentities, List<ASTElement> newRoots) {
		// Edits run from last to first so that, when they are in ascending offset order, replacing
		// one never shifts the offsets of earlier ones.
		for (int i = edits.size() - 1; i >= 0; i--) {
			DocumentEdit de = edits.get(i);
			content.replace(de.getOffset(), de.getEnd(), de.getText());
		}
	}
}
