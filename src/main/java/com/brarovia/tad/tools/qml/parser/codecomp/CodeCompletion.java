/*
 * Picks code-completion proposals for a cursor offset in a parsed QML document.
 * resolveCodeCompletion finds the AST element just before the offset and adjusts that choice at
 * member-list ends, comment starts and block ends. It then builds an ordered array of anonymous
 * CodeCompletionPattern subclasses over that element. Each pattern's isMatching inspects the
 * element, its parents and the last leaf, and may move elem, set clue or store a named value that
 * its add later reads, so isMatching must run on the same instance first. Only the first matching
 * pattern collects into the caller's list, which makes the array order a priority order.
 */
package com.brarovia.tad.tools.qml.parser.codecomp;

import com.brarovia.tad.tools.qml.parser.ast.ASTAssignment;
import com.brarovia.tad.tools.qml.parser.ast.ASTBinaryExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTFieldAccess;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTParameter;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatementExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclarationFragment;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.UnwantedTokenException;

/**
 * Every member is static, so no state outlives one request; patterns are rebuilt each time
 * resolveCodeCompletion runs.
 */
public class CodeCompletion {
    /**
     * Here it is offered as the only keyword proposal by the named-value-value pattern when the
     * caller's clue is NEEDS_BLOCK.
     */
    public static final String JS_BLOCK = "{}";
    /**
     * Comparison tokens offered by the javascript-code pattern when the enclosing statement's
     * condition clue asks for a comparison operator.
     */
    private static final int[] JS_COMP_OPERATORS = new int[]{
        QMLParser.GT, QMLParser.LT, QMLParser.GTE, QMLParser.LTE, QMLParser.EQ, QMLParser.NEQ
    };
    
    /**
     * Hint from the caller about what is wanted at the cursor; in this file only the
     * named-value-value pattern reads it, and that pattern may overwrite it with NEEDS_OBJ_NAME
     * while matching.
     */
    public enum CompletionClue {
        NO_CLUE, NEEDS_OBJECT, NEEDS_BLOCK, NEEDS_OBJ_NAME
    }
    
    /**
     * Tokens proposed right after a complete string literal in JavaScript: DOT first, then every
     * binary operator, so the length is JS_BIN_OPERATORS.length + 1, for example 13 for 12
     * operators.
     */
    private static int[] JS_DOT_BIN_OPS;
    
    static {
        // initialize JS_DOT_BIN_OPS: the dot token followed by the binary operators
        int bLen = QMLParser.JS_BIN_OPERATORS.length;
        JS_DOT_BIN_OPS = new int[bLen + 1];
        // Slot 0 receives DOT; the binary operators are then copied in from slot 1 on, keeping
        // their parser order.
        System.arraycopy(new int[]{QMLParser.DOT}, 0, JS_DOT_BIN_OPS, 0, 1);
        System.arraycopy(QMLParser.JS_BIN_OPERATORS, 0, JS_DOT_BIN_OPS, 1, bLen);
    }
    
    /**
     * Creates a fresh pattern set bound to one request, each given the same document, element,
     * offset and clue; because patterns reassign elem and clue during matching, instances must not
     * be reused across requests.
     */
    private static CodeCompletionPattern[] getPatterns(final ASTQML _qml,
            final ASTElement _elem, final int _index,
            final CompletionClue _clue)
    {
        return new CodeCompletionPattern[]{
            
            new CodeCompletionPattern("uncomplete-import", _qml, _elem, _index, _clue) {
                // Matches while the cursor lies inside an import statement's character range,
                // inclusive at both ends, on the import itself, an error, a name, a string literal
                // or a version.
                public boolean isMatching() {
                    ASTQMLImport impel =
                        (ASTQMLImport)getTypeOrParent(QMLParser.QML_IMPORT);
                    // An error that the cursor has moved past, with no enclosing import or an
                    // import without a path, is rejected first unless its text is blank.
                    if(elem instanceof ASTError && index >
                        elem.getStartCharIndex() && (impel == null ||
                            impel.getPath() == null))
                    {
                        String errtxt = ASTElement.getText(elem);
                        if(!ASTUtils.onlyWhiteSpaces(errtxt))
                            return false;
                    }
                    if(impel != null && index >= impel.getStartCharIndex() &&
                        index <= impel.getStopCharIndex() &&
                        (is(QMLParser.ERROR) || is(QMLParser.QML_IMPORT) ||
                            isName() || isStringLiteral() || is(QMLParser.QML_VERSION)))
                    {
                        return true;
                    }
                    return false;
                }
                public void add() { importPath(); }
            },
            
            new CodeCompletionPattern("array", _qml, _elem, _index, _clue) {
                // Matches on an array literal, on a non-qualified name or error directly inside
                // one, or when the last leaf is an error inside an array; in that last case elem
                // moves to the leaf so add works from it.
                public boolean isMatching() {
                    if(is(QMLParser.JS_ARRAY)) return true;
                    if((is(QMLParser.ERROR) && parentIs(QMLParser.JS_ARRAY) && !parentIs(
                            QMLParser.QML_QUALIFIED_NAME)) || ASTElement.isName(elem))
                    {
                        if(parentIs(QMLParser.JS_ARRAY) &&
                            !is(QMLParser.QML_QUALIFIED_NAME))
                        {
                            return true;
                        }
                    }
                    ASTElement leaf = getLastLeaf();
                    if(is(leaf, QMLParser.ERROR) &&
                        parentIs(leaf, QMLParser.JS_ARRAY))
                    {
                        elem = leaf;
                        return true;
                    }
                    return false;
                }
                public void add() {
                    // The named value owning the array decides: attachedObjects takes object
                    // values only, other named values take plain and object values, and an unnamed
                    // one falls back to JavaScript proposals for the enclosing object; with no
                    // owning named value nothing is added.
                    ASTQMLNamedValue pnv =
                        getParentNamedValue();
                    if(pnv != null) {
                        if(pnv.getName() != null &&
                            "attachedObjects".equals(pnv.getName().getID()))
                        {
                            valueObjectValue(pnv, null, false);
                        }
                        else {
                            if(pnv.getName() != null) {
                                valueValue(pnv, null, true, false);
                                valueObjectValue(pnv, null, false);
                            }
                            else {
                                javascript(getParentObject(),
                                    (ASTQMLNamedValue)getParent(
                                        QMLParser.QML_MEMBER_PROPERTY_VALUE));
                            }
                            // Reserved words are added for every case except attachedObjects.
                            keywords(QMLParser.RESERVED_WORDS);
                        }
                    }
                }
            },
            
            new CodeCompletionPattern("field-access", _qml, _elem, _index, _clue) {
                public boolean isMatching() {
                    // Matches when the element sits directly in a field access as its field name
                    // or as a parse error, such as the partial name after 'item.'.
                    if(parentIs(QMLParser.BYFIELD)) {
                        ASTFieldAccess fld = (ASTFieldAccess)elem.getParent();
                        if(fld.getFieldName() == elem) return true;
                        if(is(QMLParser.ERROR)) return true;
                    }
                    return false;
                }
                public void add() {
                    ASTFieldAccess fld = (ASTFieldAccess)elem.getParent();
                    // The object part before the dot drives the member proposals.
                    fieldAccess(fld.getObject());
                }
            },
            
            new CodeCompletionPattern("pragma-value", _qml, _elem, _index, _clue) {
                // The single value this pattern ever proposes.
                private String pragmaSingleton = "Singleton";
                public boolean isMatching() {
                    if(!is(QMLParser.QML_PRAGMA) && !parentIs(QMLParser.QML_PRAGMA))
                        return false;
                    return true;
                }
                public void add() {
                    // A typed name filters by prefix: 'Sing' keeps Singleton, 'Foo' yields
                    // nothing; any other element kind always proposes it.
                    if(elem instanceof ASTSimpleName) {
                        ASTSimpleName name = (ASTSimpleName)elem;
                        if(!pragmaSingleton.startsWith(name.getID()))
                            return;
                    }
                    pragmaValue(pragmaSingleton);
                }
            },
            
            new CodeCompletionPattern("file-beginning", _qml, _elem, _index, _clue) {
                public boolean isMatching() {
                    // An unwanted-token error never counts as the file beginning; with no document
                    // or no root object the pattern always matches.
                    if(elem instanceof ASTError && ((ASTError)elem).getError() instanceof UnwantedTokenException) return false;
                    // matching only up to the start (or id) of the root object
                    ASTQMLObject root;
                    if(qml != null && (root = qml.getRootObject()) != null) {
                        ASTName name;
                        int start;
                        // A root object without a name bounds the range at its start; otherwise
                        // the name's stop index does, so for 'Rectangle {' at 0 with the name
                        // stopping at 8, a cursor at 5 matches and one at 12 does not.
                        if((name = root.getObjectID()) == null) {
                            start = root.getStartCharIndex();
                        }
                        else {
                            start = name.getStopCharIndex();
                        }
                        // An error starting at character 0 still matches past that bound.
                        if(index > start && (!(elem instanceof ASTError) ||
                            elem.getStartCharIndex() != 0))
                        {
                            return false;
                        }
                    }
                    return true;
                }
                public void add() {
                    // Root object types followed by the import keyword.
                    root(false); keyword(QMLParser.IMPORT);
                }
            },
            
            new CodeCompletionPattern("signal-parameter-type", _qml, _elem, _index, _clue) {
                public boolean isMatching() {
                    // Matches on a parameter list, on any error below one, or on a name that is a
                    // parameter's type; a parameter's own name does not match because only
                    // getParamType is compared.
                    if (is(QMLParser.QML_PARAMETER_LIST)) return true;
                    if (ASTElement.hasParent(elem, QMLParser.QML_PARAMETER_LIST)){
                        if (is(QMLParser.ERROR)) return true;
                        if (isName() && parentIs(QMLParser.QML_PARAMETER)) {
                            ASTParameter param = (ASTParameter) elem.getParent();
                            if (param.getParamType() == elem) return true;
                        }
                    }
                    return false;
                }
                public void add() {
                    // Same type proposals as the qml-property-type pattern.
                    propertyType();
                    keywords(QMLParser.QML_TYPES);
                    keywords(QMLParser.ADDITIONAL_QML_TYPES);
                }
                
            },
            
            new CodeCompletionPattern("qml-named-value-value", _qml, _elem, _index, _clue) {
                // Named value whose value is being completed; set on every path where isMatching
                // returns true and read by add.
                private ASTQMLNamedValue nv;
                public boolean isMatching() {
                    // An identifier inside a qualified name is widened to the whole name, so the
                    // dot check below sees 'anchors.fill' rather than one part.
                    if(is(QMLParser.QML_IDENTIFIER) && parentIs(QMLParser.QML_QUALIFIED_NAME))
                        elem = elem.getParent();
                    // An error directly under a named value matches only while that named value
                    // has no value yet.
                    if(is(QMLParser.ERROR) && parentIs(QMLParser.QML_MEMBER_PROPERTY_VALUE)) {
                        nv = (ASTQMLNamedValue)elem.getParent();
                        if(nv.getValue() == null) return true;
                        return false;
                    }
                    // For a JavaScript expression owned by a named value, it matches on an
                    // identifier, a string, any expression with the cursor at its start, or a
                    // binary expression whose second operand passes isFunctionAfterExpr.
                    if(ASTExpression.isJSExpression(elem) &&
                        (nv = ASTElement.getExpressionParentNamedValue(
                            (ASTExpression)elem)) != null)
                    {
                        // A qualified name matches only up to its first dot: for 'anchors.fill'
                        // starting at 30, the dot is at text position 7, so cursors up to 37
                        // qualify.
                        if(is(QMLParser.QML_IDENTIFIER) || (is(
                            QMLParser.QML_QUALIFIED_NAME) && index <=
                                elem.getStartCharIndex() +
                                ASTElement.getText(elem).indexOf('.')) ||
                            (elem instanceof ASTExpression &&
                                index == elem.getStartCharIndex()) ||
                            is(QMLParser.QML_STRING) || (elem instanceof
                                ASTBinaryExpression && isFunctionAfterExpr(
                                    ((ASTBinaryExpression)elem).getOperand2())))
                        {
                            return true;
                        }
                    }
                    else if(!is(QMLParser.QML_MEMBER_LIST) && (!is(QMLParser.ERROR) ||
                        elem.getParent() instanceof ASTQualifiedName))
                    {
                        // The element is the named value itself: with a value and isEOL true, an
                        // object or isFunctionAfterExpr value matches; otherwise a value that is a
                        // statement expression wrapping a block switches the clue to
                        // NEEDS_OBJ_NAME.
                        if(is(QMLParser.QML_MEMBER_PROPERTY_VALUE)) {
                            nv = (ASTQMLNamedValue)elem;
                            ASTExpression value;
                            if((value = nv.getValue()) != null && isEOL()) {
                                if(is(value, QMLParser.QML_OBJECT) ||
                                    isFunctionAfterExpr(value)) return true;
                            }
                            else if(value instanceof ASTStatementExpression &&
                                ((ASTStatementExpression)value).getStatement()
                                            instanceof ASTBlock)
                            {
                                clue = CompletionClue.NEEDS_OBJ_NAME;
                                return true;
                            }
                        }
                        else {
                            ASTElement gpar;
                            // A block with the cursor at or before its start under a statement
                            // expression, or an object's type identifier, matches only when its
                            // grandparent is a named value, again narrowing to object names.
                            if((is(QMLParser.BLOCK) && index <=
                                elem.getStartCharIndex() && parentIs(
                                QMLParser.STATEMENT_EXPR)) ||
                                (is(QMLParser.QML_IDENTIFIER) &&
                                    parentIs(QMLParser.QML_OBJECT)))
                            {
                                if((gpar = elem.getParent().getParent()) instanceof ASTQMLNamedValue) {
                                    nv = (ASTQMLNamedValue)gpar;
                                    clue = CompletionClue.NEEDS_OBJ_NAME;
                                    return true;
                                }
                            }
                        }
                    }
                    else {
                        // For a member list or an error outside a qualified name, the last leaf is
                        // tried: an error under a named value, or an error-recovery error whose
                        // parent is under one, and elem moves there.
                        ASTElement leaf = getLastLeaf();
                        if(is(leaf, QMLParser.ERROR) &&
                            (parentIs(leaf, QMLParser.QML_MEMBER_PROPERTY_VALUE) || (
                                ASTUtils.isErrRecoveryException(leaf) &&
                                    parentIs(leaf = leaf.getParent(),
                                        QMLParser.QML_MEMBER_PROPERTY_VALUE))))
                        {
                            elem = leaf;
                            nv = (ASTQMLNamedValue)elem.getParent();
                            return true;
                        }
                    }
                    return false;
                }
                public void add() {
                    // Clues decide first: NEEDS_OBJECT gives object values only, NEEDS_BLOCK gives
                    // just the block, and NEEDS_OBJ_NAME, from the caller or from isMatching,
                    // gives object names only.
                    if(clue == CompletionClue.NEEDS_OBJECT) {
                        valueObjectValue(nv, null, false);
                    }
                    else if(clue == CompletionClue.NEEDS_BLOCK) {
                        keyword(JS_BLOCK);
                    }
                    else {
                        if(clue == CompletionClue.NEEDS_OBJ_NAME) {
                            valueObjectValue(nv, null, true); return;
                        }
                        if(nv != null) {
                            // The id property gets no proposals at all.
                            if(nv.getName() != null &&
                                "id".equals(nv.getName().getID())) return;
                            // nothing when the cursor is between the colon and a value on the same line
                            ASTElement vE = nv.getValue();
                            int cidx; int vsidx;
                            // With 'width: 100', the colon at 5 and the value at 7, a cursor at 6
                            // finds the next newline beyond 7 and returns; with the value on the
                            // following line the newline comes first and proposals continue.
                            if(vE != null && index >
                                (cidx = nv.getColonTokenIndex()) &&
                                index < (vsidx = vE.getStartCharIndex()))
                            {
                                int nlidx = ASTElement.getText(qml).indexOf('\n',
                                        cidx);
                                if(nlidx > vsidx) return;
                            }
                            // A cursor strictly inside a string value gets string proposals only.
                            if(vE instanceof ASTString &&
                                index > vE.getStartCharIndex() &&
                                index < vE.getStopCharIndex())
                            {
                                valueString((ASTString)vE);
                                return;
                            }
                        }
                        // Default case: plain values, object values, then reserved words with the
                        // named value passed along.
                        valueValue(nv, null, true, false);
                        valueObjectValue(nv, null, false);
                        keywords(QMLParser.RESERVED_WORDS, nv);
                    }
                }
            },
            
            new CodeCompletionPattern("qml-property-init-value", _qml, _elem, _index, _clue) {
                // Matches when a property declaration is found and the cursor is past its colon; a
                // colon index of -1 means no colon yet, so a declaration still being typed without
                // ':' never matches here.
                public boolean isMatching() {
                    ASTQMLProperty prop = getProperty();
                    if(prop != null && prop.getColonTokenIndex() != -1 &&
                        index > prop.getColonTokenIndex())
                    {
                        return true;
                    }
                    return false;
                }
                public void add() {
                    // The property is looked up again; isMatching does not move elem here, so both
                    // lookups agree.
                    ASTQMLProperty prop = getProperty();
                    if(prop != null) {
                        ASTExpression vE = prop.getPropertyValue();
                        ASTElement leaf = getLastLeaf();
                        // A string value without an error leaf gets string proposals when the
                        // cursor is strictly inside it and nothing otherwise, since the else
                        // branch is skipped.
                        if((vE instanceof ASTString) && !(leaf instanceof ASTError)) {
                            if(index > vE.getStartCharIndex() &&
                                index < vE.getStopCharIndex())
                            {
                                valueString((ASTString)vE);
                                return;
                            }
                        }
                        else {
                            // An error inside a qualified name completes that name from the parts
                            // before the cursor.
                            if(leaf instanceof ASTError &&
                                leaf.getParent() instanceof ASTQualifiedName)
                            {
                                ASTQualifiedName name =
                                    (ASTQualifiedName)leaf.getParent();
                                String[] parts = name.getPartsBeforeIndex(index);
                                qualifiedName(name, parts, false);
                            }
                            else {
                                // Otherwise initial values are proposed, plus reserved words
                                // unless the element is a qualified name.
                                propertyInitValue(prop, null, false);
                                if(!(elem instanceof ASTQualifiedName))
                                    keywords(QMLParser.RESERVED_WORDS);
                            }
                        }
                    }
                }
                // Finds the declaration from elem itself, its parent, or a binary expression whose
                // parent is a property; failing that, from an error last leaf whose parent or
                // grandparent is a property, else returns null.
                private ASTQMLProperty getProperty() {
                    ASTQMLProperty prop = null;
                    ASTElement par; boolean isElProp = is(QMLParser.QML_MEMBER_PROPERTY);
                    if(isElProp || (par = elem.getParent()) instanceof
                        ASTQMLProperty || (par instanceof ASTBinaryExpression &&
                            par.getParent() instanceof ASTQMLProperty))
                    {
                        prop = (ASTQMLProperty)getTypeOrParent(QMLParser.QML_MEMBER_PROPERTY);
                    }
                    else {
                        ASTElement leaf = getLastLeaf(); ASTElement ancestor;
                        if(is(leaf, QMLParser.ERROR))
                        {
                            if((ancestor = leaf.getParent()) instanceof
                                    ASTQMLProperty ||
                                (ancestor = leaf.getParent().getParent()) instanceof
                                    ASTQMLProperty)
                            {
                                prop = (ASTQMLProperty)ancestor;
                            }
                        }
                    }
                    return prop;
                }
            },
            
            new CodeCompletionPattern("qml-named-value-name", _qml, _elem, _index, _clue) {
                public boolean isMatching() {
                    ASTElement parel = elem.getParent();
                    // Inside an object's member list the cursor must lie within the object and not
                    // sit at the list start beyond the object's name; a last leaf that is an
                    // error-recovery error also rejects.
                    if(parel instanceof ASTQMLObject && elem instanceof ASTList) {
                        if((index == elem.getStartCharIndex() && index >
                            parel.getStartCharIndex() +
                            ((ASTQMLObject)parel).getObjectID().getID().length()
                            ) || index > parel.getStopCharIndex()) return false;
                        if(ASTUtils.isErrRecoveryException(getLastLeaf())) return false;
                    }
                    if(isInSharps()) return false;
                    // An identifier naming a named value that has no colon yet, such as 'wid'
                    // typed alone, is treated as the named value itself.
                    if(is(QMLParser.QML_IDENTIFIER) && parentIs(QMLParser.QML_MEMBER_PROPERTY_VALUE))
                    {
                        ASTQMLNamedValue p = (ASTQMLNamedValue)parel;
                        if(p.getName() == elem && p.getColonTokenIndex() == -1) {
                            elem = p;
                            return true;
                        }
                    }
                    // An error in a member list, or the list itself, matches unless the last leaf
                    // error is the 'property' keyword, which lets the later qml-property-type
                    // pattern take it.
                    boolean isError = isLeafErrKeyword("property");
                    boolean belongsToList =
                        is(QMLParser.ERROR) && parentIs(QMLParser.QML_MEMBER_LIST);
                    boolean isList = is(QMLParser.QML_MEMBER_LIST);
                    
                    if(!isError && (belongsToList || isList)) return true;
                    return false;
                }
                public void add() {
                    String[] parts = null;
                    // Text before the first dot of an error becomes the single prefix part:
                    // 'anchors.fi' gives {"anchors"}.
                    if(is(QMLParser.ERROR)) {
                        ASTElement leaf = elem; String txt = ASTElement.getText(leaf);
                        int i;
                        if(txt != null && (i = txt.indexOf('.')) != -1) {
                            parts = new String[]{txt.substring(0, i)};
                        }
                    }
                    // After "default", keyword PROPERTY is offered only if "property" has not been
                    // written yet, and no other proposals are added.
                    if(isLeafErrKeyword("default")) {
                        if(!isLeafErrKeyword("property")) {
                            keyword(QMLParser.PROPERTY);
                        }
                        return;
                    }
                    // Names, values, then the member-declaration keywords.
                    valueName(parts, false);
                    valueValue(getParentNamedValue(), parts, false, true);
                    keyword(QMLParser.FUNCTION); keyword(QMLParser.SIGNAL);
                    keyword(QMLParser.PROPERTY);
                    keyword(QMLParser.DEFAULT);
                }
            },
            
            new CodeCompletionPattern("qml-named-value-name-followed-by-colon", _qml, _elem, _index, _clue) {
                public boolean isMatching() {
                    ASTElement parel = elem.getParent();
                    // Matches on the identifier naming a named value that already has a colon, or
                    // on the first part of a qualified name serving as a named value's name, like
                    // 'anchors' in 'anchors.fill'.
                    if(is(QMLParser.QML_IDENTIFIER) && parentIs(QMLParser.QML_MEMBER_PROPERTY_VALUE))
                    {
                        ASTQMLNamedValue p = (ASTQMLNamedValue)parel;
                        if(p.getName() == elem && p.getColonTokenIndex() != -1) return true;
                        return false;
                    }
                    if(is(QMLParser.QML_IDENTIFIER) && parentIs(QMLParser.QML_QUALIFIED_NAME) &&
                        is(parel.getParent(), QMLParser.QML_MEMBER_PROPERTY_VALUE))
                    {
                        ASTQualifiedName q = (ASTQualifiedName)parel;
                        ASTQMLNamedValue p =
                            (ASTQMLNamedValue)parel.getParent();
                        if(p.getName() == q && q.getPart(0).equals(elem)) return true;
                    }
                    return false;
                }
                public void add() {
                    // The id name gets no proposals; otherwise names are proposed with the second
                    // argument true.
                    if(elem instanceof ASTName && ((ASTName)elem).getID() != null &&
                        "id".equals(((ASTName)elem).getID())) return;
                    valueName(null, true);
                }
            },
            
            new CodeCompletionPattern("simple-object-id", _qml, _elem, _index, _clue) {
                public boolean isMatching() {
                    ASTElement parel = elem.getParent();
                    // Rejects a simple name under an object once the cursor is past the name's end
                    // and past the object start plus the name length: for 'Item' at 10, a cursor
                    // at 15 is rejected.
                    if(parel instanceof ASTQMLObject && elem instanceof ASTSimpleName &&
                        index > elem.getStopCharIndex() && index >=
                            parel.getStartCharIndex() +
                            ((ASTQMLObject)parel).getObjectID().getID().length())
                    {
                        return false;
                    }
                    // Otherwise it matches on an identifier that is an object's type name.
                    if(is(QMLParser.QML_IDENTIFIER) &&
                        parentIs(QMLParser.QML_OBJECT))
                    {
                        return true;
                    }
                    return false;
                }
                public void add() {
                    ASTQMLNamedValue p = getParentNamedValue();
                    // Without an owning named value the object is a root candidate; otherwise only
                    // object names for that named value are offered.
                    if(p == null) root(true);
                    else valueObjectValue(p, null, true);
                }
            },
            
            new CodeCompletionPattern("qml-qualified-id", _qml, _elem, _index, _clue) {
                public boolean isMatching() {
                    // An error or identifier part is widened to its qualified name, and the cursor
                    // must lie beyond the first part: in 'QtQuick.Con' a cursor in 'Con' matches,
                    // one in 'QtQuick' does not.
                    if(is(QMLParser.ERROR) || is(QMLParser.QML_IDENTIFIER))
                        elem = elem.getParent();
                    if(!is(QMLParser.QML_QUALIFIED_NAME)) return false;
                    ASTQualifiedName qName = (ASTQualifiedName)elem;
                    if(qName.getPartIndex(index) == 0) return false;
                    return true;
                }
                public void add() {
                    ASTQualifiedName name  = (ASTQualifiedName)elem;
                    // The parts before the cursor are passed on to the proposal helpers.
                    String[] parts = name.getPartsBeforeIndex(index);
                    ASTQMLNamedValue nv = getParentNamedValue();
                    // Under an object the name is an object type: root types at top level,
                    // qualified-name proposals when a line break follows the cursor, object names
                    // for the named value otherwise.
                    if(parentIs(QMLParser.QML_OBJECT)) {
                        if(nv == null) root(true);
                        else {
                            // allow object value after each
                            // EOL or obj-name-only before EOL
                            if(name.containsEOLAfterIndex(index)) {
                                qualifiedName(name, parts, false);
                            }
                            else valueObjectValue(nv, parts, true);
                        }
                    }
                    else {
                        // if there's EOL after the name and before the
                        // index, expression after name is allowed
                        boolean isNameOnly =
                            !name.containsEOLAfterIndex(index) && nv != null &&
                            nv.getName() == name && nv.getColonTokenIndex() != -1;
                        qualifiedName(name, parts, isNameOnly);
                    }
                }
            },
            
            new CodeCompletionPattern("qml-property-type", _qml, _elem, _index, _clue) {
                public boolean isMatching() {
                    // Matches past the 8 characters of 'property' when no type is written yet or
                    // the cursor precedes it: for a declaration at 20, cursors from 29 qualify.
                    if(is(QMLParser.QML_MEMBER_PROPERTY) && index >
                        elem.getStartCharIndex() + "property".length())
                    {
                        ASTQMLProperty prop = (ASTQMLProperty)elem;
                        ASTElement type;
                        if((type = prop.getPropertyType()) == null ||
                            index < type.getStartCharIndex())
                        {
                            return true;
                        }
                    }
                    // Also matches on the name that is the property's type, or on a last-leaf
                    // 'property' error outside isInSharps.
                    if(isName() && parentIs(QMLParser.QML_MEMBER_PROPERTY)) {
                        ASTQMLProperty prop = (ASTQMLProperty)elem.getParent();
                        if(prop.getPropertyType() == elem) return true;
                    }
                    if(isLeafErrKeyword("property") && !isInSharps()) {
                        return true;
                    }
                    return false;
                }
                public void add() {
                    if(isLeafIndexPastKwSp("property")) return;
                    propertyType();
                    keywords(QMLParser.QML_TYPES);
                    keywords(QMLParser.ADDITIONAL_QML_TYPES);
                }
            },
            
            new CodeCompletionPattern("javascript-code", _qml, _elem, _index, _clue) {
                public boolean isMatching() {
                    // Identifier parts are widened to the qualified name, as in the
                    // named-value-value pattern.
                    if(is(QMLParser.QML_IDENTIFIER) && parentIs(QMLParser.QML_QUALIFIED_NAME))
                        elem = elem.getParent();
                    
                    // Matches inside the range of a BLOCK but not on its boundaries, anywhere
                    // below such an element, or inside a method call's argument list.
                    if(is(QMLParser.BLOCK) && index >
                        elem.getStartCharIndex() && index < elem.getStopCharIndex() ||
                        ASTElement.hasParent(elem, QMLParser.BLOCK)
                        || isInMethodInvokeParamsList())
                    {
                        return true;
                    }
                    return false;
                }
                
                public void add() {
                    // Once the cursor has passed a string's start, the method ends: inside it
                    // string proposals, at its stop the dot and binary operators unless a binary
                    // expression parent extends past the cursor, otherwise nothing.
                    if(elem instanceof ASTString && index >
                        elem.getStartCharIndex())
                    {
                        if(index < elem.getStopCharIndex()) {
                            valueString((ASTString)elem);
                        }
                        else if(index == elem.getStopCharIndex() && (
                            !(elem.getParent() instanceof
                                ASTBinaryExpression) ||
                            index == elem.getParent().getStopCharIndex()))
                        {
                            keywords(JS_DOT_BIN_OPS);
                        }
                        return;
                    }
                    // A var fragment takes precedence; an assignment is looked up only when no
                    // fragment encloses the element.
                    ASTVarDeclarationFragment vdf =
                        (ASTVarDeclarationFragment)getTypeOrParent(
                            QMLParser.JS_VAR_FRAGMENT);
                    ASTAssignment asg = vdf != null ? null :
                        (ASTAssignment)getTypeOrParent(QMLParser.ASSIGN);
                    
                    // ANY_PROP stands when no statement is found; a NO_PROP clue from a statement
                    // stops all proposals.
                    int condClue = ASTStatement.ANY_PROP;
                    ASTElement parel; ASTStatement stmtel;
                    parel = elem.getParent(); stmtel =
                        ASTElement.getStatementOrParent(elem);
                    // When the element is itself a block: on its boundaries the statement
                    // enclosing its parent decides, inside it the statement holding an enclosing
                    // var fragment or assignment does.
                    if(stmtel == elem && stmtel instanceof ASTBlock)
                    {
                        if(index == stmtel.getStartCharIndex() ||
                            index == stmtel.getStopCharIndex())
                        {
                            stmtel = ASTElement.getStatementOrParent(parel);
                        }
                        else if(vdf != null && vdf.getParent() instanceof ASTStatement) {
                            stmtel = (ASTStatement)vdf.getParent();
                        }
                        else if(asg != null && asg.getParent() instanceof ASTStatement) {
                            stmtel = (ASTStatement)asg.getParent();
                        }
                    }
                    if(stmtel != null) {
                        if((condClue = stmtel.getCondClue(index)) == ASTStatement.NO_PROP) return;
                    }
                    // With no statement at or above the element, the parent's statement is tried,
                    // again returning on NO_PROP.
                    if(stmtel == null && ((stmtel = ASTElement.getStatementOrParent(parel)) != null) &&
                        (condClue = stmtel.getCondClue(index)) == ASTStatement.NO_PROP) return;
                    
                    // The clue is a bit set: NEED_BIN_OPER offers binary operators, plus
                    // comparisons when the NEED_COMP_OPER bit is also set; an element that already
                    // is a binary expression gets nothing, and the method ends either way.
                    if((condClue & ASTStatement.NEED_BIN_OPER) == ASTStatement.NEED_BIN_OPER) {
                        if(!(elem instanceof ASTBinaryExpression)) {
                            keywords(QMLParser.JS_BIN_OPERATORS);
                            if((condClue & ASTStatement.NEED_COMP_OPER) == ASTStatement.NEED_COMP_OPER)
                                keywords(JS_COMP_OPERATORS);
                        }
                        return;
                    }
                    else if(condClue == ASTStatement.NEED_ASG) {
                        keywords(new int[]{QMLParser.ASSIGN});
                        return;
                    }
                    else if(condClue == ASTStatement.NEED_COMP_OPER) {
                        if(!(elem instanceof ASTBinaryExpression)) {
                            keywords(JS_COMP_OPERATORS);
                        }
                        return;
                    }
                    ASTElement leaf;
                    // After "var x", with the cursor past the name, the ASSIGN token is offered. "var"
                    // alone or "var x =" gets nothing.
                    if(condClue == ASTStatement.NEED_VAR &&
                        (isErrAfterVar(leaf = elem) ||
                        isErrAfterVar(leaf = getLastLeaf())))
                    {
                        String txt;
                        if(index >= leaf.getStopCharIndex() &&
                            !"var".equals((txt = ASTElement.getText(leaf).trim())) && txt.indexOf('=') < 0)
                            keywords(new int[] {QMLParser.ASSIGN});
                        return;
                    }
                    
                    // General JavaScript proposals from the enclosing object and member property
                    // value.
                    javascript(getParentObject(), (ASTQMLNamedValue)
                        getParent(QMLParser.QML_MEMBER_PROPERTY_VALUE));
                    
                    // JavaScript keywords come only when any proposal is allowed and the cursor is
                    // neither in call arguments nor in a new context.
                    if(condClue == ASTStatement.ANY_PROP && !isInMethodInvokeParamsList() && !ASTUtils.isNewCtx(elem)) {
                        keywords(QMLParser.JS_KEYWORDS);
                    }
                    // Clue 3, instanceof and new contexts get no reserved words. Clue 5 gets only
                    // the VAR token.
                    if(condClue != ASTStatement.NEED_ITER && !ASTUtils.isInstanceofCtx(elem) && !ASTUtils.isNewCtx(elem))
                    {
                        if(condClue == ASTStatement.NEED_VAR) {
                            keywords(new int[]{QMLParser.VAR});
                        }
                        else keywords(QMLParser.RESERVED_WORDS);
                    }
                }
            },
            
             new CodeCompletionPattern("qml-list-type", _qml, _elem, _index, _clue) {
                public boolean isMatching() {
                    // Matches below a list type, or in isInSharps text that starts with 'property'
                    // and holds 'list' after position 0 and before the element's stop index less
                    // 2.
                    if(parentIs(QMLParser.QML_LIST_TYPE)) {
                        return true;
                    }
                    if(isInSharps()) {
                        String etxt = ASTElement.getText(elem);
                        int listIdx;
                        if(etxt.startsWith("property") &&
                            (listIdx = etxt.indexOf("list")) > 0 &&
                            listIdx < elem.getStopCharIndex() - 2)
                        {
                            return true;
                        }
                    }
                    return false;
                }
                public void add() { propertyType(); }
            }
        };
    }
    
    
    /**
     * Appends proposals for the offset to the caller's list; when no pattern matches the list is
     * left as it was.
     */
    public static void resolveCodeCompletion(List<ICodeCompletionProposal> proposals,
            ASTQML qml, int offset, CompletionClue clue)
    {
        // A miss, or a hit on the whole document, falls back to the element before the offset
        // ignoring whitespace.
        ASTElement elem = ASTUtils.getElementBeforeIndex(qml, offset);
        if(elem == null || elem == qml) {
            elem = ASTUtils.getElementBeforeIndexIgnoreSpace(qml, offset);
        }
        if(elem != null) {
            // At a member list's stop index, the lookup shifts one character forward.
            if(elem.getType() == QMLParser.QML_MEMBER_LIST) {
                if(elem.getStopCharIndex() == offset) {
                    elem = ASTUtils.getElementBeforeIndex(qml, offset + 1);
                }
            }
            else if(ASTElement.isComment(elem) && offset >0 &&
                offset == elem.getStartCharIndex())
            {
                elem = ASTUtils.getElementBeforeIndex(qml, offset - 1);
            }
            else if(elem.getType() == QMLParser.BLOCK &&
                offset == elem.getStopCharIndex())
            {
                elem = ASTUtils.getElementAtIndex(qml, offset);
            }
        }
        // With nothing found, the whole document becomes the element, which file-beginning can
        // still match.
        if (elem == null)
            elem = qml;
        
        // Patterns are tried in array order.
        for(CodeCompletionPattern p :
            getPatterns(qml, elem, offset, clue))
        {
            if(p.isMatching()) {
                // We just want code completion for one pattern matched. break here
                p.collect(proposals);
                break;
            }
        }
    }
}
