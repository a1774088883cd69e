/*
 * Holds one declared variable: a name, an optional initializer, and the char position of the '='
 * between them. The parser creates it with the '=' token, if there is one, and then appends the
 * name and the initializer through appendChild, in that order. assignIndex is kept up to date by
 * toSource, which stores where it wrote '=', and by shiftRestPositions when text moves. merge
 * pairs fragments by their names.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.Token;

/**
 * One variable of an {@link ASTVarDeclaration}: a name with an optional initializer.
 * <pre> fragment: name [<b>=</b> initializer] </pre>
 */
public final class ASTVarDeclarationFragment extends ASTElement
{
	public static final String TOKEN_ASSIGN = "=";

	private ASTSimpleName name;
	private ASTExpression initializer;
	/**
	 * -1 means there is no '='; getAssignTokenIndex reports any negative value as -1.
	 */
	private int assignIndex = -1;

	public ASTSimpleName getName()
	{
		assertReadAccess();
		return name;
	}

	/**
	 * Returns the initial value, or <code>null</code> when there is none.
	 */
	public ASTExpression getInitializer()
	{
		assertReadAccess();
		return initializer;
	}

	@Override
	public boolean accept(ASTVisitor visitor)
	{
		assertReadAccess();
		switch (visitor.visit(this)) {
		case SKIP:
			return false;
		case ABORT:
			return true;
		}
		int errorIndex = 0;
		// The name comes before the initializer, so the errors are visited in source order between
		// the two children.
		if (name != null && ((errorIndex = acceptErrors(visitor, name, errorIndex)) < 0 || name.accept(visitor))) {
			return true;
		}
		if (initializer != null && ((errorIndex = acceptErrors(visitor, initializer, errorIndex)) < 0 || initializer.accept(visitor))) {
			return true;
		}
		if (acceptErrors(visitor, null, errorIndex) < 0) {
			return true;
		}
		if (visitor.leave(this) == ASTVisitor.State.ABORT) {
			return true;
		}
		return false;
	}

	@Override
	public ASTVarDeclarationFragment duplicate()
	{
		return new ASTVarDeclarationFragment(this);
	}

	/**
	 * @param assignToken the <code>=</code> token, or <code>null</code> when there is no
	 *                    initializer
	 */
	ASTVarDeclarationFragment(IQMLParserContext context, Token assignToken)
	{
		super(context, QMLParser.JS_VAR_FRAGMENT);
		if (assignToken != null) {
			assignIndex = getIndexFromToken(assignToken, QMLParser.ASSIGN);
		}
	}

	private ASTVarDeclarationFragment(ASTVarDeclarationFragment elem)
	{
		super(elem);
		if (elem.name != null) {
			name = elem.name.duplicate();
			name.setParent(this);
		}
		if (elem.initializer != null) {
			initializer = elem.initializer.duplicate();
			initializer.setParent(this);
		}
	}

	@Override
	ASTElement appendChild(Object child)
	{
		// The name comes first, then the optional initializer.
		if (name == null) {
			// The first child is always taken as the name, whatever its position, and the second
			// as the initializer; a third goes to reportExtraChild.
			return name = ASTSimpleName.processChild(child, this);
		}
		if (initializer == null) {
			return initializer = ASTExpression.processChild(child, this);
		}
		throw reportExtraChild(child);
	}

	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		// The name is checked in every mode, but the '=' only when strict and when an initializer
		// exists, so "var a" passes without one.
		check(name);
		// The '=' is required only when there is an initializer.
		checkToken(getAssignTokenIndex(), TOKEN_ASSIGN, isStrict && initializer != null);
	}

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb)
	{
		startToSource(ctx, sb);
		// The name must already be set, because it is written without a null check.
		name.toSource(ctx, sb);
		if (initializer != null) {
			sb.append(" ");
			// Comments recorded at the old '=' position are written just before the new '='.
			sb.appendComments(this, assignIndex);
			// The new '=' position replaces the old one. For example, "x = 2" rebuilt after "var "
			// puts the '=' two characters past the start of x.
			assignIndex = sb.append(TOKEN_ASSIGN);
			sb.append(" ");
			initializer.toSource(ctx, sb);
		}
		stopIndex = sb.getTrimmedIndex();
	}

	@Override
	protected final boolean matches(ASTElement element)
	{
		if (element instanceof ASTVarDeclarationFragment) {
			// Fragments match only when their names match, so a renamed variable is merged against
			// null and its identity is not carried over.
			return ASTUtils.matches(name, ((ASTVarDeclarationFragment) element).getName());
		}
		return false;
	}

	@Override
	protected final void merge(ASTElement element)
	{
		ASTVarDeclarationFragment old = matches(element) ? (ASTVarDeclarationFragment) element : null;
		mergeIdentity(old);
		ASTUtils.mergeElement(name, old != null ? old.getName() : null);
		ASTUtils.mergeElement(initializer, old != null ? old.getInitializer() : null);
	}

	@Override
	protected final void format(IFormatterContext fc)
	{
		final int assignIndex = getAssignTokenIndex();
		fc.resolve(name);
		// This gives "name = value", with one space on each side of the '='.
		fc.resolve(name, assignIndex, IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(assignIndex, TOKEN_ASSIGN, initializer, IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(initializer);
	}

	@Override
	protected void shiftRestPositions(IShiftContext sc)
	{
		// Moves the '=' position along with the shifted text; when there is no '=', the -1 from
		// getAssignTokenIndex is what gets resolved.
		assignIndex = sc.resolveStartIndex(getAssignTokenIndex(), null);
	}

	/**
	 * Returns the position of the <code>=</code>, or -1 when there is none.
	 */
	public int getAssignTokenIndex()
	{
		return assignIndex < 0 ? -1 : assignIndex;
	}
}
