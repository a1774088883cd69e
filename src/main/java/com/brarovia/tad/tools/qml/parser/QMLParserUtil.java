/*
 * Static helpers around the generated QML parser. parse lexes and parses a context's text into an
 * ASTQML and appends ASTParserError entries from three sources: lexer error callbacks, a thrown
 * RecognitionException, and ASTError nodes found in the resulting tree. resolveIdentity forwards
 * to the new unit when it is non-null, and loadAsString reads a UTF-8 stream into a StringBuilder.
 */
package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.internal.QMLLexer;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;

public class QMLParserUtil {
	/**
	 * Visits the whole unit and converts each ASTError node, using the unit's own parser to
	 * produce the message text.
	 */
	public static void collectParsingErrors(final ASTQML unit, final List<ASTParserError> errorList) {

        final QMLParser parser = unit.getContext().getParser();

		unit.accept(new ASTVisitor.Adapter() {
			@Override
			public ASTVisitor.State visit(final ASTError astError) {
				errorList.add(createParserError(astError, parser));

				return ASTVisitor.State.CONTINUE;
			}
		});

	}

	public static ASTQML parse(final List<ASTParserError> errorList, final IQMLParserContext parserContext) {
		// Update access is checked before the text is read; a null text returns null and leaves
		// errorList unchanged.
		parserContext.assertUpdateAccess();

		final String sourceCode = parserContext.getText();

        if (sourceCode == null) {
            return null;
        }

        final int textLen = sourceCode.length();

		final ANTLRStringStream stream = new ANTLRStringStream(sourceCode);
		// Entries already in the list are kept, because the lexer's reset truncates the list back
		// to this size only.
		final int errorNum = errorList.size();

		final QMLLexer lexer = new QMLLexer(stream) {

			@Override
			public void reset() {
				super.reset();
				// The retry after an unclosed string lexes again: drop the errors of the first pass.
				errorList.subList(errorNum, errorList.size()).clear();
			}

			@Override
			public void displayRecognitionError(final String[] tokenNames, final RecognitionException e) {
				final String message = getErrorMessage(e, tokenNames);

                // The error spans one character at the lexer's current index, clamped to the text
                // end; with textLen 10 and index 10 the span is (10, 10).
                final int startIndex = getCharIndex();
                final int endIndex = Math.min(startIndex + 1, textLen);

				errorList.add(new ASTParserError(startIndex, endIndex, message));
			}

		};

		ASTQML unit = null;
		try {

			unit = ASTQML.parse(lexer, parserContext);

			collectParsingErrors(unit, errorList);

		} catch (RecognitionException ex) {
			if (ex.token instanceof CommonToken) {
				final CommonToken token = (CommonToken) ex.token;

			    final int startIndex = token.getStartIndex();
                // The token's stop index is inclusive, so +1 makes the end exclusive before
                // clamping to the text length.
                final int endIndex = Math.min(token.getStopIndex() + 1, textLen);

				errorList.add(new ASTParserError(startIndex, endIndex, "Unknown error"));
			} else {
				// When no character position is known, the first character of the text is flagged.
				errorList.add(new ASTParserError(0, 1, "Unknown error"));
			}

		}

		catch (Exception e) {
			// Other exceptions are only printed; the returned unit is null if ASTQML.parse itself
			// failed.
			e.printStackTrace();
		}

		return unit;
	}

	private static ASTParserError createParserError(final ASTError error, final QMLParser parser) {
		final RecognitionException re = error.getError();
		final String message = parser.getErrorMessage(re, parser.getTokenNames());

		int startIndex = error.getStartCharIndex();
		// The stop index is made exclusive, then both ends are clipped to the unit's character
		// bounds.
		int endIndex = error.getStopCharIndex() + 1;

		final ASTQML qml = error.getQML();

		startIndex = Math.max(startIndex, qml.getStartCharIndex());
		endIndex = Math.min(endIndex, qml.getStopCharIndex());

		return new ASTParserError(startIndex, endIndex, message);

	}

	public static void resolveIdentity(final ASTQML newUnit, final ASTQML oldUnit) {
		if (newUnit != null) {
			newUnit.resolveIdentity(oldUnit);
		}
	}

	/**
	 * A null stream returns null. The stream is read in 4096-char chunks until read returns -1,
	 * and it is closed in the finally block even if reading fails.
	 */
	public static StringBuilder loadAsString(final InputStream input) throws IOException {
        if (input != null) {
            final char[] buffer = new char[4096];
            try {
            	final StringBuilder sb = new StringBuilder();
                Reader in = new BufferedReader(new InputStreamReader(input, "UTF8"));
                int read;
                do {
                    read = in.read(buffer);
                    if (read > 0) {
                        sb.append(buffer, 0, read);
                    }
                } while (read >= 0);
                return sb;

            } finally {
                input.close();
            }

        } else {
        	return null;
        }
	}
}
