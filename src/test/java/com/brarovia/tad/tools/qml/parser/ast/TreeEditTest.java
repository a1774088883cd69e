/*
 * Checks that changes made through the tree are written back into the StringBuilder the tree was
 * parsed from. Each test parses into the shared text field, edits the tree with list adds, removes
 * and moves, setters or a new root object, and then checks the buffer. assertText compares the
 * buffer with the expected text, checks the tree's offsets against it, and compares the tree's XML
 * dump with that of a fresh parse. Tests that start from text with syntax errors check only the
 * text.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.QMLParserUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job "tree editing": changing the tree rewrites the text of a StringBuilder context.
 */
public class TreeEditTest {

	/**
	 * Buffer of the most recent parse; every edit to that tree lands here, and each call to parse
	 * replaces it, so assertions after a second parse read the new buffer.
	 */
	private StringBuilder text;

	/**
	 * Parse errors are collected and dropped, which lets the tests on broken sources use the same
	 * helper.
	 */
	private ASTQML parse(final String source) {
		text = new StringBuilder(source);
		return QMLParserUtil.parse(new ArrayList<ASTParserError>(), ASTUtils.createStringBuilderParserContext(text));
	}

	/**
	 * Checks the text against the expected one, and that the tree agrees with the text and with
	 * a new parse of it.
	 */
	private void assertText(final String expected, final ASTQML qml) {
		assertEquals(expected, text.toString());
		ASTUtils.validateTextInSyncWithAST(expected, qml);
		final ASTQML reparsed = QMLParserUtil.parse(new ArrayList<ASTParserError>(),
				ASTUtils.createStringParserContext(expected));
		// Dumps with showImports true include every node's start and stop, so this fails if an
		// edit left any offset different from what a fresh parse of the same text gives.
		assertEquals(ASTUtils.toXML(reparsed, true, null), ASTUtils.toXML(qml, true, null));
	}

	/**
	 * Assumes the member at index is a named value holding an object; any other member kind makes
	 * the casts throw ClassCastException.
	 */
	private static ASTQMLObject childObject(final ASTQMLObject object, final int index) {
		return (ASTQMLObject) ((ASTQMLNamedValue) object.getMembers().get(index)).getValue();
	}

	@Test
	public void editsTheTextThroughTheTree() {
		final ASTQML qml = parse("import QtQuick 2.0\nRectangle {\n    width: 100\n}\n");
		// A new import goes on its own line after the last existing import.
		qml.getHeaderItems().add(new ASTQMLImport("QtQuick.Controls", "1.4"));
		assertText("import QtQuick 2.0\nimport QtQuick.Controls 1.4\nRectangle {\n    width: 100\n}\n", qml);

		final ASTQMLObject root = qml.getRootObject();
		// A member appended to the root is written on a new line at the member indent, four spaces
		// for depth one.
		root.getMembers().add(new ASTQMLNamedValue("height", new ASTNumber(50)));
		assertText("import QtQuick 2.0\nimport QtQuick.Controls 1.4\nRectangle {\n    width: 100\n"
				+ "    height: 50\n}\n", qml);
		// A new object with no members is written with its braces on separate lines and an empty
		// line between them.
		root.getMembers().add(new ASTQMLNamedValue(new ASTQMLObject("Text")));
		assertText("import QtQuick 2.0\nimport QtQuick.Controls 1.4\nRectangle {\n    width: 100\n"
				+ "    height: 50\n    Text {\n\n    }\n}\n", qml);

		root.getNamedValue("width").setValue(new ASTNumber(200));
		assertText("import QtQuick 2.0\nimport QtQuick.Controls 1.4\nRectangle {\n    width: 200\n"
				+ "    height: 50\n    Text {\n\n    }\n}\n", qml);

		// Removing a member takes out its text but leaves the empty line it stood on.
		root.getMembers().remove(root.getNamedValue("height"));
		assertText("import QtQuick 2.0\nimport QtQuick.Controls 1.4\nRectangle {\n    width: 200\n\n"
				+ "    Text {\n\n    }\n}\n", qml);

		// Replacing the root drops the old object's whole text, members included; the imports
		// before it are untouched.
		qml.setRootObject(new ASTQMLObject("Item"));
		assertText("import QtQuick 2.0\nimport QtQuick.Controls 1.4\nItem {\n\n}\n", qml);
	}

	@Test
	public void versionWithoutMinorIsWrittenWithoutDot() {
		final ASTQML qml = parse("import QtQuick 2\nItem {\n}\n");
		qml.getHeaderItems().add(new ASTQMLImport("Foo", "2"));
		assertText("import QtQuick 2\nimport Foo 2\nItem {\n}\n", qml);
	}

	@Test
	public void addingAfterTheLastItemKeepsItsTrailingComment() {
		// The new member goes after the line comment that ends x's line, so "// c" stays with x.
		final ASTQML qml = parse("Item {\n    x: 1// c\n}\n");
		qml.getRootObject().getMembers().add(new ASTQMLNamedValue("y", new ASTNumber(2)));
		assertText("Item {\n    x: 1// c\n    y: 2\n}\n", qml);

		final ASTQML object = parse("Item {\n    Text {\n    } // c\n}\n");
		object.getRootObject().getMembers().add(new ASTQMLNamedValue("y", new ASTNumber(2)));
		assertText("Item {\n    Text {\n    } // c\n    y: 2\n}\n", object);
	}

	@Test
	public void addsIntoAnEmptyMemberList() {
		final ASTQML qml = parse("Item { Text {}}");
		childObject(qml.getRootObject(), 0).getMembers().add(new ASTQMLNamedValue("a", new ASTNumber(1)));
		// The empty braces open up: the member is indented eight spaces for depth two, and Text's
		// closing brace goes on its own line at four spaces, still followed directly by the root's
		// brace.
		assertText("Item { Text {\n        a: 1\n    }}", qml);
	}

	@Test
	public void removingFromACommaListRemovesTheSeparator() {
		final ASTQML qml = parse("Item {\n    x: f(a, b)\n    signal s(int p, string q)\n}\n");
		final ASTQMLObject root = qml.getRootObject();
		((ASTMethodInvocation) root.getNamedValue("x").getValue()).getArgs().remove(0);
		// Removing the first argument takes "a, " with it, so no stray comma is left.
		assertText("Item {\n    x: f(b)\n    signal s(int p, string q)\n}\n", qml);

		((ASTQMLSignal) root.getMembers().get(1)).getParameters().remove(1);
		// Removing the last parameter takes the separator before it: ", string q" goes.
		assertText("Item {\n    x: f(b)\n    signal s(int p)\n}\n", qml);
	}

	@Test
	public void removingFormatsOnlyTheList() {
		final ASTQML qml = parse("Item {\n    Text { a: 1 }\n    Text {   x:   1 }\n}\n");
		childObject(qml.getRootObject(), 0).getMembers().remove(0);
		// Only the list that changed is reformatted: the first Text opens onto lines, while the
		// second keeps its irregular spacing.
		assertText("Item {\n    Text {\n    }\n    Text {   x:   1 }\n}\n", qml);
	}

	@Test
	public void movedCommentKeepsItsLineAfterAnEdit() {
		final ASTQML qml = parse("import QtQuick 2.0\nItem {\n    function g() {\n        // c\n"
				+ "        return 1;\n    }\n    Text {}\n}\n");
		qml.getHeaderItems().add(new ASTQMLImport("Foo", "1.0"));
		final ASTQMLMember function = qml.getRootObject().getMembers().remove(0);
		qml.getRootObject().getMembers().add(function);
		// Removing the function leaves an empty line after "Item {", and the moved function keeps
		// its comment on its own line before return.
		assertText("import QtQuick 2.0\nimport Foo 1.0\nItem {\n\n    Text {\n    }\n    function g() {\n"
				+ "        // c\n        return 1;\n    }\n}\n", qml);

		final ASTQML tryQml = parse("Item {\n    function g() {\n        try { a() } catch (e) { }\n        // c\n"
				+ "        finally { b() }\n    }\n}\n");
		tryQml.getRootObject().getMembers().add(tryQml.getRootObject().getMembers().remove(0));
		// The moved statements are written out anew, one per line with semicolons added after a()
		// and b(), and the comment between catch and finally keeps its own line.
		assertText("Item {\n    function g() {\n        try {\n            a();\n        } catch (e) {\n        }\n"
				+ "        // c\n        finally {\n            b();\n        }\n    }\n\n}\n", tryQml);
	}

	@Test
	public void movesStatementsWithMissingParts() {
		// The error flags are only ever set, so only the text is compared
		ASTQML qml = parse("Item {\n    function g() {\n        x = a ? b : ;\n    }\n}\n");
		qml.getRootObject().getMembers().add(qml.getRootObject().getMembers().remove(0));
		// The missing operand leaves the colon directly before the semicolon.
		assertEquals("Item {\n    function g() {\n        x = a ? b :;\n    }\n\n}\n", text.toString());
		qml = parse("Item {\n    function g() {\n        throw\n    }\n}\n");
		qml.getRootObject().getMembers().add(qml.getRootObject().getMembers().remove(0));
		assertEquals("Item {\n    function g() {\n        throw;\n    }\n\n}\n", text.toString());
	}

	/**
	 * The text first written for a case keeps its label apart from the keyword; formatting comes
	 * after.
	 */
	@Test
	public void writesACaseLabelApartFromTheKeyword() {
		text = new StringBuilder("Item {\n    function g() {\n        switch (x) {\n        case a: break;\n        }\n    }\n}\n");
		final List<String> written = new ArrayList<String>();
		final StringBuilderParserContext target = new StringBuilderParserContext(text);
		// Serves the target's text and records each edit's text before forwarding the batch, so
		// the test sees what was written before formatting.
		final ASTQML qml = QMLParserUtil.parse(new ArrayList<ASTParserError>(), new AbstractParserContext() {
			@Override
			public String getText() {
				return target.getText();
			}

			@Override
			public void applyEdits(final List<DocumentEdit> edits, final List<Object> oldIds, final List<ASTElement> roots) {
				for (DocumentEdit edit : edits) {
					written.add(edit.getText());
				}
				target.applyEdits(edits, oldIds, roots);
			}
		});
		qml.getRootObject().getMembers().add(qml.getRootObject().getMembers().remove(0));
		// At least one written edit holds "case a" with its space; the final text shows the case
		// re-indented under switch.
		assertTrue(written.stream().anyMatch(t -> t.contains("case a")), written.toString());
		assertText("Item {\n    function g() {\n        switch (x) {\n            case a:\n                break;\n"
				+ "        }\n    }\n\n}\n", qml);
	}

	@Test
	public void removesAndReplacesMembersWithSyntaxErrors() {
		// The error flags are only ever set, so the dumps would differ from a new parse
		ASTQML qml = parse("Item { a: ; b: 1 }");
		qml.getRootObject().getMembers().remove(0);
		// Removing the broken first member rewrites the object across lines at the member indent.
		assertEquals("Item {\n    b: 1\n}", text.toString());
		assertEquals(1, qml.getRootObject().getMembers().size());
		qml = parse("Item { a: ; b: 1 }");
		final ASTQMLObject rect = new ASTQMLObject("Rect");
		qml.setRootObject(rect);
		assertEquals("Rect {\n\n}", text.toString());
		assertSame(rect, qml.getRootObject());
	}

	@Test
	public void setValueWithoutValueWritesAfterTheColon() {
		final ASTQML qml = parse("Item {\n    a:\n}\n");
		// "a:" with nothing after the colon parses to a named value whose value is null.
		assertNull(qml.getRootObject().getNamedValue("a").getValue());
		qml.getRootObject().getNamedValue("a").setValue(new ASTNumber(1));
		assertEquals("Item {\n    a: 1\n}\n", text.toString());
	}

	@Test
	public void valueIsRemovedOnlyFromADetachedNamedValue() {
		final ASTQML qml = parse("Item {\n    a: 1\n}\n");
		// removeValue is refused while the named value sits in a tree, but a detached one hands
		// back its value.
		assertThrows(IllegalStateException.class, () -> qml.getRootObject().getNamedValue("a").removeValue());

		final ASTNumber value = new ASTNumber(2);
		final ASTQMLNamedValue b = new ASTQMLNamedValue("b", value);
		assertSame(value, b.removeValue());
		final IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> qml.getRootObject().getMembers().add(b));
		assertEquals("It is not allowed to add named value without a value", e.getMessage());
		// The failed add leaves the text and tree as they were.
		assertText("Item {\n    a: 1\n}\n", qml);
	}
}
