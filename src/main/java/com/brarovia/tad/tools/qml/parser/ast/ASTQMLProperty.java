package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;

/**
 * QML Parser for property nodes. Examples:
 * <pre>
 * <b>property</b> string txt0
 * <b>property</b> real x0: 10
 * <b>readonly property</b> string txt1
 * <b>readonly property</b> real x1: 100
 * <b>default property</b> Object page
 * <b>property</b> alias foo: somePage.name
 * <b>property</b> var bar
 * <b>property</b> var bat : []
 * </pre>
 */
public final class ASTQMLProperty extends ASTQMLMember {
    private ASTQMLPropertyType propType = null;
    private ASTSimpleName propName = null;
    private ASTExpression propValue = null;
    public static final String TOKEN_DEFAULT = "default";
    public static final String TOKEN_PROPERTY = "property";
    public static final String TOKEN_READONLY = "readonly";
    public static final String TOKEN_COLON = ":";
    /**
     * -1 means the position is unknown. toSource() and shiftRestPositions() overwrite both
     * indices.
     */
    private int colonIndex = -1;
    private int propertyIndex = -1;
    private boolean isReadOnly = false;

    /**
     * Indicates whether the property declaration is preceded
     * with the "readonly" keyword.
     *
     * @return {@code true} if the "readonly" keyword is present.
     */
    public boolean isReadOnly() {
        assertReadAccess();
        return isReadOnly;
    }

    /**
     * Indicates whether the property declaration should be preceded
     * with the "default" keyword.
     *
     * @return {@code true} if the "default" keyword is present.
     */
    public boolean isDefault() {
        assertReadAccess();
        // Default is encoded in the node type, not in a field. Only QML_MEMBER_DEFAULT_PROPERTY counts as default.
        return (type == QMLParser.QML_MEMBER_DEFAULT_PROPERTY);
    }

    /**
     * Gets the type element of this property. See {@link ASTQMLPropertyType}
     * for a detailed explanation on this type.
     *
     * @return An ASTQMLPropertyType, or {@code null} if none was set.
     */
    public ASTQMLPropertyType getPropertyType() {
        assertReadAccess();
        return propType;
    }

    /**
     * Gets the name element of this property.
     *
     * @return An ASTSimpleName. Example with name in bold:
     * "{@code property var <b>foo</b>}".
     */
    public ASTSimpleName getPropertyName() {
        assertReadAccess();
        return propName;
    }

    /**
     * Gets the value for this property, if applicable. Example with
     * value in bold:
     * <pre>
     * property var bar : <b>[]</b>
     * property var bat: <b>true</b>
     * property real hbar: <b>x_pos0</b>;
     * property real wbar: <b>x_pos1 - hbar</b>;
     * </pre>
     *
     * @return The value expression of the property, or null if the property is
     * only declared.
     */
    public ASTExpression getPropertyValue() {
        assertReadAccess();
        return propValue;
    }

    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        switch (visitor.visit(this)) {
            case ABORT:
                return true;
            case SKIP:
                return false;
            case CONTINUE:
            default:
                int errorIndex = 0;
                if (propType != null) {
                    if (((errorIndex = acceptErrors(visitor, propType, errorIndex)) < 0) || propType.accept(visitor)) {
                        return true;
                    }
                }

                if (propName != null) {
                    if (((errorIndex = acceptErrors(visitor, propName, errorIndex)) < 0) || propName.accept(visitor)) {
                        return true;
                    }
                }

                if (propValue != null) {
                    if (((errorIndex = acceptErrors(visitor, propValue, errorIndex)) < 0) || propValue.accept(visitor)) {
                        return true;
                    }
                }

                if (acceptErrors(visitor, null, errorIndex) < 0) {
                    return true;
                }

                if (visitor.leave(this) == ASTVisitor.State.ABORT) {
                    return true;
                }
        }

        return false;
    }

    @Override
    public ASTQMLProperty duplicate() {
        return new ASTQMLProperty(this);
    }

    ASTQMLProperty(IQMLParserContext context, int type, Token token) {
        super(context, type);

        if (token != null) {
            // Without a token, colonIndex stays -1 until toSource() writes a colon.
            colonIndex = getIndexFromToken(token, QMLParser.COLON);
        }
    }

    private ASTQMLProperty(ASTQMLProperty prop) {
        super(prop);
        isReadOnly = prop.isReadOnly;

        if (prop.propType != null) {
            propType = prop.propType.duplicate();
            propType.setParent(this);
        }

        if (prop.propName != null) {
            propName = prop.propName.duplicate();
            propName.setParent(this);
        }

        if (prop.propValue != null) {
            propValue = prop.propValue.duplicate();
            propValue.setParent(this);
        }
    }

    void implSetPropertyValue(ASTExpression newValue) {
        propValue = newValue;
        propValue.setParent(this);
    }

    @Override
    ASTElement appendChild(Object obj) {

        // Children arrive in a fixed order. The first object only supplies the property keyword
        // position. Type, name and value follow, in that order.
        if (propertyIndex == -1) {
            propertyIndex = getIndexFromToken(obj, QMLParser.PROPERTY);
            return null;
        } else {
            if (propType == null) {
                // List types are post-processed before they are stored. The result must be an
                // ASTQMLPropertyType.
                if (obj instanceof ASTQMLListType) {
                    propType = (ASTQMLPropertyType) ((ASTQMLListType) obj).postProcessing();
                    propType.setParent(this);
                }
                else {
                    // Handles both custom and standard types
                    propType = ASTSimpleName.processChild(obj, this);
                }
                return propType;
            }
            if (propName == null) {
                return propName = ASTSimpleName.processChild(obj, this);
            }
            if (propValue == null) {
                // The value slot is filled only once. A later child cannot replace it.
                return propValue = ASTExpression.processChild(obj, this);
            }

            // After the value, only a READONLY token is accepted, and it marks the property
            // read-only. Anything else is reported as an extra child.
            if (obj instanceof CommonToken && ((CommonToken) obj).getType() == QMLParser.READONLY) {
                isReadOnly = true;
            } else {
                throw reportExtraChild(obj);
            }
        }

        return null;
    }

    @Override
    final String getValueAsString() {
        // Only default properties report a value string, "default". All others give null.
        return isDefault() ? TOKEN_DEFAULT : null;
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {

        if (isReadOnly()) {
            tokens.add("readonly");
        }
        if (isDefault()) {
            tokens.add("default");
        }

        tokens.add("property");

        return false;
    }

    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);

        if (isStrict) {
            check(propType);
            check(propName);
        }

        // A keyword is required only in strict mode and when the flag says it is present. An
        // absent keyword has index -1.
        checkToken(getReadOnlyTokenIndex(), TOKEN_READONLY, isStrict && isReadOnly());
        checkToken(getDefaultTokenIndex(), TOKEN_DEFAULT, isStrict && isDefault());

        checkToken(getPropertyTokenIndex(), TOKEN_PROPERTY, isStrict);
        // A colon is required only when there is a value.
        checkToken(getColonTokenIndex(), TOKEN_COLON, isStrict && propValue != null);
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        startToSource(ctx, sb);

        if (isReadOnly()) {
            sb.append(TOKEN_READONLY);
            sb.append(" ");
        }

        if (isDefault()) {
            sb.append(TOKEN_DEFAULT);
            sb.append(" ");
        }

        // Comments attached to the old keyword position are re-emitted first. propertyIndex is
        // then moved to the keyword's new offset in the builder.
        sb.appendComments(this, propertyIndex);
        propertyIndex = sb.append(TOKEN_PROPERTY);

        if (propType != null) {
            sb.append(" ");
            propType.toSource(ctx, sb);
        }

        if (propName != null) {
            sb.append(" ");
            propName.toSource(ctx, sb);
        }

        if (propValue != null) {
            // A space is written before the colon. format() later resolves name-to-colon with no
            // space and colon-to-value with a single space.
            sb.append(" ");
            sb.appendComments(this, colonIndex);
            // colonIndex is updated to the new offset for the same reason as propertyIndex.
            colonIndex = sb.append(":");
            propValue.toSource(ctx, sb);
        }

        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected final boolean matches(ASTElement element) {

        if (element instanceof ASTQMLProperty) {
            ASTQMLProperty old = (ASTQMLProperty) element;
            // Properties match by name only, so a changed type or value still matches.
            return ASTUtils.matches(propName, old != null ? old.getPropertyName() : null);
        }

        return false;
    }

    @Override
    protected final void merge(ASTElement element) {

        ASTQMLProperty old = matches(element) ? (ASTQMLProperty) element : null;

        mergeIdentity(old);

        // Type, name and value are merged child by child. With no match, each is merged against
        // null.
        ASTUtils.mergeElement(propType, old != null ? old.getPropertyType() : null);

        ASTUtils.mergeElement(propName, old != null ? old.getPropertyName() : null);

        ASTUtils.mergeElement(propValue, old != null ? old.getPropertyValue() : null);
    }

    @Override
    protected final void format(IFormatterContext fc) {

        int readonlyIndex = getReadOnlyTokenIndex();
        int defaultIndex = getDefaultTokenIndex();
        int propertyIndex = getPropertyTokenIndex();
        int colonIndex = getColonTokenIndex();

        ASTElement propertyType = getPropertyType();
        ASTSimpleName propertyName = getPropertyName();
        ASTExpression propertyValue = getPropertyValue();

        // readonly and default are each followed by one space before "property". Their indices are
        // -1 when the keyword is absent.
        fc.resolve(readonlyIndex, "readonly", propertyIndex, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(defaultIndex, "default", propertyIndex, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(propertyIndex, "property", propertyType, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(propertyType);
        fc.resolve(propertyType, propertyName, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(propertyName);
        fc.resolve(propertyName, colonIndex, IFormatterContext.Space.NONE);
        fc.resolve(colonIndex, ":", propertyValue, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(propertyValue);
    }

    @Override
    protected void shiftRestPositions(IShiftContext sc) {

        // Only the stored offsets need shifting. The readonly and default positions are searched
        // for again on each call.
        propertyIndex = sc.resolveStartIndex(getPropertyTokenIndex(), null);
        colonIndex = sc.resolveStartIndex(getColonTokenIndex(), null);
    }

    protected final int getDefaultTokenIndex() {
        // These keywords are located from the start char index, and only when their flag is set.
        // Otherwise the result is -1.
        return isDefault() ? getSafeIndex(getStartCharIndex(), ASTQMLProperty.TOKEN_DEFAULT) : -1;
    }

    protected final int getReadOnlyTokenIndex() {
        return isReadOnly() ? getSafeIndex(getStartCharIndex(), ASTQMLProperty.TOKEN_READONLY) : -1;
    }

    protected final int getPropertyTokenIndex() {
        // Any negative stored value is reported as -1.
        return propertyIndex < 0 ? -1 : propertyIndex;
    }

    public final int getColonTokenIndex() {
        return colonIndex < 0 ? -1 : colonIndex;
    }
}
