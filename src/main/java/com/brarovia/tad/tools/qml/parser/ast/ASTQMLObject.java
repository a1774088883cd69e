package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A regular QML object AST node.
 *
 */
public final class ASTQMLObject extends ASTExpression
{
    /** ASTName with an ID element name of the QML object */
    private ASTName id;

    /** Declarations of the object. */
    private ASTList<ASTQMLMember> members;

    /**
     * Returns the object's ID or null if the ID is not set.
     *
     */
    public ASTName getObjectID()
    {
        assertReadAccess();
        return id;
    }

    /**
     * Returns the object's list of declarations.
     */
    public ASTList<ASTQMLMember> getMembers()
    {
        assertReadAccess();
        return members;
    }

    /**
     * Returns true if the object has inner custom elements like property,
     * signal, functions, etc.
     */
    public boolean hasCustomMembers()
    {
        assertReadAccess();
        
        for (ASTQMLMember member : members)
        {
            switch(member.getType())
            {
            // Returns true as soon as one member has any of these type codes.
            case QMLParser.QML_FUNCTION:         
            case QMLParser.QML_MEMBER_DEFAULT_PROPERTY: 
            case QMLParser.QML_MEMBER_ON:  
            case QMLParser.QML_MEMBER_PROPERTY:  
            case QMLParser.QML_MEMBER_SIGNAL:  
                return true;
            }

        }
        return false;
    }

    /**
     * Returns values with the given name.
     * The method will return null if there is no name to be found.
     *
     * @param name
     *      name to search value for it
     *
     */
    public ASTQMLNamedValue getNamedValue(String name)
    {
        assertReadAccess();
        for (ASTQMLMember member : members)
        {
            if (member.getType() == QMLParser.QML_MEMBER_PROPERTY_VALUE)
            {
                ASTQMLNamedValue nv = (ASTQMLNamedValue) member;
                // Only QML_MEMBER_PROPERTY_VALUE members are compared. Default values, which have no name, are
                // skipped.
                if (name.equals(nv.getName().getValueAsString()))
                {
                    return nv;
                }
            }
        }
        return null;
    }

    /**
     * Returns value with the given name converted to a simple value string.
     * The method will return null if there is no name to be found.
     *
     * @param name
     *      name to search value for it
     *
     */
    public String getNamedValueAsString(String name)
    {
        assertReadAccess();
        for (ASTQMLMember member : members)
        {
            if (member.getType() == QMLParser.QML_MEMBER_PROPERTY_VALUE)
            {
                ASTQMLNamedValue nv = (ASTQMLNamedValue) member;
                if (name.equals(nv.getName().getValueAsString()))
                {
                    ASTExpression value = nv.getValue();
                    // Null when the matching named value has no value.
                    return value != null ? value.getValueAsString() : null;
                }
            }
        }
        return null;
    }


    /**
     * Returns QMLProperty by given name or null if there is no such property.
     *
     * @param name
     *          name to search for same named property item
     *  @return
     *          value property or null
     */
    public ASTQMLProperty getPropertyByNameOrNull(String name)
    {
        assertReadAccess();

        for(ASTQMLMember member : members)
        {
            if(member instanceof ASTQMLProperty)
            {
                ASTQMLProperty prop = (ASTQMLProperty)member;
                ASTName elemName = prop.getPropertyName();
                // The first property whose name ID equals the given name wins.
                if(elemName != null && name.equals(elemName.getID()))
                {
                    return prop;
                }
            }
        }
        return null;
    }


    /**
     * Visits this object, its ID and its members.
     */

    public boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();
        
        switch (visitor.visit(this))
        {
            case SKIP:    // return without visiting for the rest of code
                return false;
            case ABORT:
                return true;
        }

        int errorIndex = 0;
        if(id != null)
        { 
            // Visit order is the id first, then the members.
            if ((errorIndex = acceptErrors(visitor, id, errorIndex)) < 0 || id.accept(visitor))
              {
                  return true;
              }
        }
        if(members != null)
        { 
        if ((errorIndex = acceptErrors(visitor, members, errorIndex)) < 0 || members.accept(visitor))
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

    public ASTQMLObject duplicate()
    {
        return new ASTQMLObject(this);
    }


    /**
     * Construct object with specified name. An empty member list is created to avoid special case tests
     * @param typeName Name to construct object with
     */

    public ASTQMLObject(String typeName)
    {
        super(null, QMLParser.QML_OBJECT);

        // The type name is stored as the id child, which toSource writes first.
        id = new ASTSimpleName(typeName);
        id.setParent(this);


        // An empty member list lets callers iterate without null checks.
        members = new ASTList<ASTQMLMember>(null, QMLParser.QML_MEMBER_LIST, 4);
        members.setParent(this);
    }

    // ctor for children
    ASTQMLObject(IQMLParserContext context)
    {
        super(context, QMLParser.QML_OBJECT);
    }

    // copying ctor
    private ASTQMLObject(ASTQMLObject obj)
    {
        super(obj);
        if (obj.id != null)
        {
            this.id = obj.id.duplicate();
            this.id.setParent(this);
        }
        if (obj.members != null)
        {
            this.members = obj.members.duplicate();
            this.members.setParent(this);
        }
    }
    
    @SuppressWarnings("unchecked")
    ASTElement appendChild(Object obj)
    {
        // The member list is recognized by its class and may arrive in any order. The first other
        // child becomes the id, and any further one is rejected.
        if (obj instanceof ASTList)
        {
            return this.members = (ASTList<ASTQMLMember>) ASTElement.processChild(obj, this);
        }
        if (this.id == null)
        {
            return this.id = (ASTName) ASTExpression.processChild(obj, this);
        }
        else
        {
            throw reportExtraChild(obj);
        }
    }


    protected void integrityCheck(boolean isStrict)
    {
        super.integrityCheck(isStrict);

        if(isStrict) {
            check(id);
        }
        check(members);
        // Each member is checked individually as well.
        for (int i = members.size() - 1; i >= 0; --i)
        {
            check(members.get(i));
        }        
    }

    protected final void toSource(IQMLParserContext ctx, SourceBuilder sb)
    {
        startToSource(ctx, sb);
        id.toSource(ctx, sb);
        // A single space separates the name from the member list.
        sb.append(" ");
        members.toSource(ctx, sb);
        // The stop index is taken after trimming, so trailing whitespace does not belong to the
        // node.
        stopIndex = sb.trim();
    }

    protected final boolean matches(ASTElement element)
    {

        if (element instanceof ASTQMLObject)
        {
            ASTQMLObject oldObject = (ASTQMLObject)element;
            ASTName oldID = oldObject.getObjectID();
            
            // Objects match by id. Two objects without an id match each other.
            if (id != null)
                return id.matches(oldID);
            else
                return (oldID == null);

        }
        return false;
    }





    protected final void merge(ASTElement element)
    {
        ASTQMLObject old = matches(element) ? (ASTQMLObject)element : null;

        mergeIdentity(old);
        ASTUtils.mergeElement(this.id, old != null ? old.getObjectID() : null);
        ASTUtils.mergeElement(this.members, old != null ? old.getMembers() : null);   
    }
    
    protected final void format(IFormatterContext fc)
    {
        ASTName objectID = getObjectID();
        ASTList<?> members = getMembers();
        
        fc.resolve(objectID);

        fc.resolve(objectID, members, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(members);
    }

    
    // for properties
    public List<String> getObjectNamedValues(ASTElement nameToExclude)
    {
        return getObjectNamedValues(nameToExclude, false);
    }

    private List<String> getObjectNamedValues(ASTElement nameToExclude, boolean grouped)
    {
        List<String> names = new ArrayList<String>(this.members.size()); 
        ASTList<ASTQMLMember> members = getMembers();

        names = getObjectNamedValues(members, nameToExclude, grouped, false);

        // Now we get properties in the objects which contain this one - sibling object properties
        if (nameToExclude instanceof ASTList) {
            ASTQMLObject parent = ASTElement.getParentQMLObject(this);
            if (parent != null) {
                members = parent.getMembers();
                names.addAll(getObjectNamedValues(members, nameToExclude, grouped, true));
            }
        }

        return names;
    }
    
    private List<String> getObjectNamedValues(ASTList<ASTQMLMember> members, ASTElement nameToExclude, boolean grouped, boolean fromParent) {
        List<String> names = new ArrayList<String>(members.size()); 
        // lookup members and get the list of properties

        for(ASTQMLMember m : members) {
            if(ASTQMLNamedValue.isNamedValue(m)) {
                ASTQMLNamedValue nv = (ASTQMLNamedValue) m;
                ASTName name = nv.getName();
                
                if (fromParent) {
                    String groupName = getObjectID().getID();
                    // In the parent's members, only dotted names whose first part equals this
                    // object's id count. For example, with id "font", "font.bold: true" adds
                    // "bold".
                    if(name != null && !nv.isDefault() && nv.getColonTokenIndex() > 0 && name.getPartNum() > 1 && name.getPartAsString(0).equals(groupName)) {
                        names.add(name.getPartAsString(1));
                    }
                }
                else {
                    // name of property and not default property
                    if(name != null && !nv.isDefault() && nv.getColonTokenIndex() > 0 && name != nameToExclude) {
                        names.add(name.getID());
                        if (grouped) {
                            // Grouped names are also added in qualified form. For example, group
                            // "font" with member "bold" adds "font.bold".
                            names.add(nameToExclude.getAsString() + "." + name.getID());
                        }
                    } 
                    else {
                        // name and indeed is a group
                        ASTExpression value;
                        // A default value holding an object whose id equals nameToExclude's id is
                        // a group. It is recursed into with grouped set, so "font { bold: true }"
                        // yields "bold" and "font.bold".
                        if(name == null && nameToExclude instanceof ASTName && (value = nv.getValue()) instanceof ASTQMLObject) {
                            ASTQMLObject groupObject = (ASTQMLObject)value;
                            if(groupObject.getObjectID().getID().equals(((ASTName)nameToExclude).getID())) {
                                names.addAll(groupObject.getObjectNamedValues(nameToExclude, true));
                            }                            
                        }
                    }
                }
            }
        }

        return names;
    }   
}
