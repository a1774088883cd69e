package com.brarovia.tad.tools.qml.parser.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.brarovia.tad.tools.qml.parser.IIndentCallBack;
import com.brarovia.tad.tools.qml.parser.ParserTextUtils;
import com.brarovia.tad.tools.qml.parser.QMLParserUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.preferences.QMLFormatterPreferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Job "auto-indent the caret line or a range of lines", with the editor's view of its document
 * supplied over the text.
 */
public class IndentTest {

	/**
	 * The editor's view of its document: lines end with "\n".
	 */
	private static final class Document implements IIndentCallBack {
		private final StringBuilder text;
		private final int cursor;

		Document(final StringBuilder text, final int cursor) {
			this.text = text;
			this.cursor = cursor;
		}

		@Override
		public boolean isDocumentExists() {
			return true;
		}

		@Override
		public String getDocumentText() {
			return text.toString();
		}

		@Override
		public int[] getCurrentDelimiterIndex(final String docText, final int offset) {
			return ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, docText, offset);
		}

		@Override
		public int getCurrentCursorPos() {
			return cursor;
		}

		@Override
		public int findLineStartOffset(final int offset) {
			return text.lastIndexOf("\n", offset - 1) + 1;
		}

		@Override
		public int findWhiteSpaceLength(final int start, final int end) {
			int i = start;
			while (i < end && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
				i++;
			}
			return i - start;
		}

		@Override
		public int countTabsInDocument(final int start, final int end) {
			int n = 0;
			for (int i = start; i < end; i++) {
				if (text.charAt(i) == '\t') {
					n++;
				}
			}
			return n;
		}

		@Override
		public boolean isEmptyLine(final int offset) {
			final int start = findLineStartOffset(offset);
			final int end = text.indexOf("\n", start);
			return text.substring(start, end < 0 ? text.length() : end).trim().isEmpty();
		}
	}

	@AfterEach
	public void clearPreferences() throws Exception {
		QMLFormatterPreferences.getPreferences().clear();
	}

	/**
	 * Indents the text whose caret is marked with '|' (the caret line, or the lines of the whole
	 * text when all is true) and returns the text.
	 */
	private static String indent(final String textWithCaret, final boolean all) {
		final int cursor = textWithCaret.indexOf('|');
		final StringBuilder sb = new StringBuilder(textWithCaret.replace("|", ""));
		final List<ASTParserError> errors = new ArrayList<ASTParserError>();
		final ASTQML qml = QMLParserUtil.parse(errors, ASTUtils.createStringBuilderParserContext(sb));
		assertEquals(0, errors.size(), sb.toString());
		ASTUtils.indent(qml, new Document(sb, cursor), all ? TextRange.forOffsetLength(0, sb.length()) : null);
		return sb.toString();
	}

	@Test
	public void indentsTypedLines() {
		final String object = "Rectangle {\n    width: 1\n";
		final String function = object + "    function f() {\n        var x = 1\n";
		final String end = "        if (x) {\n            x = 2 +\n                3\n        }\n    }\n}\n";
		// in an object
		assertEquals(object + "    height: 2\n}\n", indent(object + "|height: 2\n}\n", false));
		// in a function block
		assertEquals(function + "        y()\n" + end, indent(function + "|y()\n" + end, false));
		// on an empty line
		assertEquals(function + "        \n" + end, indent(function + "|\n" + end, false));
		// on an empty line before a closing brace: the level of the members, not of the brace
		assertEquals(object + "    \n}\n", indent(object + "|\n}\n", false));
		// on the closing brace of the function, and after the closing brace of the if
		assertEquals(function + end, indent(function + end.replace("\n    }", "\n|}"), false));
		final String after = end.replace("        }\n", "        }\n        y()\n");
		assertEquals(function + after, indent(function + end.replace("        }\n", "        }\n|y()\n"), false));
		// in a wrapped expression: the indent of the statement's line
		final String wrapped = end.replace("\n                3", "\n            3");
		assertEquals(function + wrapped, indent(function + end.replace("\n                3", "\n|3"), false));

		assertEquals(function + wrapped, indent((function + end).replaceAll("\n +", "\n"), true));
	}

	/**
	 * A line after a wrapped line takes the indent of the wrapped statement's first line.
	 */
	@Test
	public void lineAfterAWrappedLine() {
		assertEquals("Item {\n    width: parent.width +\n           10\n    height: 5\n}\n",
				indent("Item {\n    width: parent.width +\n           10\n|height: 5\n}\n", false));
		final String function = "Item {\n    function f() {\n        var x = a +\n            b\n";
		assertEquals(function + "        return x\n    }\n}\n", indent(function + "|return x\n    }\n}\n", false));
	}

	/**
	 * Leading tabs count as the tab length: a tab-indented line is one level, and a closing brace
	 * lines up with the re-indented line of its block.
	 */
	@Test
	public void tabsCountAgainstTabLength() {
		assertEquals("Rectangle {\n\tText {\n        x: 1\n\t}\n}\n", indent("Rectangle {\n\tText {\n|x: 1\n\t}\n}\n", false));

		QMLFormatterPreferences.getPreferences().put(QMLFormatterPreferences.PREF_FORMATTER_INDENT_POLICY,
				QMLFormatterPreferences.PREF_FORMATTER_INDENT_TABS);
		assertEquals("Rectangle {\n\tText {\n\t\tx: 1\n\t}\n}\n", indent("Rectangle {\nText {\nx: 1\n}\n}\n", true));
	}

	/**
	 * A last line without a line delimiter is indented, and ends the range.
	 */
	@Test
	public void lastLineWithoutDelimiter() {
		assertEquals("Rectangle {\n    width: 1\n}",
				assertTimeoutPreemptively(Duration.ofSeconds(10), () -> indent("Rectangle {\nwidth: 1\n}", true)));
	}
}
