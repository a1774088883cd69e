package com.brarovia.tad.tools.qml.parser;

/**
 * Immutable replacement of the text range [offset, offset + length) by a text. Equality and hash
 * use all three values.
 */
public final class DocumentEdit {

	private final int offset;

	private final int length;

	private final String text;

	public DocumentEdit(final int offset, final int length, final String text) {
		this.offset = offset;
		this.length = length;
		this.text = text;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	/**
	 * @return the exclusive end of the replaced range
	 */
	public int getEnd() {
		return offset + length;
	}

	public String getText() {
		return text;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof DocumentEdit)) {
			return false;
		}
		final DocumentEdit other = (DocumentEdit) obj;
		return offset == other.offset && length == other.length && text.equals(other.text);
	}

	@Override
	public int hashCode() {
		return (offset * 31 + length) * 31 + text.hashCode();
	}
}
