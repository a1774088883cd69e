package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.ParserTextUtils;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * {@link ASTComment} represents a single or multi-line comment.
 */
public final class ASTComment extends ASTExtra {

	public boolean isLineComment() {
		assertReadAccess();
		return isSingleLine;
	}

	@Override
	public boolean isErrorElement() {
		assertReadAccess();
		return false;
	}

	/**
	 * Returns a comment text, including start and stop comment delimiters, e.g.
	 * "//some text" or "/*some text*&#47;" string.
	 */
	public String getComment() {
		assertReadAccess();
		return text;
	}

	/**
	 * Returns a content of this comment, excluding comment start and stop delimiters,
	 * e.g. "some text" string.
	 * @see #getCommentContentStart()
	 * @see #getCommentContentEnd()
	 */
	public String getCommentContent() {
		return getComment().substring(getCommentContentStart(), getCommentContentEnd());
	}

	/**
	 * Returns start index of a content of this comment, excluding comment start delimiters.
	 * @see #getComment()
	 * @see #getCommentContentEnd()
	 */
	public int getCommentContentStart() {
		if (isSingleLine) {
			return 2;
		}

		return 2;
	}

	/**
	 * Returns the start delimiter of this comment.
	 * @see #getComment()
	 * @see #getCommentContentStart()
	 */
	public String getCommentContentStartString() {
		return getComment().substring(0, getCommentContentStart());
	}

	/**
	 * Returns end index of a content of this comment, excluding comment end delimiters.
	 * @see #getComment()
	 * @see #getCommentContentStart()
	 */
	public int getCommentContentEnd() {
		if (isSingleLine) {
			int[] srchRes = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, getComment(), 0);
			// srchRes[1] selects which delimiter matched; its length is cut from the end of the
			// text. A comment token that stops before its line end has none to cut.
			return srchRes[1] < 0 ? getComment().length() : getComment().length() - ParserTextUtils.DELIMITERS[srchRes[1]].length();
		}

		return getComment().length() - 2;
	}

	/**
	 * Returns the end delimiter of this comment.
	 * @see #getComment()
	 * @see #getCommentContentEnd()
	 */
	public String getCommentContentEndString() {
		return getComment().substring(getCommentContentEnd());
	}

	@Override
	public boolean accept(ASTVisitor visitor) {

		assertReadAccess();

		boolean traverse = true;

		switch (visitor.visit(this)) {
		case CONTINUE:
			break;
		case SKIP:
			traverse = false;
		case ABORT:
			return traverse;
		}

		if (acceptErrors(visitor, null, 0) < 0) {
			return true;
		}

		return false;
	}

	@Override
	public ASTComment duplicate() {
		return new ASTComment(this);
	}

	ASTComment(IQMLParserContext context, CommonToken t, boolean isSingleLine) {
		super(context, t.getType());
		// Only multi-line text is trimmed; single-line text keeps whatever ending delimiter
		// getCommentContentEnd searches for.
		text = isSingleLine ? t.getText() : t.getText().trim();
		startIndex = t.getStartIndex();
		// stopIndex is exclusive: a 5-char comment at offset 10 gives stopIndex 15.
		stopIndex = startIndex + text.length();
		this.isSingleLine = isSingleLine;
		updateHasBoundaryEOL(context.getText());
	}

	private ASTComment(ASTComment comment) {
		super(comment);
		text = comment.text;
		isSingleLine = comment.isSingleLine;
		// A duplicate has no source position to check, so it is always written on a line of its
		// own.
		hasTrailingEOL = true;
		hasLeadingEOL = true;
	}

	@Override
	final void setParent(ASTElement newParent) {
		super.setParent(newParent);

		char sep;

		// Position is set only when the parent has a separator; otherwise it is left as it was.
		if (parent != null && (sep = parent.getSeparator()) != '\0') {
			int start;
			int i;
			if (ctx != null && (start = parent.getStartCharIndex()) > 0 && (i = getStartCharIndex()) > 0) {
				String txt = ctx.getText();
				char ch;
				while (--i > start) {
					ch = txt.charAt(i);

					if (ch == sep) {
						setPosition(ASTComment.Position.AFTER_SEPARATOR);
						return;
					}

					if (ch <= ' ') {
						continue;
					}

					break;
				}
			}

			// The parent's separator does not directly precede this comment
			setPosition(ASTComment.Position.BEFORE_SEPARATOR);
		}
	}

	@Override
	protected final boolean matches(ASTElement element) {
		return element instanceof ASTComment;
	}

	@Override
	protected final void merge(ASTElement element) {
		ASTComment old = matches(element) ? (ASTComment) element : null;
		mergeIdentity(old);
	}

	@Override
	final String getValueAsString() {
		return text;
	}

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb) {
		setContext(ctx);

		// A newline is added only when the output does not already end with one, so blank lines
		// are not doubled.
		if (hasLeadingEOL) {
			if (!sb.endsWithEOL()) {
				sb.append('\n');
			}
		} else {
			sb.append(" ");
		}

		// Both indexes now refer to the rebuilt output, not to the parsed text.
		startIndex = sb.append(text);
		stopIndex = sb.getIndex();

		if (hasTrailingEOL) {
			sb.append("\n");
		} else {
			sb.append(" ");
		}
	}

	@Override
	final boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
		return false;
	}

	protected final void setPosition(ASTComment.Position position) {
		this.position = position;
	}

	protected final ASTComment.Position getPosition() {
		return position;
	}

	@Override
	protected final void format(IFormatterContext fc) {
	}

	private static char getNonWhiteOrEOL(String text, int from, int step) {
		int l = text.length();
		for (int i = from; i >= 0 && i < l; i = i + step) {
			char ch = text.charAt(i);
			if (ch == '\n' || ch > ' ') {
				return ch;
			}
		}
		// A space is returned when the text bound is reached, so the caller sees no EOL; from = -1
		// skips the loop entirely.
		return ' ';
	}

	//---------------- Private implementation members ---------------------

	enum Position {
		BEFORE_SEPARATOR,
		AFTER_SEPARATOR,
		ANY
	}

	private final boolean isSingleLine;
	private String text;
	private boolean hasLeadingEOL;
	private boolean hasTrailingEOL;
	private ASTComment.Position position = null;

	public void internalSetComment(String text) {
		this.text = text;
	}

	@Override
	protected void shiftRestPositions(IShiftContext sc) {
		// The text and the line ends around it are read again from the current source after
		// positions were shifted.
		text = getText(this).trim();
		updateHasBoundaryEOL(getContext().getText());
	}

	@Override
	protected void integrityCheck(boolean isStrict) {
		super.integrityCheck(isStrict);
		if (isStrict) {
			check(getText(this).trim().equals(text));
		}
	}

	private void updateHasBoundaryEOL(String content) {
		if (content != null) {
			hasLeadingEOL = getNonWhiteOrEOL(content, startIndex - 1, -1) == '\n';
			hasTrailingEOL = getNonWhiteOrEOL(content, stopIndex, 1) == '\n';
		} else {
			hasLeadingEOL = hasTrailingEOL = false;
		}
	}

}
