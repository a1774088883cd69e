package com.brarovia.tad.tools.qml.parser.codecomp;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.parser.QMLParserUtil;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.codecomp.CodeCompletion.CompletionClue;
import com.brarovia.tad.tools.qml.parser.codecomp.ICodeCompletionProposal.Kind;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job "code completion": the proposals for a cursor offset in a parsed, possibly incomplete
 * document, and the pattern checks behind them.
 */
public class CodeCompletionTest {

	private ASTQML qml;
	private final List<Integer> cursors = new ArrayList<Integer>();

	/**
	 * Parses the text with each '|' removed; the offsets of the '|' go to cursors.
	 */
	private void parse(final String marked) {
		cursors.clear();
		final StringBuilder text = new StringBuilder();
		for (final char c : marked.toCharArray()) {
			if (c == '|') {
				cursors.add(text.length());
			} else {
				text.append(c);
			}
		}
		qml = QMLParserUtil.parse(new ArrayList<ASTParserError>(), ASTUtils.createStringParserContext(text.toString()));
	}

	private List<ICodeCompletionProposal> complete(final int cursor, final CompletionClue clue) {
		final List<ICodeCompletionProposal> out = new ArrayList<ICodeCompletionProposal>();
		CodeCompletion.resolveCodeCompletion(out, qml, cursors.get(cursor), clue);
		return out;
	}

	private List<ICodeCompletionProposal> complete(final String marked) {
		parse(marked);
		return complete(0, CompletionClue.NO_CLUE);
	}

	private static List<Kind> kinds(final List<ICodeCompletionProposal> ps) {
		final List<Kind> out = new ArrayList<Kind>();
		for (final ICodeCompletionProposal p : ps) {
			if (p.getKind() != Kind.KEYWORD) {
				out.add(p.getKind());
			}
		}
		return out;
	}

	private static List<String> keywords(final List<ICodeCompletionProposal> ps) {
		final List<String> out = new ArrayList<String>();
		for (final ICodeCompletionProposal p : ps) {
			if (p.getKind() == Kind.KEYWORD) {
				out.add(p.getKeyword());
			}
		}
		return out;
	}

	private static List<String> propertyTypes() {
		final List<String> out = new ArrayList<String>(Arrays.asList(QMLParser.QML_TYPES));
		out.addAll(Arrays.asList(QMLParser.ADDITIONAL_QML_TYPES));
		if (!ICodeCompletionProposal.OPTION_CODE_COMPLETION_ENUM_SUPPORT) {
			out.remove("enumeration");
		}
		return out;
	}

	/**
	 * Each place gets its kind of proposal: an import path after "import", member names and
	 * member keywords at a member's start, property types after "property", JavaScript with its
	 * keywords in a function body, and the members of "root" after "root.".
	 */
	@Test
	public void completesAtCursorPlacesOfOneDocument() {
		parse("import QtQuick 2.0\n"
				+ "import |\n"
				+ "Rectangle {\n"
				+ "    id: root\n"
				+ "    width: 100\n"
				+ "    |\n"
				+ "    property |\n"
				+ "    function f(a) {\n"
				+ "        var x = a\n"
				+ "        |\n"
				+ "    }\n"
				+ "    onClicked: {\n"
				+ "        root.|\n"
				+ "    }\n"
				+ "}\n");
		final List<ICodeCompletionProposal> imp = complete(0, CompletionClue.NO_CLUE);
		final List<ICodeCompletionProposal> member = complete(1, CompletionClue.NO_CLUE);
		final List<ICodeCompletionProposal> type = complete(2, CompletionClue.NO_CLUE);
		final List<ICodeCompletionProposal> body = complete(3, CompletionClue.NO_CLUE);
		final List<ICodeCompletionProposal> field = complete(4, CompletionClue.NO_CLUE);
		assertAll(
				() -> assertEquals(List.of(Kind.QML_IMPORT), kinds(imp), "after import"),
				() -> assertEquals(List.of(), keywords(imp), "after import"),
				() -> assertEquals(List.of(Kind.QML_NAMED_VALUE_NAME, Kind.QML_NAMED_VALUE_OBJECT_VALUE), kinds(member)),
				() -> assertEquals("Rectangle", member.get(0).getObjectName()),
				() -> assertEquals(List.of("id", "width", "onClicked"), member.get(0).getExistingNamedValueNameList()),
				() -> assertEquals(List.of("function", "signal", "property", "default"), keywords(member)),
				() -> assertEquals(List.of(Kind.QML_PROPERTY_TYPE), kinds(type)),
				() -> assertEquals(propertyTypes(), keywords(type)),
				() -> assertEquals(List.of(Kind.JAVASCRIPT), kinds(body)),
				() -> assertEquals("Rectangle", body.get(0).getObjectName()),
				() -> assertNull(body.get(0).getNamedValueName()),
				() -> assertTrue(keywords(body).containsAll(Arrays.asList(QMLParser.JS_KEYWORDS))),
				() -> assertTrue(keywords(body).containsAll(Arrays.asList(QMLParser.RESERVED_WORDS))),
				() -> assertEquals(List.of(Kind.QUALIFIED_NAME), kinds(field)),
				() -> assertArrayEquals(new String[] {"root"}, field.get(0).getQualifiedIDParts()));
	}

	/**
	 * Once the type is written the name follows, so no type is proposed; while the type is being
	 * written, types are.
	 */
	@Test
	public void proposesPropertyTypesOnlyUntilTheTypeIsWritten() {
		assertEquals(List.of(), complete("Rectangle {\n    property int |\n}\n"));
		assertEquals(propertyTypes(), keywords(complete("Rectangle {\n    property in|\n}\n")));
	}

	/**
	 * The parts of an import proposal are the whole dotted path typed so far.
	 */
	@Test
	public void importProposalHoldsTheWholeDottedPath() {
		final List<ICodeCompletionProposal> ps = complete("import QtQuick.Con|\nRectangle {\n}\n");
		assertEquals(List.of(Kind.QML_IMPORT), kinds(ps));
		assertArrayEquals(new String[] {"QtQuick", "Con"}, ps.get(0).getQualifiedIDParts());
	}

	/**
	 * An import ends at its line: the name on the next line is the root object, not a path part.
	 */
	@Test
	public void importPathAfterDotStopsAtLineEnd() {
		final List<ICodeCompletionProposal> ps = complete("import QtQuick.|\nRectangle {\n}\n");
		assertEquals(List.of(Kind.QML_IMPORT), kinds(ps));
		assertArrayEquals(new String[] {"QtQuick"}, ps.get(0).getQualifiedIDParts());
		assertEquals("Rectangle", qml.getRootObject().getObjectID().getID());
	}

	/**
	 * The caller's clue decides what a missing value gets: an object or a block.
	 */
	@Test
	public void clueChoosesTheValueProposal() {
		parse("Rectangle {\n    width: |\n}\n");
		assertEquals(List.of(Kind.QML_NAMED_VALUE_NON_OBJECT_VALUE, Kind.QML_NAMED_VALUE_OBJECT_VALUE),
				kinds(complete(0, CompletionClue.NO_CLUE)));
		final List<ICodeCompletionProposal> obj = complete(0, CompletionClue.NEEDS_OBJECT);
		assertEquals(List.of(Kind.QML_NAMED_VALUE_OBJECT_VALUE), kinds(obj));
		assertEquals("width", obj.get(0).getNamedValueName());
		assertEquals(List.of(CodeCompletion.JS_BLOCK), keywords(complete(0, CompletionClue.NEEDS_BLOCK)));
	}

	/**
	 * In a for header that is no header yet (its ')' typed along with the '('), "var i" wants its
	 * '=' and nothing else; "var" alone gets nothing.
	 */
	@Test
	public void forHeaderAfterVarNameProposesOnlyAssign() {
		final List<ICodeCompletionProposal> ps = complete("Item {\n    onX: {\n        for (var i |)\n    }\n}\n");
		assertEquals(List.of(), kinds(ps));
		assertEquals(List.of("="), keywords(ps));
		assertEquals(List.of(), complete("Item {\n    onX: {\n        for (var |)\n    }\n}\n"));
		// the ")" not typed yet
		assertEquals(List.of("="), keywords(complete("Item {\n    onX: {\n        for (var i |\n    }\n}\n")));
	}

	/**
	 * Before the ')' of a condition, a comment after the condition gives the same proposals
	 * whatever its length.
	 */
	@Test
	public void commentBeforeConditionParenOfAnyLength() {
		final List<ICodeCompletionProposal> ps = complete("Item {\n    function f() {\n        if (x /* c */|) {}\n    }\n}\n");
		assertEquals(List.of(Kind.JAVASCRIPT), kinds(ps));
		assertEquals(keywords(ps), keywords(complete("Item {\n    function f() {\n        if (x /* a long comment */|) {}\n    }\n}\n")));
	}

	/**
	 * A switch with no case list yet gets the same proposals just after its ')' as a while with no body.
	 */
	@Test
	public void switchWithoutCaseListProposesLikeWhileWithoutBody() {
		final List<ICodeCompletionProposal> ps = complete("Item {\n    function f() {\n        while (x)| \n    }\n}\n");
		assertEquals(List.of(Kind.JAVASCRIPT), kinds(ps));
		assertEquals(keywords(ps), keywords(complete("Item {\n    function f() {\n        switch (x)| \n    }\n}\n")));
	}

	@Test
	public void objectValueProposalKeepsItsObjectIDsFlag() {
		assertFalse(new CodeCompletionProposal.NamedValueObjectValue("Item", "x", null, true, null, false).isProposeObjectIDs());
		assertTrue(new CodeCompletionProposal.NamedValueObjectValue("Item", "x", null, true, null, true).isProposeObjectIDs());
	}

	@Test
	public void proposesNothingInsideAComment() {
		assertEquals(List.of(), complete("Rectangle {\n    // a co|mment\n}\n"));
	}
}
