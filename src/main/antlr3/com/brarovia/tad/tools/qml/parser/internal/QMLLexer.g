lexer grammar QMLLexer;

options
{
	tokenVocab = QML;
}

@header
{
package com.brarovia.tad.tools.qml.parser.internal;
}

@members
{
	/**
	 * Thrown once, on the parser path, when a string literal reaches the end of the text unclosed.
	 */
	public static class UnclosedStringException extends RuntimeException
	{
	}

	/**
	 * The RecognitionExceptions reported so far. Each one's token spans the characters dropped.
	 */
	public List<RecognitionException> errors = new ArrayList<RecognitionException>();

	/**
	 * Set by the parser's token stream: throw UnclosedStringException once instead of cutting the
	 * unclosed string at the end of its line.
	 */
	public boolean throwUnclosedString;

	/**
	 * Whether UnclosedStringException was thrown. reset() keeps it, so a retry does not throw.
	 */
	private boolean thrownUnclosedString;

	/**
	 * Type and last character of the last token on the default channel, 0 at the start.
	 */
	private int lastType;
	private int lastChar;

	@Override
	public Token nextToken()
	{
		final Token t = super.nextToken();
		if (t.getChannel() == Token.DEFAULT_CHANNEL)
		{
			this.lastType = t.getType();
			this.lastChar = this.input.LA(-1);
		}
		return t;
	}

	@Override
	public void reset()
	{
		super.reset();
		// Lexer.reset() only seeks to 0, which leaves the line count where it was.
		if (this.input != null)
		{
			this.input.setLine(1);
			this.input.setCharPositionInLine(0);
		}
		this.errors.clear();
		this.lastType = 0;
	}

	/**
	 * Records the error with a token from the start of the failed token to the last character
	 * dropped, then lets displayRecognitionError show it.
	 */
	@Override
	public void reportError(final RecognitionException e)
	{
		if (e.token == null)
		{
			int end = getCharIndex();
			// nextToken() still drops one character, except after match(), which already did.
			if (!(e instanceof MismatchedTokenException || e instanceof MismatchedRangeException) && this.input.LA(1) != EOF)
			{
				end++;
			}
			setErrorToken(e, end);
		}
		this.errors.add(e);
		super.reportError(e);
	}

	/**
	 * Gives e a token ending before end. At the end of the text (e.c == EOF) the stop index is
	 * taken as exclusive by the users, otherwise as inclusive.
	 */
	private void setErrorToken(final RecognitionException e, final int end)
	{
		e.token = new CommonToken(this.input, Token.INVALID_TOKEN_TYPE, Token.DEFAULT_CHANNEL,
				this.state.tokenStartCharIndex, e.c == EOF ? end : end - 1);
	}

	/**
	 * Drops a hex or octal literal that does not fit in a long, as the tree could not hold it.
	 */
	private void checkRange(final int prefix, final int radix)
	{
		try
		{
			Long.parseLong(getText().substring(prefix), radix);
		}
		catch (final NumberFormatException ex)
		{
			final RecognitionException e = new FailedPredicateException(this.input, "number", "fits in 64 bits");
			setErrorToken(e, getCharIndex());
			reportError(e);
			skip();
		}
	}

	/**
	 * A '/' starts a regular expression unless it follows an operand: a name, a keyword (QML lets
	 * most of them be names), a literal, ')', ']', '++' or '--'. Keywords that take an expression
	 * after them allow it.
	 */
	private boolean regexAllowed()
	{
		switch (this.lastType)
		{
			case 0:
			case CASE:
			case DELETE:
			case DO:
			case ELSE:
			case IN:
			case INSTANCEOF:
			case NEW:
			case RETURN:
			case THROW:
			case TYPEOF:
			case VOID:
				return true;
			case DEC:
			case DecimalLiteral:
			case INC:
			case RBRACK:
			case RPAREN:
			case RegularExpressionLiteral:
			case StringLiteral:
				return false;
			default:
				// names, keywords and hex or octal numbers end in a letter, digit, '$' or '_'
				return !Character.isJavaIdentifierPart(this.lastChar);
		}
	}

	/**
	 * A string reached the end of the text. On the parser path this throws once; otherwise the
	 * literal ends, unclosed, at the end of its opening line.
	 */
	private void unclosedString()
	{
		if (this.throwUnclosedString && !this.thrownUnclosedString)
		{
			this.thrownUnclosedString = true;
			throw new UnclosedStringException();
		}
		this.input.seek(this.state.tokenStartCharIndex);
		this.input.setLine(this.state.tokenStartLine);
		this.input.setCharPositionInLine(this.state.tokenStartCharPositionInLine);
		int c;
		do
		{
			this.input.consume();
		}
		while ((c = this.input.LA(1)) != EOF && c != '\n' && c != '\r' && c != '\u2028' && c != '\u2029');
	}
}

// Keywords

ALIAS : 'alias' ;
AS : 'as' ;
BOOL : 'bool' ;
BREAK : 'break' ;
CASE : 'case' ;
CATCH : 'catch' ;
COLOR : 'color' ;
CONST : 'const' ;
CONTINUE : 'continue' ;
DATE : 'date' ;
DEBUGGER : 'debugger' ;
DEFAULT : 'default' ;
DELETE : 'delete' ;
DO : 'do' ;
DOUBLE : 'double' ;
ELSE : 'else' ;
ENUMERATION : 'enumeration' ;
FALSE : 'false' ;
FINALLY : 'finally' ;
FOR : 'for' ;
FUNCTION : 'function' ;
IF : 'if' ;
IMPORT : 'import' ;
IN : 'in' ;
INSTANCEOF : 'instanceof' ;
INT : 'int' ;
LIST : 'list' ;
NEW : 'new' ;
NULL : 'null' ;
ON : 'on' ;
POINT : 'point' ;
PRAGMA : 'pragma' ;
PROPERTY : 'property' ;
PUBLIC : 'public' ;
READONLY : 'readonly' ;
REAL : 'real' ;
RETURN : 'return' ;
SIGNAL : 'signal' ;
STRING : 'string' ;
SWITCH : 'switch' ;
THIS : 'this' ;
THROW : 'throw' ;
TRUE : 'true' ;
TRY : 'try' ;
TYPEOF : 'typeof' ;
URL : 'url' ;
VAR : 'var' ;
VARIANT : 'variant' ;
VOID : 'void' ;
WHILE : 'while' ;
WITH : 'with' ;

// Operators and punctuators

ADD : '+' ;
ADDASS : '+=' ;
AND : '&' ;
ANDASS : '&=' ;
ASSIGN : '=' ;
COLON : ':' ;
COMMA : ',' ;
DEC : '--' ;
DIV : '/' ;
DIVASS : '/=' ;
DOT : '.' ;
EQ : '==' ;
GT : '>' ;
GTE : '>=' ;
INC : '++' ;
INV : '~' ;
LAND : '&&' ;
LBRACE : '{' ;
LBRACK : '[' ;
LOR : '||' ;
LPAREN : '(' ;
LT : '<' ;
LTE : '<=' ;
MOD : '%' ;
MODASS : '%=' ;
MUL : '*' ;
MULASS : '*=' ;
NEQ : '!=' ;
NOT : '!' ;
NSAME : '!==' ;
OR : '|' ;
ORASS : '|=' ;
QUE : '?' ;
RBRACE : '}' ;
RBRACK : ']' ;
RPAREN : ')' ;
SAME : '===' ;
SEMIC : ';' ;
SHL : '<<' ;
SHLASS : '<<=' ;
SHR : '>>' ;
SHRASS : '>>=' ;
SHU : '>>>' ;
SHUASS : '>>>=' ;
SUB : '-' ;
SUBASS : '-=' ;
XOR : '^' ;
XORASS : '^=' ;

// Characters

fragment BOM : '\uFEFF' ;
fragment BSLASH : '\\' ;
fragment CR : '\r' ;
fragment DQUOTE : '"' ;
fragment FF : '\u000C' ;
fragment LF : '\n' ;
fragment LS : '\u2028' ;
fragment NBSP : '\u00A0' ;
fragment PS : '\u2029' ;
fragment SP : ' ' ;
fragment SQUOTE : '\'' ;
fragment TAB : '\t' ;
fragment USP : '\u1680' | '\u180E' | '\u2000'..'\u200A' | '\u202F' | '\u205F' | '\u3000' ;
fragment VT : '\u000B' ;

// White space, line ends and comments, kept on the hidden channel so every character has a token

WhiteSpace
	: ( TAB | VT | FF | SP | NBSP | BOM | USP )+ { $channel = HIDDEN; }
	;

EOL
	: ( CR LF? | LF | LS | PS ) { $channel = HIDDEN; }
	;

MultiLineComment
	: '/*' ( options { greedy = false; } : . )* '*/' { $channel = HIDDEN; }
	;

SingleLineComment
	: '//' ~( '\n' | '\r' | '\u2028' | '\u2029' )*
	  {
		$channel = HIDDEN;
		// Trailing blanks are given back to WhiteSpace.
		int c;
		while ((c = input.LA(-1)) == ' ' || c == '\t' || c == '\u000B' || c == '\u000C')
		{
			input.seek(input.index() - 1);
			input.setCharPositionInLine(input.getCharPositionInLine() - 1);
		}
	  }
	;

// Names

fragment UnicodeEscapeSequence
	: 'u' HexDigit HexDigit HexDigit HexDigit
	;

fragment IdentifierStartASCII
	: 'a'..'z' | 'A'..'Z' | '$' | '_'
	| BSLASH UnicodeEscapeSequence
	;

fragment IdentifierPart
	: IdentifierStartASCII
	| DecimalDigit
	| { Character.isUnicodeIdentifierPart(input.LA(1)) && !Character.isIdentifierIgnorable(input.LA(1)) }?=> '\u0080'..'\uFFFE'
	;

Identifier
	: ( IdentifierStartASCII | { Character.isUnicodeIdentifierStart(input.LA(1)) }?=> '\u0080'..'\uFFFE' ) IdentifierPart*
	;

// Numbers

fragment DecimalDigit : '0'..'9' ;
fragment HexDigit : '0'..'9' | 'a'..'f' | 'A'..'F' ;
fragment OctalDigit : '0'..'7' ;

fragment DecimalIntegerLiteral
	: '0'
	| '1'..'9' DecimalDigit*
	;

fragment ExponentPart
	: ( 'e' | 'E' ) ( '+' | '-' )? DecimalDigit+
	;

DecimalLiteral
	: DecimalIntegerLiteral ( '.' DecimalDigit* )? ExponentPart?
	| '.' DecimalDigit+ ExponentPart?
	;

HexIntegerLiteral
	: '0' 'x' HexDigit+ { checkRange(2, 16); }
	;

OctalIntegerLiteral
	: '0' OctalDigit+ { checkRange(0, 8); }
	;

// Strings may span lines; one left open at the end of the text is handled by unclosedString().

fragment BackslashSequence
	: BSLASH ( options { greedy = true; } : . )?
	;

StringLiteral
@init
{
	boolean closed = false;
}
	: ( DQUOTE ( ~( '"' | '\\' ) | BackslashSequence )* ( DQUOTE { closed = true; } )?
	  | SQUOTE ( ~( '\'' | '\\' ) | BackslashSequence )* ( SQUOTE { closed = true; } )?
	  )
	  { if (!closed) unclosedString(); }
	;

// Regular expressions, only where regexAllowed() says an operand may start

fragment RegularExpressionClass
	: '[' ( ~( ']' | '\\' | '\n' | '\r' | '\u2028' | '\u2029' ) | BSLASH ~( '\n' | '\r' | '\u2028' | '\u2029' ) )* ']'
	;

fragment RegularExpressionFirstChar
	: ~( '*' | '\\' | '/' | '[' | '\n' | '\r' | '\u2028' | '\u2029' )
	| BSLASH ~( '\n' | '\r' | '\u2028' | '\u2029' )
	| RegularExpressionClass
	;

fragment RegularExpressionChar
	: ~( '\\' | '/' | '[' | '\n' | '\r' | '\u2028' | '\u2029' )
	| BSLASH ~( '\n' | '\r' | '\u2028' | '\u2029' )
	| RegularExpressionClass
	;

RegularExpressionLiteral
	: { regexAllowed() }?=> '/' RegularExpressionFirstChar RegularExpressionChar* '/' IdentifierPart*
	;
