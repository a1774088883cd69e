package com.brarovia.tad.tools.qml.parser.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IFormatterContext.Space;
import com.brarovia.tad.tools.qml.parser.QMLParserUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.preferences.QMLFormatterPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Job "format a document or a range", and the rules of the space between two elements.
 */
public class FormatTest {

	private static final String UNFORMATTED = "\n\nimport QtQuick 2.0\n  import   QtQuick.Window 2.1 as   W\n\n\n\n"
			+ "Rectangle{\nid:root\n   property   int   count :  3\nText{text:\"a\"\ncolor :  \"red\"}\n"
			+ "function   run(a,b){\nvar x=a+b;\nif(x>1){x=0}else{x=1}\nfor(var i=0;i<b;i++){x+=i}\n"
			+ "switch(a){case 1:x=2;break\ndefault:x=3}\ntry{run(1,2)}catch(e){x=-1}\n"
			+ "var o={p:1,q:[1,2]}\nreturn o\n}\n}\n\n\n";

	private static final String FORMATTED = "\nimport QtQuick 2.0\nimport QtQuick.Window 2.1 as W\n\n"
			+ "Rectangle {\n    id: root\n    property int count: 3\n    Text {\n        text: \"a\"\n"
			+ "        color: \"red\"\n    }\n    function run(a, b) {\n        var x = a + b;\n"
			+ "        if (x > 1) {\n            x = 0\n        } else {\n            x = 1\n        }\n"
			+ "        for (var i = 0; i < b; i++) {\n            x += i\n        }\n"
			+ "        switch (a) {\n            case 1:\n                x = 2;\n                break\n"
			+ "            default:\n                x = 3\n        }\n        try {\n            run(1, 2)\n"
			+ "        } catch (e) {\n            x = -1\n        }\n        var o = {\n            p: 1,\n"
			+ "            q: [1, 2]\n        }\n        return o\n    }\n}\n";

	@AfterEach
	public void clearPreferences() throws Exception {
		QMLFormatterPreferences.getPreferences().clear();
	}

	private static ASTQML parse(final StringBuilder sb) {
		final List<ASTParserError> errors = new ArrayList<ASTParserError>();
		final ASTQML qml = QMLParserUtil.parse(errors, ASTUtils.createStringBuilderParserContext(sb));
		assertEquals(0, errors.size(), sb.toString());
		return qml;
	}

	private static String format(final String text, final TextRange range) {
		final StringBuilder sb = new StringBuilder(text);
		ASTUtils.format(parse(sb), range);
		return sb.toString();
	}

	@Test
	public void formatsDocument() {
		assertEquals(FORMATTED, format(UNFORMATTED, null));
		assertEquals(List.of(), ASTUtils.getFormatEdits(parse(new StringBuilder(FORMATTED)), null));

		QMLFormatterPreferences.getPreferences().put(QMLFormatterPreferences.PREF_FORMATTER_INDENT_POLICY,
				QMLFormatterPreferences.PREF_FORMATTER_INDENT_TABS);
		assertEquals(FORMATTED.replace("    ", "\t"), format(UNFORMATTED, null));
	}

	/**
	 * Only the edits that touch the range are made: the gaps at its two ends count.
	 */
	@Test
	public void formatsOnlyTheRange() {
		final String text = "Item {\nx :  1\nText{y:2}\nz :  3\n}";
		final int start = text.indexOf("Text");
		assertEquals("Item {\nx :  1\n    Text {\n        y: 2\n    }\n    z :  3\n}",
				format(text, TextRange.forOffsetLength(start, "Text{y:2}".length())));
	}

	/**
	 * The kinds that unindent give no indent at level 0, with or without their semicolon.
	 */
	@Test
	public void unindentAtLevelZeroAddsNoIndent() {
		assertEquals("\n", Space.NEW_LINE_WITH_UNINDENT.createSpaceText(false, false, 1, "\n", 0, "    "));
		assertEquals(";\n", Space.KEEP_SEMIC_NEW_LINE_WITH_UNINDENT.createSpaceText(true, false, 1, "\n", 0, "    "));
		assertEquals("\n", Space.OPT_SEMIC_NEW_LINE_WITH_UNINDENT.createSpaceText(true, false, 1, "\n", 0, "    "));
	}

	/**
	 * A do-while body on its own line keeps a statement end before "while": JavaScript inserts no
	 * semicolon between "x++" and "while" on one line.
	 */
	@Test
	public void minusAndTrailingCommaKeepTheirPlaces() {
		final StringBuilder sb = new StringBuilder("Item { y: - 1; z: -  a }");
		final ASTQML qml = parse(sb);
		ASTUtils.format(qml, null);
		assertEquals("Item {\n    y: - 1\n    z: -a\n}", sb.toString());
		// a trailing comma in an array stays before "]"
		assertEquals("Item {\n    l: [\n        1,\n    ]\n}", format("Item { l: [\n1 ,\n  ] }", null));
		ASTUtils.validateTextInSyncWithAST(sb.toString(), qml);
	}

	@Test
	public void formatsAroundSyntaxErrors() {
		// the ")" is missing: the gaps at the error are kept
		final StringBuilder sb = new StringBuilder("Item { function f() { if (a instceof b) x() } }");
		ASTUtils.format(QMLParserUtil.parse(new ArrayList<ASTParserError>(), ASTUtils.createStringBuilderParserContext(sb)), null);
		assertEquals("Item {\n    function f() {\n        if (a instceof b) x()\n    }\n}", sb.toString());
	}

	@Test
	public void formatsIncompleteCode() {
		// a missing "}" of a block or an object, a missing operand, expression or case label
		final String[][] cases = {
				{ "Item { function f() { for (;;) { x() }", "Item {\n    function f() {\n        for (;;) {\n            x()\n        }" },
				{ "Item { function f() { var o = { a: 1, c: function() { return 2 };\n var r = 1 } }",
						"Item {\n    function f() {\n        var o = {\n            a: 1,\n            c: function() {\n"
								+ "                return 2\n            };\n var r = 1\n    }\n}" },
				{ "Item { function f() { x = ( += 2)\nwhile (> 1) x()\nwith () { x = 1 }\nswitch (a) { case: x = 2; break } } }",
						"Item {\n    function f() {\n        x = ( += 2)\n        while (> 1) x()\n        with () {\n"
								+ "            x = 1\n        }\n        switch (a) {\n            case: x = 2; break\n        }\n    }\n}" } };
		for (final String[] c : cases) {
			final StringBuilder sb = new StringBuilder(c[0]);
			ASTUtils.format(QMLParserUtil.parse(new ArrayList<ASTParserError>(), ASTUtils.createStringBuilderParserContext(sb)), null);
			assertEquals(c[1], sb.toString());
		}
	}

	@Test
	public void doWhileBodyEndsBeforeWhile() {
		assertEquals("Item {\n    function f() {\n        do x++;\n        while (a)\n        do y++; while (b)\n    }\n}",
				format("Item { function f() { do x++\n while (a)\ndo y++; while (b) } }", null));
	}

	/**
	 * Comments in a gap are re-indented once: asking for the edits leaves the tree as parsed, and
	 * formatted text gives no edits.
	 */
	@Test
	public void commentsInAGap() {
		final StringBuilder sb = new StringBuilder("Item {\nwidth: 1 // w\n  /* a\nb\n*/\nheight: 2\n}");
		final ASTQML qml = parse(sb);
		final List<DocumentEdit> edits = ASTUtils.getFormatEdits(qml, null);
		assertEquals(edits, ASTUtils.getFormatEdits(qml, null));
		ASTUtils.format(qml, null);
		assertEquals("Item {\n    width: 1 // w\n    /* a\n     * b\n     */\n    height: 2\n}", sb.toString());
		assertEquals(List.of(), ASTUtils.getFormatEdits(parse(sb), null));
		// the "*" right after "/*" on the first line is part of a doc comment's opener
		assertEquals("Item {\n    /**\n     * doc\n     */\n    x: 1\n    /** y */\n    y: 2\n}",
				format("Item {\n/**\n * doc\n */\nx: 1\n/** y */\ny: 2\n}", null));
	}

	/**
	 * Objects always break their lines, so an array that holds one has one element per line.
	 */
	@Test
	public void arrayOfObjectsIsFormattedOnce() {
		final StringBuilder sb = new StringBuilder("Item { l: [{a: 1}, State { b: 2 }] }");
		final ASTQML qml = parse(sb);
		ASTUtils.format(qml, null);
		assertEquals("Item {\n    l: [\n        {\n            a: 1\n        },\n        State {\n            b: 2\n"
				+ "        }\n    ]\n}", sb.toString());
		assertEquals(List.of(), ASTUtils.getFormatEdits(qml, null));
		assertEquals(List.of(), ASTUtils.getFormatEdits(parse(sb), null));
	}
}
