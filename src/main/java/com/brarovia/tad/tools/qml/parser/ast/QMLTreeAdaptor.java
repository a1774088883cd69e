package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.TreeAdaptor;

/**
 * Tree adaptor that builds AST elements from parser tokens. Only the operations needed to build
 * the tree are implemented; the others throw UnsupportedOperationException.
 */
public final class QMLTreeAdaptor implements TreeAdaptor, QMLParser.ExtendedQMLAdaptor {

	private final IQMLParserContext context;
        private final QMLParser parser;
	
	public QMLTreeAdaptor(IQMLParserContext context, QMLParser parser) {
		this.context = context;
                this.parser = parser;
                // The context is bound to this parser here, and every node created by this adaptor
                // gets the same context.
                context.setParser(parser);
	}
        
        public void reset() {
                context.reset();
        }
	
	@Override
	public Object create(Token t) {
		// Text is null here, so nodes that carry their own text get none.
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
		return new Nil(context);
	}

	@Override
	public Object errorNode(TokenStream input, Token start, Token stop, RecognitionException e) {
		// If the error starts at EOF, or its stop token comes before its start token, the range is
		// empty or inverted. Stop is then dropped so the error covers only the start token.
		if (start != null && (start.getType() == Token.EOF || (stop != null && start.getTokenIndex() > stop.getTokenIndex()))) {
			stop = null;
		}
		// These casts require the token stream to produce CommonToken instances.
		return new ASTError(context, (CommonToken)start, (CommonToken)stop, e);
	}

	@Override
	public boolean isNil(Object obj) {
		return obj instanceof Nil;
	}

	@Override
	public void addChild(Object t, Object child) {
		addChild(t, child, false);
	}

	/**
	 * A Nil child is flattened: its children move onto t and the Nil is destroyed, so a Nil never
	 * ends up inside the tree. The parent t is converted with ASTElement.toAstElement before any
	 * child is added.
	 */
	void addChild(Object t, Object child, boolean directly) {
		ASTElement elem = ASTElement.toAstElement(t, context);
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
		// Because addChild splices a Nil, a Nil oldRoot adds its children directly under newRoot.
		// newRoot is always returned.
		addChild(newRoot, oldRoot);
		return newRoot;
	}

	@Override
	public Object rulePostProcessing(Object root) {
		// A Nil root is replaced by the child that getSingleChildOrError returns, and that Nil is
		// destroyed. If that call returns null, the Nil itself is returned.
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
		return createToken(tokenType, fromToken, text);
	}

	@Override
	public Object create(int tokenType, String text) {
		return create(tokenType, null, text);
	}

	@Override
	public int getType(Object node) {
		// Nodes are either CommonToken or ASTElement; any other object causes a
		// ClassCastException.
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
		// Plain tokens have no boundaries to set and are ignored. The stop char index is
		// exclusive: a stop token spanning chars 10..14 gives lastCharIndex 15.
		if (obj instanceof ASTElement) {
			ASTElement elem = (ASTElement)obj;
                        CommonToken sct = (CommonToken)startToken;
                        int firstCharIndex = sct.getStartIndex();
			if (stopToken != null) {
                                // A stop token before the start token means the rule matched
                                // nothing, so the element shrinks to zero length at the start
                                // token.
                                if (stopToken.getTokenIndex() < startToken.getTokenIndex()) {
                                        elem.setStartCharIndex(firstCharIndex);
                                        elem.setStopCharIndex(firstCharIndex);
                                        elem.setTokenStopIndex(startToken.getTokenIndex());
                                        return;
                                }
				elem.setTokenStopIndex(stopToken.getTokenIndex());
                                CommonToken ct = (CommonToken)stopToken;
				int lastCharIndex;
                                // A recovery token's stop index is used as it is, without the +1.
                                if (ct instanceof QMLParser.RecoveryToken) {
                                        lastCharIndex = ct.getStopIndex();
                                } else if (ct.getType() == Token.EOF) {
					// EOF has no text, so the element ends after the last default-channel token
					// before it, or at 0 if there is none.
					CommonToken lt = QMLParser.getLastDefaultToken(parser.input, ct.getTokenIndex());
					lastCharIndex = lt != null ? lt.getStopIndex() + 1 : 0;
                                } else if (ct.getType() == 44) {
                                        if (ct.getTokenIndex() == 0) {
                                                lastCharIndex = 0;
                                        } else {
                                                CommonToken lt = QMLParser.getLastDefaultToken(parser.input, ct.getTokenIndex());
                                                if (lt == null) {
                                                        lt = sct;
                                                }
                                                lastCharIndex = lt.getStopIndex() + 1;
                                        }
                                } else if (ct.getType() == 178 && !elem.isSemicolonIncluded()) {
					CommonToken lt = QMLParser.getLastDefaultToken(parser.input, ct.getTokenIndex() - 1);
					if (lt == null) {
						lt = sct;
					}
					lastCharIndex = lt.getStopIndex() + 1;
				} else {
					lastCharIndex = ct.getStopIndex() + 1;
				}
				// This call only extends the stop char index and never shrinks it.
				if (elem.stopIndex < lastCharIndex) {
					elem.setStopCharIndex(lastCharIndex);
				}
			}
			else {
				elem.setStopCharIndex(firstCharIndex);
				elem.setTokenStopIndex(startToken.getTokenIndex());
			}
			// Start is set last, after the stop branch. The inverted-range branch returns early
			// and sets start itself.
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
			return ((ASTElement)obj).getStopTokenIndex();
		}
		// A plain token reports its own index in the stream.
		return ((Token)obj).getTokenIndex();
	}

	@Override
	public float getCoverage(Object obj) {
		if (obj instanceof ASTElement) {
                        return ((ASTElement)obj).getCoverage();
                }
                // Plain tokens have no coverage.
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
		// Any type not listed throws IllegalStateException, and the message includes the type and
		// text.
		switch (tokenType) {
		case 4:
		case 7:
		case 33:
		case 45:
		case 59:
		case 60:
		case 68:
		case 88:
		case 103:
		case 108:
		case 111:
		case 112:
		case 115:
		case 117:
		case 122:
		case 125:
		case 129:
		case 177:
		case 179:
		case 181:
		case 183:
		case 190:
		case 214:
			return new ASTBinaryExpression(context, fromToken);
		
		case 5:
		case 8:
		case 10:
		case 34:
		case 116:
		case 118:
		case 130:
		case 180:
		case 182:
		case 184:
		case 191:
		case 215:
			return new ASTAssignment(context, fromToken);
		
		case 6:
		case 9:
		case 13:
		case 14:
		case 20:
		case 21:
		case 23:
		case 25:
		case 26:
		case 28:
		case 29:
		case 31:
		case 35:
		case 37:
		case 43:
		case 51:
		case 53:
		case 54:
		case 57:
		case 64:
		case 65:
		case 66:
		case 69:
		case 72:
		case 107:
		case 123:
		case 128:
		case 137:
		case 140:
		case 142:
		case 170:
		case 171:
		case 172:
		case 185:
		case 189:
		case 192:
		case 198:
		case 199:
		case 200:
		case 201:
		case 204:
		case 207:
		case 208:
		case 209:
		case 211:
		case 212:
			// These types stay as the raw token; getType and getTokenStopIndex handle tokens
			// directly.
			return fromToken;
		
		case 11:
			return new ASTBlock(context);
		
		case 16:
			return new ASTFieldAccess(context, fromToken);
		
		case 17:
			return new ASTArrayAccess(context, (CommonToken)fromToken);
		
		case 19:
			return new ASTMethodInvocation(context);
		
		case 22:
		case 42:
		case 44:
		case 104:
		case 105:
		case 109:
		case 168:
		case 169:
		case 173:
		case 178:
			return fromToken;
		
		case 30:
		case 32:
		case 67:
		case 70:
		case 124:
		case 202:
			return new ASTUnaryExpression(context, fromToken);
		
		case 41:
		case 63:
		case 133:
			return fromToken;
		
		case 46:
			// The error node keeps the caller's text.
			return new ASTError(context, (CommonToken)fromToken, text);
		
		case 47: {
			CommonToken ct = (CommonToken)fromToken;
			// The same token is both start and stop, so the error covers exactly that token.
			return new ASTError(context, ct, ct, text);
		}
		
		case 55:
			return new ASTForIter(context, fromToken);
			
		case 56:
			return new ASTForStep(context, fromToken);
		
		case 76:
			return new ASTList<>(context, 76);
		
		case 77:
			return new ASTArray(context, (CommonToken)fromToken);
		
		case 78:
		case 82:
			return new ASTBranch(context, tokenType);
		
		case 79:
		case 84:
			return new ASTCase(context, tokenType, (CommonToken)fromToken);
		
		case 80:
			return new ASTList<>(context, 80, 4);
		
		case 81:
			return new ASTCommaExpression(context);
		
		case 83:
			return new ASTDebugger(context, tokenType);
		
		case 85:
		case 101:
			return new ASTWhile(context, tokenType, fromToken);
		
		case 86:
			return new ASTFunction(context);
		
		case 87:
			return new ASTIf(context, fromToken);
		
		case 89:
			return new ASTLabelled(context, (CommonToken)fromToken, true);
		
		case 90:
			return new ASTLabelled(context, (CommonToken)fromToken, false);
		
		case 91:
			return new ASTNewExpression(context);
		
		case 92:
			return new ASTObject(context);
		
		case 93:
			return new ASTMember(context, fromToken);
		
		case 94:
			return new ASTReturn(context);
		
		case 95:
			return new ASTSwitch(context, fromToken);
		
		case 96:
			return new ASTThrow(context);
		
		case 97:
			return new ASTTryCatch(context);
		
		case 98:
			return new ASTUnknown(context);
		
		case 99:
			return new ASTVarDeclaration(context, (CommonToken)fromToken);
		
		case 100:
			return new ASTVarDeclarationFragment(context, fromToken);
		
		case 102:
			return new ASTWith(context, fromToken);
		
		case 121:
		case 138:
			return new ASTUnaryExpression(context, fromToken);
		
		case 126:
			return new ASTNull(context);
		
		case 134:
			// The token is ignored; the node always gets type 134 and the text "(".
			return new ASTUnaryExpression(context, 134, "(");
		
		case 143:
			return new ASTBoolean(context);
		
		case 144:
			return new ASTQML(context);
		
		case 145:
			return new ASTQMLFunction(context);
		
		case 146:
			return new ASTList<>(context, 146, 4);
		
		case 147:
			return new ASTSimpleName(context);
		
		case 148:
			return new ASTQMLImport(context, null);
		
		case 149:
			return new ASTQMLImport(context, (CommonToken)fromToken);
		
		case 151:
			return new ASTQMLListType(context, (CommonToken)fromToken);
		
		case 152:
		case 156:
			return new ASTQMLProperty(context, tokenType, fromToken);
		
		case 153:
			return new ASTQMLNamedValue(context, tokenType, null);
		
		case 154:
			return new ASTList<>(context, 154, 4);
		
		case 155:
			return new ASTQMLAnimation(context, fromToken);
		
		case 157:
			return new ASTQMLNamedValue(context, tokenType, fromToken);
		
		case 158:
			return new ASTQMLSignal(context);
		
		case 159:
			return new ASTNumber(context);
		
		case 160:
			return new ASTQMLObject(context);
		
		case 161:
			return new ASTParameter(context);
		
		case 162:
			return new ASTList<>(context, 162, 2);
		
		case 163:
			return new ASTQMLPragma(context, null);
		
		case 164:
			return new ASTQualifiedName(context);
		
		case 165:
			return new ASTString(context);
		
		case 166:
			return new ASTQMLVersion(context);
		
		case 167:
			return new ASTConditionalExpression(context, fromToken);
		
		case 176:
			// The token is dereferenced, so create(int, String), which passes a null token, fails
			// for this type.
			return new ASTRegularExpression(context, fromToken.getText());
		
		case 196:
			return fromToken;
		}
		throw new IllegalStateException("Unsupported type: " + tokenType + "[" + text + "]");
	}

}
