/*
 * Holds the state and tree rules shared by every QML syntax tree node: a node type, a parent link,
 * character bounds, a stop token index, a list of extras (parse errors among them) and a byte of
 * error flags. The parser builds trees bottom-up through addChildOrExtra, processChild and
 * setParent. Each added child or extra widens its ancestors' bounds through expand, and error
 * flags climb toward the root. Read and write access is checked against the owning parser context,
 * and the checks are skipped while a node has no context, as after duplicate or detach. Static
 * helpers classify nodes by type and walk up the parent chain.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.Iterator;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;

/**
 * Base class of the QML AST elements.<br/>
 * Provides the parent link, the character bounds, the attached extras,
 * the error flags and the access checks against the parser context.
 * @see ASTExpression
 */
public abstract class ASTElement {
	
	public static final String TOKEN_SPACE = " ";
	
	/**
	 * Bit masks for the flags byte; hasAnyError tests bits 1 and 2 together, so a node counts as
	 * erroneous when either is set.
	 */
	protected static final int FLAG_HAS_ERROR = 1;
	protected static final int FLAG_HAS_SUBTREE_ERROR = 2;
	protected static final int FLAG_CHILD1_SET = 4;
	
	/**
	 * Parser token type of the node, compared against QMLParser constants by every static
	 * classifier below.
	 */
	protected final int type;
	/**
	 * Null while the node is detached or freshly duplicated; every access assertion is then a
	 * no-op.
	 */
	protected IQMLParserContext ctx;
	protected ASTElement parent = null;
	private IIdentity uniqueID = null;
	/**
	 * Highest token index seen in this subtree, -1 until set; setTokenStopIndex only ever raises
	 * it.
	 */
	private int stopTokenIndex = -1;
	/**
	 * Character bounds into the context text, both -1 until set; the stop is used as exclusive by
	 * getText.
	 */
	protected int startIndex = -1, stopIndex = -1;
	protected ReadIterable<ASTExtra> extras = null;

	// Attributes:
	protected byte flags = 0;
	
	/**
	 * Counts calls to addChildOrExtra, starting at -1 so the first child or extra gets 0.
	 */
	private byte childIndex = -1;
	
	public final int getType() {
		assertReadAccess();
		return type;
	}

	public final ASTElement getParent() {
		assertReadAccess();
		return parent;
	}
	
	public boolean hasError() {
		assertReadAccess();
		return isFlagSet(ASTElement.FLAG_HAS_ERROR);
	}

	public boolean hasSubtreeError() {
		assertReadAccess();
		return isFlagSet(ASTElement.FLAG_HAS_SUBTREE_ERROR);
	}	

	public boolean hasAnyError() {
		assertReadAccess();
		return isFlagSet(ASTElement.FLAG_HAS_ERROR | ASTElement.FLAG_HAS_SUBTREE_ERROR);
	}	

	/**
	 * Returns the ID to be able to scan the objects and detect changes.
	 * @return unique object identifier
	 */
	public final IIdentity getUniqueID() {
		assertReadAccess();
		return uniqueID;
	}
	
	abstract public ASTElement duplicate();

	public abstract boolean accept(ASTVisitor visitor);

	@Override
	public final String toString() {
		// Produces, for example, "ASTSimpleName[3,7] (foo)", leaving out the parenthesised part
		// when getValueAsString returns null.
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		sb.append('[').
			append(getStartCharIndex()).
			append(',').
			append(getStopCharIndex()).
			append("]");
		
		final String value = getValueAsString();
		if (value != null) {
			sb.append(" (").
			   append(value).
			   append(')');
		}
		return sb.toString();
	}

	public int getStartCharIndex() {
		assertReadAccess();		
		return startIndex;
	}

	public int getStopCharIndex() {
		assertReadAccess();		
		return stopIndex;
	}
	
	public final ReadIterable<ASTExtra> getExtras() {
		assertReadAccess();		
		return extras;
	}

	/**
	 * Used to retrieve the source equivalent of this element
	 * @return external source
	 */
	public final String getAsString() {
		assertReadAccess();
		return getValueAsString();
	}

	public final IQMLParserContext getContext() {
		// Unlike the other getters this does not assert read access, so static helpers such as
		// getText can reach the context freely.
		return ctx;
	}

	ASTElement(final IQMLParserContext context, int type) {
		this.ctx = context;
		this.type = type;
	}
	
	/**
	 * Copies only the type; the copy starts without context, parent, bounds or extras, so it can
	 * later be given a context through setContext or startToSource.
	 */
	protected ASTElement(final ASTElement elem) {
		elem.assertReadAccess();
		this.ctx = null;
		this.type = elem.getType();
	}
	
	protected void setContext(final IQMLParserContext newCtx)
	{
		// The context may be set only once; resetContext over the whole subtree is the way to
		// clear it again.
		if (ctx != null)
			throw new IllegalStateException("The context is already set.");
		
		this.ctx = newCtx;
	}
	
	/**
	 * Requires an attached node; it clears the context of the whole subtree and then the parent
	 * link, so the subtree can be attached elsewhere and given a new context.
	 */
	final void detach() {
		assertWriteAccess();
		
		if (this.parent == null)
			throw new IllegalStateException("The element is not attached: " + this);
		
		resetContext();
		resetParent();
	}
	
	final void resetContext() {
		// The visitor clears ctx on this node and on every descendant it reaches, since each
		// returns CONTINUE.
		accept(new ASTVisitor.Adapter() {
			@Override
			public ASTVisitor.State visit(ASTElement elem) {
				elem.ctx = null;
				return ASTVisitor.State.CONTINUE;
			}
		});
	}
	
	abstract ASTElement appendChild(Object child);
	
	final void setStartCharIndex(final int index) {
		// Negative values are rejected here, so the -1 unset marker can only come from
		// construction.
		if (index < 0)
			throw new IllegalArgumentException("Char index must not be less than 0 " + index);
		this.startIndex = index;
	}

	final void setStopCharIndex(final int index) {
		if (index < 0)
			throw new IllegalArgumentException("Char index must not be less than 0 " + index);
		this.stopIndex = index;
	}
	
	void setParent(final ASTElement newParent) {
		// A parent may be replaced only when the current one is the nil placeholder; otherwise a
		// second attachment throws.
		if (this.parent != null && !this.parent.isNil())
			throw new IllegalStateException("The element parent is already set: " + toString());
		this.parent = newParent;
		
		if (extras != null) {
			// Walks backward so that removing entry i does not shift the entries still to be
			// visited. A bubbling error whose start equals this node's stop, i.e. it sits right
			// after the node, moves up to the new parent; any other bubbling error stops bubbling
			// and stays here.
			for (int i = extras.size() - 1; i >= 0; i--) {
				ASTExtra extra = extras.get(i);
				if (extra.getType() == QMLParser.ERROR) {
					ASTError err = (ASTError)extra;
					if (err.isBubbling) {
						if (getStopCharIndex() == err.getStartCharIndex()) {
							extras.implRemove(i);
							err.resetParent();
							newParent.implAddExtra(err);
						} else
							err.isBubbling = false;
					}
				}
			}
		}		
	}
	
	final void resetParent() {
		this.parent = null;
	}

	/**
	 * Default -1 means no position among the siblings, so shiftPositions never skips such a node.
	 */
	protected int getRelativeChildIndex() {
		return -1;
	}
	
	protected final void setHasError() {
		// Stops at the first ancestor already flagged, which keeps the rule that a flagged node
		// has all its ancestors flagged with the subtree bit.
		if (!isFlagSet(ASTElement.FLAG_HAS_ERROR)) {
			setFlag(ASTElement.FLAG_HAS_ERROR);
			if (this.parent != null)
				this.parent.setHasSubtreeError();
		}
	}
	
	private final void setHasSubtreeError() {
		if (!isFlagSet(ASTElement.FLAG_HAS_SUBTREE_ERROR)) {
			setFlag(ASTElement.FLAG_HAS_SUBTREE_ERROR);
			if (this.parent != null)
				this.parent.setHasSubtreeError();
		}
	}	

	final void setUniqueID(final IIdentity uniqueID) {
		this.uniqueID = uniqueID;
	}	
	
	boolean isNil() {
		return false;
	}
	
	String getValueAsString() {
		return null;
	}
	
	/**
	 * Writes leading comments and then the value text into the builder, recording the start after
	 * the comments and the stop after the text; nodes without a value string must override this or
	 * it throws.
	 */
	void toSource(final IQMLParserContext ctx, final SourceBuilder sb) {
		final String str = getValueAsString();
		if (str == null)
			throw new IllegalStateException();
		
		startToSource(ctx, sb);
		sb.append(str);
		this.stopIndex = sb.getIndex();
	}
	
	protected final void startToSource(final IQMLParserContext ctx, final SourceBuilder sb) {
		// Throws if a context is already present, so only contextless nodes such as duplicates can
		// be written out.
		setContext(ctx);
		sb.appendComments(this);
		this.startIndex = sb.getIndex();
	}
	
	/**
	 * Tells whether the semicolon after the element is part of the element.
	 */
	boolean isSemicolonIncluded() {
		return false;
	}
	
	/**
	 * Adds the source text of the element to the token list when it is not empty.
	 * @return false
	 */
	boolean appendDumpTokens(final ASTVisitor visitor, final List<String> tokens)
	{
		final String str = getValueAsString();
		if (str != null && str.length() > 0)
			tokens.add(str);
		return false;
	}
	
	final void addChildOrExtra(final Object child, final boolean directly)
	{
		// Incremented before dispatch, so extras and children share one running count.
		this.childIndex++;
		if (child instanceof ASTExtra)
			this.addExtra((ASTExtra)child, directly);
		else {
			ASTElement elem;
			// A null from appendChild means no element to cover, so bounds are left unchanged.
			if ((elem = this.appendChild(child)) != null)
				expand(elem);
		}
	}
	
	void addExtra(final ASTExtra child, final boolean directly) {
		// When not added directly, an ERROR extra goes to the child that ASTUtils.findChild
		// returns for its range, if any. Otherwise it stays on this element.
		if (child.getType() == QMLParser.ERROR) {
			final int childStart = child.getStartCharIndex();			
			if (!directly) {
				ASTElement subElem = ASTUtils.findChild(this, childStart, child.getStopCharIndex());
				if (subElem != null) {
					subElem.implAddExtra(child);
					return;
				}
			}
		}
		implAddExtra(child);
	}
	
	/**
	 * Expand this element to contain the child.
	 */
	protected final void expand(final ASTElement child) {
		// Takes the smaller start, the larger stop and the larger stop token, and climbs to the
		// parent only if something changed. For example, this [10,20] with child [5,15] becomes
		// [5,20] and the parent is then widened to cover [5,20].
		boolean expand = false;
		{
			int i;
			// A start of -1 means unset, so the first child always supplies the start.
			if ((i = getStartCharIndex()) < 0 || i > child.startIndex) {
				startIndex = child.startIndex;
				expand = true;
			}
		}
		if (getStopCharIndex() < child.stopIndex) {
			stopIndex = child.stopIndex;
			expand = true;
		}
		{
			int i;
			if (getStopTokenIndex() < (i = child.getStopTokenIndex())) {
				setTokenStopIndex(i);
				expand = true;
			}
		}
		if (expand && this.parent != null)
			this.parent.expand(this);
	}
	
	protected void implAddExtra(final ASTExtra child) {
		if (extras == null)
			extras = new ReadIterable<ASTExtra>(ctx, 1);
		extras.implInsert(child);
		// Setting the parent first lets any bubbling errors held by the extra move onto this node
		// before bounds are widened.
		child.setParent(this);
		expand(child);
	}
	
	protected void integrityCheck(boolean isStrict) {
		// Every node checked here must be attached; the strict argument is not used at this level.
		check(this.parent != null);
		checkBounds();
	}
	
	protected void checkBounds() {
		// Only direct children are checked: each must start at or after the previous child's stop,
		// and returning SKIP for a child stops the walk below it. For example, children [0,10]
		// then [12,20] in a node [0,30] pass, while [0,10] then [8,14] throw. A one-element array
		// lets the visitor update the running position.
		final int[] index = {getStartCharIndex()};
		accept(new ASTVisitor.Adapter() {
			@Override
			public State visit(final ASTElement elem) {
				if (elem.getParent() == ASTElement.this) {
					if (index[0] > elem.getStartCharIndex())
						throw new IllegalStateException(
								"Invalid child bounds in " + elem + " within " + 
								ASTElement.this + "; the start should not be less than " + index[0]);
					index[0] = elem.getStopCharIndex();
					return ASTVisitor.State.SKIP;
				}
				return ASTVisitor.State.CONTINUE;
			}			
		});
		// The last child's stop, or the node's start when it has no children, must not pass the
		// node's own stop.
		if (index[0] > getStopCharIndex())
			throw new IllegalStateException("Invalid bounds in " + this);
	}
	
	/**
	 * Visits extras from index i in order, stopping before the first one that lies after the last
	 * inserted child, so errors are interleaved with children during a visit. Returns the index to
	 * resume from, -1 as soon as an extra's accept returns true, and 0 when there are no extras.
	 */
	protected final int acceptErrors(final ASTVisitor visitor, final ASTElement lastInsertedChild, int i) {
		if (extras != null) {
			int last = extras.size();
			for (; i < last; i++) {
				if (lastInsertedChild != null) {
					int childStart, extraStart;
					// An extra is deferred when the child starts earlier, or when both start
					// together and the child is empty at that point (its stop does not pass the
					// extra's start).
					if ((childStart = lastInsertedChild.getStartCharIndex()) < (extraStart = extras.get(i).getStartCharIndex())
							|| childStart == extraStart && lastInsertedChild.getStopCharIndex() <= extraStart)
						break;
				}
				if (extras.get(i).accept(visitor))
					return -1;
			}
			return i;
		}
		return 0;
	}
	
	protected final IllegalStateException reportExtraChild(final Object obj) {
		return new IllegalStateException("Cannot add the child " + obj + " to the element " + toString());		
	}
	
	ASTElement postProcessing()
	{
		return this;
	}
	
	protected final void mergeIdentity(ASTElement oldElement)
	{
		if (oldElement != null)
		{
			final IIdentity oldIdentity = oldElement.getUniqueID();
			if (oldIdentity == null)
				throw new IllegalStateException("Null identity of old element: " + oldElement);
			setUniqueID(oldIdentity);
		}
		else if (getUniqueID() == null)
			setUniqueID(ctx.createIdentity());
		ReadIterable.merge(this.extras, oldElement != null ? oldElement.getExtras() : null);
	}
	
	protected abstract boolean matches(final ASTElement element);
	
	protected abstract void merge(final ASTElement element);
	
	protected abstract void format(final IFormatterContext fc);
	
	/** 
	 * Shifts the bounds of the element; siblings before the changed child
	 * of the shift context parent are left untouched.
	 */
	void shiftPositions(IShiftContext sc)
	{
		final ASTElement p;
		final int i;
		// A direct child of the shift parent that lies before the changed child keeps its bounds;
		// every other node is shifted. For example, with the changed child at index 2, sibling 1
		// is skipped and sibling 3 is shifted.
		if ((p = sc.getParent()) == null || getParent() != p ||
				(i = getRelativeChildIndex()) == -1 || i >= sc.getChildIndex()) {
			// The length is taken before the start moves, so an empty node keeps stop equal to its
			// new start unless it is the shift parent itself.
			final int length = this.stopIndex - this.startIndex;
			this.startIndex = sc.resolveStartIndex(this.startIndex, this);
			this.stopIndex = length != 0 || sc.getParent() == this ? sc.resolveStopIndex(this.stopIndex, this) : this.startIndex;
			shiftRestPositions(sc);
		}
	}
	
	protected void shiftRestPositions(IShiftContext sc) {}
	
	protected final int getStopTokenIndex() {
		return this.stopTokenIndex;
	}
	
	protected final void setTokenStopIndex(final int stopTokenIndex) {
		// Only raises the value; a smaller index is ignored.
		if (this.stopTokenIndex < stopTokenIndex)
			this.stopTokenIndex = stopTokenIndex;		
	}
	
	protected final boolean isFlagSet(final int flag) {
		if ((flags & flag) != 0)
			return true;
		return false;
	}
	
	protected final void setFlag(final int flag) {
		flags |= flag;
	}
	
	protected final void clearFlag(final int flag) {
		flags &= ~flag;
	}	
	
	protected final void check(final boolean cond) {
		if (!cond)
			throw new IllegalStateException("Not initialized: " + this.toString());		
	}
	
	protected final void checkEquals(final Object expected, final Object obj) {
		// Two nulls count as equal; otherwise equals on the expected value decides.
		if (expected == null && obj == null || expected != null && expected.equals(obj))
			return;
		throw new IllegalStateException("Object corrupted, expected: " + expected + " but found " + obj);		
	}
	
	protected final void check(final Object obj) {
		if (obj == null)
			throw new IllegalStateException("Not initialized: " + this.toString());
	}

	protected final void checkList(final List<?> list, boolean mustNotBeEmpty) {
		// A null list always fails; an empty one fails only when mustNotBeEmpty is set, and any
		// null item fails.
		if (list == null || mustNotBeEmpty && list.isEmpty())
			throw new IllegalStateException("Not initialized: " + this.toString());
		final Iterator<?> iter  = list.iterator();
		while (iter.hasNext()) {
			final Object item = iter.next();
			if (item == null)
				throw new IllegalStateException("List item not initialized: " + this.toString());
		}
	}
	
	protected final void checkToken(final int index, final String token, final boolean isRequired) {
		// -1 marks an absent optional token; other negative values, such as the -2 produced for
		// recovery tokens, are rejected as invalid.
		if (index == -1) {
			if (isRequired)
				throw new IllegalStateException("The token: '" + token + "' is not found");
			return;
		}
		if (index < 0)
			throw new IllegalStateException("The index of the token '" + token + "' is invalid");
		// Confirms that the context text really holds the token at the stored index.
		if (!ctx.getText().startsWith(token, index))
			throw new IllegalStateException("The substring at index does not match the token '" + token + "'.");
	}
	
	protected final void assertReadAccess() {
		if (this.ctx != null)
			this.ctx.assertReadAccess();
	}
	
	protected final void assertWriteAccess() {
		if (this.ctx != null)
			this.ctx.assertWriteAccess();
	}
	
	protected final void assertUpdateAccess() {
		if (this.ctx != null)
			this.ctx.assertUpdateAccess();
	}	

	/**
	 * Appends a text representation of the objects
	 * with the given separator.
	 * 
	 * @param sb builder to append to
	 * @param objects list of Object 
	 * @param separator String
	 * @return the given builder
	 */
	protected static StringBuilder toString(StringBuilder sb, final List<?> objects, final String separator) {
		// Puts the separator only between items, and writes "null" for null entries.
		String sep = "";
		for (final Object o : objects) {
			sb.append(sep);
			sb.append(o != null ? o.toString() : "null");
			sep = separator;
		}
		return sb;
	}
	
	public static boolean isName(final ASTElement elem) {
		if (elem != null)
		{
			final int t;
			if ((t = elem.getType()) == QMLParser.QML_IDENTIFIER || t == QMLParser.QML_QUALIFIED_NAME)
				return true;
		}
		return false;
	}
	
	public static boolean isStringLiteral(final ASTElement elem) {
		if (elem != null)
		{
			if (elem.getType() == QMLParser.QML_STRING)
				return true;
		}
		return false;
	}

	public static boolean isSimpleName(final ASTElement elem) {
		if (elem != null && elem.getType() == QMLParser.QML_IDENTIFIER)
			return true;
		return false;
	}
	
	public static boolean isQualifiedName(final ASTElement elem) {
		if (elem != null && elem.getType() == QMLParser.QML_QUALIFIED_NAME)
			return true;
		return false;
	}
	
	public static boolean isArray(final ASTElement elem) {
		if (elem != null && elem.getType() == QMLParser.JS_ARRAY)
			return true;
		return false;
	}

	public static boolean isComment(final ASTElement elem) {
		final int t;
		if (elem != null && ((t = elem.getType()) == QMLParser.SingleLineComment || t == QMLParser.MultiLineComment))
			return true;
		return false;
	}

	public static boolean isQMLObjectID(final ASTElement elem) {
		// True for a name whose direct parent is a QML object, which is how an object ID is
		// recognised here.
		if (isName(elem) && isQMLObject(elem.getParent()))
			return true;
		return false;
	}
	
	public static boolean isQMLObject(final ASTElement elem) {
		if (elem != null && elem.getType() == QMLParser.QML_OBJECT)
			return true;
		return false;
	}
	
	public static boolean isRootObject(final ASTElement elem) {
		final ASTElement p;
		// A root object is a QML object whose direct parent is the document node.
		if (isQMLObject(elem) && (p = elem.getParent()) != null && p.getType() == QMLParser.QML_DOCUMENT)
			return true;
		return false;
	}
	
	public static boolean isQMLFunction(final ASTElement elem) {
		if (elem != null && elem.getType() == QMLParser.QML_FUNCTION)
			return true;
		return false;
	}
	
	public static boolean isNamedValue(final ASTElement elem) {
		if (elem != null && elem.getType() == QMLParser.QML_MEMBER_PROPERTY_VALUE)
			return true;
		return false;
	}
	
	public static boolean isDefaultNamedValue(final ASTElement elem) {
		if (elem != null && elem.getType() == QMLParser.QML_MEMBER_DEFAULT_VALUE)
			return true;
		return false;
	}

	public static ASTQMLObject getParentQMLObject(final ASTElement elem) {
		return (ASTQMLObject)getParent(elem, QMLParser.QML_OBJECT);
	}
	
	public static ASTName getParentQMLObjectName(final ASTElement elem) {
		final ASTQMLObject qmlObj = (ASTQMLObject)getParent(elem, QMLParser.QML_OBJECT);
		return qmlObj != null ? qmlObj.getObjectID() : null;
	}
	
	/**
	 * Does not search the own namedValue object
	 * @param elem
	 * @return parent namedValue object or null
	 */
	public static ASTQMLNamedValue	getParentNamedValueObject(final ASTElement elem) {
		return (ASTQMLNamedValue)getParent(elem, QMLParser.QML_MEMBER_PROPERTY_VALUE);
	}

	/**
	 * Does not search the own type object.
	 * @param e
	 * @param type
	 * @return ASTelement of specified type or null
	 */
	public static final ASTElement getParent(final ASTElement e, final int type) {
		// The search starts at the parent, so e itself is never returned even when it has the
		// wanted type.
		if (e != null)
		{
			ASTElement p = e.getParent();
			while (p != null) {
				if (p.getType() == type) 
					return p;
				p = p.getParent();
			}
		}
		return null;
	}
	
	public static final ASTElement getParentByIndex(ASTElement e, int index) {
		// Index 0 returns e, 1 its parent, 2 its grandparent; null when the chain is shorter.
		int i = 0;
		while (e != null && i < index) {
			e = e.getParent();
			i++;
		}
		return e;
	}	
	
	public static final boolean hasParent(final ASTElement elem, final int type) {
		if (getParent(elem, type) != null)
			return true;
		return false;
	}	

	/**
	 * @param elem ASTelement
	 * @return the enclosing JavaScript root element or null 
	 */
	public static final ASTElement getJavascriptRoot(ASTElement elem) {
		// Walks up while keeping elem as the child on the path: the nearest function or block is
		// the root, and a named value reached first yields elem only when the path comes through
		// its value and the named value has a name; otherwise null.
		ASTElement parent = elem.getParent();
		while (parent != null) {
			switch (parent.getType()) {
				case QMLParser.QML_FUNCTION:
				case QMLParser.BLOCK:
					return parent;
				case QMLParser.QML_MEMBER_PROPERTY_VALUE:
				case QMLParser.QML_MEMBER_DEFAULT_VALUE: {
					final ASTQMLNamedValue nv = (ASTQMLNamedValue)parent;
					return nv.getName() != null && elem == nv.getValue() ? elem : null;
				}
				default:
					parent = (elem = parent).getParent();
			}
		}
		return null;
	}	
	
	/**
	 * Does search the own namedValue object
	 * @param elem
	 * @return parent namedValue object or null
	 */
	public static final ASTQMLNamedValue	getNamedValue(ASTElement elem) {
		// Unlike getParent, elem itself is tested first.
		while (elem != null) {
			switch (elem.getType()) {
				case QMLParser.QML_MEMBER_PROPERTY_VALUE:			 
				case QMLParser.QML_MEMBER_DEFAULT_VALUE:
					return (ASTQMLNamedValue)elem;
				default:
					elem = elem.getParent();
			}
		}
		return null;
	}
	
	public static final boolean isNamedValueName(final ASTElement elem) {
		final ASTElement p;
		if (elem != null && isNamedValue(p = elem.getParent())) {
			// True only when elem is the name part of its parent property value, not its value.
			if (((ASTQMLNamedValue)p).getName() == elem)
				return true;
			return false;
		}
		return false;
	}	

	public static final String getText(final ASTElement elem) {
		if (elem != null) {
			final IQMLParserContext ctx = elem.getContext();
			if (ctx != null) {
				final String txt = ctx.getText();
				final int
					startChar = elem.getStartCharIndex(),
					stopChar = elem.getStopCharIndex();
				// Example: bounds [5,10] give the substring from 5 up to 10; a stop at or past the
				// text length returns everything from the start on. Unset bounds or a stop below
				// the start give null.
				if (startChar >= 0 && stopChar >= startChar) {
					if (stopChar >= txt.length())
						return txt.substring(startChar);
					return txt.substring(startChar, stopChar);
				}
			}
		}
		return null;
	}
	
	public static final ASTName getSymbolName(final ASTElement elem) {
		if (elem != null) {
			// Call and new expressions resolve recursively through their method or inner
			// expression; any other type gives null.
			switch (elem.getType()) {
				case QMLParser.QML_IDENTIFIER:
				case QMLParser.QML_QUALIFIED_NAME:
					return (ASTName)elem;
				case QMLParser.QML_OBJECT:
					return ((ASTQMLObject)elem).getObjectID();
				case QMLParser.BYFIELD:
					return ((ASTFieldAccess)elem).getFieldName(); 
				case QMLParser.CALL:
					return getSymbolName(((ASTMethodInvocation)elem).getMethod());
				case QMLParser.JS_NEW:				 
					return getSymbolName(((ASTNewExpression)elem).getExpression());
				case QMLParser.QML_MEMBER_DEFAULT_VALUE:
				case QMLParser.QML_MEMBER_PROPERTY_VALUE:		
					return ((ASTQMLNamedValue)elem).getName();
			}
		}
		return null;
	}
	
	public final ASTQML getQML() {
		ASTElement elem = this;
		// Precondition: the node lies under a document node, since the loop has no stop for a
		// missing parent.
		while (elem.getType() != QMLParser.QML_DOCUMENT)
			elem = elem.getParent();
		return (ASTQML)elem;
	}
	
	protected final byte getChildIndex() {
		return childIndex;
	}

	protected char getSeparator() {
		return 0;
	}
	
	protected final int getIndexFromToken(Object token, final int type) {
		// Returns -2 for a recovery token, the token start when its type matches or type is -1,
		// and throws for anything else, null included.
		if (token instanceof CommonToken) {
			if (token instanceof QMLParser.RecoveryToken)
				return -2;
			CommonToken ct = (CommonToken)token;
			if (type == -1 || ct.getType() == type)
				return ct.getStartIndex();
		}
		throw new IllegalStateException("Found " + token + " expected " + type);
	}
	
	protected final int getSafeIndex(final int index, String text) {
		// Returns index only when the context text at index starts with text, else -1.
		if (ctx.getText().startsWith(text, index))
			return index;
		return -1;
	}
	
	protected final int getTokenStartIndex(final String str, int from, int to) {
		
		// The search range must lie inside this node's bounds.
		if (getStartCharIndex() > from || getStopCharIndex() < to)
			throw new IllegalArgumentException();
		
		String text = this.getContext().getText();
		
		if (extras == null)
			return ASTUtils.indexOf(text, str, from, to);
		else {
			// Searches for str in [from,to) while skipping the ranges covered by extras, treating
			// the extras as ordered by start. An extra that straddles from moves from to its stop.
			// Example: from 0, to 20, extras [5,8] and [12,15] search 0-5, then 8-12, then 15-20,
			// with -1 from ASTUtils.indexOf meaning not found in that gap.
			int ei = 0, extraNum = extras.size(); 
			while (ei < extraNum) {
				ASTExtra extra = extras.get(ei);
				int stop;
				if ((stop = extra.getStopCharIndex()) < from)
					ei++;
				else if (extra.getStartCharIndex() < from) {
					from = stop;
					ei++;
					break;
				} else 
					break;
			}				
			while (ei < extraNum) {
				int index;
				int extraStart;
				if ((extraStart = extras.get(ei).getStartCharIndex()) < to) {
					if ((index = ASTUtils.indexOf(text, str, from, extraStart)) != -1)
						return index;
					from = extras.get(ei++).getStopCharIndex();
				}
				else break;
			}	
			return ASTUtils.indexOf(text, str, from, to);
		}
	}
	
	/**
	 * Returns the object as an ASTElement, if it is. Otherwise
	 * check if it is a token and then creates an ASTElement from it.
	 * 
	 * @param obj - the object to turn into an ASTElement
	 * @return ASTElement
	 */
	static ASTElement toAstElement(final Object obj, IQMLParserContext ctx) {
		
		// StringLiteral tokens become ASTString, and all other tokens become ASTSimpleName. Objects
		// that are neither tokens nor ASTElements fail with ClassCastException.
		if (obj instanceof CommonToken) {
			final CommonToken ct = ((CommonToken)obj);
			if (ct.getType() == QMLParser.StringLiteral)
				return new ASTString(ctx,ct);
			else {
				return new ASTSimpleName(ctx,ct);
			}
		}
		// Null is rejected here, before the cast.
		if (obj == null)
			throw new IllegalArgumentException();
		return (ASTElement)obj;
	}
	
	static ASTElement processChild(Object obj, ASTElement parent) {
		final ASTElement elem = toAstElement(obj, parent.getContext());
		// postProcessing may return a replacement node; the replacement, not the original, is the
		// one attached.
		final ASTElement newElem = elem.postProcessing();
		newElem.setParent(parent);
		return newElem;
	}
	
	static Object duplicate(final Object obj, final ASTElement parent) {
		// Non-element children such as tokens are returned as they are and shared by both trees.
		if (obj instanceof ASTElement) {
			final ASTElement elem = ((ASTElement)obj).duplicate();
			elem.setParent(parent);
			return elem;
		}
		return obj;
	}
	
	protected final int getElementSize() {
		final int stopChar, startChar;
		// Returns 0 when either bound is unset (-1).
		if ((stopChar = getStopCharIndex()) >= 0 &&
				(startChar = getStartCharIndex()) >= 0)
					return stopChar - startChar;
		return 0;
	}
	
	void checkWriteAccessIntegrity() {}
	
	/**
	 * Computes the part of the element text that is not covered by errors.
	 * @return float value with the share of the source code not covered by errors, 0 for an empty element  
	 */
	final float getCoverage() {
		final int size;
		// Counts the size of every error in the subtree unless its exception is a recovery
		// exception without the coverage flag. Example: size 100 with errors covering 25 gives
		// 0.75; a size of 0 gives 0.
		if ((size = getElementSize()) > 0) {
			final int[] errorSize = new int[1];
			accept(new ASTVisitor.Adapter() {
				@Override
				public State visit(ASTError elem) {
					RecognitionException re = elem.getError();
					if (!(re instanceof QMLParser.ErrorRecoveryException) || 
							((QMLParser.ErrorRecoveryException)re).isErrorCoverage)
						errorSize[0] += elem.getElementSize();
					return State.CONTINUE;
				}
			});
			return (float)(size - errorSize[0]) / size;
		}
		return 0;
	}

	final boolean removeExtra(final ASTExtra extra) {
		// Returns false when no extras list exists yet.
		if (extras != null)
			return extras.implRemove(extra);
		return false;
	}
	
	/**
	 * Walks up through the JavaScript expressions to the enclosing qml NamedValue.
	 * @param expr ASTExpression
	 * @return qml NamedValue for the expression or null.
	 */
	public static ASTQMLNamedValue getExpressionParentNamedValue(final ASTExpression expr) {			
		// Climbs only through JavaScript expression parents; the first non-expression parent ends
		// the search with null, and a named value counts only when the path enters through its
		// value.
		for (ASTElement elem = expr, parent; elem != null; elem = parent) {
			parent = elem.getParent();
			if (isNamedValue(parent)) {
				final ASTQMLNamedValue nv = (ASTQMLNamedValue)parent;
				return nv.getValue() == elem ? nv : null;
			} else if (!ASTExpression.isJSExpression(parent))
				return null;
		}
		return null;
	}

	/**
	 * Returns the ASTStatement parent, if there is one, which the
	 * element is a descendant of. Returns null if the element is
	 * null or there is no ASTStatement in its ancestry.
	 * 
	 * @param el - ASTElement
	 * @return ASTstatement or null  
	 */
	public static ASTStatement getStatementOrParent(final ASTElement el) {
	  	// Unlike getParent, el itself is returned when it is a statement.
	  	if (el instanceof ASTStatement)
	  		return (ASTStatement)el;
	  	else if (el != null)
	  		return getStatementOrParent(el.getParent());
	  	return null;  
	}
	
	public static ASTQMLMember getMemberObject(ASTElement elem) {
		// Returns elem itself when it is a member, otherwise the nearest member ancestor, or null.
		while (elem != null && !(elem instanceof ASTQMLMember))
			elem = elem.getParent();
		return (ASTQMLMember)elem;		
	}
}
