/*
 * Models one case or default label inside a switch body: an optional label expression followed by
 * the statements that belong to it. The parser builds it with the package constructor and then
 * feeds children through appendChild. The first child becomes the label, except for a default,
 * where every child goes to the statements. toSource regenerates the text and records where the
 * colon landed; format, integrityCheck and shiftRestPositions read that position back through
 * getColonTokenIndex. accept walks the label first and then the statements, interleaving error
 * nodes, and returns true once the visitor aborts.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * {@link ASTCase} represents <code>case</code> label in the {@link ASTSwitch} statement body.
 */
public final class ASTCase extends ASTElement {

	public static final String TOKEN_CASE = "case";
	public static final String TOKEN_DEFAULT = "default";
	public static final String TOKEN_COLON = ":";

	private ASTExpression label;
	private final ReadIterable<ASTStatement> statements;
	/**
	 * Holds the colon's character position, or a negative value when none is known. It starts from
	 * the parse token and is overwritten by toSource and shiftRestPositions.
	 */
	private int colonIndex = -1;

	/**
	 * Returns whether this case is <code>default</code>.
	 */
	public boolean isDefault() {
		return getType() == QMLParser.JS_DEFAULT;
	}

	/**
	 * Returns this case label expression. Returns {@code null} for <code>default</code> label.
	 */
	public ASTExpression getLabel() {
		assertReadAccess();
		return label;
	}

	/**
	 * Returns a list of statements in the body of this case label. May be empty.
	 */
	public ReadIterable<ASTStatement> getStatements() {
		assertReadAccess();
		return statements;
	}

	@Override
	public boolean accept(ASTVisitor visitor) {

		assertReadAccess();

		boolean traverse = true;

		// SKIP falls through into ABORT's return, so SKIP returns false and leaves sibling
		// traversal going, while ABORT returns true.
		switch (visitor.visit(this)) {
		case CONTINUE:
			break;
		case SKIP:
			traverse = false;
		case ABORT:
			return traverse;
		}

		// Carries the position reached among error nodes from one acceptErrors call to the next; a
		// negative result means the visitor aborted.
		int errorIndex = 0;

		if (label != null && ((errorIndex = acceptErrors(visitor, label, errorIndex)) < 0 || label.accept(visitor))) {
			return true;
		}

		for (ASTStatement s : statements) {
			if ((errorIndex = acceptErrors(visitor, s, errorIndex)) < 0) {
				return true;
			}
			if (s.accept(visitor)) {
				return true;
			}
		}

		// Visits error nodes that lie after the last child.
		if (acceptErrors(visitor, null, errorIndex) < 0) {
			return true;
		}

		if (visitor.leave(this) == ASTVisitor.State.ABORT) {
			return true;
		}

		return false;
	}

	@Override
	public ASTCase duplicate() {
		return new ASTCase(this);
	}

	ASTCase(IQMLParserContext context, int type, CommonToken token) {
		super(context, type);
		// A default has no label, so marking the first slot as filled sends every child to the
		// statements.
		if (isDefault()) {
			setFlag(FLAG_CHILD1_SET);
		}

		this.colonIndex = getIndexFromToken(token, QMLParser.COLON);

		// Statements are joined by a newline separator.
		this.statements = new ReadIterable<ASTStatement>('\n', context, 4);
	}

	private ASTCase(ASTCase caseElem) {
		super(caseElem);
		if (caseElem.label != null) {
			label = caseElem.label.duplicate();
			label.setParent(this);
		}
		// The statements are rebuilt with this copy as their parent, so the copy shares no
		// children with the source.
		statements = caseElem.statements.duplicate(this);
	}

	@Override
	ASTElement appendChild(Object obj) {
		// the first child is the label unless this is a default case
		if (!isFlagSet(FLAG_CHILD1_SET)) {
			// The first child fills the label slot; setting the flag routes every later child to the
			// statements.
			label = ASTExpression.processChild(obj, this);
			setFlag(FLAG_CHILD1_SET);
			return label;
		}

		ASTStatement s = ASTStatement.processChild(obj, this);
		statements.implAdd(s);
		return s;
	}

	@Override
	String getValueAsString() {
		return isDefault() ? ASTCase.TOKEN_DEFAULT : null;
	}

	@Override
	boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
		tokens.add(isDefault() ? ASTCase.TOKEN_DEFAULT : ASTCase.TOKEN_CASE);
		return false;
	}

	@Override
	protected void integrityCheck(boolean isStrict) {
		super.integrityCheck(isStrict);

        // A missing label is tolerated outside strict mode.
        if (!isDefault()) {
            if (isStrict) {
                check(label);
            }
			checkToken(getCaseTokenIndex(), ASTCase.TOKEN_CASE, isStrict);
		} else {
			checkEquals(null, label);
			checkToken(getDefaultTokenIndex(), ASTCase.TOKEN_DEFAULT, isStrict);
		}

		check(statements);

		checkToken(getColonTokenIndex(), ASTCase.TOKEN_COLON, isStrict);
	}

	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb) {
		startToSource(ctx, sb);

		if (isDefault()) {
			sb.append(ASTCase.TOKEN_DEFAULT);
		} else {
			sb.append(ASTCase.TOKEN_CASE);
			sb.append(" ");
			if (label != null) {
				label.toSource(ctx, sb);
			}
		}

		sb.append(" ");

		// colon
		sb.appendComments(this, colonIndex);
		// Keeps the colon position in the newly generated text, so a later format call resolves
		// spacing against it.
		colonIndex = sb.append(ASTCase.TOKEN_COLON);

		sb.append(" ");

		ASTStatement.statementsToSource(statements, this, ctx, sb);
		stopIndex = sb.getTrimmedIndex();
	}

	/**
	 * Returns {@code true} for semicolon-less elements.
	 */
	@Override
	boolean isSemicolonIncluded() {
		return true;
	}

	@Override
	protected final boolean matches(ASTElement element) {
		if (element instanceof ASTCase) {
			ASTCase old = (ASTCase) element;
			// Only the kind and the label decide a match; the statements are paired later by the
			// merge.
			return isDefault() == old.isDefault() && ASTUtils.matches(label, old.label);
		}
		return false;
	}

	@Override
	protected final void merge(ASTElement element) {
		ctx.assertReadAccess();
		// A non-matching element leaves old null, so the label and statements merge with no
		// counterpart.
		ASTCase old = matches(element) ? (ASTCase) element : null;
		mergeIdentity(old);
		ASTUtils.mergeElement(label, old != null ? old.label : null);
		ReadIterable.merge(statements, old != null ? old.statements : null);
	}

	@Override
	protected final void format(IFormatterContext fc) {
		// These locals shadow the fields and go through the accessors, which check read access and
		// normalise the colon index.
		int colonIndex = getColonTokenIndex();
		ReadIterable<ASTStatement> statements = getStatements();
		if (isDefault()) {
			int defaultIndex = getDefaultTokenIndex();
			fc.resolve(defaultIndex, TOKEN_DEFAULT, colonIndex, IFormatterContext.Space.NONE);
		} else {
			int caseIndex = getCaseTokenIndex();
			ASTExpression label = getLabel();
			fc.resolve(caseIndex, TOKEN_CASE, label, IFormatterContext.Space.SINGLE_SPACE);
			fc.resolve(label);
			// An error in place of the label leaves a statement in label, after the colon: no gap at the colon then.
			if (label != null && label.getStartCharIndex() > colonIndex) colonIndex = -1;
			// With colonIndex at -1, this call and the trailing-space step below skip the colon.
			fc.resolve(label, colonIndex, IFormatterContext.Space.NONE);
		}
		fc.incrementIndent();
		ASTStatement previous = null;
		for (ASTStatement s : statements) {
			if (previous == null) {
				// The first statement goes on a new line after the colon; later ones are spaced
				// against the statement before them.
				fc.resolve(colonIndex, ASTCase.TOKEN_COLON, s, IFormatterContext.Space.NEW_LINE);
			} else {
				fc.resolve(previous, s, IFormatterContext.Space.KEEP_SEMIC_NEW_LINE);
			}
			fc.resolve(s);
			previous = s;
		}
		if (colonIndex != -1) {
			if (previous == null) {
				fc.resolve(colonIndex, ASTCase.TOKEN_COLON, getStopCharIndex(), IFormatterContext.Space.KEEP_SEMIC_NONE);
			} else {
				fc.resolve(previous, getStopCharIndex(), IFormatterContext.Space.KEEP_SEMIC_NONE);
			}
		}
		fc.decrementIndent();
	}

	@Override
	protected void shiftRestPositions(IShiftContext sc) {
		// Recomputes the colon position after a text change has shifted positions.
		colonIndex = sc.resolveStartIndex(getColonTokenIndex(), null);
	}

	protected final int getDefaultTokenIndex() {
		// Only one of the two keyword indexes applies to a given case; the other reports -1.
		return isDefault() ? getSafeIndex(getStartCharIndex(), TOKEN_DEFAULT) : -1;
	}

	protected final int getCaseTokenIndex() {
		return isDefault() ? -1 : getSafeIndex(getStartCharIndex(), TOKEN_CASE);
	}

	protected final int getColonTokenIndex() {
		// Collapses every negative value to -1, the marker the formatter calls here test for.
		return colonIndex < 0 ? -1 : colonIndex;
	}
}
