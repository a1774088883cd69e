/*
 * Builds the syntax tree for an ANTLR runtime parser by implementing TreeAdaptor. The parser asks
 * it to create nodes from token types, to group children under temporary Nil holders, to attach
 * children and to record each node's token and character range. createToken turns operator and
 * imaginary token types into ASTElement subclasses and keeps keywords, punctuation and literal
 * tokens as the raw Token objects. Nil holders are flattened into their parent by addChild, or
 * collapsed to their single child by rulePostProcessing, and are destroyed in both cases. Every
 * node created shares the one parser context, which is handed the parser in the constructor and
 * cleared by reset.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.TreeAdaptor;

public final class QMLTreeAdaptor implements TreeAdaptor, QMLParser.ExtendedQMLAdaptor {

	/**
	 * Context passed to every node constructor below; reset() delegates to it.
	 */
	private final IQMLParserContext context;
        /**
         * Kept so setTokenBoundaries can pass parser.input to QMLParser.getLastDefaultToken when
         * the stop token is EOF, EOL or an excluded semicolon.
         */
        private final QMLParser parser;
	
	public QMLTreeAdaptor(IQMLParserContext context, QMLParser parser) {
		this.context = context;
                this.parser = parser;
                // Binds the parser to the context at construction, before any node is created
                // through this adaptor.
                context.setParser(parser);
	}
        
        /**
         * Only the context is reset; the adaptor's own two fields are final and stay as they are.
         */
        public void reset() {
                context.reset();
        }
	
	@Override
	public Object create(Token t) {
		// The node type comes from the token itself and no text override is passed, so a keyword
		// or literal token comes back as the same Token object.
		return createToken(t.getType(), t, null);
	}

	@Override
	public Object dupNode(Object node) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Object dupTree(Object tree) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Object nil() {
		// Each call makes a fresh Nil holder bound to the context; addChild destroys it after
		// moving its children into a parent, and rulePostProcessing destroys it when it yields a
		// single child.
		return new Nil(context);
	}

	@Override
	public Object errorNode(TokenStream input, Token start, Token stop, RecognitionException e) {
		// Drops the stop token when the error begins at EOF or when start lies after stop, so the
		// ASTError is anchored at start alone. For example, start at token index 8 and stop at 7,
		// where nothing was consumed, gives a null stop.
		if (start != null && (start.getType() == Token.EOF || (stop != null && start.getTokenIndex() > stop.getTokenIndex()))) {
			stop = null;
		}
		return new ASTError(context, (CommonToken)start, (CommonToken)stop, e);
	}

	@Override
	public boolean isNil(Object obj) {
		// Only Nil holders count as nil; raw tokens and every other ASTElement do not.
		return obj instanceof Nil;
	}

	@Override
	public void addChild(Object t, Object child) {
		// The public entry always passes directly = false to the package-private overload.
		addChild(t, child, false);
	}

	/**
	 * The parent t goes through ASTElement.toAstElement with the context before anything is
	 * attached to it.
	 */
	void addChild(Object t, Object child, boolean directly) {
		ASTElement elem = ASTElement.toAstElement(t, context);
		// A Nil child is never attached itself: its children move into the parent in its place and
		// the emptied holder is destroyed. Any other child, whether token or node, goes to
		// addChildOrExtra with the directly flag.
		if (isNil(child)) {
			Nil nil = (Nil)child;
			nil.moveChildren(elem);
			nil.destroy();
		} else {
			elem.addChildOrExtra(child, directly);
		}
	}

	@Override
	public Object becomeRoot(Object newRoot, Object oldRoot) {
		// oldRoot is attached under newRoot through addChild, so a Nil oldRoot has its children
		// moved into newRoot; newRoot is returned as the subtree root.
		addChild(newRoot, oldRoot);
		return newRoot;
	}

	@Override
	public Object rulePostProcessing(Object root) {
		// A rule result that is still a Nil holder is replaced by what getSingleChildOrError
		// returns, and the holder is destroyed. If that call gives null, the Nil itself is
		// returned.
		if (isNil(root)) {
			Nil nil = (Nil)root;
			Object child = nil.getSingleChildOrError();
			if (child != null) {
				nil.destroy();
				return child;
			}
		}
		return root;
	}

	@Override
	public int getUniqueID(Object node) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Object becomeRoot(Token newRoot, Object oldRoot) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Object create(int tokenType, Token fromToken) {
		return create(tokenType, fromToken, null);
	}

	@Override
	public Object create(int tokenType, Token fromToken, String text) {
		// createToken reads text only for ERROR and ERROR_TOKEN nodes and for the exception
		// message, so the overloads that pass null text lose nothing for the other types.
		return createToken(tokenType, fromToken, text);
	}

	@Override
	public Object create(int tokenType, String text) {
		return create(tokenType, null, text);
	}

	@Override
	public int getType(Object node) {
		// Raw tokens report their own type; any other object is cast to ASTElement, so a different
		// class raises ClassCastException.
		return node instanceof CommonToken ? ((CommonToken)node).getType() : ((ASTElement)node).getType();
	}

	@Override
	public void setType(Object node, int type) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getText(Object node) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setText(Object node, String text) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Token getToken(Object node) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setTokenBoundaries(Object obj, Token startToken, Token stopToken) {
		// Only ASTElement nodes receive boundaries; raw tokens keep the positions they already
		// carry.
		if (obj instanceof ASTElement) {
			ASTElement elem = (ASTElement)obj;
                        CommonToken sct = (CommonToken)startToken;
                        // Character offset where the node starts; empty ranges below collapse to
                        // this same point.
                        int firstCharIndex = sct.getStartIndex();
			if (stopToken != null) {
                                // A stop token before the start token means the rule matched
                                // nothing. The node becomes an empty range at the start character,
                                // its token stop is set to the start token, and the method returns
                                // early.
                                if (stopToken.getTokenIndex() < startToken.getTokenIndex()) {
                                        elem.setStartCharIndex(firstCharIndex);
                                        elem.setStopCharIndex(firstCharIndex);
                                        elem.setTokenStopIndex(startToken.getTokenIndex());
                                        return;
                                }
				elem.setTokenStopIndex(stopToken.getTokenIndex());
                                CommonToken ct = (CommonToken)stopToken;
				int lastCharIndex;
                                // Picks the node's end offset, which is exclusive as the +1
                                // branches show: an ordinary stop token covering characters 10..14
                                // gives 15. A RecoveryToken's stop index is used without +1.
                                if (ct instanceof QMLParser.RecoveryToken) {
                                        lastCharIndex = ct.getStopIndex();
                                } else if (ct.getType() == Token.EOF) {
					// At EOF the end is placed just after the token getLastDefaultToken returns
					// for the EOF index, or at 0 when there is none, so the range does not run on
					// to EOF.
					CommonToken lt = QMLParser.getLastDefaultToken(parser.input, ct.getTokenIndex());
					lastCharIndex = lt != null ? lt.getStopIndex() + 1 : 0;
                                } else if (ct.getType() == QMLParser.EOL) {
                                        // An EOL at token index 0 has no token before it, so the
                                        // end is 0. Otherwise the end follows the token
                                        // getLastDefaultToken returns, falling back to the start
                                        // token when that is null.
                                        if (ct.getTokenIndex() == 0) {
                                                lastCharIndex = 0;
                                        } else {
                                                CommonToken lt = QMLParser.getLastDefaultToken(parser.input, ct.getTokenIndex());
                                                if (lt == null) {
                                                        lt = sct;
                                                }
                                                lastCharIndex = lt.getStopIndex() + 1;
                                        }
                                } else if (ct.getType() == QMLParser.SEMIC && !elem.isSemicolonIncluded()) {
					// When the node does not include its semicolon, the search starts at the token
					// before the SEMIC, so the end falls just after the preceding token, or after
					// the start token if none is found.
					CommonToken lt = QMLParser.getLastDefaultToken(parser.input, ct.getTokenIndex() - 1);
					if (lt == null) {
						lt = sct;
					}
					lastCharIndex = lt.getStopIndex() + 1;
				} else {
					lastCharIndex = ct.getStopIndex() + 1;
				}
				// The end offset only grows here: a stopIndex already at or past lastCharIndex is
				// kept.
				if (elem.stopIndex < lastCharIndex) {
					elem.setStopCharIndex(lastCharIndex);
				}
			}
			else {
				// With no stop token the node collapses to its start character and start token.
				elem.setStopCharIndex(firstCharIndex);
				elem.setTokenStopIndex(startToken.getTokenIndex());
			}
			// Every path except the early return ends here, writing the start offset after the
			// stop handling.
			elem.setStartCharIndex(firstCharIndex);
		}
	}

	@Override
	public int getTokenStartIndex(Object obj) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getTokenStopIndex(Object obj) {
		if (obj instanceof ASTElement) {
			// Nodes report their recorded stop token index; anything else is cast to Token and
			// reports its own index.
			return ((ASTElement)obj).getStopTokenIndex();
		}
		return ((Token)obj).getTokenIndex();
	}

	@Override
	public float getCoverage(Object obj) {
		if (obj instanceof ASTElement) {
                        // Coverage is read from the node; raw tokens count as 0.
                        return ((ASTElement)obj).getCoverage();
                }
                return 0;
	}
        
	@Override
	public Object getChild(Object node, int index) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setChild(Object t, int index, Object child) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Object deleteChild(Object t, int index) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getChildCount(Object t) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Object getParent(Object t) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setParent(Object t, Object parent) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getChildIndex(Object t) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setChildIndex(Object t, int index) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void replaceChildren(Object parent, int startChildIndex, int stopChildIndex, Object t) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	// Maps a token type to its AST node; plain tokens are returned unchanged.
	Object createToken(int tokenType, Token fromToken, String text) {
		// Keywords, punctuation, numeric and string literals return the Token itself, and
		// operators become expression nodes that hold the token. Imaginary types build their own
		// node class, some of them ignoring fromToken. Any type not listed ends in
		// IllegalStateException, e.g. type 42 with null text gives "Unsupported type: 42[null]".
		switch (tokenType) {
		case QMLParser.ADD:
		case QMLParser.AND:
		case QMLParser.DIV:
		case QMLParser.EQ:
		case QMLParser.GT:
		case QMLParser.GTE:
		case QMLParser.INSTANCEOF:
		case QMLParser.JS_IN:
		case QMLParser.LAND:
		case QMLParser.LOR:
		case QMLParser.LT:
		case QMLParser.LTE:
		case QMLParser.MOD:
		case QMLParser.MUL:
		case QMLParser.NEQ:
		case QMLParser.NSAME:
		case QMLParser.OR:
		case QMLParser.SAME:
		case QMLParser.SHL:
		case QMLParser.SHR:
		case QMLParser.SHU:
		case QMLParser.SUB:
		case QMLParser.XOR:
			// All 23 binary operator types share ASTBinaryExpression and differ only in the token
			// passed in.
			return new ASTBinaryExpression(context, fromToken);
		
		case QMLParser.ADDASS:
		case QMLParser.ANDASS:
		case QMLParser.ASSIGN:
		case QMLParser.DIVASS:
		case QMLParser.MODASS:
		case QMLParser.MULASS:
		case QMLParser.ORASS:
		case QMLParser.SHLASS:
		case QMLParser.SHRASS:
		case QMLParser.SHUASS:
		case QMLParser.SUBASS:
		case QMLParser.XORASS:
			// All 12 assignment operators, plain ASSIGN included, share ASTAssignment.
			return new ASTAssignment(context, fromToken);
		
		case QMLParser.ALIAS:
		case QMLParser.AS:
		case QMLParser.BOOL:
		case QMLParser.BREAK:
		case QMLParser.CASE:
		case QMLParser.CATCH:
		case QMLParser.COLOR:
		case QMLParser.CONST:
		case QMLParser.CONTINUE:
		case QMLParser.DATE:
		case QMLParser.DEBUGGER:
		case QMLParser.DEFAULT:
		case QMLParser.DO:
		case QMLParser.DOUBLE:
		case QMLParser.ENUMERATION:
		case QMLParser.FALSE:
		case QMLParser.FINALLY:
		case QMLParser.FOR:
		case QMLParser.FUNCTION:
		case QMLParser.IF:
		case QMLParser.IMPORT:
		case QMLParser.IN:
		case QMLParser.INT:
		case QMLParser.Identifier:
		case QMLParser.LIST:
		case QMLParser.NEW:
		case QMLParser.ON:
		case QMLParser.POINT:
		case QMLParser.PROPERTY:
		case QMLParser.PUBLIC:
		case QMLParser.READONLY:
		case QMLParser.REAL:
		case QMLParser.RETURN:
		case QMLParser.SIGNAL:
		case QMLParser.STRING:
		case QMLParser.SWITCH:
		case QMLParser.THIS:
		case QMLParser.THROW:
		case QMLParser.TRUE:
		case QMLParser.TRY:
		case QMLParser.URL:
		case QMLParser.VAR:
		case QMLParser.VARIANT:
		case QMLParser.VOID:
		case QMLParser.WHILE:
		case QMLParser.WITH:
			return fromToken;
		
		case QMLParser.BLOCK:
			return new ASTBlock(context);
		
		case QMLParser.BYFIELD:
			return new ASTFieldAccess(context, fromToken);
		
		case QMLParser.BYINDEX:
			return new ASTArrayAccess(context, (CommonToken)fromToken);
		
		case QMLParser.CALL:
			return new ASTMethodInvocation(context);
		
		case QMLParser.COLON:
		case QMLParser.ELSE:
		case QMLParser.EOL:
		case QMLParser.LBRACE:
		case QMLParser.LBRACK:
		case QMLParser.LPAREN:
		case QMLParser.RBRACE:
		case QMLParser.RBRACK:
		case QMLParser.RPAREN:
		case QMLParser.SEMIC:
			return fromToken;
		
		case QMLParser.DEC:
		case QMLParser.DELETE:
		case QMLParser.INC:
		case QMLParser.INV:
		case QMLParser.NOT:
		case QMLParser.TYPEOF:
			return new ASTUnaryExpression(context, fromToken);
		
		case QMLParser.DecimalLiteral:
		case QMLParser.HexIntegerLiteral:
		case QMLParser.OctalIntegerLiteral:
			return fromToken;
		
		case QMLParser.ERROR:
			// ERROR builds the error from the token and text; ERROR_TOKEN passes the same token as
			// both start and stop, so the error spans exactly that token.
			return new ASTError(context, (CommonToken)fromToken, text);
		
		case QMLParser.ERROR_TOKEN: {
			CommonToken ct = (CommonToken)fromToken;
			return new ASTError(context, ct, ct, text);
		}
		
		case QMLParser.FORITER:
			return new ASTForIter(context, fromToken);
			
		case QMLParser.FORSTEP:
			return new ASTForStep(context, fromToken);
		
		case QMLParser.JS_ARGS:
			// JS_ARGS is the only ASTList case built without the extra numeric argument (4 or 2)
			// that the other list cases pass.
			return new ASTList<>(context, QMLParser.JS_ARGS);
		
		case QMLParser.JS_ARRAY:
			return new ASTArray(context, (CommonToken)fromToken);
		
		case QMLParser.JS_BREAK:
		case QMLParser.JS_CONTINUE:
			return new ASTBranch(context, tokenType);
		
		case QMLParser.JS_CASE:
		case QMLParser.JS_DEFAULT:
			return new ASTCase(context, tokenType, (CommonToken)fromToken);
		
		case QMLParser.JS_CASE_LIST:
			return new ASTList<>(context, QMLParser.JS_CASE_LIST, 4);
		
		case QMLParser.JS_COMMA:
			return new ASTCommaExpression(context);
		
		case QMLParser.JS_DEBUGGER:
			return new ASTDebugger(context, tokenType);
		
		case QMLParser.JS_DO:
		case QMLParser.JS_WHILE:
			return new ASTWhile(context, tokenType, fromToken);
		
		case QMLParser.JS_FUNCTION:
			return new ASTFunction(context);
		
		case QMLParser.JS_IF:
			return new ASTIf(context, fromToken);
		
		case QMLParser.JS_LABELLED:
			// JS_LABELLED and JS_LABELLED_ERROR share ASTLabelled and differ only in the boolean,
			// which is true here.
			return new ASTLabelled(context, (CommonToken)fromToken, true);
		
		case QMLParser.JS_LABELLED_ERROR:
			return new ASTLabelled(context, (CommonToken)fromToken, false);
		
		case QMLParser.JS_NEW:
			return new ASTNewExpression(context);
		
		case QMLParser.JS_OBJECT:
			return new ASTObject(context);
		
		case QMLParser.JS_PROPERTY:
			return new ASTMember(context, fromToken);
		
		case QMLParser.JS_RETURN:
			return new ASTReturn(context);
		
		case QMLParser.JS_SWITCH:
			return new ASTSwitch(context, fromToken);
		
		case QMLParser.JS_THROW:
			return new ASTThrow(context);
		
		case QMLParser.JS_TRY:
			return new ASTTryCatch(context);
		
		case QMLParser.JS_UNKNOWN:
			return new ASTUnknown(context);
		
		case QMLParser.JS_VAR:
			return new ASTVarDeclaration(context, (CommonToken)fromToken);
		
		case QMLParser.JS_VAR_FRAGMENT:
			return new ASTVarDeclarationFragment(context, fromToken);
		
		case QMLParser.JS_WITH:
			return new ASTWith(context, fromToken);
		
		case QMLParser.NEG:
		case QMLParser.POS:
			// NEG and POS reuse ASTUnaryExpression like the prefix operators above.
			return new ASTUnaryExpression(context, fromToken);
		
		case QMLParser.NULL:
			return new ASTNull(context);
		
		case QMLParser.PAREXPR:
			// The token is ignored; the node always gets type PAREXPR and the text "(".
			return new ASTUnaryExpression(context, QMLParser.PAREXPR, "(");
		
		case QMLParser.QML_BOOLEAN:
			return new ASTBoolean(context);
		
		case QMLParser.QML_DOCUMENT:
			return new ASTQML(context);
		
		case QMLParser.QML_FUNCTION:
			return new ASTQMLFunction(context);
		
		case QMLParser.QML_HEADER_LIST:
			return new ASTList<>(context, QMLParser.QML_HEADER_LIST, 4);
		
		case QMLParser.QML_IDENTIFIER:
			return new ASTSimpleName(context);
		
		case QMLParser.QML_IMPORT:
			// QML_IMPORT passes no token, while QML_IMPORT_ERROR passes its token to the same
			// class.
			return new ASTQMLImport(context, null);
		
		case QMLParser.QML_IMPORT_ERROR:
			return new ASTQMLImport(context, (CommonToken)fromToken);
		
		case QMLParser.QML_LIST_TYPE:
			return new ASTQMLListType(context, (CommonToken)fromToken);
		
		case QMLParser.QML_MEMBER_DEFAULT_PROPERTY:
		case QMLParser.QML_MEMBER_PROPERTY:
			// Both property kinds share ASTQMLProperty, told apart by the tokenType argument.
			return new ASTQMLProperty(context, tokenType, fromToken);
		
		case QMLParser.QML_MEMBER_DEFAULT_VALUE:
			// QML_MEMBER_DEFAULT_VALUE passes a null token, whereas QML_MEMBER_PROPERTY_VALUE
			// passes fromToken to the same class.
			return new ASTQMLNamedValue(context, tokenType, null);
		
		case QMLParser.QML_MEMBER_LIST:
			return new ASTList<>(context, QMLParser.QML_MEMBER_LIST, 4);
		
		case QMLParser.QML_MEMBER_ON:
			return new ASTQMLAnimation(context, fromToken);
		
		case QMLParser.QML_MEMBER_PROPERTY_VALUE:
			return new ASTQMLNamedValue(context, tokenType, fromToken);
		
		case QMLParser.QML_MEMBER_SIGNAL:
			return new ASTQMLSignal(context);
		
		case QMLParser.QML_NUMBER:
			return new ASTNumber(context);
		
		case QMLParser.QML_OBJECT:
			return new ASTQMLObject(context);
		
		case QMLParser.QML_PARAMETER:
			return new ASTParameter(context);
		
		case QMLParser.QML_PARAMETER_LIST:
			return new ASTList<>(context, QMLParser.QML_PARAMETER_LIST, 2);
		
		case QMLParser.QML_PRAGMA:
			return new ASTQMLPragma(context, null);
		
		case QMLParser.QML_QUALIFIED_NAME:
			return new ASTQualifiedName(context);
		
		case QMLParser.QML_STRING:
			return new ASTString(context);
		
		case QMLParser.QML_VERSION:
			return new ASTQMLVersion(context);
		
		case QMLParser.QUE:
			return new ASTConditionalExpression(context, fromToken);
		
		case QMLParser.RegularExpressionLiteral:
			// Only the token's text is kept, and it is read at creation.
			return new ASTRegularExpression(context, fromToken.getText());
		
		case QMLParser.StringLiteral:
			return fromToken;
		}
		throw new IllegalStateException("Unsupported type: " + tokenType + "[" + text + "]");
	}

}
