/*
 * Exercises read-side operations on parsed trees: matching node identities between an old and a
 * new parse, XML and token dumps, doc-comment lookup, mapping offsets to nodes and to line and
 * column, detached copies, and checks that a tree still matches its text. The parse helpers fail
 * the test on any parse error, while dumpBroken parses broken text without checking errors.
 * Identity tests parse twice from one context, resolve the first tree, then call resolveIdentity
 * with the new tree and the old one, which needs both from the same context and the old tree
 * already resolved.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.QMLParserUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs an editor calls on a parsed tree: identities across re-parses, dumps, doc comments,
 * offsets to nodes, line and column, copies and integrity checks.
 */
public class TreeQueriesTest {

	private static ASTQML parse(final IQMLParserContext ctx) {
		final List<ASTParserError> errors = new ArrayList<ASTParserError>();
		final ASTQML qml = QMLParserUtil.parse(errors, ctx);
		assertTrue(errors.isEmpty());
		return qml;
	}

	private static ASTQML parse(final String text) {
		return parse(ASTUtils.createStringParserContext(text));
	}

	@Test
	public void reparseKeepsIdentities() {
		final StringBuilder sb = new StringBuilder("Rectangle {\n    width: 100\n}\n");
		final IQMLParserContext ctx = ASTUtils.createStringBuilderParserContext(sb);
		final ASTQML a = parse(ctx);
		// Gives every node of the first tree an identity before they are collected.
		ASTUtils.createIdentityInDeep(a);
		final List<Object> oldIds = ASTUtils.collectAllIdentities(a);
		assertEquals(oldIds.size(), new HashSet<Object>(oldIds).size());
		// Edits the buffer in place; the second parse through the same context reads the new text.
		sb.insert(sb.indexOf("}"), "    height: 5\n");
		final ASTQML b = parse(ctx);
		// Matched nodes of b take over a's identities; new nodes get fresh ones.
		QMLParserUtil.resolveIdentity(b, a);
		final ASTQMLObject root = b.getRootObject();
		assertSame(a.getRootObject().getUniqueID(), root.getUniqueID());
		assertSame(a.getRootObject().getNamedValue("width").getUniqueID(), root.getNamedValue("width").getUniqueID());
		assertNotNull(root.getNamedValue("height").getUniqueID());
		assertFalse(oldIds.contains(root.getNamedValue("height").getUniqueID()));
		final List<Object> newIds = ASTUtils.collectAllIdentities(b);
		assertTrue(newIds.containsAll(oldIds));
		// The added "height: 5" member brings exactly three new identities; all others are carried
		// over.
		assertEquals(oldIds.size() + 3, newIds.size());
	}

	@Test
	public void labelledStatementsAndListTypesMatchAcrossTrees() {
		final IQMLParserContext ctx = ASTUtils.createStringParserContext(
				"Item {\n    property list<Item> kids\n    function f() { l: for (;;) { break l; } }\n}\n");
		final ASTQML a = parse(ctx);
		QMLParserUtil.resolveIdentity(a, null);
		final ASTQML b = parse(ctx);
		QMLParserUtil.resolveIdentity(b, a);
		// Same text parsed twice: identities match in the same order, labelled statement and
		// list<Item> type included.
		assertEquals(ASTUtils.collectAllIdentities(a), ASTUtils.collectAllIdentities(b));
	}

	@Test
	public void dottedNamesKeepTheirOwnIdentities() {
		final StringBuilder sb = new StringBuilder("Item {\n font.bold: true\n anchors.fill: parent\n}\n");
		final IQMLParserContext ctx = ASTUtils.createStringBuilderParserContext(sb);
		final ASTQML a = parse(ctx);
		QMLParserUtil.resolveIdentity(a, null);
		sb.insert(sb.indexOf("font"), "anchors.left: 0\n ");
		final ASTQML b = parse(ctx);
		QMLParserUtil.resolveIdentity(b, a);
		final ASTList<ASTQMLMember> oldMembers = a.getRootObject().getMembers();
		final ASTList<ASTQMLMember> members = b.getRootObject().getMembers();
		// Matching follows the dotted name, not the position: old index 0 becomes new index 1, old
		// 1 becomes new 2, and new index 0 gets an identity unknown to a.
		assertSame(oldMembers.get(0).getUniqueID(), members.get(1).getUniqueID());
		assertSame(oldMembers.get(1).getUniqueID(), members.get(2).getUniqueID());
		assertFalse(ASTUtils.collectAllIdentities(a).contains(members.get(0).getUniqueID()));
	}

	@Test
	public void signalIsACustomMember() {
		assertTrue(parse("Item { signal done }").getRootObject().hasCustomMembers());
		assertFalse(parse("Item { x: 1 }").getRootObject().hasCustomMembers());
	}

	@Test
	public void resolveIdentityNeedsSameContextAndResolvedOldTree() {
		final IQMLParserContext ctx = ASTUtils.createStringParserContext("Item { }");
		final ASTQML a = parse(ctx);
		// Resolving against an old tree that has not itself been resolved throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> QMLParserUtil.resolveIdentity(parse(ctx), a));
		QMLParserUtil.resolveIdentity(a, null);
		assertEquals("Trees are not having the same context.", assertThrows(RuntimeException.class,
				() -> QMLParserUtil.resolveIdentity(parse("Item { }"), a)).getMessage());
	}

	@Test
	public void dumpsTree() {
		final ASTQML qml = parse("import QtQuick 2.0\nRectangle { width: 100 }\n");
		final String xml = ASTUtils.toXML(qml);
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ASTRoot>\n"));
		// Without showImports only the header list node is left out, its imports are kept
		assertFalse(xml.contains("<AST class=\"ASTList\" start=\"0\" stop=\"18\">"));
		// "import QtQuick 2.0" is 18 characters, so the import spans 0 to 18 and the object starts
		// after the newline at 19; its 24 characters end at 43.
		assertTrue(xml.contains("\n        <AST class=\"ASTQMLImport\" start=\"0\" stop=\"18\">\n"));
		assertTrue(xml.contains("\n        <AST class=\"ASTQMLObject\" start=\"19\" stop=\"43\">\n"));
		// "Rectangle { width: " is 19 characters, so 100 starts at 19 + 19 = 38 and stops at 41.
		assertTrue(xml.contains("<AST class=\"ASTNumber\" value=\"100\" start=\"38\" stop=\"41\">"));
		// With showImports true the empty header list node appears, and the function's returned
		// string is appended to the attributes of the nodes it returns text for.
		final String full = ASTUtils.toXML(qml, true, e -> e instanceof ASTNumber ? " n=\"1\"" : null);
		assertTrue(full.contains("\n        <AST class=\"ASTList\" start=\"0\" stop=\"18\">\n        </AST>\n"));
		assertTrue(full.contains("value=\"100\" start=\"38\" stop=\"41\" n=\"1\">"));
		assertTrue(full.endsWith("    </AST>\n</ASTRoot>\n"));
		assertEquals(List.of("import", "QtQuick", "2.0", "Rectangle", "width", "100"), ASTUtils.collectDumpTokens(qml));
	}

	/**
	 * Statements whose parts are missing after a syntax error are dumped with the parts they have.
	 */
	@Test
	public void dumpsStatementsWithMissingParts() {
		assertEquals(List.of("Item", "function", "f", "try", "a", "finally", "b"),
				dumpBroken("Item { function f() { try { a() } finally { b() } } }"));
		assertEquals(List.of("import", "Item"), dumpBroken("import\nItem { }\n"));
		// The first if has an empty condition and dumps only its block's a; the second has no body
		// and dumps only its condition b.
		assertEquals(List.of("Item", "function", "f", "if", "a", "if", "b"),
				dumpBroken("Item { function f() { if () { a() } if (b) } }"));
		assertEquals(List.of("Item", "function", "f", "do", "a", "while"),
				dumpBroken("Item { function f() { do { a() } while () } }"));
	}

	private static List<String> dumpBroken(final String text) {
		return ASTUtils.collectDumpTokens(QMLParserUtil.parse(new ArrayList<ASTParserError>(),
				ASTUtils.createStringParserContext(text)));
	}

	@Test
	public void findsDocComments() {
		final ASTQML qml = parse("/**\n * Main\n * window */\nRectangle {\n    /* w doc */\n    width: 1\n"
				+ "    // line\n    property int h: 2\n}\n");
		final ASTQMLObject root = qml.getRootObject();
		// The block comment before the root resolves to its words with the leading stars and line
		// breaks removed, joined by one space.
		assertEquals("Main window", ASTUtils.getResolvedBlockCommentForElement(root));
		assertEquals("w doc", ASTUtils.getResolvedBlockCommentForElement(root.getNamedValue("width")));
		final ASTQMLProperty h = root.getPropertyByNameOrNull("h");
		assertEquals("", ASTUtils.getResolvedBlockCommentForElement(h));
		// With true the line comment above h is not found; with false it is, and it is also the
		// furthest comment.
		assertNull(ASTUtils.findFirstCommentForElement(h, true));
		final ASTComment line = ASTUtils.findFirstCommentForElement(h, false);
		assertEquals("// line", line.getComment());
		assertSame(line, ASTUtils.findFurthestCommentForElement(h));

		final ASTQML trailing = parse("/** top */\nItem { x: 1 }\n/* trailing */\n");
		assertEquals("top", ASTUtils.getResolvedBlockCommentForElement(trailing.getRootObject()));
		// A comment after the root's closing brace is not attached to it.
		assertNull(ASTUtils.findFirstCommentForElement(parse("Item { }\n/* after */\n").getRootObject(), false));
	}

	@Test
	public void numberGivesItsIntegerValue() {
		final ASTQMLObject root = parse("Item {\n    a: 017\n    b: 0xFFFFFFFF\n    c: -0x1F\n}\n").getRootObject();
		// 017 is read as octal: 1 × 8 + 7 = 15.
		assertEquals(15, ((ASTNumber) root.getNamedValue("a").getValue()).getInteger());
		// 0xFFFFFFFF has all 32 bits set, which as an int is -1; -0x1F is -(16 + 15) = -31.
		assertEquals(-1, ((ASTNumber) root.getNamedValue("b").getValue()).getInteger());
		assertEquals(-31, ((ASTNumber) root.getNamedValue("c").getValue()).getInteger());
	}

	@Test
	public void lineCommentContentHasNoEndDelimiter() {
		final ASTComment c = (ASTComment) parse("// note\nItem { }").getExtras().get(0);
		assertTrue(c.isLineComment());
		// Content drops the "//" opener, and a line comment has no closing string, so the end
		// string is empty.
		assertEquals(" note", c.getCommentContent());
		assertEquals("//", c.getCommentContentStartString());
		assertEquals("", c.getCommentContentEndString());
	}

	@Test
	public void mapsOffsetsToNodes() {
		final String text = "Rectangle {\n    width: 100   \n}\n";
		final ASTQML qml = parse(text);
		final int i = text.indexOf("100");
		final ASTElement number = ASTUtils.getElementAtIndex(qml, i);
		assertTrue(number instanceof ASTNumber);
		// i + 3 is just past the last digit: the element before it is the number, while the
		// element at it is the number's grandparent.
		assertSame(number, ASTUtils.getElementBeforeIndex(qml, i + 3));
		assertSame(number.getParent().getParent(), ASTUtils.getElementAtIndex(qml, i + 3));
		// i + 6 is past the three trailing spaces; the IgnoreSpace variant skips back over them to
		// the number.
		assertSame(number, ASTUtils.getElementBeforeIndexIgnoreSpace(qml, i + 6));
		assertSame(number, ASTUtils.getElementBeforeIndex2(qml, i + 1));
		assertSame(number, ASTUtils.getElementAtIndex2(number.getParent(), i + 3));
	}

	@Test
	public void givesLineAndColumn() {
		final String text = "import QtQuick 2.0\nRectangle { width: 1 }\n";
		final ASTQML qml = parse(text);
		assertArrayEquals(new int[] {2, 13}, qml.getCoordinates(text.indexOf("width"), null));
		// An offset past the end of the text gives -1 for both.
		assertArrayEquals(new int[] {-1, -1}, qml.getCoordinates(text.length() + 1, new int[2]));
	}

	@Test
	public void duplicateIsDetached() {
		final ASTQML qml = parse("Rectangle {\n    // c\n    id: win\n    Text { text: \"hi\" }\n}\n");
		final ASTQMLObject root = qml.getRootObject();
		// The copy holds the same tokens but is detached: no parent, context, identity or
		// position, and the comment is not carried over.
		final ASTQMLObject copy = root.duplicate();
		assertEquals(ASTUtils.collectDumpTokens(root), ASTUtils.collectDumpTokens(copy));
		assertNull(copy.getParent());
		copy.accept(new ASTVisitor.Adapter() {
			@Override
			public State visit(final ASTElement e) {
				assertNull(e.getContext());
				assertNull(e.getUniqueID());
				assertEquals(-1, e.getStartCharIndex());
				assertTrue(e.getExtras() == null || e.getExtras().isEmpty());
				return State.CONTINUE;
			}
		});
	}

	@Test
	public void duplicatesUnitWithoutHeaderList() {
		assertNull(new ASTQML(ASTUtils.createStringParserContext("")).duplicate().getHeaderItems());
	}

	@Test
	public void duplicateKeepsReadonlyAndListTypeParent() {
		final ASTQMLProperty prop = (ASTQMLProperty) parse("Item { readonly property list<Item> kids: [] }")
				.getRootObject().getMembers().get(0);
		final ASTQMLProperty copy = prop.duplicate();
		assertTrue(copy.isReadOnly());
		final ASTQMLListType type = (ASTQMLListType) copy.getPropertyType();
		// The copied list type is the parent of its own parameter.
		assertSame(type, type.getParameter().getParent());
	}

	@Test
	public void namedValueBuiltFromNameAndValueStartsAtName() {
		final ASTQML qml = parse("Item { x: 1 }\n");
		final ASTQMLNamedValue x = qml.getRootObject().getNamedValue("x");
		final ASTName name = x.getName();
		final ASTExpression value = x.getValue();
		name.resetParent();
		value.resetParent();
		// The 157 passed in does not set the start: "x" at 7 gives the start and the end of "1" at
		// 11 gives the stop.
		final ASTQMLNamedValue nv = new ASTQMLNamedValue(qml.getContext(), 157, name, value);
		assertEquals(7, nv.getStartCharIndex());
		assertEquals(11, nv.getStopCharIndex());
	}

	@Test
	public void checksTreeAgainstText() {
		final String text = "import QtQuick 2.0\nRectangle {\n    property int w: 100\n}\n";
		final ASTQML qml = parse(text);
		ASTUtils.integrityCheck(qml, true);
		ASTUtils.validateTextInSyncWithAST(text, qml);
		assertThrows(IllegalStateException.class,
				() -> ASTUtils.validateTextInSyncWithAST(text.replace("100", "200"), qml));
		final StringBuilder sb = new StringBuilder(text);
		final ASTQML edited = parse(ASTUtils.createStringBuilderParserContext(sb));
		sb.replace(0, 0, " ");
		// Inserting a space at offset 0 without a new parse shifts the text under the tree, so the
		// check throws even with false.
		assertThrows(IllegalStateException.class, () -> ASTUtils.integrityCheck(edited, false));
	}
}
