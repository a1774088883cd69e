/*
 * Declares the formatting context a QML formatter works against. The nested Space enum turns a
 * kind of whitespace gap into literal text, using whether a semicolon is present, the number of
 * line delimiters required and the current indent level and indent string. The interface methods
 * expose the formatted text, an indent level that can be raised or lowered, and several resolve
 * overloads that apply a Space to a gap given by offsets, delimiters, lengths or AST elements.
 */
package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

public interface IFormatterContext {

	@SuppressWarnings("javadoc")
	public static enum Space {
		/**
		 * The first flag feeds isEmpty and the second feeds hasSpecialChar; only NONE and
		 * KEEP_SEMIC_NONE are empty, and only the SEMIC variants plus KEEP_SEMIC_NONE take part in
		 * semicolon handling.
		 */
		NONE(true, false),
		KEEP_SEMIC_NONE(true, true),
		SINGLE_SPACE(false, false),
		SEMIC_SINGLE_SPACE(false, true),
		/**
		 * These three SINGLE_SPACE variants share flags but differ in createSpaceText: SEMIC
		 * always writes a semicolon, KEEP_SEMIC writes one only when hasSemic is true, and
		 * OPT_SEMIC never does.
		 */
		KEEP_SEMIC_SINGLE_SPACE(false, true),
		OPT_SEMIC_SINGLE_SPACE(false, true),
		KEEP_SEMIC_NEW_LINE(false, true),
		KEEP_SEMIC_NEW_LINE_WITH_UNINDENT(false, true),
		OPT_SEMIC_NEW_LINE(false, true),
		OPT_SEMIC_NEW_LINE_WITH_UNINDENT(false, true),
		/** Add a new line for this space */
		NEW_LINE(false, false),
		/** Add a new line with unindent */
		NEW_LINE_WITH_UNINDENT(false, false),
		DOUBLE_NEW_LINE(false, false);

		private final boolean empty;

		private final boolean semicAsWS;

		Space(final boolean empty, final boolean semicAsWS) {
			this.empty = empty;
			this.semicAsWS = semicAsWS;
		}

		public boolean isEmpty() {
			return this.empty;
		}

		/** We have to do the semicolon treatments */
		public boolean hasSpecialChar() {
			return this.semicAsWS;
		}

		public char getSpecialChar() {
			return ';';
		}

		/**
		 * The result depends on the kind: NONE-style kinds never indent, SINGLE_SPACE-style kinds
		 * give a blank unless lines are needed, and NEW_LINE-style kinds emit needLineCount
		 * delimiters plus indentation. For example, SINGLE_SPACE with needLineCount 2, delimiter
		 * "\n", indentLevel 1 and indent "\t" gives "\n\n\t", while needLineCount 0 with
		 * oneNewLineConsumed false gives " ".
		 */
		public String createSpaceText(final boolean hasSemic, final boolean oneNewLineConsumed,
				final int needLineCount, final String lineDelimiter, final int indentLevel,
				final String indentString) {
			final String rc;
			switch (this) {
				case NONE:
					// Indent level 0 means only line delimiters are written, so with needLineCount
					// 0 the gap becomes empty text.
					rc = this.createNewLineIndentString(false, needLineCount, lineDelimiter, 0, indentString);
					break;
				case KEEP_SEMIC_NONE:
					rc = this.createNewLineIndentString(hasSemic, needLineCount, lineDelimiter, 0, indentString);
					break;
				case SINGLE_SPACE:
					// oneNewLineConsumed forces the line-break path even when no extra lines are
					// requested; needLineCount 0 then yields just the indentation.
					if (needLineCount > 0 || oneNewLineConsumed) {
						rc = this.createNewLineIndentString(false, needLineCount, lineDelimiter, indentLevel,
								indentString);
					} else {
						rc = " ";
					}
					break;
				case SEMIC_SINGLE_SPACE:
					if (needLineCount > 0 || oneNewLineConsumed) {
						rc = this.createNewLineIndentString(true, needLineCount, lineDelimiter, indentLevel,
								indentString);
					} else {
						rc = "; ";
					}
					break;
				case KEEP_SEMIC_SINGLE_SPACE:
					if (hasSemic) {
						rc = "; ";
					} else {
						// Without a semicolon the result is a blank followed by needLineCount
						// delimiters and no indentation; with a semicolon the line count is
						// ignored.
						rc = new StringBuilder(" ").append(
								this.createNewLineIndentString(false, needLineCount, lineDelimiter, 0, indentString))
								.toString();
					}
					break;
				case OPT_SEMIC_SINGLE_SPACE:
					// hasSemic and needLineCount are both ignored here, so any semicolon at this
					// gap is not reproduced.
					rc = " ";
					break;
				case KEEP_SEMIC_NEW_LINE:
					rc = this.createNewLineIndentString(hasSemic, needLineCount, lineDelimiter, indentLevel,
							indentString);
					break;
				case KEEP_SEMIC_NEW_LINE_WITH_UNINDENT:
					// Unindent variants pass indentLevel - 1; at level 0 this becomes -1, which
					// createNewLineIndentString treats as no indentation.
					rc = this.createNewLineIndentString(hasSemic, needLineCount, lineDelimiter, indentLevel - 1,
							indentString);
					break;
				case OPT_SEMIC_NEW_LINE:
					rc = this.createNewLineIndentString(false, needLineCount, lineDelimiter, indentLevel,
							indentString);
					break;
				case OPT_SEMIC_NEW_LINE_WITH_UNINDENT:
					rc = this.createNewLineIndentString(false, needLineCount, lineDelimiter, indentLevel - 1,
							indentString);
					break;
				case NEW_LINE:
					rc = this.createNewLineIndentString(false, needLineCount, lineDelimiter, indentLevel,
							indentString);
					break;
				case NEW_LINE_WITH_UNINDENT:
					rc = this.createNewLineIndentString(false, needLineCount, lineDelimiter, indentLevel - 1,
							indentString);
					break;
				case DOUBLE_NEW_LINE:
					// The number of lines comes only from needLineCount, so for equal arguments
					// this produces the same text as NEW_LINE.
					rc = this.createNewLineIndentString(false, needLineCount, lineDelimiter, indentLevel,
							indentString);
					break;
				default:
					throw new IllegalStateException(new StringBuilder("Unknown space type: ").append(this).toString());
			}
			return rc;
		}

		/**
		 * Maps each semicolon-handling kind to the plain kind with the same layout, for example
		 * KEEP_SEMIC_NEW_LINE to NEW_LINE; kinds without semicolon handling return themselves.
		 */
		public Space getNonSemicVariant() {
			switch (this) {
				case KEEP_SEMIC_NONE:
					return NONE;
				case SEMIC_SINGLE_SPACE:
				case KEEP_SEMIC_SINGLE_SPACE:
				case OPT_SEMIC_SINGLE_SPACE:
					return SINGLE_SPACE;
				case KEEP_SEMIC_NEW_LINE:
				case OPT_SEMIC_NEW_LINE:
					return NEW_LINE;
				case KEEP_SEMIC_NEW_LINE_WITH_UNINDENT:
				case OPT_SEMIC_NEW_LINE_WITH_UNINDENT:
					return NEW_LINE_WITH_UNINDENT;
				default:
					return this;
			}
		}

		/**
		 * Turns single-space kinds into their line-break form. SEMIC_SINGLE_SPACE maps to NEW_LINE
		 * and so loses its semicolon, while the KEEP and OPT variants keep their semicolon
		 * behaviour.
		 */
		public Space getNewLineFromSpaceVariant() {
			switch (this) {
				case SINGLE_SPACE:
					return NEW_LINE;
				case SEMIC_SINGLE_SPACE:
					return NEW_LINE;
				case KEEP_SEMIC_SINGLE_SPACE:
					return KEEP_SEMIC_NEW_LINE;
				case OPT_SEMIC_SINGLE_SPACE:
					return OPT_SEMIC_NEW_LINE;
				default:
					return this;
			}
		}

		private String createNewLineIndentString(final boolean insertSemiColon, final int newLineCount,
				final String lineDelimiter, final int indentLevel, final String indentString) {
			// The capacity is the exact output length; Math.max keeps a negative indent level from
			// shrinking it, and the indent loop below then simply runs zero times.
			final StringBuilder sb = new StringBuilder((insertSemiColon ? 1 : 0) + newLineCount
					* lineDelimiter.length() + Math.max(0, indentLevel) * indentString.length());
			if (insertSemiColon) {
				sb.append(";");
			}

			for (int i = 0; i < newLineCount; ++i) {
				sb.append(lineDelimiter);
			}
			for (int i = 0; i < indentLevel; ++i) {
				sb.append(indentString);
			}
			return sb.toString();
		}
	}

	public abstract String getText();

	public abstract void setPurpose(final String purpose);

	public abstract int getIndent();

	public abstract String getIndentString();

	public abstract void incrementIndent();

	public abstract void decrementIndent();

	public abstract void resolve(final int offset, final int length, final Space space);

	public abstract void resolve(final int offset, final String delim, final int length, final Space space);

	public abstract void resolve(final int offset, final String delim, final ASTElement next, final Space space);

	public abstract void resolve(final ASTElement previous, final int length, final Space space);

	public abstract void resolve(final ASTElement previous, final ASTElement next, final Space space);

	public abstract void resolve(final ASTElement prev);

	public abstract int getIndentCharLength();

	public abstract int getTabLength();

	public abstract int countSpacesAndTabs(final String ws);

	public abstract int countLastSpacesAndTabs(final String ws);

}
