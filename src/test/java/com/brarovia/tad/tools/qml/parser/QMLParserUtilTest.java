package com.brarovia.tad.tools.qml.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLAnimation;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.internal.QMLLexer;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.junit.jupiter.api.Test;

/**
 * Job "parse QML text into a tree and report syntax errors", and the steps of ASTQML.parse it
 * rests on.
 */
public class QMLParserUtilTest {

	private static ASTQML parse(final String text, final List<ASTParserError> errors) {
		return QMLParserUtil.parse(errors, ASTUtils.createStringParserContext(text));
	}

	/**
	 * Returns each error as "start..end message".
	 */
	private static List<String> describe(final List<ASTParserError> errors) {
		final List<String> out = new ArrayList<String>();
		for (final ASTParserError e : errors) {
			out.add(e.getStart() + ".." + e.getEnd() + " " + e.getMessage());
		}
		return out;
	}

	private static List<String> errorsOf(final String text) {
		final List<ASTParserError> errors = new ArrayList<ASTParserError>();
		parse(text, errors);
		return describe(errors);
	}

	private static String source(final String text, final ASTElement elem) {
		return text.substring(elem.getStartCharIndex(), elem.getStopCharIndex());
	}

	@Test
	public void parsesQmlAndReportsSyntaxErrors() {
		final String text = "import QtQuick 2.0\nimport \"controls\" as Controls\npragma Singleton\n"
				+ "// window\nRectangle {\n    id: window\n"
				+ "    default property alias content: inner.children\n"
				+ "    readonly property list<Item> items: [ Item {}, Item {} ]\n"
				+ "    signal clicked(int x, int y)\n"
				+ "    function add(a, b) { var s = a + b; return s }\n"
				+ "    NumberAnimation on x { to: 50 }\n"
				+ "    Text { id: inner; text: \"n: \" + window.width }\n}\n";
		final List<ASTParserError> errors = new ArrayList<ASTParserError>();
		final ASTQML qml = QMLParserUtil.parse(errors,
				ASTUtils.createStringBuilderParserContext(new StringBuilder(text)));
		assertEquals(List.of(), describe(errors));

		final ASTQMLImport module = qml.getImports().get(0);
		assertEquals("QtQuick", module.getPathAsString());
		assertEquals(2, module.getVersion().getMajor());
		assertNull(module.getAs());
		final ASTQMLImport path = qml.getImports().get(1);
		assertEquals("controls", path.getPathAsString());
		assertFalse(path.isPackagePath());
		assertEquals("Controls", path.getAs().getID());
		assertEquals("Singleton", qml.getPragmas().get(0).getPragmaId().getAsString());

		final ASTQMLObject root = qml.getRootObject();
		assertEquals("Rectangle", root.getObjectID().getID());
		final List<ASTQMLMember> members = List.of(root.getMembers().toArray(ASTQMLMember.class));
		assertEquals(7, members.size());
		assertEquals("window", root.getNamedValueAsString("id"));

		final ASTQMLProperty content = (ASTQMLProperty) members.get(1);
		assertTrue(content.isDefault());
		assertFalse(content.isReadOnly());
		assertEquals("content", content.getPropertyName().getID());
		assertEquals("inner.children", content.getPropertyValue().getAsString());
		final ASTQMLProperty items = (ASTQMLProperty) members.get(2);
		assertTrue(items.isReadOnly());
		assertTrue(items.getPropertyType().isListType());
		final ASTArray array = (ASTArray) items.getPropertyValue();
		assertEquals(2, array.getElements().size());
		assertEquals("Item {}", source(text, array.getElements().get(1)));

		final ASTQMLSignal signal = (ASTQMLSignal) members.get(3);
		assertEquals("clicked", signal.getName().getID());
		assertEquals("y", signal.getParameters().get(1).getParamName().getID());
		final ASTQMLFunction function = (ASTQMLFunction) members.get(4);
		assertEquals(2, function.getParameterList().size());
		assertEquals("var s = a + b", source(text, function.getBody().getStatements().get(0)));
		assertEquals("return s", source(text, function.getBody().getStatements().get(1)));
		final ASTQMLAnimation animation = (ASTQMLAnimation) members.get(5);
		assertEquals("NumberAnimation", animation.getAnimationType().getID());
		assertEquals("x", animation.getPropertyName().getID());

		final ASTQMLNamedValue child = (ASTQMLNamedValue) members.get(6);
		assertTrue(child.isDefault());
		final ASTQMLObject textObject = (ASTQMLObject) child.getValue();
		assertEquals("Text", textObject.getObjectID().getID());
		assertEquals("\"n: \" + window.width", source(text, textObject.getNamedValue("text").getValue()));
		assertEquals(ASTUtils.toXML(qml), ASTUtils.toXML(ASTUtils.dummyQMLParse(text)));

		// Two faults: a named value without a value and an unfinished expression.
		final String broken = "import QtQuick 2.0\nRectangle {\n    width: \n    height: 5 +\n}\n";
		errors.clear();
		final ASTQML partial = parse(broken, errors);
		assertEquals(List.of("41..42 Syntax error, missing property value",
				"58..59 no viable alternative at input '}'"), describe(errors));
		assertEquals(2, partial.getRootObject().getMembers().size());
		// A bad import ends at its line end; a QML object is no operand.
		assertEquals(List.of("6..8 Syntax error, invalid import"), errorsOf("import 2.0\nItem {}"));
		assertEquals(List.of("14..22 Syntax error, unexpected input"), errorsOf("Item { x: 1 * Text {} }"));
	}

	/**
	 * Errors with the same parent that touch are merged: two of one class into the later one, a
	 * NoViableAltException with a following '.' error into the earlier one.
	 */
	@Test
	public void mergesTouchingErrors() {
		// The lexer reports each '#' (13..14, 14..15); the tree keeps one error over both.
		assertEquals(List.of("13..14 no viable alternative at character '#'",
				"14..15 no viable alternative at character '#'",
				"13..16 no viable alternative at input '#'"), errorsOf("Item { x: 1; ## }"));
		// The junk '.' after the root object is folded into the '#' before it.
		assertEquals(List.of("7..8 no viable alternative at character '#'",
				"7..9 no viable alternative at input '#'"), errorsOf("Item {}#."));
	}

	/**
	 * Overlapping errors with the same parent are merged: the shorter is dropped and the other
	 * grows over both. The spans are given as lexer errors, which ASTQML.parse places in the tree.
	 */
	@Test
	public void mergesOverlappingErrors() throws Exception {
		final String text = "Item { width: 100; height: 200 }";
		final QMLLexer lexer = new QMLLexer(new ANTLRStringStream(text));
		// Inclusive token stops: width gets 12..14 then the longer 13..16, height gets 25..27
		// then the equally long 26..28.
		lexer.errors.add(error(text, 12, 13, "short"));
		lexer.errors.add(error(text, 13, 15, "long"));
		lexer.errors.add(error(text, 25, 26, "first"));
		lexer.errors.add(error(text, 26, 27, "second"));
		final ASTQML qml = ASTQML.parse(lexer, ASTUtils.createStringParserContext(text));
		final List<ASTParserError> errors = new ArrayList<ASTParserError>();
		QMLParserUtil.collectParsingErrors(qml, errors);
		assertEquals(List.of("12..17 long", "25..29 first"), describe(errors));
	}

	private static QMLParser.ErrorRecoveryException error(final String text, final int start, final int stop,
			final String message) {
		final CommonToken token = new CommonToken(Token.INVALID_TOKEN_TYPE, "");
		token.setStartIndex(start);
		token.setStopIndex(stop);
		return new QMLParser.ErrorRecoveryException(new ANTLRStringStream(text), message, token);
	}

	/**
	 * An object whose lower-case qualified type name ends in a '.' before a line break is split:
	 * the part before the break becomes a member of its own and the object keeps the rest.
	 */
	@Test
	public void splitsObjectNameAtLineBreak() {
		final String text = "Item {\n    anchors.\n    Text {}\n}";
		final List<ASTParserError> errors = new ArrayList<ASTParserError>();
		final ASTQMLObject root = parse(text, errors).getRootObject();
		assertEquals(2, root.getMembers().size());
		final ASTQMLNamedValue name = (ASTQMLNamedValue) root.getMembers().get(0);
		assertEquals("anchors", name.getName().getID());
		assertNull(name.getValue());
		final ASTQMLObject object = (ASTQMLObject) ((ASTQMLNamedValue) root.getMembers().get(1)).getValue();
		assertEquals("Text {}", source(text, object));
		assertEquals(List.of("18..20 Syntax error, uncomplete qualified name",
				"19..20 Syntax error, missing property value"), describe(errors));

		// A known id before the break becomes a value, not a name.
		final String withId = "Item {\n    id: foo\n    foo.\n    Text {}\n}";
		final ASTQMLObject idRoot = parse(withId, new ArrayList<ASTParserError>()).getRootObject();
		assertEquals(3, idRoot.getMembers().size());
		final ASTQMLNamedValue ref = (ASTQMLNamedValue) idRoot.getMembers().get(1);
		assertNull(ref.getName());
		assertEquals("foo", ref.getValue().getAsString());

		// As the value of a named value, the part before the break stays its value.
		final String value = "Item {\n    x: a.\n    Text {}\n}";
		final ASTQMLObject valueRoot = parse(value, new ArrayList<ASTParserError>()).getRootObject();
		assertEquals(2, valueRoot.getMembers().size());
		assertEquals("a", valueRoot.getNamedValue("x").getValue().getAsString());
		assertEquals("Text {}", source(value, valueRoot.getMembers().get(1)));

		// A break after a middle part with no dot before it does not split the name.
		final List<ASTParserError> noSplit = new ArrayList<ASTParserError>();
		final ASTQMLObject whole = parse("Item {\n    x: a.b\n        .C {}\n}", noSplit).getRootObject();
		assertTrue(noSplit.isEmpty());
		assertEquals(1, whole.getMembers().size());
		assertEquals("a.b.C", ((ASTQMLObject) whole.getNamedValue("x").getValue()).getObjectID().getAsString());
	}

	/**
	 * Each comment goes to the innermost element around it; one inside an error goes nowhere.
	 */
	@Test
	public void attachesComments() {
		final String text = "// head\nItem {\n    x: 1 // one\n    Text { /* inner */ }\n"
				+ "    y: 1 2 /* bad */ 3\n    function f() { /* body */ }\n}\n";
		final ASTQML qml = parse(text, new ArrayList<ASTParserError>());
		final Map<String, ASTElement> parents = new HashMap<String, ASTElement>();
		final List<ASTError> errors = new ArrayList<ASTError>();
		qml.accept(new ASTVisitor.Adapter() {
			@Override
			public ASTVisitor.State visit(final ASTComment comment) {
				parents.put(comment.getComment(), comment.getParent());
				return ASTVisitor.State.CONTINUE;
			}

			@Override
			public ASTVisitor.State visit(final ASTError error) {
				errors.add(error);
				return ASTVisitor.State.CONTINUE;
			}
		});
		final ASTQMLObject root = qml.getRootObject();
		assertEquals(qml, parents.get("// head"));
		assertEquals(root.getMembers(), parents.get("// one"));
		final ASTQMLObject textObject = (ASTQMLObject) ((ASTQMLNamedValue) root.getMembers().get(1)).getValue();
		assertEquals(textObject.getMembers(), parents.get("/* inner */"));
		assertEquals(((ASTQMLFunction) root.getMembers().get(3)).getBody(), parents.get("/* body */"));
		assertEquals(4, parents.size());
		assertFalse(errors.isEmpty());
		for (final ASTError error : errors) {
			assertNull(error.getExtras());
		}
	}

	/**
	 * A string left open at the end makes the lexer throw; the text is lexed and parsed again, with
	 * the string ending at its line end, and the lexer errors of the first pass are dropped.
	 */
	@Test
	public void reparsesAfterUnclosedString() {
		final String text = "Text {\n    x: #1\n    text: \"abc\n    width: 5\n}";
		final List<ASTParserError> errors = new ArrayList<ASTParserError>();
		final ASTQMLObject root = parse(text, errors).getRootObject();
		assertEquals(3, root.getMembers().size());
		assertEquals("abc", root.getNamedValue("text").getValue().getAsString());
		assertEquals("5", root.getNamedValueAsString("width"));
		assertEquals(List.of("14..15 no viable alternative at character '#'",
				"14..16 no viable alternative at input '#'",
				"27..32 Syntax error, unclosed string literal"), describe(errors));
	}

	@Test
	public void loadsStreamAsUtf8AndClosesIt() throws IOException {
		final String text = "Text { text: \"\u00e4\u20ac\" }\n".repeat(300);
		final boolean[] closed = new boolean[1];
		final ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		assertEquals(text, QMLParserUtil.loadAsString(in).toString());
		assertTrue(closed[0]);
		assertNull(QMLParserUtil.loadAsString(null));
	}
}
