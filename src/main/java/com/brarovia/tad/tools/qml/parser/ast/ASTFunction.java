/*
 * Models a JavaScript function declaration in the QML syntax tree, with three optional children: a
 * name, a parameter list and a body. The parser fills them through appendChild, keyed by each
 * child's node type, and duplicate() deep-copies them and reparents the copies. accept visits the
 * name, the parameters and then the body, offers error nodes between them through acceptErrors,
 * and stops as soon as any step reports an abort. toSource, format and integrityCheck all find the
 * leading function keyword from the node's start index, and merge pairs this node with another
 * function only when their names match.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

public final class ASTFunction extends ASTStatement implements IASTGenFunction
{
    public static final String TOKEN_FUNCTION = "function";

    /**
     * Each slot stays null until appendChild receives a child of the matching type, which is why
     * every method below checks for null before using it.
     */
    private ASTSimpleName name;
    private ASTList<ASTSimpleName> params;
    private ASTBlock body;

    @Override
    public ASTSimpleName getName()
    {
        assertReadAccess();
        return name;
    }

    @Override
    public ASTList<ASTSimpleName> getParameterList()
    {
        assertReadAccess();
        return params;
    }

    @Override
    public ASTBlock getBody()
    {
        assertReadAccess();
        return body;
    }

    @Override
    public boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();
        // SKIP leaves the children unvisited and reports no abort, ABORT returns true at once, and
        // any other state falls through to walk the children.
        switch (visitor.visit(this)) {
        case SKIP:
            return false;
        case ABORT:
            return true;
        }
        // errorIndex carries the position reached in the error list from one acceptErrors call to
        // the next, and a negative result is treated as an abort.
        int errorIndex = 0;
        if (name != null) {
            if ((errorIndex = acceptErrors(visitor, name, errorIndex)) < 0 || name.accept(visitor)) { return true; }
        }
        if (params != null) {
            if ((errorIndex = acceptErrors(visitor, params, errorIndex)) < 0 || params.accept(visitor)) { return true; }
        }
        if (body != null) {
            if ((errorIndex = acceptErrors(visitor, body, errorIndex)) < 0 || body.accept(visitor)) { return true; }
        }
        // Called with a null child after the last child, so that errors not yet offered are still
        // passed to the visitor before leave.
        if (acceptErrors(visitor, null, errorIndex) < 0) { return true; }
        if (visitor.leave(this) == ASTVisitor.State.ABORT) { return true; }
        return false;
    }

    @Override
    public ASTFunction duplicate()
    {
        return new ASTFunction(this);
    }

    // ======================================================
    // >>> Package-private

    ASTFunction(IQMLParserContext context)
    {
        // All slots start empty and appendChild fills them as the parser delivers children.
        super(context, QMLParser.JS_FUNCTION);
        name = null;
        params = null;
        body = null;
    }

    // ======================================================
    // >>> Private

    private ASTFunction(final ASTFunction func)
    {
        // Each child is duplicated rather than shared and reparented to the copy, so changing the
        // copy leaves the source tree untouched.
        super(func);
        if (func.name != null) {
            name = func.name.duplicate();
            name.setParent(this);
        }
        if (func.params != null) {
            params = func.params.duplicate();
            params.setParent(this);
        }
        if (func.body != null) {
            body = func.body.duplicate();
            body.setParent(this);
        }
    }

    @Override
    ASTElement appendChild(final Object obj)
    {
        ASTElement child = ASTElement.processChild(obj, this);
        // Each child type (QML_IDENTIFIER, JS_ARGS, BLOCK) fills its slot at most once. A second child of the same
        // type, or any other type, is rejected. The order of arrival is not enforced.
        switch (child.getType()) {
        case QMLParser.QML_IDENTIFIER:
            if (name == null) {
                name = (ASTSimpleName) child;
            } else {
                throw reportExtraChild(obj);
            }
            break;
        case QMLParser.JS_ARGS:
            if (params == null) {
                // The cast assumes a JS_ARGS child is always a list of simple names.
                params = (ASTList<ASTSimpleName>) child;
            } else {
                throw reportExtraChild(obj);
            }
            break;
        case QMLParser.BLOCK:
            if (body == null) {
                body = (ASTBlock) child;
            } else {
                throw reportExtraChild(obj);
            }
            break;
        default:
            throw reportExtraChild(obj);
        }
        return child;
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens)
    {
        // Adds only the keyword. Unlike ASTIf, which visits its own parts here and returns true,
        // this returns false.
        tokens.add(TOKEN_FUNCTION);
        return false;
    }

    @Override
    protected void integrityCheck(boolean isStrict)
    {
        super.integrityCheck(isStrict);
        // Only the parameters and body are required in strict mode, so a function without a name
        // passes even the strict check.
        if (isStrict) {
            check(params);
            check(body);
        }
        checkToken(getFunctionTokenIndex(), TOKEN_FUNCTION, isStrict);
    }

    @Override
    void toSource(final IQMLParserContext context, final SourceBuilder output)
    {
        startToSource(context, output);
        // The keyword is followed by one space, and the name, parameters and body then write
        // themselves with nothing in between, which matches the Space.NONE that format puts
        // between the name and the parameters.
        output.append(TOKEN_FUNCTION);
        output.append(" ");
        if (name != null) {
            name.toSource(context, output);
        }
        if (params != null) {
            params.toSource(context, output);
        }
        if (body != null) {
            body.toSource(context, output);
        }
        // The trimmed index is stored as the stop position, so trailing whitespace in the output
        // is not counted as part of this node.
        stopIndex = output.getTrimmedIndex();
    }

    @Override
    protected boolean isSemicolonAllowed()
    {
        // A function declaration takes no trailing semicolon.
        return false;
    }

    @Override
    protected final boolean matches(final ASTElement other)
    {
        if (other instanceof ASTFunction) {
            // Two functions match by name only, so a changed parameter list or body still counts
            // as the same function when merging.
            return ASTUtils.matches(name, ((ASTFunction) other).getName());
        }
        return false;
    }

    @Override
    protected final void merge(final ASTElement other)
    {
        // When other is not a matching function, old is null and each child is merged against
        // null.
        final ASTFunction old = matches(other) ? (ASTFunction) other : null;
        mergeIdentity(old);
        ASTUtils.mergeElement(name, (old != null) ? old.getName() : null);
        ASTUtils.mergeElement(params, (old != null) ? old.getParameterList() : null);
        ASTUtils.mergeElement(body, (old != null) ? old.getBody() : null);
    }

    @Override
    protected final void format(final IFormatterContext context)
    {
        ASTSimpleName name = getName();
        ASTList<ASTSimpleName> parameters = getParameterList();
        ASTBlock body = getBody();
        int functionIndex = getFunctionTokenIndex();
        // For "function foo(a) {}", these rules put one space after the keyword, no space between
        // foo and "(a)", and one space before the body.
        context.resolve(functionIndex, TOKEN_FUNCTION, name, IFormatterContext.Space.SINGLE_SPACE);
        context.resolve(name);
        context.resolve(name, parameters, IFormatterContext.Space.NONE);
        context.resolve(parameters);
        context.resolve(parameters, body, IFormatterContext.Space.SINGLE_SPACE);
        context.resolve(body);
    }

    protected final int getFunctionTokenIndex()
    {
        // Looks up the keyword at the node's start position through getSafeIndex.
        return getSafeIndex(getStartCharIndex(), TOKEN_FUNCTION);
    }
}
