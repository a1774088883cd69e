/*
 * Abstract base for statement nodes, with shared static helpers. statementsToSource writes each
 * statement through toSource, adds a semicolon after those that allow one, and then writes the
 * owner's remaining comments. processChild turns a parser child into a statement: an ASTStatement
 * is used as is, and anything else is wrapped in an ASTExpressionStatement. The child is then
 * post-processed and attached to its parent. getBinOperCtx reads the source text around a cursor
 * index and returns one of the codes below. The code says what may be typed next, and getCondClue
 * calls it on the current node.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

public abstract class ASTStatement extends ASTElement {

    /**
     * Codes returned by getBinOperCtx; 0 (ANY_PROP) is also its fallback result.
     */
    public static final int NO_PROP    = -1;
    public static final int ANY_PROP   =  0;
    public static final int NEED_VAL   =  1;
    public static final int NEED_ITER  =  3;
    public static final int NEED_VAR   =  5;
    public static final int NEED_BIN_OPER =  6;
    public static final int NEED_ASG   =  8;
    public static final int NEED_COMP_OPER = 10;

    @Override
    abstract public ASTStatement duplicate();

    ASTStatement(final IQMLParserContext ctx, final int tokenType ) {
        super(ctx, tokenType);
    }// close ASTStatement

    protected ASTStatement(ASTStatement el) {
        super(el);
    }// close ASTStatement

    /* (non-Javadoc)
     * @see com.brarovia.tad.tools.qml.parser.ast.ASTElement#postProcessing()
     */
    @Override
    ASTStatement postProcessing() {
        // Basic implementation
        return this;
    }// close postProcessing

    /**
     * Decides whether statementsToSource appends ";" after this statement.
     */
    protected abstract boolean isSemicolonAllowed();

    /*package*/ static void statementsToSource(final ReadIterable<ASTStatement> statements, final ASTElement owner, final IQMLParserContext ctx, final SourceBuilder sb) {
        final int size = statements.size();
        for (int i = 0; i < size; ++i) {
            final ASTStatement statement = statements.get(i);
            statement.toSource(ctx, sb);
            // Check if terminator is required
            if (statement.isSemicolonAllowed()) {
                // Statement terminator for statement expressions
                sb.append(";");
            }// close if
        }// close for statement
        // Runs after the loop, so the owner's comments that are still pending come after the last
        // statement and its terminator.
        sb.appendRemainingComments(owner);
    }// close statementsToSource

    /*package*/ static ASTStatement processChild(Object child, ASTElement parent) {
        if (child == null) {
            throw new IllegalArgumentException();
        }// close if
        ASTStatement res;
        // A statement child is kept; any other object is wrapped so every child of the parent is a
        // statement.
        if (child instanceof ASTStatement) {
            res = (ASTStatement)child;
        }// close if
        else {
            // Create an ASTExpressionStatement to wrap the child
            res = new ASTExpressionStatement(parent.getContext(), child);
        }// close else
        // Perform post-processing for the new child ASTStatement
        res = res.postProcessing();
        // Attach the child to its parent
        res.setParent(parent);
        // Returns what postProcessing gave, which a subclass override may make a different node
        // than the one passed in.
        return res;
    }// close processChild

    /**
     * Used through startsWith, so partial text after a node such as " inst" still counts as an
     * instanceof being typed.
     */
    static final String SP_INSTANCEOF = " instanceof";

    /**
     * The index is a cursor offset in the QML text and must be at least 1, since the character
     * before it is read; a null node yields 0.
     */
    protected static int getBinOperCtx(final ASTElement node, final int index) {
        if (node == null) {
            return 0;
        }// close if
        final ASTQML qml = node.getQML();
        String txt = ASTElement.getText(qml);
        // Exclusive end of the node, since constructors store the token stop index plus one.
        final int e = node.getStopCharIndex();

        boolean isSpace = (txt.charAt(index - 1) == ' ');

        final boolean isVarD = (node.getType() == QMLParser.JS_VAR);

                        // At or just before the end of an "in" expression that has no second
                        // operand, the result is NEED_BIN_OPER if the first operand is name-like,
                        // else 0.
                        if (((index == e - 1) || (index == e))
                                        && ((node instanceof ASTBinaryExpression) && ((ASTBinaryExpression) node).getOperator().equals("in"))
                                        && ((ASTBinaryExpression) node).getOperand2() == null) { // NOSONAR: expression complexity
                                // We need to suggest second operand
                                if (!isBinOperCond(((ASTBinaryExpression) node).getOperand1())) { // NOSONAR: expression complexity
                                        // First operand isn't allowed
                                        return 0;
                                }
                                return NEED_BIN_OPER;
                        } // end of if

                        // For example, if e is 20 and the text 20..22 is " i", then " i" is a
                        // prefix of " instanceof" and the branch is entered. A var declaration is
                        // also entered whenever a space precedes the cursor.
                        if ((index > e && (isSpace
                                        || SP_INSTANCEOF.startsWith(txt.substring(e, index))))
                                        || isSpace && isVarD) {

                                final ASTElement parent = node.getParent();
                                if (isVarD && (parent.getType() == QMLParser.BLOCK || parent.getType() == QMLParser.JS_CASE)) { // NOSONAR
                                        // Four characters past the start is directly after "var ",
                                        // where no suggestion is given.
                                        if (index == node.getStartCharIndex() + 4) {
                                                return NO_PROP;
                                        }

                                        for (ASTVarDeclarationFragment fragment : ((ASTVarDeclaration) node).getVariables()) {
                                                // A cursor just past a fragment's end where no
                                                // assignment token exists (index below 0) asks for
                                                // an assignment, while a cursor at or before an
                                                // assignment token gets NO_PROP.
                                                if (index == fragment.stopIndex + 1 && fragment.getAssignTokenIndex() < 0) {
                                                        return NEED_ASG;
                                                }
                                                if (index <= fragment.getAssignTokenIndex()) {
                                                        return NO_PROP;
                                                }
                                                if (index <= fragment.startIndex) {
                                                        break;
                                                }
                                        }
                                }

                        // Either the node or the element before the cursor must be name-like. Then
                        // a for-step or while parent gives NEED_COMP_OPER, an if parent gives 14,
                        // and any other parent gives NEED_BIN_OPER.
                        if (isBinOperCond(node) || isBinOperCond(ASTUtils.getElementBeforeIndex(qml, index - 1))) {
                            return (parent instanceof ASTForStep || parent instanceof ASTWhile)
                                            ? NEED_COMP_OPER
                                            : (parent instanceof ASTIf) ? 14
                                                            : NEED_BIN_OPER;
                        }
                        } else if (index == e && node instanceof ASTString) {
                                // The cursor sits exactly at the end of a string literal.
                                return NEED_BIN_OPER;
                        }
                        return 0;
    }

    /**
     * Names, method calls, strings and array accesses count as operands that an operator may
     * follow.
     */
    private static boolean isBinOperCond(final ASTElement node) {
        return node instanceof ASTName || node instanceof ASTMethodInvocation || node instanceof ASTString | node instanceof ASTArrayAccess;
    }


    public int getCondClue(int index) {
            return getBinOperCtx(this, index);
    }

}// close ASTStatement
