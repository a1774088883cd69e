/*
 * Checks that the lexer iterator splits QML text into highlighting tokens with no gaps and
 * restarts after reset, and that the lexer records spans for characters it cannot use. It also
 * checks that an unclosed string throws only while the flag is set, and that a slash becomes a
 * regex or a division depending on the token before it.
 */
package com.brarovia.tad.tools.qml.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brarovia.tad.tools.qml.parser.internal.QMLLexer;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.junit.jupiter.api.Test;

/**
 * Job "lex for syntax highlighting", and the lexer rules the parser relies on.
 */
public class QMLLexerIteratorTest {

	/**
	 * Returns "TYPE text" for each token that is not white space, and checks that the tokens
	 * cover the text without gap or overlap.
	 */
	private static List<String> highlight(final QMLLexerIterator it, final String text) {
		final List<String> out = new ArrayList<String>();
		// Offset where the next token must begin; the assertion below fails on any gap or overlap
		// between tokens.
		int end = 0;
		while (it.hasNext()) {
			final QMLToken t = it.next();
			assertEquals(end, t.getOffset());
			end += t.getLength();
			if (t.getType() != QMLTokenType.WHITESPACE) {
				// Spaces after a line comment are not part of it, so "// box  " shows as "// box"
				// here.
				out.add(t.getType() + " " + text.substring(t.getOffset(), end));
			}
		}
		// The last token must end exactly at the end of the text.
		assertEquals(text.length(), end);
		return out;
	}

	private static List<Token> lex(final QMLLexer lexer) {
		final List<Token> out = new ArrayList<Token>();
		for (Token t = lexer.nextToken(); t.getType() != Token.EOF; t = lexer.nextToken()) {
			// Tokens on any other channel are dropped, so only tokens the parser would see are
			// returned.
			if (t.getChannel() == Token.DEFAULT_CHANNEL) {
				out.add(t);
			}
		}
		return out;
	}

	@Test
	public void highlightsQmlText() {
		final String text = "import QtQuick 2.0\nRectangle { // box  \n"
				+ "\tproperty int w: 0x1F + 2\n\ttext: 'a\\'b' # x\n}";
		final QMLLexerIterator it = new QMLLexerIterator(text);
		final List<String> expected = List.of("KEYWORD import", "OTHERS QtQuick", "NUMBER 2.0",
				"OTHERS Rectangle", "BRACE {", "COMMENT // box", "KEYWORD property", "KEYWORD int",
				"OTHERS w", "OPERATOR :", "NUMBER 0x1F", "OPERATOR +", "NUMBER 2", "OTHERS text",
				"OPERATOR :", "STRING 'a\\'b'", "ERROR #", "OTHERS x", "BRACE }");
		assertEquals(expected, highlight(it, text));
		// After reset the same iterator lexes from the start again and must give the same list.
		it.reset();
		assertEquals(expected, highlight(it, text));
	}

	@Test
	public void errorsCarryTheCharsTheyDrop() {
		// Printing is silenced, but each error is still kept in lexer.errors.
		final QMLLexer lexer = new QMLLexer(new ANTLRStringStream("a # 0xFFFFFFFFFFFFFFFFF /* x")) {
			@Override
			public void displayRecognitionError(final String[] tokenNames, final RecognitionException e) {
				// silent
			}
		};
		// Of the input, only the identifier "a" reaches the default channel.
		assertEquals(1, lex(lexer).size());
		final List<String> spans = new ArrayList<String>();
		for (final RecognitionException e : lexer.errors) {
			final CommonToken t = (CommonToken) e.token;
			// The stop index is inclusive; EOF marks an error that ran to the end of the input.
			spans.add(t.getStartIndex() + ".." + t.getStopIndex() + (e.c == Token.EOF ? " EOF" : ""));
		}
		// '#'; the hex literal too big for a long; the unclosed comment up to the end
		assertEquals(List.of("2..2", "4..22", "24..28 EOF"), spans);
	}

	@Test
	public void unclosedStringThrowsOnceOnParserPath() {
		final String text = "a: \"b\nc: 1\n";
		final QMLLexer lexer = new QMLLexer(new ANTLRStringStream(text));
		lexer.throwUnclosedString = true;
		// Default-channel tokens are a, ':', the string, c, ':' and 1, six in all.
		assertThrows(QMLLexer.UnclosedStringException.class, () -> lex(lexer));
		lexer.reset();
		final List<Token> tokens = lex(lexer);
		assertEquals("\"b", tokens.get(2).getText());
		assertEquals("c", tokens.get(3).getText());
		assertEquals(2, tokens.get(3).getLine());
		assertEquals(6, tokens.size());
	}

	@Test
	public void slashIsRegexOrDivisionByPreviousToken() {
		final QMLLexer lexer = new QMLLexer(new ANTLRStringStream(
				"x = /a[/]+/g.test(s) / 2 / f(1) / a.real / 2"));
		final List<String> slashes = new ArrayList<String>();
		for (final Token t : lex(lexer)) {
			if (t.getText().startsWith("/")) {
				slashes.add(t.getType() + " " + t.getText());
			}
		}
		// The first slash follows '=' and starts a regex whose class "[/]" does not end it; the
		// slashes after ')', a number or an identifier are divisions.
		assertEquals(List.of("176 /a[/]+/g", "33 /", "33 /", "33 /", "33 /"), slashes);
	}
}
