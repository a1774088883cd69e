/*
 * Parser of QML documents with their JavaScript, building the AST of the ast package through
 * QMLTreeAdaptor.
 *
 * Line ends: the lexer puts EOL tokens (44) on the hidden channel, so they stay in the token buffer
 * but the rules do not see them. Where a line end matters, eolBefore() looks at the hidden tokens
 * between the last token matched and the next one: a QML member or header item ends at a line
 * end, ';' or '}' (eos), JavaScript inserts its semicolons there (semi), and 'return', 'break',
 * 'continue', postfix '++'/'--', a property's type and name, a signal's parameters, an import path
 * and a pragma name must stay on the line. Inside expressions line ends do not count, so a name
 * may go on after "name." on the next line; ASTQML.postProcessAST splits such names again.
 *
 * Errors: every rule catches its own RecognitionException and returns an error node in place of its
 * tree (the adaptor's errorNode), so the tree is always an ASTQML with its header list. A rule that
 * consumed tokens gets an error over them; one that consumed none leaves a zero-width error
 * (ErrorRecoveryException) right after the previous token. QML members, header items and
 * statements skip the rest of their line; tokens that start nothing are gathered into "unexpected
 * input" errors. A missing ':' and a missing closing bracket are conjured as RecoveryTokens, one
 * unwanted token is dropped; these errors are added to the tree at the end.
 */
parser grammar QMLParser;

options
{
	tokenVocab = QML;
	output = AST;
	ASTLabelType = Object;
	k = 1;
}

@header
{
package com.brarovia.tad.tools.qml.parser.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
}

@members
{
	/**
	 * Token stream over all tokens of the lexer: get(i) also reaches the hidden ones (white space,
	 * line ends, comments). Line ends stay hidden; the grammar asks eolBefore() where they matter.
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
	 * Token conjured for a missing one. It is not in the stream; it sits right after the previous
	 * token, with start = stop = that position, and has no text.
	 */
	public static class RecoveryToken extends CommonToken
	{
		public RecoveryToken(int type, int index)
		{
			super(type, "");
			setStartIndex(index);
			setStopIndex(index);
		}
	}

	/**
	 * Exception of the error nodes the grammar makes itself. By default an error counts against the
	 * coverage and does not bubble.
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
			this.line = token.getLine();
			this.charPositionInLine = token.getCharPositionInLine();
		}
	}

	/**
	 * Extra operations of the tree adaptor.
	 */
	public interface ExtendedQMLAdaptor
	{
		/**
		 * @return the share of the tree's text not covered by errors
		 */
		float getCoverage(Object tree);

		void reset();
	}

	public static final int[] JS_BIN_OPERATORS = {
		ADD, AND, DIV, IN, INSTANCEOF, LAND, LOR, MOD, MUL, NSAME, OR, SAME, SHL, SHR, SHU, SUB, XOR
	};
	public static final String[] RESERVED_WORDS = {"true", "false", "null", "this"};
	public static final String[] JS_KEYWORDS = {"break", "case", "catch", "continue", "debugger", "default", "delete", "do",
		"else", "finally", "for", "function", "if", "in", "instanceof", "new", "return", "switch", "throw", "try", "typeof",
		"var", "void", "while", "with"};
	public static final String[] QML_TYPES = {"bool", "double", "int", "real", "string", "url", "var", "variant", "color",
		"date"};
	public static final String[] ADDITIONAL_QML_TYPES = {"alias", "list", "point", "enumeration"};

	private static String[] symbols;

	private final List<Object> lowerCaseObjectNames = new ArrayList<Object>();
	private final List<String> identifiers = new ArrayList<String>();
	/** Errors found while matching single tokens; they are added to the tree at the end. */
	private final List<Object> pendingErrors = new ArrayList<Object>();
	/** Set while the binary 'in' is not allowed (the start of a for statement). */
	private boolean noIn;
	/** The number of JavaScript blocks around; QML objects are values outside them only. */
	private int jsDepth;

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
						s[Integer.parseInt(line.substring(eq + 1).trim())] = line.substring(1, eq - 1);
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

	/**
	 * The objects with a qualified type name starting in lower case, and the named values with a
	 * qualified name and no colon; ASTQML.postProcessAST checks them.
	 */
	public List<Object> getLowerCaseObjectNames()
	{
		return lowerCaseObjectNames;
	}

	/**
	 * The object ids declared with "id: name".
	 */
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
		if (e instanceof MismatchedSetException && ((MismatchedSetException)e).expecting == null)
		{
			// the token sets of the grammar (names, junk) are not known to the exception
			return "mismatched input " + getTokenErrorDisplay(e.token);
		}
		return super.getErrorMessage(e, tokenNames);
	}

	/**
	 * Errors reach the caller through the tree only.
	 */
	@Override
	public void emitErrorMessage(String msg)
	{
	}

	/**
	 * One unwanted token is dropped; a missing ':', a ')', ']' or '}' before the end of the text or
	 * before a token that an enclosing rule may take next, and a ';' that the next token may follow,
	 * are conjured as a RecoveryToken. Both leave an error for the tree. Anything else fails the rule.
	 */
	@Override
	protected Object recoverFromMismatchedToken(IntStream in, int ttype, BitSet follow) throws RecognitionException
	{
		if (mismatchIsUnwantedToken(in, ttype))
		{
			UnwantedTokenException e = new UnwantedTokenException(ttype, in);
			reportError(e);
			pendingErrors.add(adaptor.errorNode(input, e.token, e.token, e));
			in.consume();
			Object matched = getCurrentInputSymbol(in);
			in.consume();
			return matched;
		}
		boolean closer = ttype == RBRACE || ttype == RPAREN || ttype == RBRACK;
		if (ttype == COLON || closer && (in.LA(1) == EOF || computeErrorRecoverySet().member(in.LA(1)))
				|| ttype == SEMIC && mismatchIsMissingToken(in, follow))
		{
			return missing(ttype);
		}
		throw new MismatchedTokenException(ttype, in);
	}

	@Override
	public Object recoverFromMismatchedSet(IntStream in, RecognitionException e, BitSet follow) throws RecognitionException
	{
		throw e;
	}

	/**
	 * Makes a RecoveryToken of the type right after the last token matched.
	 */
	private RecoveryToken recoveryToken(int type)
	{
		Token prev = input.LT(-1);
		RecoveryToken t = new RecoveryToken(type, prev == null ? 0 : ((CommonToken)prev).getStopIndex() + 1);
		if (prev != null)
		{
			t.setTokenIndex(prev.getTokenIndex());
			t.setLine(prev.getLine());
		}
		return t;
	}

	private RecoveryToken recoveryToken()
	{
		return recoveryToken(Token.INVALID_TOKEN_TYPE);
	}

	/**
	 * Records a missing token error and returns the token conjured. A missing ':' or ';' is marked
	 * right after the previous token, a missing bracket at the next token.
	 */
	private RecoveryToken missing(int type)
	{
		RecoveryToken t = recoveryToken(type);
		MissingTokenException e = new MissingTokenException(type, input, t);
		reportError(e);
		pendingErrors.add(adaptor.errorNode(input, type == COLON || type == SEMIC ? t : input.LT(1), null, e));
		return t;
	}

	/**
	 * Adds the errors found while matching single tokens to the finished tree; each goes to the
	 * deepest node around it.
	 */
	private void attachPendingErrors(Object tree)
	{
		for (Object error : pendingErrors)
		{
			adaptor.addChild(tree, error);
		}
		pendingErrors.clear();
	}

	/**
	 * Wraps the adaptor so that error nodes keep the bounds they were made with: a rule returning
	 * one it did not make (an expression that failed at its first token) would move it to its own
	 * first token.
	 */
	private void keepErrorBounds()
	{
		final TreeAdaptor target = adaptor;
		adaptor = (TreeAdaptor)Proxy.newProxyInstance(QMLParser.class.getClassLoader(), target.getClass().getInterfaces(),
				new InvocationHandler()
				{
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
					{
						if ("setTokenBoundaries".equals(method.getName()) && args[0] != null && target.getType(args[0]) == ERROR)
						{
							return null;
						}
						try
						{
							return method.invoke(target, args);
						}
						catch (InvocationTargetException e)
						{
							throw e.getCause();
						}
					}
				});
	}

	/**
	 * Default recovery of a failed rule.
	 */
	private Object recoverRule(Token start, RecognitionException re)
	{
		reportError(re);
		recover(input, re);
		return errorTree(start, re);
	}

	/**
	 * Recovery of a failed QML member, header item or statement: the rest of the item is skipped.
	 */
	private Object itemError(Token start, RecognitionException re)
	{
		reportError(re);
		skipItem(start);
		return errorTree(start, re);
	}

	/**
	 * The error node over the tokens from start to the last one consumed. When none was consumed,
	 * something is missing: a zero-width ErrorRecoveryException error after the last token matched,
	 * or at the next token when that is an operator, whose left operand is missing.
	 */
	private Object errorTree(Token start, RecognitionException re)
	{
		Token stop = input.LT(-1);
		if (stop == null || stop.getTokenIndex() < start.getTokenIndex())
		{
			Token t = isOperator(input.LA(1)) ? input.LT(1) : recoveryToken();
			return adaptor.errorNode(input, t, null, new ErrorRecoveryException(input, getErrorMessage(re, getTokenNames()), t));
		}
		return adaptor.errorNode(input, start, stop, re);
	}

	/**
	 * Tells whether the token type is a binary or assignment operator, '?' or '.'.
	 */
	private static boolean isOperator(int type)
	{
		switch (type)
		{
			case ADD: case AND: case DIV: case EQ: case GT: case GTE: case IN: case INSTANCEOF: case LAND: case LOR: case LT:
			case LTE: case MOD: case MUL: case NEQ: case NSAME: case OR: case SAME: case SHL: case SHR: case SHU: case SUB:
			case XOR: case ADDASS: case ANDASS: case ASSIGN: case DIVASS: case MODASS: case MULASS: case ORASS: case SHLASS:
			case SHRASS: case SHUASS: case SUBASS: case XORASS: case QUE: case DOT:
				return true;
		}
		return false;
	}

	/**
	 * An error over the tokens from start to the last one consumed, which fit nowhere.
	 */
	private Object unexpected(Token start)
	{
		return adaptor.errorNode(input, start, input.LT(-1),
				new ErrorRecoveryException(input, "Syntax error, unexpected input", start));
	}

	/**
	 * Skips tokens up to and with a ';', or up to a line end or a '}' that closes no bracket opened
	 * here. At least one token is skipped when the item consumed none, unless a '}' or the end of the
	 * text follows.
	 */
	private void skipItem(Token start)
	{
		List<Integer> open = new ArrayList<Integer>();
		boolean skipped = input.LT(-1) != null && input.LT(-1).getTokenIndex() >= start.getTokenIndex();
		for (;;)
		{
			int t = input.LA(1);
			if (t == EOF || open.isEmpty() && (t == RBRACE || skipped && eolBefore()))
			{
				return;
			}
			if (t == RBRACE || t == RPAREN || t == RBRACK)
			{
				int i = open.lastIndexOf(t == RBRACE ? LBRACE : t == RPAREN ? LPAREN : LBRACK);
				if (i < 0 && t == RBRACE)
				{
					return;
				}
				if (i >= 0)
				{
					open.subList(i, open.size()).clear();
				}
			}
			else if (t == LBRACE || t == LPAREN || t == LBRACK)
			{
				open.add(t);
			}
			input.consume();
			skipped = true;
			if (t == SEMIC && open.isEmpty())
			{
				return;
			}
		}
	}

	/**
	 * Tells whether a line end lies between the last token matched and the next one.
	 */
	private boolean eolBefore()
	{
		return eolBefore(input.LT(1));
	}

	/**
	 * Tells whether a line end lies between the token and the default token before it.
	 */
	private boolean eolBefore(Token next)
	{
		for (int i = next.getTokenIndex() - 1; i >= 0; i--)
		{
			Token t = input.get(i);
			if (t.getChannel() == Token.DEFAULT_CHANNEL)
			{
				return false;
			}
			if (t.getType() == EOL || t.getType() == MultiLineComment
					&& (t.getText().indexOf('\n') >= 0 || t.getText().indexOf('\r') >= 0))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * End of a QML member or header item: anything but a ';', a line end, a '}' or the end of the
	 * text leaves an error.
	 */
	private void checkSeparator()
	{
		int t = input.LA(1);
		if (t != EOF && t != RBRACE && t != SEMIC && !eolBefore())
		{
			missing(SEMIC);
		}
	}

	/**
	 * Automatic semicolon insertion: a missing ';' is fine before a line end, a '}' or the end.
	 */
	private void checkSemicolon()
	{
		checkSeparator();
	}

	/**
	 * A name without ':'. The declaration words alone ('property', 'readonly', 'signal') fail the
	 * member instead.
	 */
	private void missingColon(Token start, Token stop) throws RecognitionException
	{
		int t = start.getType();
		if (start == stop && (t == PROPERTY || t == READONLY || t == SIGNAL))
		{
			throw new MismatchedTokenException(Identifier, input);
		}
		missing(COLON);
	}

	/**
	 * Fails the rule when a line end comes before the next token, which must be a name.
	 */
	private void sameLine() throws RecognitionException
	{
		if (eolBefore())
		{
			throw new MismatchedTokenException(Identifier, input);
		}
	}

	/**
	 * Tells whether the value after a ':' is missing: the member ends, or the next line starts a
	 * new member.
	 */
	private boolean missingValueAhead()
	{
		int t = input.LA(1);
		if (t == EOF || t == RBRACE || t == SEMIC)
		{
			return true;
		}
		if (!eolBefore())
		{
			return false;
		}
		switch (t)
		{
			case PROPERTY:
			case SIGNAL:
			case READONLY:
			case DEFAULT:
				return true;
			case FUNCTION:
				return isName(input.LA(2));
		}
		if (!isName(t))
		{
			return false;
		}
		int i = 2;
		while (input.LA(i) == DOT && input.LA(i + 1) != EOF)
		{
			i += 2;
		}
		return input.LA(i) == COLON || i == 2 && input.LA(i) == ON;
	}

	private static boolean isName(int type)
	{
		switch (type)
		{
			case Identifier: case ALIAS: case AS: case BOOL: case COLOR: case DATE: case DOUBLE: case ENUMERATION:
			case INT: case LIST: case ON: case POINT: case PROPERTY: case PUBLIC: case READONLY: case REAL:
			case SIGNAL: case STRING: case URL: case VARIANT:
				return true;
		}
		return false;
	}

	/**
	 * A raw name or string token becomes a node, for the parents that take raw tokens for
	 * something else.
	 */
	private Object asNode(Object tree)
	{
		if (tree instanceof Token)
		{
			Token t = (Token)tree;
			Object node = adaptor.create(t.getType() == StringLiteral ? QML_STRING : QML_IDENTIFIER, t);
			adaptor.addChild(node, t);
			adaptor.setTokenBoundaries(node, t, t);
			return node;
		}
		return tree;
	}

	/**
	 * The 'readonly' token for after a property's value, which marks the property read-only. Without
	 * a value (an error) it would be taken as the value, so it is left out.
	 */
	private Object readonlyAfter(Token readonly, Object value)
	{
		return readonly == null || adaptor.getType(value) == ERROR ? adaptor.nil() : readonly;
	}

	/**
	 * The first line end after the token, or the last hidden token before the next one, or the token
	 * itself; an error over it reaches the end of the line.
	 */
	private Token lineEnd(Token t)
	{
		Token end = t;
		for (int i = t.getTokenIndex() + 1; i < input.size() && input.get(i).getChannel() != Token.DEFAULT_CHANNEL; i++)
		{
			end = input.get(i);
			if (end.getType() == EOL)
			{
				break;
			}
		}
		return end;
	}

	/**
	 * The index of the token that ends a for header of neither form: a ')' that closes no '(' of
	 * the header, a '}', a line end or the end of the text; -1 when a ';' comes first, so that the
	 * header is one with a part missing.
	 */
	private int forHeaderEnd()
	{
		int depth = 0;
		for (int i = 1; ; i++)
		{
			Token t = input.LT(i);
			if (t.getType() == SEMIC)
			{
				return -1;
			}
			if (t.getType() == EOF || t.getType() == RBRACE || t.getType() == RPAREN && depth-- == 0 || i > 1 && eolBefore(t))
			{
				return t.getTokenIndex();
			}
			if (t.getType() == LPAREN)
			{
				depth++;
			}
		}
	}

	/**
	 * The error over a faulty for header from start to the last token consumed. Unless a ')' ends
	 * the header, the error reaches the end of the blanks after it, where the header would go on.
	 */
	private Object forHeaderError(Token start)
	{
		Token stop = input.LT(-1);
		if (stop.getTokenIndex() < start.getTokenIndex())
		{
			start = input.get(stop.getTokenIndex() + 1);
		}
		for (int i = stop.getTokenIndex() + 1; input.LA(1) != RPAREN && input.get(i).getChannel() != Token.DEFAULT_CHANNEL
				&& input.get(i).getType() != EOL; i++)
		{
			stop = input.get(i);
		}
		ErrorRecoveryException e = new ErrorRecoveryException(input, "Syntax error, invalid for header", start);
		return stop.getTokenIndex() < start.getTokenIndex() ? errorTree(start, e) : adaptor.errorNode(input, start, stop, e);
	}

	/**
	 * Tells whether a qualified name comes next that starts in lower case and has a line end after a
	 * '.'.
	 */
	private boolean splitNameAhead()
	{
		if (!isName(input.LA(1)) || !Character.isLowerCase(input.LT(1).getText().charAt(0)))
		{
			return false;
		}
		for (int i = 2; input.LA(i) == DOT; i += 2)
		{
			if (eolBefore(input.LT(i + 1)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A version is "major" or "major.minor".
	 */
	private static boolean isVersion(Token t)
	{
		return t.getText().matches("[0-9]+(\\.[0-9]+)?");
	}
}

// ---------------------------------------------------------------------------------------------
// Catch-all rule error handling: the failed rule becomes an error node over the tokens it and the
// recovery consumed, or a zero-width error after the previous token when it consumed none.
// ---------------------------------------------------------------------------------------------

@rulecatch
{
	catch (RecognitionException re)
	{
		retval.tree = recoverRule(retval.start, re);
	}
}

// ---------------------------------------------------------------------------------------------
// QML document
// ---------------------------------------------------------------------------------------------

/**
 * The document: header items, the root object, and anything after it as an error. partial is not
 * used; every parse is a full one.
 */
qmlUnit[boolean partial]
@init
{
	keepErrorBounds();
}
@after
{
	attachPendingErrors(retval.tree);
}
	: header ( options { greedy = true; } : qmlObject )? junk? EOF
		-> ^(QML_DOCUMENT header qmlObject? junk?)
	;

/**
 * Never called, as the next two: they let the end of the text follow members and statements, so
 * that the decisions there end an incomplete text instead of failing on it.
 */
membersAtEnd
	: memberItem EOF
	;

statementsAtEnd
	: blockItem EOF
	;

casesAtEnd
	: caseItem EOF
	;

/** Everything after the root object. */
junk
	: anyToken+ -> { unexpected(retval.start) }
	;

anyToken
	: ~EOF!
	;

header
	: ( options { greedy = true; } : headerItem )* -> ^(QML_HEADER_LIST headerItem*)
	;

headerItem
	: importDecl eos!
	| pragmaDecl eos!
	| ';'!
	;
	catch [RecognitionException re] { retval.tree = itemError(retval.start, re); }

importDecl
	: imp='import'
		( { !eolBefore() }?=> importPath ( options { greedy = true; } : version )? ( options { greedy = true; } : 'as' importAlias )?
			-> ^(QML_IMPORT importPath version? 'as'? importAlias?)
		| ( options { greedy = true; } : { !eolBefore() && input.LA(1) != SEMIC }?=> anyToken )* -> ^(QML_IMPORT_ERROR[lineEnd($imp)])
		)
	;

importPath
	: StringLiteral
	| jsId ( options { greedy = true; } : importPathPart )* -> ^(QML_QUALIFIED_NAME jsId importPathPart*)
	;

/** A part of an import path; unlike other names the path ends at the line end. */
importPathPart
	: d='.'
		( { !eolBefore() }?=> propName -> propName
		| -> ERROR[$d, "Syntax error, uncomplete qualified name"]
		)
	;

version
	: v=DecimalLiteral
		( { isVersion($v) }?=> -> ^(QML_VERSION $v)
		| -> ERROR_TOKEN[$v, "Syntax error, invalid version"]
		)
	;

/** The alias after 'as'; like the path it must stay on the line. */
importAlias
	: { !eolBefore() }?=> jsId -> ^(QML_IDENTIFIER jsId)
	| -> ERROR[recoveryToken(), "Syntax error, missing import alias"]
	;

pragmaDecl
	: 'pragma'
		( { !eolBefore() }?=> pragmaId -> ^(QML_PRAGMA pragmaId)
		| -> ^(QML_PRAGMA ERROR[recoveryToken(), "Syntax error, missing pragma name"])
		)
	;

pragmaId
	: jsId -> ^(QML_IDENTIFIER jsId)
	;

/**
 * End of a header item or a QML member: a ';', a line end, a '}' or the end of the text.
 */
eos
	: (';')=> ';'!
	| { checkSeparator(); }
	;

// ---------------------------------------------------------------------------------------------
// QML objects and members
// ---------------------------------------------------------------------------------------------

qmlObject
@init
{
	boolean lowerCaseQualified = false;
}
@after
{
	if (state.backtracking == 0 && lowerCaseQualified)
	{
		lowerCaseObjectNames.add(retval.tree);
	}
}
	: qname { lowerCaseQualified = $qname.lowerCaseQualified; } memberList -> ^(QML_OBJECT qname memberList)
	;

/**
 * A type or member name: the raw token for a simple name, a qualified name node otherwise. A dot
 * not followed by a name leaves an error over the dot.
 */
qname returns [boolean lowerCaseQualified]
@init
{
	int parts = 1;
}
	: first=jsId ( options { greedy = true; } : qnamePart { parts++; } )*
		{
			$lowerCaseQualified = parts > 1 && Character.isLowerCase($first.text.charAt(0));
		}
		-> { parts > 1 }? ^(QML_QUALIFIED_NAME jsId qnamePart*)
		-> jsId
	;

qnamePart
	: d='.'
		( options { greedy = true; } : propName -> propName
		| -> ERROR[$d, "Syntax error, uncomplete qualified name"]
		)
	;

/** Always a member list, so that every object has one; without '{' it is empty with an error. */
memberList
	: '{' memberItem* '}' -> ^(QML_MEMBER_LIST memberItem*)
	;
	catch [RecognitionException re]
	{
		retval.tree = adaptor.create(QML_MEMBER_LIST, (Token)null);
		adaptor.addChild(retval.tree, recoverRule(retval.start, re));
	}

memberItem
	: member eos!
	| ';'!
	| memberJunk
	;

memberJunk
	: ( options { greedy = true; } : memberJunkToken )+ -> { unexpected(retval.start) }
	;

memberJunkToken
	: ~( Identifier | 'alias' | 'as' | 'bool' | 'color' | 'date' | 'double' | 'enumeration' | 'int' | 'list' | 'on' | 'point'
		| 'property' | 'public' | 'readonly' | 'real' | 'signal' | 'string' | 'url' | 'variant' | 'default' | 'function'
		| ';' | '}' )!
	;

member
	: (propertyStart)=> propertyDecl
	| ('signal' jsId)=> signalDecl
	| functionDecl
	| (jsId 'on')=> animation
	| (qname '{')=> qmlObject -> ^(QML_MEMBER_DEFAULT_VALUE qmlObject)
	| namedValue
	;
	catch [RecognitionException re] { retval.tree = itemError(retval.start, re); }

namedValue
@init
{
	boolean qualifiedNoColon = false;
}
@after
{
	if (state.backtracking == 0 && qualifiedNoColon)
	{
		lowerCaseObjectNames.add(retval.tree);
	}
}
	: qname
		( options { greedy = true; } : c=':' memberValue
			{
				if ("id".equals($qname.text) && $memberValue.tree instanceof Token && isName(((Token)$memberValue.tree).getType()))
				{
					identifiers.add(((Token)$memberValue.tree).getText());
				}
			}
			-> ^(QML_MEMBER_PROPERTY_VALUE[$c] qname memberValue)
		|	{
				missingColon($qname.start, $qname.stop);
				qualifiedNoColon = !($qname.tree instanceof Token);
			}
			-> ^(QML_MEMBER_PROPERTY_VALUE qname)
		)
	;
	catch [RecognitionException re] { retval.tree = itemError(retval.start, re); }

/** A value after ':'; an error when the line or the object ends first, or over a '.' instead. */
memberValue
	: { missingValueAhead() }?=> -> ERROR[recoveryToken(), "Syntax error, missing property value"]
	| d='.' -> ERROR[$d, "Syntax error, missing property value"]
	| ('{')=> block
	| (qname '{')=> qmlObject
	| expression
	;

/** The target property must stay on the line of 'on'. */
animation
	: type=jsId o='on' { sameLine(); } prop=jsId memberList -> ^(QML_MEMBER_ON[$o] $type $prop memberList)
	;
	catch [RecognitionException re] { retval.tree = itemError(retval.start, re); }

propertyDecl
	: ( d='default' )? ( r='readonly' )? p='property' { sameLine(); } propType { sameLine(); } name=jsId
		( options { greedy = true; } : c=':' memberValue
			-> { $d != null }? ^(QML_MEMBER_DEFAULT_PROPERTY[$c] $p propType $name memberValue { readonlyAfter($r, $memberValue.tree) })
			-> ^(QML_MEMBER_PROPERTY[$c] $p propType $name memberValue { readonlyAfter($r, $memberValue.tree) })
		|	-> { $d != null }? ^(QML_MEMBER_DEFAULT_PROPERTY $p propType $name)
			-> ^(QML_MEMBER_PROPERTY $p propType $name)
		)
	;
	catch [RecognitionException re] { retval.tree = itemError(retval.start, re); }

/** How a property declaration starts; 'property' alone may also be a name. */
propertyStart
	: 'default'? 'readonly'? 'property' typeName
	;

propType
	: ('list' '<')=> 'list' lt='<' typeName '>' -> ^(QML_LIST_TYPE[$lt] typeName)
	| typeName
	;
	catch [RecognitionException re] { throw re; }

typeName
	: jsId
	| 'var'
	;
	catch [RecognitionException re] { throw re; }

signalDecl
	: 'signal' { sameLine(); } jsId ( { !eolBefore() }?=> parameterList )? -> ^(QML_MEMBER_SIGNAL jsId parameterList?)
	;
	catch [RecognitionException re] { retval.tree = itemError(retval.start, re); }

parameterList
	: '(' ( parameter ( ',' parameter )* )? ')' -> ^(QML_PARAMETER_LIST parameter*)
	;

parameter
	: type=typeName name=jsId -> ^(QML_PARAMETER $type $name)
	;

functionDecl
	: 'function' jsId formalParameterList block -> ^(QML_FUNCTION jsId formalParameterList block)
	;
	catch [RecognitionException re] { retval.tree = itemError(retval.start, re); }

// ---------------------------------------------------------------------------------------------
// Names
// ---------------------------------------------------------------------------------------------

/**
 * A JavaScript identifier; the QML words that are no JavaScript keywords are names too. A missing
 * name fails the rule that wants it.
 */
jsId
	: Identifier | 'alias' | 'as' | 'bool' | 'color' | 'date' | 'double' | 'enumeration' | 'int' | 'list' | 'on' | 'point'
	| 'property' | 'public' | 'readonly' | 'real' | 'signal' | 'string' | 'url' | 'variant'
	;
	catch [RecognitionException re] { throw re; }

/** A name after '.' or a key in an object literal; JavaScript keywords are allowed. */
propName
	: jsId | 'break' | 'case' | 'catch' | 'const' | 'continue' | 'debugger' | 'default' | 'do' | 'else' | 'false'
	| 'finally' | 'for' | 'function' | 'if' | 'import' | 'in' | 'new' | 'return' | 'switch' | 'this' | 'throw' | 'true'
	| 'try' | 'var' | 'void' | 'while' | 'with'
	;

// ---------------------------------------------------------------------------------------------
// JavaScript statements
// ---------------------------------------------------------------------------------------------

block
@init
{
	boolean noInBefore = noIn;
	noIn = false;
	jsDepth++;
}
	: '{' blockItem* '}' -> ^(BLOCK blockItem*)
	;
	finally
	{
		noIn = noInBefore;
		jsDepth--;
	}

blockItem
	: statement
	| statementJunk
	| t=( 'case' | 'default' ) -> { unexpected($t) }
	;

statementJunk
	: ( options { greedy = true; } : statementJunkToken )+ -> { unexpected(retval.start) }
	;

/** The tokens that start no statement and end no block. */
statementJunkToken
	: ~( Identifier | 'alias' | 'as' | 'bool' | 'color' | 'date' | 'double' | 'enumeration' | 'int' | 'list' | 'on' | 'point'
		| 'property' | 'public' | 'readonly' | 'real' | 'signal' | 'string' | 'url' | 'variant'
		| '{' | '}' | ';' | 'var' | 'if' | 'do' | 'while' | 'for' | 'continue' | 'break' | 'return' | 'with' | 'switch'
		| 'throw' | 'try' | 'debugger' | 'function' | 'this' | 'null' | 'true' | 'false' | DecimalLiteral
		| HexIntegerLiteral | OctalIntegerLiteral | StringLiteral | RegularExpressionLiteral | '[' | '(' | 'new'
		| 'delete' | 'typeof' | 'void' | '++' | '--' | '+' | '-' | '~' | '!' | 'case' | 'default' )!
	;

statement
	: ('{')=> block
	| variableStatement
	| emptyStatement
	| ifStatement
	| doStatement
	| whileStatement
	| forStatement
	| continueStatement
	| breakStatement
	| returnStatement
	| withStatement
	| switchStatement
	| throwStatement
	| tryStatement
	| debuggerStatement
	| ('function')=> functionDeclaration
	| (jsId ':')=> labelledStatement
	| expressionStatement
	;
	catch [RecognitionException re] { retval.tree = itemError(retval.start, re); }

/** ';', or a line end, '}' or the end of the text in its place. */
semi
	: (';')=> ';'!
	| { checkSemicolon(); }
	;

variableStatement
	: v='var' variableDeclaration ( options { greedy = true; } : ',' variableDeclaration )* semi -> ^(JS_VAR[$v] variableDeclaration+)
	;

variableDeclaration
	: jsId ( options { greedy = true; } : a='=' assignmentExpression )? -> ^(JS_VAR_FRAGMENT[$a] jsId assignmentExpression?)
	;

emptyStatement
	: ';'!
	;

ifStatement
	: 'if' lp='(' expression rp=')' t=statement ( ('else')=> e='else' f=statement )?
		-> ^(JS_IF[$lp] expression $rp $t $e? $f?)
	;

doStatement
	: 'do' body=statement w='while' lp='(' expression rp=')' semi
		-> ^(JS_DO[$lp] $w { asNode($expression.tree) } $rp $body)
	;

whileStatement
	: w='while' lp='(' expression rp=')' body=statement
		-> ^(JS_WHILE[$lp] $w { asNode($expression.tree) } $rp $body)
	;

/**
 * A header of neither form that ends without ';' (see forHeaderEnd) becomes an error in a for-step
 * node; with its ')' the body follows. Other faulty headers go the way of the for-step form.
 */
forStatement
	: 'for' lp='('
		( (forInInit 'in')=> forInInit i='in' iter=expression rp=')' body=statement
			-> ^(FORITER[$lp] forInInit $i $iter $rp $body)
		| (forInit? ';')=> forInit? s1=';' cond=expression? s2=';' update=expression? rp=')' body=statement
			-> ^(FORSTEP[$lp] forInit? $s1 $cond? $s2 $update? $rp $body)
		| { forHeaderEnd() >= 0 }?=> forHeaderJunk ( options { greedy = true; } : rp=')' body=statement )?
			-> ^(FORSTEP[$lp] forHeaderJunk $rp? $body?)
		| forInit? s1=';' cond=expression? s2=';' update=expression? rp=')' body=statement
			-> ^(FORSTEP[$lp] forInit? $s1 $cond? $s2 $update? $rp $body)
		)
	;

/** The tokens of a faulty for header, as an error. */
forHeaderJunk
@init
{
	int end = forHeaderEnd();
}
	: ( options { greedy = true; } : { input.index() < end }?=> anyToken )*
		-> { forHeaderError(retval.start) }
	;

forInInit
	: v='var' variableDeclaration -> ^(JS_VAR[$v] variableDeclaration)
	| leftHandSideExpression
	;

forInit
@init
{
	boolean noInBefore = noIn;
	noIn = true;
}
	: v='var' variableDeclaration ( ',' variableDeclaration )* -> ^(JS_VAR[$v] variableDeclaration+)
	| expression
	;
	finally
	{
		noIn = noInBefore;
	}

continueStatement
	: 'continue' ( { !eolBefore() }?=> jsId )? semi -> ^(JS_CONTINUE jsId?)
	;

breakStatement
	: 'break' ( { !eolBefore() }?=> jsId )? semi -> ^(JS_BREAK jsId?)
	;

returnStatement
	: 'return' ( { !eolBefore() }?=> expression )? semi -> ^(JS_RETURN expression?)
	;

withStatement
	: 'with' lp='(' expression rp=')' statement -> ^(JS_WITH[$lp] $rp expression statement)
	;

switchStatement
	: 'switch' lp='(' expression rp=')' caseBlock -> ^(JS_SWITCH[$lp] $rp expression caseBlock)
	;

caseBlock
	: '{' caseJunk? caseItem* '}' -> ^(JS_CASE_LIST caseJunk? caseItem*)
	;

/** Anything before the first case. */
caseJunk
	: caseJunkToken+ -> { unexpected(retval.start) }
	;

caseJunkToken
	: ~( 'case' | 'default' | '}' )!
	;

caseItem
	: caseClause
	| defaultClause
	;

caseClause
	: 'case' expression c=':' caseStatement* -> ^(JS_CASE[$c] expression caseStatement*)
	;

defaultClause
	: 'default' c=':' caseStatement* -> ^(JS_DEFAULT[$c] caseStatement*)
	;

caseStatement
	: statement
	| statementJunk
	;

throwStatement
	: 'throw' expression semi -> ^(JS_THROW expression)
	;

tryStatement
	: 'try' tb=block
		( c='catch' lp='(' jsId rp=')' cb=block ( options { greedy = true; } : f='finally' fb=block )?
			-> ^(JS_TRY $tb $c $lp jsId $rp $cb $f? $fb?)
		| f='finally' fb=block
			-> ^(JS_TRY $tb { recoveryToken(CATCH) } { recoveryToken(LPAREN) } ERROR[$f, "Syntax error, missing catch clause"]
					{ recoveryToken(RPAREN) } ERROR[$f, "Syntax error, missing catch clause"] $f $fb)
		)
	;

debuggerStatement
	: 'debugger' semi -> ^(JS_DEBUGGER)
	;

functionDeclaration
	: 'function' jsId formalParameterList block -> ^(JS_FUNCTION jsId formalParameterList block)
	;

labelledStatement
	: jsId c=':' statement -> ^(JS_LABELLED[$c] jsId statement)
	;

expressionStatement
	: expression semi -> { asNode($expression.tree) }
	;

// ---------------------------------------------------------------------------------------------
// JavaScript expressions
// ---------------------------------------------------------------------------------------------

expression
	: assignmentExpression
		( options { greedy = true; } : ( options { greedy = true; } : ',' assignmentExpression )+ -> ^(JS_COMMA assignmentExpression+)
		| -> assignmentExpression
		)
	;

assignmentExpression
	: conditionalExpression ( options { greedy = true; } : assignmentOperator^ assignmentExpression )?
	;

assignmentOperator
	: '=' | '*=' | '/=' | '%=' | '+=' | '-=' | '<<=' | '>>=' | '>>>=' | '&=' | '^=' | '|='
	;

conditionalExpression
	: logicalORExpression ( options { greedy = true; } : '?'^ assignmentExpression ':' assignmentExpression )?
	;

logicalORExpression
	: logicalANDExpression ( options { greedy = true; } : '||'^ logicalANDExpression )*
	;

logicalANDExpression
	: bitwiseORExpression ( options { greedy = true; } : '&&'^ bitwiseORExpression )*
	;

bitwiseORExpression
	: bitwiseXORExpression ( options { greedy = true; } : '|'^ bitwiseXORExpression )*
	;

bitwiseXORExpression
	: bitwiseANDExpression ( options { greedy = true; } : '^'^ bitwiseANDExpression )*
	;

bitwiseANDExpression
	: equalityExpression ( options { greedy = true; } : '&'^ equalityExpression )*
	;

equalityExpression
	: relationalExpression ( options { greedy = true; } : ( '==' | '!=' | '===' | '!==' )^ relationalExpression )*
	;

relationalExpression
	: shiftExpression
		( options { greedy = true; } : ( '<' | '>' | '<=' | '>=' | 'instanceof' )^ shiftExpression
		| { !noIn }?=> i='in'! { root_0 = adaptor.becomeRoot(adaptor.create(JS_IN, $i), root_0); } shiftExpression
		)*
	;

shiftExpression
	: additiveExpression ( options { greedy = true; } : ( '<<' | '>>' | '>>>' )^ additiveExpression )*
	;

additiveExpression
	: multiplicativeExpression ( options { greedy = true; } : ( '+' | '-' )^ multiplicativeExpression )*
	;

multiplicativeExpression
	: unaryExpression ( options { greedy = true; } : ( '*' | '/' | '%' )^ unaryExpression )*
	;

unaryExpression
	: postfixExpression
	| ( 'delete' | 'typeof' | '++' | '--' | '~' | '!' )^ unaryExpression
	| m='-' unaryExpression -> ^(NEG[$m] unaryExpression)
	| p='+' unaryExpression -> ^(POS[$p] unaryExpression)
	| v='void' unaryExpression -> ^(TYPEOF[$v] unaryExpression)
	;

postfixExpression
	: leftHandSideExpression ( { !eolBefore() }?=> ( '++' | '--' )^ )?
	;

/** Member accesses and calls, left to right. */
leftHandSideExpression
	: ( newExpression | primaryExpression )
		( options { greedy = true; } : { root_0 = adaptor.becomeRoot(adaptor.create(CALL, (Token)null), root_0); } arguments
		|	lb='['! { root_0 = adaptor.becomeRoot(adaptor.create(BYINDEX, $lb), root_0); } expression ']'
		|	d='.'! { root_0 = adaptor.becomeRoot(adaptor.create(BYFIELD, $d), root_0); } propName
		)*
	;

newExpression
	: 'new' newTarget
		( ('(')=> arguments -> ^(JS_NEW ^(CALL newTarget arguments))
		| -> ^(JS_NEW newTarget)
		)
	;

/** What follows 'new': member accesses but no calls. */
newTarget
	: ( newExpression | primaryExpression )
		( options { greedy = true; } : lb='['! { root_0 = adaptor.becomeRoot(adaptor.create(BYINDEX, $lb), root_0); } expression ']'
		|	d='.'! { root_0 = adaptor.becomeRoot(adaptor.create(BYFIELD, $d), root_0); } propName
		)*
	;

/**
 * A QML object in an expression is an error, unless ASTQML.postProcessAST splits it off: its name
 * starts in lower case and breaks the line after a '.'.
 */
primaryExpression
@init
{
	boolean split = false;
}
	: 'this'
	| ({ jsDepth == 0 }? qname '{')=> { split = splitNameAhead(); } qmlObject
		-> { split }? qmlObject
		-> { unexpected(retval.start) }
	| jsId
	| 'null'
	| booleanLiteral
	| numericLiteral
	| StringLiteral
	| RegularExpressionLiteral
	| arrayLiteral
	| objectLiteral
	| parenthesizedExpression
	| functionExpression
	;

booleanLiteral
	: ( 'true' | 'false' ) -> ^(QML_BOOLEAN 'true'? 'false'?)
	;

numericLiteral
	: n=( DecimalLiteral | HexIntegerLiteral | OctalIntegerLiteral ) -> ^(QML_NUMBER $n)
	;

arrayLiteral
	: lb='[' arrayElement ( ',' arrayElement )* ']' -> ^(JS_ARRAY[$lb] arrayElement*)
	;

/** An element, or nothing before ']'. */
arrayElement
	: { input.LA(1) == RBRACK }?=> ->
	| ({ jsDepth == 0 }? qname '{')=> qmlObject
	| assignmentExpression
	;

objectLiteral
	: '{' ( propertyAssignment ( ',' propertyAssignment )* )? '}' -> ^(JS_OBJECT propertyAssignment*)
	;

/** A member, or nothing after a trailing comma. */
propertyAssignment
	: { input.LA(1) == RBRACE }?=> ->
	| propertyKey c=':' assignmentExpression -> ^(JS_PROPERTY[$c] propertyKey assignmentExpression)
	;

propertyKey
	: propName
	| StringLiteral
	| numericLiteral
	;

parenthesizedExpression
@init
{
	boolean noInBefore = noIn;
	noIn = false;
}
	: '(' expression ')' -> ^(PAREXPR expression)
	;
	finally
	{
		noIn = noInBefore;
	}

functionExpression
	: 'function' jsId? formalParameterList block -> ^(JS_FUNCTION jsId? formalParameterList block)
	;

formalParameterList
	: '(' ( jsId ( ',' jsId )* )? ')' -> ^(JS_ARGS jsId*)
	;

arguments
	: '(' ( assignmentExpression ( ',' assignmentExpression )* )? ')' -> ^(JS_ARGS assignmentExpression*)
	;
