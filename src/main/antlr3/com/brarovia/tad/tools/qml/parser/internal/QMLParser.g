parser grammar QMLParser;

options
{
	tokenVocab = QML;
	output = AST;
	ASTLabelType = Object;
}

@header
{
package com.brarovia.tad.tools.qml.parser.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
}

@members
{
	/**
	 * Token stream that keeps every token, the hidden ones included, reachable by get(i).
	 */
	public static class ModifiableTokenStream extends CommonTokenStream
	{
		public ModifiableTokenStream(TokenSource source)
		{
			super(source);
			if (source instanceof QMLLexer)
			{
				((QMLLexer)source).throwUnclosedString = true;
			}
		}
	}

	/**
	 * Token conjured for a missing token; it sits in the stream and has no text of its own.
	 */
	public static class RecoveryToken extends CommonToken
	{
		public RecoveryToken(int type, String text)
		{
			super(type, text);
		}
	}

	/**
	 * Exception carried by the error nodes built by the grammar.
	 */
	public static class ErrorRecoveryException extends RecognitionException
	{
		public String msg;
		public boolean isBubbling;
		public boolean isErrorCoverage = true;

		public ErrorRecoveryException(IntStream input, String msg, Token token)
		{
			super(input);
			this.msg = msg;
			this.token = token;
		}
	}

	/**
	 * Extra operations of the tree adaptor used during recovery.
	 */
	public interface ExtendedQMLAdaptor
	{
		float getCoverage(Object tree);

		void reset();
	}

	public static final int[] JS_BIN_OPERATORS = {4, 7, 33, 66, 68, 103, 108, 115, 117, 125, 129, 177, 179, 181, 183, 190, 214};
	public static final String[] RESERVED_WORDS = {"true", "false", "null", "this"};
	public static final String[] JS_KEYWORDS = {"break", "case", "catch", "continue", "debugger", "default", "delete", "do", "else",
		"finally", "for", "function", "if", "in", "instanceof", "new", "return", "switch", "throw", "try", "typeof", "var", "void",
		"while", "with"};
	public static final String[] QML_TYPES = {"bool", "double", "int", "real", "string", "url", "var", "variant", "color", "date"};
	public static final String[] ADDITIONAL_QML_TYPES = {"alias", "list", "point", "enumeration"};

	private static String[] symbols;

	private final List<Object> lowerCaseObjectNames = new ArrayList<Object>();
	private final List<String> identifiers = new ArrayList<String>();

	/**
	 * Returns the literal text of each token type, read from the token vocabulary.
	 */
	public static synchronized String[] getSymbols() throws IOException
	{
		if (symbols == null)
		{
			String[] s = new String[216];
			InputStream in = QMLParser.class.getResourceAsStream("/com/brarovia/tad/tools/qml/parser/internal/QML.tokens");
			if (in == null)
			{
				throw new IOException("QML.tokens not found");
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			try
			{
				for (String line = r.readLine(); line != null; line = r.readLine())
				{
					int eq = line.lastIndexOf('=');
					if (line.startsWith("'") && eq > 1)
					{
						int type = Integer.parseInt(line.substring(eq + 1).trim());
						if (type >= s.length)
						{
							s = Arrays.copyOf(s, type + 1);
						}
						s[type] = line.substring(1, eq - 1);
					}
				}
			}
			finally
			{
				r.close();
			}
			symbols = s;
		}
		return symbols;
	}

	/**
	 * Returns the last token at or before index that is on the default channel and is neither EOF
	 * nor EOL, or null.
	 */
	public static CommonToken getLastDefaultToken(TokenStream input, int index)
	{
		for (int i = Math.min(index, input.size() - 1); i >= 0; i--)
		{
			Token t = input.get(i);
			if (t.getChannel() == Token.DEFAULT_CHANNEL && t.getType() != Token.EOF && t.getType() != EOL)
			{
				return (CommonToken)t;
			}
		}
		return null;
	}

	public List<Object> getLowerCaseObjectNames()
	{
		return lowerCaseObjectNames;
	}

	public List<String> getIdentifiers()
	{
		return identifiers;
	}

	@Override
	public String getErrorMessage(RecognitionException e, String[] tokenNames)
	{
		if (e instanceof ErrorRecoveryException)
		{
			return ((ErrorRecoveryException)e).msg;
		}
		return super.getErrorMessage(e, tokenNames);
	}
}

qmlUnit[boolean partial]
	: EOF -> ^(QML_DOCUMENT QML_HEADER_LIST)
	;
