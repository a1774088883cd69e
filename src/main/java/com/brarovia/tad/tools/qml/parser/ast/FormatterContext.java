package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.ParserTextUtils;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.preferences.QMLFormatterPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects text edits that normalize whitespace between AST elements; all offsets refer to the
 * unmodified text captured at construction.
 */
final class FormatterContext implements IFormatterContext {
	private final List<DocumentEdit> edits = new ArrayList<DocumentEdit>();
	private final List<ASTExtra> extras = new ArrayList<ASTExtra>();
	public static final String TOKEN_RBRACE = "}";
	public static final String TOKEN_ASTERIX = "*";
	public static final String TOKEN_ML_COMMENT_START = "/*";
	public static final String TOKEN_ML_COMMENT_END = "*/";
	public static final String PURPOSE_FORMAT = "FORMAT";
	public static final String PURPOSE_INDENT = "INDENT";
	private String purpose = PURPOSE_FORMAT;
	private int indentLevel = 0;
	private final String indentString;
	private final String text;
	private final String lineDelimiter;
	private boolean hasDelimiterBeforeSpaceStart = false;

	FormatterContext(final IQMLParserContext context, final ASTQML qml) {
		this.text = context.getText();
		indentString = QMLFormatterPreferences.getIndentString();
		this.lineDelimiter = context.getDefaultLineDelimiter();
		
		// Gathers every ASTExtra once; resolve later walks this list in visit order to find
		// comments and error elements inside a gap.
		qml.accept(new ASTVisitor.Adapter() {
			@Override
			public ASTVisitor.State visit(final ASTExtra element) {
				extras.add(element);
				return super.visit(element);
			}
		});
	}

	public String getText() {
		return text;
	}

	public void incrementIndent() {
		indentLevel++;
	}

	public void decrementIndent() {
		// No lower bound; a negative level makes getLevelIndentString return an empty string.
		indentLevel--;
	}

	public int getIndent() {
		return indentLevel;
	}

	public String getIndentString() {
		return indentString;
	}

	public int getTabLength() {
		return QMLFormatterPreferences.getTabLength();
	}

	public int getIndentCharLength() {
		return QMLFormatterPreferences.getIndentLength();
	}

	private String getLevelIndentString() {
		final StringBuilder sb = new StringBuilder();
		// Repeats the indent unit once per level, e.g. level 2 with a tab unit gives two tabs.
		for (int i = 0; i < getIndent(); i++) {
			sb.append(getIndentString());
		}
		return sb.toString();
	}

	/**
	 * Keeps only the text edits that touch the given range.
	 * 
	 * @param textRange
	 */
	public void filter(final TextRange textRange) {
		if (textRange != null) filter(textRange.getOffset(), textRange.getLength());
	}

	/**
	 * Keeps only the text edits that touch the range starting at rangeOffSet
	 * with length rangeLength.
	 * 
	 * @param rangeOffSet
	 * @param rangeLength
	 */
	public void filter(final int rangeOffSet, final int rangeLength) {
		// A negative offset or length leaves all edits in place.
		if (!(rangeOffSet >= 0 && rangeLength >= 0)) return;
		for (final Iterator<DocumentEdit> iterator = edits.iterator(); iterator.hasNext();) {
			final DocumentEdit edit = iterator.next();
			// Both comparisons are inclusive, so edits that merely touch the range are kept: for
			// offset 10 and length 5, an edit at 15 stays and one at 16 is removed.
			if (rangeOffSet + rangeLength >= edit.getOffset() && rangeOffSet <= edit.getOffset() + edit.getLength()) { 
				// skip
			} else {
				iterator.remove();
			}
		}
	}

	public List<DocumentEdit> getEdits() {
		// Returns the live list, so later filter calls and added edits show through.
		return edits;
	}


	public void setPurpose(final String purpose) {
		this.purpose = purpose;
	}

	/**
	 * Adds an edit that changes the text; when indenting, every edit is added.
	 */
	private void addEdit(final int offset, final int length, final String repText) {
		if (!text.substring(offset, offset + length).equals(repText) || purpose == PURPOSE_INDENT) {
			edits.add(new DocumentEdit(offset, length, repText));
		}
	}

	/**
	 * Handles single line comments, any comment starting with //. The
	 * whitespace before the comment is normalized and trailing white space
	 * of the comment is removed.
	 */
	private Space formatSingleLineComment(final int spaceStart, final ASTComment comment, Space space) {
		// Initialize return space to the one provided in the arguments.
		final int cmtStartCharIndex = comment.getStartCharIndex();
		final String preCmtWS = getText().substring(spaceStart, cmtStartCharIndex);
		boolean insertSemic = false;
		if (space.hasSpecialChar()) {
			// A semicolon found before the comment is kept ahead of the replacement text, and the
			// returned space switches to its variant without one so the rest of the gap does not
			// add a second.
			insertSemic = preCmtWS.indexOf(space.getSpecialChar()) > -1;
			if (insertSemic) space = space.getNonSemicVariant(); // Remove required trailing semicolon, obviously here it's optional
		}
		/*		 
		 * Test for a line delimiter. If found in the white space preceding
		 * the line comment then we ensure indentation and proper line
		 * insertion before the comment.
		 */
		String repText;
		// Element 0 holds the delimiter position (-1 if none) and element 1 its index in
		// DELIMITERS.
		final int[] resultDelim = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, preCmtWS, 0);
		if (resultDelim[0] > -1) {
			// Extract the first new line delimiter and use it in beginning of returned string.
			final String delim = ParserTextUtils.DELIMITERS[resultDelim[1]];
			// Reuses the delimiter kind found in the text rather than the default line delimiter.
			repText = delim + getLevelIndentString();
			// If not first comment then keep a blank line when there was one.
			if (spaceStart > 0) {
				// Look for another new line delimiter.
				final int[] nextDelim = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, preCmtWS, resultDelim[0] + delim.length());
				// A second delimiter means a blank line existed; any number of blank lines
				// collapses to exactly one, e.g. three newlines become two.
				if (nextDelim[0] > -1) {
					repText = delim + repText;
				}
			}
		} else {
			// Text replacement should contain at least one space if not first comment.
			repText = spaceStart == 0 ? "" : " ";
		}
		
		if (insertSemic) {
			repText = space.getSpecialChar() + repText;
		}
		addEdit(spaceStart, cmtStartCharIndex - spaceStart, repText);

		/*
		 * Make sure proper spacing after a line comment.
		 */
		repText = ASTElement.getText(comment);
		final int comSz = repText.trim().length();
		// This takes trim of both ends, so the trailing-whitespace edit below is placed correctly
		// only when the comment text has no leading whitespace.
		final int trimSz = repText.length() - comSz;
		// remove any whitespaces after the comment
		if (trimSz > 0) {
			edits.add(new DocumentEdit(cmtStartCharIndex + comSz, trimSz, ""));
		}
		
		return space;
	}

	private Space formatMultiLineComment(final int spaceStart, final ASTComment comment, Space space) {
		/*
		 * Initialize return space to the one provided in the arguments to be
		 * able to omit or insert new lines etc.
		 */
		final int cmtStartCharIndex = comment.getStartCharIndex();
		final String preCmtWS = getText().substring(spaceStart, cmtStartCharIndex);
		boolean insertSemic = false;
		if (space.hasSpecialChar()) {
			insertSemic = preCmtWS.indexOf(space.getSpecialChar()) > -1;
			if (insertSemic) space = space.getNonSemicVariant(); // Remove required trailing semicolon, obviously here it's optional
		}
		
		/*		 
		 * Test for a line delimiter. If found in the white space preceding
		 * the multi-line comment then we ensure indentation and proper line
		 * insertion before the comment.
		 */
		boolean trimContentStart = true;
		String repText, cmtDelim;
		final String indentStr = getLevelIndentString();
		int[] result = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, preCmtWS, 0);
		// With no line break before it, a one-line block comment stays on the statement's line,
		// while one containing line breaks is moved to its own line unless it starts the document.
		if (result[0] == -1) {
			// Check if there is a new line char in the comment.
			// If not we will make sure that the comment ends up on the same line as the statement it is attached to.
			final int[] cmtNLresult = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, comment.getComment(), 0);
			if (cmtNLresult[0] == -1) {
				// Text replacement should contain at least one space if not first comment.
				repText = spaceStart == 0 ? "" : " ";
				// A one-line comment that stays inline keeps its content untouched, including
				// leading spaces.
				trimContentStart = false;
			} else {
				// Comment has new line characters and will have a multi-line representation.
				cmtDelim = spaceStart == 0 ? "" : ParserTextUtils.DELIMITERS[cmtNLresult[1]];
				repText = cmtDelim + indentStr;	
			}
		} else {
			// Extract the first new line delimiter and use it in beginning of returned string.
			cmtDelim = ParserTextUtils.DELIMITERS[result[1]];
			
			// If not first comment then keep a blank line before it when there was one.
			if (spaceStart > 0) {
				// Look for another new line delimiter.
				final int[] nextDelim = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, preCmtWS, result[0] + cmtDelim.length());
				if (nextDelim[0] > -1) {
					cmtDelim = cmtDelim + cmtDelim;
				}				
			}
			repText = cmtDelim + indentStr;
		}
		
		if (insertSemic) {
			repText = space.getSpecialChar() + repText;
		}
		addEdit(spaceStart, cmtStartCharIndex - spaceStart, repText);
		
		/* 
		 * Walk through comment content and find inner new line characters and indent content if needed.
		 * Every line after the first gets the current indentation plus one space, followed by a '*'
		 * which is added when missing, so that the asterisks line up.
		 */
		String cmtSpcIndent;
		int nonWsIdx;
		String cmtIndent;
		final String cmtText = comment.getCommentContent();
		repText = "";
		int[] nlResult;
		int offsetInCmt = 0;
		// First line is assumed to be aligned whatever it looks like
		while (true) {
			// Continuation lines get the level indent plus one space so their asterisk lines up
			// under the one in the opening marker, e.g. a tab indent gives a tab, a space and then
			// the asterisk.
			cmtIndent = offsetInCmt == 0 ? "" : indentStr + " ";
			nlResult = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, cmtText, offsetInCmt);
			if (nlResult[0] > -1) {
				// Extract text line inside comment and make sure to indent it properly.
				cmtDelim = ParserTextUtils.DELIMITERS[nlResult[1]];
				String cmtLine = cmtText.substring(offsetInCmt, nlResult[0]);
				boolean lineBeginsWithSpc = cmtLine.startsWith(" ");
				cmtLine = cmtLine.trim();
				// On the first line a leading asterisk belongs to the opening marker, as in "/**"
				if (offsetInCmt != 0 && cmtLine.startsWith(TOKEN_ASTERIX)) {
					cmtLine = cmtLine.substring(TOKEN_ASTERIX.length());
				}
				cmtLine = cmtLine.trim();
				if (cmtLine.startsWith(TOKEN_ASTERIX)) {
					// A doubled asterisk is preserved as is, e.g. "** note" stays "** note".
					cmtSpcIndent = (offsetInCmt == 0 ? "" : TOKEN_ASTERIX) + cmtLine;
				} else {
					/*
					 * no inline asterix found. Insert one if it isn't the
					 * first line.
					 */
					final String aster = (offsetInCmt == 0) ? "" : TOKEN_ASTERIX;
					// The first line keeps one leading space only if it had one; every later line
					// always gets an asterisk followed by a space.
					final String spc = (offsetInCmt == 0 && !lineBeginsWithSpc) ? "" : " ";
					/*
					 * Check if comment line text (cmtLine.trim()) isn't only
					 * whitespaces, if it is ignore the text and just deliver
					 * the asterix and spacing.
					 */
					if (cmtLine.trim().length() > 0) { 
						cmtSpcIndent = aster + spc + cmtLine;
					} else {
						// A blank inner line becomes just the asterisk and a space.
						cmtSpcIndent = offsetInCmt == 0 ? aster : (aster + spc);
					}
				}
				
				repText += cmtIndent + cmtSpcIndent + cmtDelim;
				offsetInCmt = nlResult[0] + cmtDelim.length();
			} else {
				// The last line, the only one when the content has no break, is indented but gets
				// no asterisk; its leading whitespace is dropped unless trimContentStart is false.
				nonWsIdx = ASTUtils.findFirstNonWS(cmtText, offsetInCmt, cmtText.length());
				break;
			}
		}
		
		if (trimContentStart) {
			repText += cmtIndent + cmtText.substring(nonWsIdx);
		} else {
			repText += cmtIndent + cmtText;
		}
		// Replaces only the content between the start and end markers; the markers themselves are
		// not edited.
		addEdit(cmtStartCharIndex + comment.getCommentContentStart(), cmtText.length(), repText);
		return space;
	}

	/**
	 * Replaces the gap from start to end (end exclusive) with whitespace that fits the given space
	 * kind, formatting any comments inside it first.
	 */
	public void resolve(final int start, final int end, Space space) {
		if (start > end) throw new RuntimeException("Invalid space: " + start + " <= " + end);
		if (start < 0) throw new RuntimeException("Invalid start offset: " + start + " >= 0");
		if (end < 0 ) throw new RuntimeException("Invalid end offset: " + end + " >= 0");
		// Do nothing if zero space between start and end
		if ((start == end) && space.isEmpty()) return;
		
		/*
		 * Revoke formatting if the current space contains an error element,
		 * we might get into trouble if changing indentation levels etc.
		 */
		for (final ASTExtra extra : extras) {
			// An error element touching either end of the gap suppresses every edit for this gap.
			if (extra.isErrorElement() && ASTUtils.containsInclusive(extra, start, end)) {
				// Return formatter.
				return;
			}
		}
		
		/*
		 * If we find comments inside the space then they are formatted first
		 * and the space might need to be modified.
		 */
		int spaceStart = start;
		boolean endSpaceNLForced = false;
		boolean commentsProcessed = false;
		boolean spaceStartConsumesNewLine = false;
		boolean spaceHasSemic = false;
		for (final ASTExtra extra : extras) {
			final int cmtStartCharIndex = extra.getStartCharIndex();
			final int cmtStopCharIndex = extra.getStopCharIndex();
			// Only extras lying wholly within the remaining gap are handled; each one, comment or
			// not, moves the gap start to its stop index.
			if ((spaceStart <= cmtStartCharIndex) && (cmtStopCharIndex <= end)) {
				ASTComment comment = null;
				if (extra instanceof ASTComment) {
					comment = (ASTComment) extra;
					if (comment.isLineComment()) {
						space = formatSingleLineComment(spaceStart, comment, space);		
						// Make sure we end the comment with a new line.
						endSpaceNLForced = true;
					} else {
						space = formatMultiLineComment(spaceStart, comment, space);
						// Only the last comment decides; code after a line comment must start on a
						// new line or it would become part of the comment.
						endSpaceNLForced = false;
					}
					commentsProcessed = true;
				}
				spaceStart = cmtStopCharIndex;
			}
		}			

		if (commentsProcessed) {
			/*
			 * If a line delimiter remains after the last comment then the
			 * space is switched to its new line variant.
			 */
			final String endText = text.substring(spaceStart, end);
			if (ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, endText, 0)[0] > -1) {
				space = space.getNewLineFromSpaceVariant();
			}
		}

		/*
		 * Make sure only white spaces are between our start and last
		 * comment and the character mark of the next element.
		 */
		int nonWsIndex;
		boolean hasSemic;
		if(space.hasSpecialChar()) {
			// Look for minimum of one special character.
			final ASTUtils.WSSearchResult result = ASTUtils.findFirstNonWS(text, spaceStart, end, space.getSpecialChar());
			nonWsIndex = result.getNonWSIndex();
			hasSemic = result.getSpecialCharCount() > 0; 
		} else {
			nonWsIndex = ASTUtils.findFirstNonWS(text, spaceStart, end);
			hasSemic = false;
		}
		// A semicolon is the only non-whitespace character allowed in the gap; anything else means
		// the bounds cover code.
		if (nonWsIndex != end && text.charAt(nonWsIndex) != ';') {
			throw new IllegalStateException("Only whitespaces should be found at interval: [" + spaceStart + "," + end + "]");			
		}
		int needLineCount = countNeedLines(spaceStart, end, space);
		/*
		 * Construct a text representation of the replacing whitespace text.
		 */
		String requiredText = space.createSpaceText(hasSemic, hasDelimiterBeforeSpaceStart, needLineCount, this.lineDelimiter, this.indentLevel, indentString);
		/*
		 * If special space type has semicolons then make sure we only insert one semicolon.
		 */
		final int checkSemiIndex = requiredText.indexOf(space.getSpecialChar());
		if (!spaceHasSemic || checkSemiIndex < 0) {
			if (checkSemiIndex >= 0) {
				spaceHasSemic = true;
				if (spaceStartConsumesNewLine) {
					requiredText = requiredText.replace(space.getSpecialChar() + "", "");
				}
			}
		} else {
			if (spaceStartConsumesNewLine) {
				requiredText = requiredText.replace(space.getSpecialChar() + "", "");
			} else {
				requiredText = requiredText.replace(space.getSpecialChar() + "", "");
			}
		}
		/*
		 * We have a comment in this spacing and it needs a new line char for
		 * sub sequent code to start on a new line.
		 */
		if (endSpaceNLForced && !requiredText.startsWith(this.lineDelimiter)) {
			// Uses the context's default delimiter, not the one found in the text.
			requiredText = this.lineDelimiter + requiredText;
		}
		
		// Only update when the text changes or when indenting.
		addEdit(spaceStart, end - spaceStart, requiredText);
		// The flag applies to a single gap and is cleared after each resolve.
		hasDelimiterBeforeSpaceStart = false;
	}
	
	/**
	 * Calculates the number of lines to use for the space.
	 * @param spaceStart Space start character index.
	 * @param end End identifier character index.
	 * @param space The space to fill between space start and end.
	 * @return the number of new lines needed
	 */
	private int countNeedLines(int spaceStart, int end, Space space) {
		// Counts the line delimiters in the gap's whitespace.
		int orgLines = ASTUtils.countNewLineCharsWS(text, spaceStart, end);
		orgLines = hasDelimiterBeforeSpaceStart ? ++orgLines : orgLines;
		
		if (!(spaceStart == 0 && orgLines == 0)) {
			/*
			 * Limit the number of new lines: at most one at the start or end
			 * of the text, otherwise at most two.
			 */
			int needLines = 0;
			// At the start or end of the text at most one newline is kept, e.g. three trailing
			// blank lines become one.
			if (spaceStart == 0 || end == text.length()) {
				needLines = orgLines > 0 ? 1 : 0;
			} else {
				if (space == Space.NONE) {
					// NONE between elements yields no newlines before any minimum is applied.
					return 0;
				} else {
					// For example 5 newlines become 2, while 1 and 0 are unchanged.
					needLines = orgLines > 1 ? 2 : orgLines; // Reduce new lines to maximum 2.
				}
			}
			if (hasDelimiterBeforeSpaceStart) {
				/*
				 * The space starts on a line delimiter already. Reduce needed
				 * new lines by one line.
				 */
				needLines = (needLines == 0) ? 0 : --needLines;
			} else {
				// These minimums are skipped at the end of the text; single-space kinds drop
				// existing newlines, and any other kind keeps the computed count.
				if (end < text.length()) {
					switch (space) {
						case DOUBLE_NEW_LINE:
							needLines = needLines < 2 ? 2 : needLines;
							break;
						case OPT_SEMIC_NEW_LINE:
						case KEEP_SEMIC_NEW_LINE:
						case OPT_SEMIC_NEW_LINE_WITH_UNINDENT:
						case KEEP_SEMIC_NEW_LINE_WITH_UNINDENT:
						case NEW_LINE:
						case NEW_LINE_WITH_UNINDENT:
							needLines = (needLines == 0) ? 1 : needLines;
							break;
						case OPT_SEMIC_SINGLE_SPACE:
						case KEEP_SEMIC_SINGLE_SPACE:
						case SINGLE_SPACE:
							needLines = 0;
							break;
						default:
					}
				}
			}
			return needLines;
		}

		return 0;
	}

	/**
	 * The length is a count of indent units, not characters.
	 */
	public String getCurrIndentSpaces(final int length) {
		String spaces = "";
		for (int j = 0; j < length; j++) {
			spaces += getIndentString();
		}
		return spaces;
	}

	/**
	 * Measures width, with each tab counting as the full tab length regardless of column and other
	 * characters ignored, e.g. space, tab, space with tab length 4 gives 6.
	 */
	public int countSpacesAndTabs(final String text) {
		int count = 0;
		final int tabLen = getTabLength();
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == ' ') {
				count++;
			} else if (c == '\t') {
				count = count + tabLen;
			}
		}
		return count;
	}

	/**
	 * Counts only the trailing run of spaces and tabs, e.g. "a", space, tab gives 5 with tab
	 * length 4; null gives 0.
	 */
	public int countLastSpacesAndTabs(final String text) {
		if (text == null) return 0;
		int count = 0;
		final int tabLen = getTabLength();
		for (int i = text.length() - 1; i >= 0; i--) {
			final char c = text.charAt(i);
			if (c == ' ') {
				count++;
			} else if (c == '\t') {
				count = count + tabLen;
			} else {
				break;
			}
		}
		return count;
	}

	public void resolve(final int tokenStart, final String tokenString, final int end, final Space space) {
		// -1 marks an absent token or end, in which case no edit is made.
		if ((tokenStart == -1) || (end == -1)) {
			return;
		}
		// The gap starts after the token text, e.g. "{" at offset 10 gives a gap start of 11.
		resolve(tokenStart + tokenString.length(), end, space);
	}

	public void resolve(final int tokenStart, final String tokenString, final ASTElement element, final Space space) {
		if ((tokenStart == -1) || (element == null)) {
			return;
		}
		resolve(tokenStart + tokenString.length(), element.getStartCharIndex(), space);
	}

	public void resolve(final ASTElement element, final int end, final Space space) {
		// An element after the end token is a child that error recovery put in the slot before it.
		if ((element == null) || (end == -1) || (element.getStartCharIndex() > end)) {
			return;
		}
		resolve(element.getStopCharIndex(), end, space);
	}

	public void resolve(final ASTElement first, final ASTElement second, final Space space) {
		if ((first == null) || (second == null)) {
			return;
		} else {
			resolve(first.getStopCharIndex(), second.getStartCharIndex(), space);
		}
	}

	public void resolve(final ASTElement element) {
		if (element == null) return;
		// The element formats itself and calls back into the gap-level resolve methods.
		element.format(this);
	}

	public static Space resolveSemicNewLineSpace(final ASTStatement statement) {
		// A null statement, or one not allowing a semicolon, gets the optional-semicolon variant.
		return ((statement != null) && statement.isSemicolonAllowed() ? Space.KEEP_SEMIC_NEW_LINE : Space.OPT_SEMIC_NEW_LINE);
	}
	
	public static Space resolveSemicNewLineSpaceWithUnindent(final ASTStatement statement) {
		return ((statement != null) && statement.isSemicolonAllowed() ? Space.KEEP_SEMIC_NEW_LINE_WITH_UNINDENT : Space.OPT_SEMIC_NEW_LINE_WITH_UNINDENT);
	}

	public static Space resolveSemicSingleSpace(final ASTStatement statement) {
		return ((statement != null) && statement.isSemicolonAllowed() ? Space.KEEP_SEMIC_SINGLE_SPACE : Space.OPT_SEMIC_SINGLE_SPACE);
	}

	public static Space resolveSemicSingleSpace(final ASTStatement statement, final boolean required) {
		// The required flag matters only when the statement allows a semicolon.
		return (statement != null && statement.isSemicolonAllowed()) ? (required ? Space.SEMIC_SINGLE_SPACE : Space.KEEP_SEMIC_SINGLE_SPACE) : Space.OPT_SEMIC_SINGLE_SPACE;
	}
}
