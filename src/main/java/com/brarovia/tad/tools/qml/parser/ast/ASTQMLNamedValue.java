package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.Token;

/**
 * The class represents a named value member of QML object.
 *
 */
public final class ASTQMLNamedValue extends ASTQMLMember
{

    /** Named value name represented by {@link ASTName} */
    private ASTName name;

    /** Index of the colon ':' sign separating named value name and definition */
    private int colonIndex = -1;

    /** Value of the property represented by {@link ASTExpression} */
    private ASTExpression value;

    /** Literal ":" */
    public static final String TOKEN_COLON = ":";

    /**
     * Returns the named values's name or null if it is the default value.
     *
     * @see #isDefault() how to determine if named value is the default
     */
    public ASTName getName()
    {
        assertReadAccess();
        return name;
    }

    /**
     * Returns the named value's value definition expression.
     */
    public ASTExpression getValue()
    {
        assertReadAccess();
        return value;
    }

    /**
     * Sets the new expression as the property's value.
     * If named value has been added to AST tree the old value will be removed physically,
     * the new value will be added to the tree, and layout will be recalculated for affected region.
     *
     * @param newValue
     *      new property value expression, should not be null or IAE expose.
     *
     * @return old property value
     *
     * @throw IllegalArgumentException expose if the new value is null
     */
    public ASTExpression setValue(ASTExpression newValue)
    {
        // Null is rejected before anything is touched, so a failed call leaves the tree and the
        // text unchanged.
        if (newValue == null) // AST does not operate 'null' nodes
        {
            throw new IllegalArgumentException("Null value is not allowed.");
        }

        ASTExpression oldValue = value;

        // When attached to a parser context, the document text is edited and positions are
        // recomputed. Otherwise only the parent links change.
        if (ctx != null)
        {
            ctx.assertWriteAccess();
            int from, to;
            List<Object> oldIdentities;
            if (value != null)
            {
                // The edit replaces exactly the old value's text range.
                from = value.getStartCharIndex();
                to = value.getStopCharIndex();
                // Identities are collected before detach so applyEdits can retire the old nodes.
                oldIdentities = ASTUtils.collectAllIdentities(value);
                value.detach();
                value = null;
            }
            else
            {
                // With no old value, the edit is a zero-length insertion right after the colon.
                from = to = getColonTokenIndex() + 1;
                oldIdentities = null;
            }

            ASTQML root = getQML();
            List<DocumentEdit> edits = new ArrayList<DocumentEdit>(1);

            // The builder starts at from, so offsets produced by toSource are already document
            // offsets.
            SourceBuilder sb = new SourceBuilder(from);
            newValue.toSource(ctx, sb);
            edits.add(new DocumentEdit(from, (to - from), sb.getSource()));

            ctx.applyEdits(edits, oldIdentities, ASTUtils.toPackedList(newValue));

            // value is still null here, so the shift walks the tree without the new node, whose
            // offsets came from the builder.
            ASTUtils.shiftPositions(root, this, -1, edits);

            value = newValue;
            value.setParent(this);

            // Only the range just written is reformatted.
            ASTUtils.format(root, TextRange.forOffsetLength(sb.getOffset(), sb.getLength()));

            ctx.validateTextInSyncWithAST();
        }
        else
        {
            if (value != null)
            {
                value.detach();
            }

            value = newValue;
            value.setParent(this);
        }

        return oldValue;
    }

    /**
     * Removes the value from a named value that is not plugged in a hierarchy.
     * 
     * @throw IllegalStateException if the named value is plugged in a hierarchy
     * 
     */
    public ASTExpression removeValue()
    {
        // Only a node with neither a context nor a parent may lose its value. An attached node
        // would need a document edit.
        if (ctx == null && parent == null)
        {
            ASTExpression oldValue = value;

            if (value != null) 
            {
                value.detach();
                value = null;
            }
            return oldValue;
        }
        else
        {
            throw new IllegalStateException("It is not possible remove a value from the named value object plugged in a hierarchy");
        }
    }
    
    public boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();

        switch (visitor.visit(this))
        {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }

        int errorIndex = 0;

        // Name is visited before value. A default named value has no name, so only its value is
        // visited.
        if (name != null)
        {
            if ((errorIndex = acceptErrors(visitor, name, errorIndex)) < 0 || name.accept(visitor))
            {
                return true;
            }
        }

        if (value != null)
        {
            if ((errorIndex = acceptErrors(visitor, value, errorIndex)) < 0 || value.accept(visitor))
            {
                return true;
            }
        }

        if ((errorIndex = acceptErrors(visitor, null, errorIndex)) < 0)
        {
            return true;
        }

        if (visitor.leave(this) == ASTVisitor.State.ABORT)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns true if the named value has no name, i.e., it is default
     *
     */
    public boolean isDefault()
    {
        // The value-only constructor creates this type.
        return type == QMLParser.QML_MEMBER_DEFAULT_VALUE;
    }

    public static boolean isNamedValue(ASTElement elem)
    {
        int type = elem.getType();
        return type == QMLParser.QML_MEMBER_PROPERTY_VALUE ||
            type == QMLParser.QML_MEMBER_DEFAULT_VALUE;
    }

    public final int getColonTokenIndex()
    {
        // Any negative value is reported as -1, meaning there is no colon token.
        return colonIndex < 0 ? -1 : colonIndex;
    }

    public ASTQMLNamedValue duplicate()
    {
        return new ASTQMLNamedValue(this);
    }

    /**
     * Creates the QML named value out of the given name/value pair.
     * Notice that this ctor does not allow one to build default values.
     * Use {@link #ASTQMLNamedValue(com.brarovia.tad.tools.qml.parser.ast.ASTExpression)} instead.
     *
     * @param name
     *      name value as string, non-null.
     * @param value
     *      expression representing named value's value, non-null.
     * 
     * @exception NPE in case of null args
     */
    public ASTQMLNamedValue(String name, ASTExpression value)
    {
        super(null, QMLParser.QML_MEMBER_PROPERTY_VALUE);
        // check dots in the name value
        if (name.indexOf('.') >= 0)
        {
            // "a.b.c" becomes parts a, b and c. The negative limit keeps trailing empty parts, so
            // "a." gives "a" and "".
            this.name = new ASTQualifiedName(name.split("\\.", -2));
        }
        else
        {
            this.name = new ASTSimpleName(name);
        }
        this.name.setParent(this);
        this.value = value;
        this.value.setParent(this);
    }

    /**
     * Creates the QML named value out of the given expression.
     * The resulting named value will be marked as default.
     *
     * @param value
     *      expression representing named value's value, non-null.
     * 
     * @exception NPE in case of null args
     */
    public ASTQMLNamedValue(ASTExpression value)
    {
        super(null, QMLParser.QML_MEMBER_DEFAULT_VALUE);
        this.name = null;
        this.value = value;
        this.value.setParent(this);
    }

    // ctor for children
    ASTQMLNamedValue(IQMLParserContext context, int type, Token colonToken)
    {
        super(context, type);
        if (colonToken != null)
        {
            // Without a colon token, colonIndex stays -1.
            colonIndex = getIndexFromToken(colonToken, QMLParser.COLON);
        }
    }

    // ctor for children
    ASTQMLNamedValue(IQMLParserContext context, int type, ASTName name, ASTExpression value)
    {
        super(context, type);

        if (name != null)
        {
            name.setParent(this);

            setStartCharIndex(name.getStartCharIndex());
            setStopCharIndex(name.getStopCharIndex());

            this.name = name;
        }
        if (value != null)
        {
            value.setParent(this);

            // A name, when given, keeps the start; the value only moves the stop.
            if (name == null)
            {
                setStartCharIndex(value.getStartCharIndex());
            }
            setStopCharIndex(value.getStopCharIndex());

            this.value = value;
        }
    }

    // copying ctor
    private ASTQMLNamedValue(ASTQMLNamedValue nv)
    {
        super(nv);

        if (nv.name != null)
        {
            this.name = nv.name.duplicate();
            this.name.setParent(this);
        }
        if (nv.value != null)
        {
            this.value = nv.value.duplicate();
            this.value.setParent(this);
        }
    }

    void implSetValue(ASTExpression newValue)
    {
        this.value = newValue;
        // newValue must be non-null; setParent is called on it right away.
        this.value.setParent(this);
    }

    ASTElement appendChild(Object obj)
    {
        // Children arrive as name and then value. A default node skips the name and takes its
        // first child as the value.
        if (!isDefault() && this.name == null) // named value is NOT default 
        {
            return this.name = (ASTName) ASTExpression.processChild(obj, this);
        }
        else if (this.value == null)
        {
            return this.value = ASTExpression.processChild(obj, this);
        }
        else
        {
            throw reportExtraChild(obj);
        }
    }

    protected void integrityCheck(boolean isStrict)
    {
        super.integrityCheck(isStrict);

        if (isStrict) 
        {
            check(value);
            // In strict mode a value is required, and the node must end where its value ends.
            check(getStopCharIndex() == value.getStopCharIndex());
        }
        
        if (isDefault())
        {
            // default node's startIndex starts with value's index
            check(getStartCharIndex() == value.getStartCharIndex());
        }
        else
        {
            check(name);
            check(getStartCharIndex() == name.getStartCharIndex());
            checkToken(getColonTokenIndex(), TOKEN_COLON, isStrict);
        }
    }

    protected final void toSource(IQMLParserContext ctx, SourceBuilder sb)
    {
        startToSource(ctx, sb);
        if (!isDefault())
        {
            name.toSource(ctx, sb);
            // Comments lying between the name and the colon are written before the colon.
            sb.appendComments(this, colonIndex);
            // Records the colon's new offset in the regenerated text.
            colonIndex = sb.append(TOKEN_COLON);
        
            sb.append(" ");
        }
        if (value != null) 
        {
        value.toSource(ctx, sb);
        }

        stopIndex = sb.getTrimmedIndex();
    }

    protected final boolean matches(ASTElement element)
    {
        if (element instanceof ASTQMLNamedValue)
        {
            ASTQMLNamedValue old = (ASTQMLNamedValue) element;

            // Default values have no name, so they are matched by value. Named ones are matched by
            // name.
            if (isDefault() != old.isDefault())
            {
                return false; // default and named values can't match
            }
            else if (isDefault())
            {
                return ASTUtils.matches(value, old.value);
            }
            else
            {
                return ASTUtils.matches(name, old.name);
            }
        }
        return false;
    }

    protected final void merge(ASTElement element)
    {
        // A non-matching element is merged as null, so this node keeps no identity from it.
        ASTQMLNamedValue old = matches(element) ? (ASTQMLNamedValue) element : null;

        mergeIdentity(old);

        ASTUtils.mergeElement(name, old != null ? old.name : null);
        ASTUtils.mergeElement(value, old != null ? old.value : null);
    }

    protected final void format(IFormatterContext fc)
    {
        ASTExpression value = getValue();
        if (!isDefault())
        {
            ASTName name = getName();
            int colonIndex = getColonTokenIndex();

            fc.resolve(name);
            fc.resolve(name, colonIndex, IFormatterContext.Space.NONE);
            fc.resolve(colonIndex, TOKEN_COLON, value, IFormatterContext.Space.SINGLE_SPACE);
        }
        fc.resolve(value);

        // shrink this element's stop index when the value ends before it
        if (value != null && value.getStopCharIndex() < getStopCharIndex())
        {
            this.setStopCharIndex(value.getStopCharIndex());
        }
    }

    protected void shiftRestPositions(IShiftContext sc)
    {
        if (!isDefault())
        {
            // Default values have no colon, so nothing is shifted for them.
            colonIndex = sc.resolveStartIndex(getColonTokenIndex(), null);
        }
    }

    final void checkWriteAccessIntegrity()
    {
        // A named value can never be added to the tree without a value.
        if(value == null )
        {
            throw new IllegalStateException("It is not allowed to add named value without a value");
        }    
    }
}
