package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * Builds the source text of detached elements to be inserted at an offset of the document. All
 * indices are document offsets: the first char written is at the offset given to the constructor.
 * <p>
 * The comments of the elements are written again. A comment is written before the first token or
 * child whose old (parse-time) position follows it, and at the latest by
 * {@link #appendRemainingComments(ASTElement)}. A comment not yet written has no context, since
 * its subtree was detached; writing it sets the context, so each comment is written once.
 */
final class SourceBuilder {

	private final int offset;
	private final StringBuilder source = new StringBuilder();

	SourceBuilder(final int offset) {
		this.offset = offset;
	}

	/**
	 * @return the index where the text starts
	 */
	int append(final String text) {
		final int index = getIndex();
		source.append(text);
		return index;
	}

	/**
	 * @return the index of the char
	 */
	int append(final char ch) {
		final int index = getIndex();
		source.append(ch);
		return index;
	}

	/**
	 * Writes the literal: the escaped value between the quotes.
	 * @return the index where the literal starts
	 */
	int appendStringLiteral(final String value, final char quote) {
		final int index = append(quote);
		source.append(value).append(quote);
		return index;
	}

	/**
	 * @return the index after the last char written
	 */
	int getIndex() {
		return offset + source.length();
	}

	/**
	 * @return the index after the last char written that is not whitespace
	 */
	int getTrimmedIndex() {
		int length = source.length();
		while (length > 0 && source.charAt(length - 1) <= ' ')
			length--;
		return offset + length;
	}

	/**
	 * Removes the trailing whitespace.
	 * @return the index after the last char
	 */
	int trim() {
		source.setLength(getTrimmedIndex() - offset);
		return getIndex();
	}

	boolean endsWithEOL() {
		final int length = source.length();
		return length > 0 && (source.charAt(length - 1) == '\n' || source.charAt(length - 1) == '\r');
	}

	String getSource() {
		return source.toString();
	}

	int getOffset() {
		return offset;
	}

	int getLength() {
		return source.length();
	}

	/**
	 * Writes the comments that precede the owner: those of its parent lying before it, then its own
	 * lying at or before its start. It is called once the owner has its context, before its start
	 * is recorded.
	 */
	void appendComments(final ASTElement owner) {
		final int start = owner.getStartCharIndex();
		if (owner.parent != null)
			appendComments(owner.parent, start, null, owner.getContext());
		appendComments(owner, start + 1, null, owner.getContext());
	}

	/**
	 * Writes the owner's comments lying before the old index of a token.
	 */
	void appendComments(final ASTElement owner, final int oldTokenIndex) {
		appendComments(owner, oldTokenIndex, null, owner.getContext());
	}

	/**
	 * Writes the comments of the item's parent that lie before the item and have the position.
	 */
	void appendComments(final ASTElement item, final ASTComment.Position position) {
		final ASTElement container = item.parent;
		if (container != null)
			appendComments(container, item.getStartCharIndex(), position, container.getContext());
	}

	/**
	 * Writes all of the owner's comments not written yet.
	 */
	void appendRemainingComments(final ASTElement owner) {
		appendComments(owner, Integer.MAX_VALUE, null, owner.getContext());
	}

	private void appendComments(final ASTElement owner, final int before, final ASTComment.Position position,
			final IQMLParserContext ctx) {
		if (owner.extras == null)
			return;
		// The comments not written yet keep their old starts, in ascending order.
		for (int i = 0; i < owner.extras.size(); i++) {
			final ASTExtra extra = owner.extras.get(i);
			if (!(extra instanceof ASTComment) || extra.getContext() != null)
				continue;
			if (extra.getStartCharIndex() >= before)
				return;
			if (position == null || ((ASTComment) extra).getPosition() == position)
				extra.toSource(ctx, this);
		}
	}
}
