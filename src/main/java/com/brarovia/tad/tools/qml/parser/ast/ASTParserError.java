package com.brarovia.tad.tools.qml.parser.ast;

/**
 * A syntax error found while parsing: the char range [start, end) and the message.
 */
public final class ASTParserError {

	private final int start;

	private final int end;

	private final String message;

	public ASTParserError(final int start, final int end, final String message) {
		this.start = start;
		this.end = end;
		this.message = message;
	}

	public int getStart() {
		return start;
	}

	/**
	 * @return the exclusive end
	 */
	public int getEnd() {
		return end;
	}

	public String getMessage() {
		return message;
	}
}
