package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * This class is a high level representation of the QML list type specific a list of elements of some type. For example
 * <pre>
 * list<Item>
 * </pre>
 * that will be a list type with Item being a type parameter of the list.
 *
 */
public final class ASTQMLListType extends ASTQMLPropertyType
{

    /**
     * Literal "list"
     */
    public static final String TOKEN_LIST = "list";

    /**
     * Literal "<"
     */
    public static final String TOKEN_LBRACKET = "<";
    
    /**
     * Literal ">"
     */
    public static final String TOKEN_RBRACKET = ">";

    /** Prefix "list<" */
    public static final String PREFIX = TOKEN_LIST + TOKEN_LBRACKET;
   
    /**
     * Type parameter object, may be null.
     */
    private ASTSimpleName parameter;

    /** Index of '<' char (start of the type parameter accordingly) */
    private int lbracketIndex = -1;
    
    /**
     * Returns the type parameter of the list type.
     *
     */
    public ASTSimpleName getParameter()
    {
        assertReadAccess();
        return parameter;
    }

    public boolean isListType(){
      return true;
    }
    
    public final boolean accept(ASTVisitor visitor)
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

        if (parameter != null)
        {

            // Errors recorded before the parameter are reported first. A negative index from
            // acceptErrors, or true from the parameter's own walk, aborts the whole traversal.
            if ((errorIndex = acceptErrors(visitor, parameter, errorIndex)) < 0 || parameter.accept(visitor))
            {
                return true;
            }

        }

        // Passing null reports any errors left after the last child.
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

    public ASTQMLListType duplicate()
    {
        return new ASTQMLListType(this);
    }

    // ctor for children
    ASTQMLListType(IQMLParserContext context)
    {
        super(context, QMLParser.QML_LIST_TYPE);
    }

    ASTQMLListType(IQMLParserContext context, CommonToken ct)
    {
        this(context);
        // Remembers where '<' sits so integrityCheck and position shifting can find it.
        lbracketIndex = getIndexFromToken(ct, QMLParser.LT);
    }
    
    // copying ctor
    private ASTQMLListType(ASTQMLListType other)
    {
        super(other);
        if (other.parameter != null)
        {
            // Deep copy, so the duplicate never shares its parameter node with the original.
            this.parameter = other.parameter.duplicate();
            this.parameter.setParent(this);
        }
        this.lbracketIndex = other.lbracketIndex;
    }
    
    ASTElement appendChild(Object obj)
    {
        if(parameter == null)
        {
            // Only one type parameter is accepted. Any further child is rejected as extra.
            return parameter = ASTSimpleName.processChild(obj, this);
        }
        else
        {
            throw reportExtraChild(obj);
        }
    }

    final String getValueAsString()
    {
        // For example, parameter Item gives "list<Item>", and no parameter gives "list<>".
        return toString(parameter != null ? parameter.getID() : null);
    }

    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens){
      tokens.add(TOKEN_LIST);
      if(parameter != null){
          parameter.accept(visitor);
       }
      return true;
    }


    protected void integrityCheck(boolean isStrict)
    {
        super.integrityCheck(isStrict);
        checkToken(getLeftBracketTokenIndex(), TOKEN_LBRACKET, isStrict);
        if (isStrict) 
        {
            checkToken(getStartCharIndex(), TOKEN_LIST, isStrict);
            // The stop index lies just past '>', so the closing bracket is checked one position
            // before it.
            checkToken(getStopCharIndex() - 1, TOKEN_RBRACKET, isStrict);
        }
    }

    protected final boolean matches(ASTElement element)
    {
        if (element instanceof ASTQMLListType)
        {
            final ASTSimpleName oldParameter = ((ASTQMLListType)element).getParameter();
            // matching type parameters
            return ASTUtils.matches(parameter, oldParameter); 
        }
        return false;
    }

    protected final void merge(ASTElement element)
    {
        ASTQMLListType old = matches(element) ? (ASTQMLListType) element : null;
        mergeIdentity(old);
        ASTUtils.mergeElement(parameter, old != null ? old.parameter : null);
    }

    void toSource(IQMLParserContext ctx, SourceBuilder sb){
      startToSource(ctx, sb);
      sb.append(TOKEN_LIST);
      // append returns the offset where '<' was written. Storing it keeps the bracket index in
      // step with the regenerated text.
      lbracketIndex  = sb.append(TOKEN_LBRACKET);
      if(parameter != null){
        parameter.toSource(ctx, sb);
      }
      sb.append(TOKEN_RBRACKET);
      stopIndex = sb.getTrimmedIndex();
    }
    
    protected final void format(IFormatterContext fc)
    { 
        // nothing to do
    }

    protected void shiftRestPositions(IShiftContext sc)
    {
        // Moves the bracket offset along with the edited text so checkToken still finds '<' there.
        lbracketIndex = sc.resolveStartIndex(getLeftBracketTokenIndex(), null);
    }



    protected int getLeftBracketTokenIndex()
    {
        // Any negative value is reported as -1, meaning no bracket position is known.
        return lbracketIndex < 0 ? -1 : lbracketIndex;
    }

    
    /**
     * Makes string QML-specific list declaration out of the type.
     *
     * @param typeName
     *      name of the list's component type
     *
     * @return string list declaration with specific type name of it's component type
     */
    public static String toString(String typeName)
    {
        // A null type name still yields a well-formed "list<>".
        return typeName != null ? (PREFIX + typeName + TOKEN_RBRACKET) : (PREFIX + TOKEN_RBRACKET);
    }
}
