/*
 * Declares the callbacks that the AST's accept methods call. The default bodies funnel every typed
 * overload into one of two catch-all methods. Each node's accept calls visit(this), so Java's
 * compile-time overload resolution picks the overload for the node's own class, which by default
 * casts up to visit(ASTElement) or leave(ASTElement). Comments and errors pass through
 * visit(ASTExtra) on the way. A visitor can therefore override a catch-all to see every node, or a
 * single overload to see one kind, while the returned State steers the traversal.
 */
package com.brarovia.tad.tools.qml.parser.ast;

/**
 * Visitor of the AST. Each element calls {@link #visit} for itself; unless that returns
 * {@link State#SKIP} or {@link State#ABORT}, it then visits its children and extras in source order
 * and calls {@link #leave} (leaves and extras call no leave).<br/>
 * Every <code>visit(X)</code> ends in {@link #visit(ASTElement)}, comments and errors through
 * {@link #visit(ASTExtra)}; every <code>leave(X)</code> ends in {@link #leave(ASTElement)}. Both
 * return {@link State#CONTINUE} by default, so a visitor overrides only the overloads it needs.
 */
public interface ASTVisitor {

	/**
	 * What the traversal does after a visit.
	 */
	public enum State {
		/** Visit the children, then the siblings. */
		CONTINUE,
		/** Do not visit the children; the siblings are still visited. */
		SKIP,
		/** Stop the whole traversal. */
		ABORT
	}

	/**
	 * Visitor with the default behaviour, to be subclassed.
	 */
	public static class Adapter implements ASTVisitor {
	}

	/**
	 * Every visit reaches this method unless an overload on the way is overridden. Returning SKIP
	 * makes accept return false, so the siblings are still visited, and returning ABORT makes it
	 * return true, which each parent passes upward.
	 */
	default State visit(final ASTElement elem) {
		return State.CONTINUE;
	}

	/**
	 * accept checks only for ABORT from leave; SKIP returned here has the same effect as CONTINUE.
	 */
	default State leave(final ASTElement elem) {
		return State.CONTINUE;
	}

	/**
	 * The cast is needed for the call to reach the catch-all: without it, visit(extra) would
	 * resolve to this same method and recurse without end.
	 */
	default State visit(final ASTExtra extra) {
		return visit((ASTElement) extra);
	}

	/**
	 * Overriding visit(ASTExtra) catches comments and errors together, and overriding this method
	 * catches comments alone.
	 */
	default State visit(final ASTComment comment) {
		return visit((ASTExtra) comment);
	}

	default State visit(final ASTError error) {
		return visit((ASTExtra) error);
	}

	// The overloads of the nodes, each ending in visit(ASTElement) or leave(ASTElement).

	default State visit(final ASTList<?> elem) { return visit((ASTElement) elem); }
	/**
	 * Because of the wildcard, one overload pair serves lists of every element type.
	 */
	default State leave(final ASTList<?> elem) { return leave((ASTElement) elem); }
	default State visit(final ASTArray elem) { return visit((ASTElement) elem); }
	default State leave(final ASTArray elem) { return leave((ASTElement) elem); }
	default State visit(final ASTArrayAccess elem) { return visit((ASTElement) elem); }
	default State leave(final ASTArrayAccess elem) { return leave((ASTElement) elem); }
	default State visit(final ASTAssignment elem) { return visit((ASTElement) elem); }
	default State leave(final ASTAssignment elem) { return leave((ASTElement) elem); }
	default State visit(final ASTBinaryExpression elem) { return visit((ASTElement) elem); }
	default State leave(final ASTBinaryExpression elem) { return leave((ASTElement) elem); }
	default State visit(final ASTBlock elem) { return visit((ASTElement) elem); }
	default State leave(final ASTBlock elem) { return leave((ASTElement) elem); }
	/**
	 * leave(ASTBoolean) is never reached from ASTBoolean.accept, which returns after its errors
	 * without calling leave.
	 */
	default State visit(final ASTBoolean elem) { return visit((ASTElement) elem); }
	default State leave(final ASTBoolean elem) { return leave((ASTElement) elem); }
	/**
	 * The keyword is not a child, so a visitor tells break from continue by elem.getType() and
	 * sees only the optional label as a child.
	 */
	default State visit(final ASTBranch elem) { return visit((ASTElement) elem); }
	default State leave(final ASTBranch elem) { return leave((ASTElement) elem); }
	default State visit(final ASTCase elem) { return visit((ASTElement) elem); }
	default State leave(final ASTCase elem) { return leave((ASTElement) elem); }
	default State visit(final ASTCommaExpression elem) { return visit((ASTElement) elem); }
	default State leave(final ASTCommaExpression elem) { return leave((ASTElement) elem); }
	default State visit(final ASTConditionalExpression elem) { return visit((ASTElement) elem); }
	default State leave(final ASTConditionalExpression elem) { return leave((ASTElement) elem); }
	default State visit(final ASTDebugger elem) { return visit((ASTElement) elem); }
	default State leave(final ASTDebugger elem) { return leave((ASTElement) elem); }
	default State visit(final ASTExpressionStatement elem) { return visit((ASTElement) elem); }
	default State leave(final ASTExpressionStatement elem) { return leave((ASTElement) elem); }
	default State visit(final ASTFieldAccess elem) { return visit((ASTElement) elem); }
	default State leave(final ASTFieldAccess elem) { return leave((ASTElement) elem); }
	default State visit(final ASTForIter elem) { return visit((ASTElement) elem); }
	default State leave(final ASTForIter elem) { return leave((ASTElement) elem); }
	default State visit(final ASTForStep elem) { return visit((ASTElement) elem); }
	default State leave(final ASTForStep elem) { return leave((ASTElement) elem); }
	default State visit(final ASTFunction elem) { return visit((ASTElement) elem); }
	default State leave(final ASTFunction elem) { return leave((ASTElement) elem); }
	default State visit(final ASTIf elem) { return visit((ASTElement) elem); }
	default State leave(final ASTIf elem) { return leave((ASTElement) elem); }
	default State visit(final ASTLabelled elem) { return visit((ASTElement) elem); }
	default State leave(final ASTLabelled elem) { return leave((ASTElement) elem); }
	default State visit(final ASTMember elem) { return visit((ASTElement) elem); }
	default State leave(final ASTMember elem) { return leave((ASTElement) elem); }
	default State visit(final ASTMethodInvocation elem) { return visit((ASTElement) elem); }
	default State leave(final ASTMethodInvocation elem) { return leave((ASTElement) elem); }
	default State visit(final ASTNewExpression elem) { return visit((ASTElement) elem); }
	default State leave(final ASTNewExpression elem) { return leave((ASTElement) elem); }
	default State visit(final ASTNull elem) { return visit((ASTElement) elem); }
	default State leave(final ASTNull elem) { return leave((ASTElement) elem); }
	/**
	 * A minus written directly before a number literal is folded into the number, so such a
	 * negative literal arrives here and not at the unary overload.
	 */
	default State visit(final ASTNumber elem) { return visit((ASTElement) elem); }
	default State leave(final ASTNumber elem) { return leave((ASTElement) elem); }
	default State visit(final ASTObject elem) { return visit((ASTElement) elem); }
	default State leave(final ASTObject elem) { return leave((ASTElement) elem); }
	default State visit(final ASTParameter elem) { return visit((ASTElement) elem); }
	default State leave(final ASTParameter elem) { return leave((ASTElement) elem); }
	default State visit(final ASTQML elem) { return visit((ASTElement) elem); }
	default State leave(final ASTQML elem) { return leave((ASTElement) elem); }
	default State visit(final ASTQMLAnimation elem) { return visit((ASTElement) elem); }
	default State leave(final ASTQMLAnimation elem) { return leave((ASTElement) elem); }
	default State visit(final ASTQMLFunction elem) { return visit((ASTElement) elem); }
	default State leave(final ASTQMLFunction elem) { return leave((ASTElement) elem); }
	default State visit(final ASTQMLImport elem) { return visit((ASTElement) elem); }
	default State leave(final ASTQMLImport elem) { return leave((ASTElement) elem); }
	default State visit(final ASTQMLListType elem) { return visit((ASTElement) elem); }
	default State leave(final ASTQMLListType elem) { return leave((ASTElement) elem); }
	default State visit(final ASTQMLNamedValue elem) { return visit((ASTElement) elem); }
	default State leave(final ASTQMLNamedValue elem) { return leave((ASTElement) elem); }
	default State visit(final ASTQMLObject elem) { return visit((ASTElement) elem); }
	default State leave(final ASTQMLObject elem) { return leave((ASTElement) elem); }
	default State visit(final ASTQMLPragma elem) { return visit((ASTElement) elem); }
	default State leave(final ASTQMLPragma elem) { return leave((ASTElement) elem); }
	default State visit(final ASTQMLProperty elem) { return visit((ASTElement) elem); }
	default State leave(final ASTQMLProperty elem) { return leave((ASTElement) elem); }
	default State visit(final ASTQMLSignal elem) { return visit((ASTElement) elem); }
	default State leave(final ASTQMLSignal elem) { return leave((ASTElement) elem); }
	default State visit(final ASTQMLVersion elem) { return visit((ASTElement) elem); }
	default State leave(final ASTQMLVersion elem) { return leave((ASTElement) elem); }
	default State visit(final ASTQualifiedName elem) { return visit((ASTElement) elem); }
	default State leave(final ASTQualifiedName elem) { return leave((ASTElement) elem); }
	default State visit(final ASTRegularExpression elem) { return visit((ASTElement) elem); }
	default State leave(final ASTRegularExpression elem) { return leave((ASTElement) elem); }
	default State visit(final ASTReturn elem) { return visit((ASTElement) elem); }
	default State leave(final ASTReturn elem) { return leave((ASTElement) elem); }
	/**
	 * Simple names arrive here in many roles, among them break and continue labels and declared
	 * variable names; the parent tells them apart.
	 */
	default State visit(final ASTSimpleName elem) { return visit((ASTElement) elem); }
	default State leave(final ASTSimpleName elem) { return leave((ASTElement) elem); }
	default State visit(final ASTStatementExpression elem) { return visit((ASTElement) elem); }
	default State leave(final ASTStatementExpression elem) { return leave((ASTElement) elem); }
	default State visit(final ASTString elem) { return visit((ASTElement) elem); }
	default State leave(final ASTString elem) { return leave((ASTElement) elem); }
	default State visit(final ASTSwitch elem) { return visit((ASTElement) elem); }
	default State leave(final ASTSwitch elem) { return leave((ASTElement) elem); }
	default State visit(final ASTThrow elem) { return visit((ASTElement) elem); }
	default State leave(final ASTThrow elem) { return leave((ASTElement) elem); }
	default State visit(final ASTTryCatch elem) { return visit((ASTElement) elem); }
	default State leave(final ASTTryCatch elem) { return leave((ASTElement) elem); }
	/**
	 * Prefix, postfix and parenthesised forms all come here; isPostfix and getType distinguish
	 * them.
	 */
	default State visit(final ASTUnaryExpression elem) { return visit((ASTElement) elem); }
	default State leave(final ASTUnaryExpression elem) { return leave((ASTElement) elem); }
	/**
	 * The parts of an unrecognised statement are each dispatched through their own overload, so
	 * they can arrive at any other visit method.
	 */
	default State visit(final ASTUnknown elem) { return visit((ASTElement) elem); }
	default State leave(final ASTUnknown elem) { return leave((ASTElement) elem); }
	/**
	 * This visit is followed by one visit per fragment, in source order, and then by this leave,
	 * unless the traversal is skipped or aborted.
	 */
	default State visit(final ASTVarDeclaration elem) { return visit((ASTElement) elem); }
	default State leave(final ASTVarDeclaration elem) { return leave((ASTElement) elem); }
	/**
	 * The name is visited before the initializer, and the initializer is skipped when absent.
	 */
	default State visit(final ASTVarDeclarationFragment elem) { return visit((ASTElement) elem); }
	default State leave(final ASTVarDeclarationFragment elem) { return leave((ASTElement) elem); }
	default State visit(final ASTWhile elem) { return visit((ASTElement) elem); }
	default State leave(final ASTWhile elem) { return leave((ASTElement) elem); }
	default State visit(final ASTWith elem) { return visit((ASTElement) elem); }
	default State leave(final ASTWith elem) { return leave((ASTElement) elem); }
}
