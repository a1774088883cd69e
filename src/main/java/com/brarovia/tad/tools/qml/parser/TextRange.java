package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

/**
 * Immutable offset and length pair. Equality and hash use only these two values.
 */
public final class TextRange {

	/**
	 * Offset 0, length 0.
	 */
	public static final TextRange EMPTY = forOffsetLength(0, 0);

	private final int offset;

	private final int length;

	private TextRange(final int offset, final int length) {
		this.offset = offset;
		this.length = length;
	}

	public int getOffset() {
		return this.offset;
	}

	public int getLength() {
		return this.length;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TextRange)) {
			return false;
		}
		final TextRange other = (TextRange) obj;
		if (this.offset != other.offset || this.length != other.length) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int hash = 23;
		// Example: offset 1 and length 2 give (23 * 31 + 1) * 31 + 2 = 22136.
		hash = hash * 31 + this.offset;
		hash = hash * 31 + this.length;
		return hash;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return new StringBuilder("TextRange:[").append(this.offset).append(",").append(this.length).append("]").toString();
	}

	/**
	 * Creates a text range for the given AST node.
	 *
	 * @param astElement
	 *		  the AST node for which the range is to be created
	 * @return the text range, or null if no node is given
	 */
	public static TextRange forASTElement(final ASTElement astElement) {
		if (astElement != null) {
			// The length is stop minus start as the element reports them, so start 5 and stop 9
			// give TextRange(5, 4).
			final int start = astElement.getStartCharIndex();
			final int stop = astElement.getStopCharIndex();

			return new TextRange(start, stop - start);
		}
		return null;
	}

	/**
	 * Creates a text range for the given offset and length
	 *
	 * @param offset
	 *		  text offset
	 * @param length
	 *		  text length
	 * @return the text range
	 */
	public static TextRange forOffsetLength(final int offset, final int length) {
		return new TextRange(offset, length);
	}
}
