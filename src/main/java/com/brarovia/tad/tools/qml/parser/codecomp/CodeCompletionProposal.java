/*
 * Value types for completion proposals. Each concrete class fixes a Kind and carries the AST
 * element plus whatever data that kind needs. The base class returns null or true from every
 * getter, and subclasses override only those they fill. NamedValueName is the shared parent of the
 * named-value, qualified-name, string, object-value and Javascript proposals. Keyword defines
 * equality by keyword text so pattern code can drop duplicates. Every field is final, and
 * instances are created by the CodeCompletionPattern helpers.
 */
package com.brarovia.tad.tools.qml.parser.codecomp;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

import java.util.Arrays;
import java.util.List;

abstract class CodeCompletionProposal implements ICodeCompletionProposal {

   /**
    * Holds the object ID, name parts, names already present in the object and the name-only flag
    * that the subclasses build on.
    */
   static class NamedValueName extends CodeCompletionProposal {

      protected final String objName;
      protected final String[] parts;
      protected final List<String> existingNames;
      protected final boolean isNameOnly;

      protected NamedValueName(ICodeCompletionProposal.Kind kind,
                               String objName,
                               String[] parts,
                               List<String> existingNames,
                               boolean isNameOnly, ASTElement elem) {
         super(kind, elem);
         this.objName = objName;
         this.parts = parts;
         this.existingNames = existingNames;
         this.isNameOnly = isNameOnly;
      }

      public final String getObjectName() {
         return this.objName;
      }

      public final ASTElement getElement() {
         return this.elem;
      }

      public final List<String> getExistingNamedValueNameList() {
         return this.existingNames;
      }

      public String[] getQualifiedIDParts() {
         return this.parts;
      }

      public boolean isNameOnly() {
         return this.isNameOnly;
      }

      /**
       * Prints a fixed label rather than kind. The subclasses that use other kinds mostly override
       * this method.
       */
      public String toString() {
         return String.format("%s[objName=%s,astElem=%s,parts=%s,names=%s,isNameOnly=%b]",
                              "NAMED_VALUE_NAME", objName,
                              toString(this.elem), Arrays.toString(this.parts),
                              toString(this.existingNames), this.isNameOnly);
      }
   }

   static final class NamedValueValue extends NamedValueName {

      private final String propName;
      /**
       * This field shadows the inherited parts, which the constructor sets to null. The override
       * below returns this field instead.
       */
      private final String[] parts;

      public NamedValueValue(String objName, String propName, String[] parts,
                             ASTElement elem) {
         // No existing-name list is passed, and the proposal is always name-only.
         super(ICodeCompletionProposal.Kind.QML_NAMED_VALUE_NON_OBJECT_VALUE, objName,
               null,
               null, true, elem);
         this.propName = propName;
         this.parts = parts;
      }

      public String getNamedValueName() {
         return this.propName;
      }

      public String[] getQualifiedIDParts() {
         return this.parts;
      }

      public String toString() {
         return String.format("%s[objName=%s,astElem=%s,propName=%s,parts=%s]",
                              this.kind, this.objName,
                              toString(this.elem), this.propName,
                              Arrays.toString(this.parts));
      }
   }

   /**
    * Carries no object name. The pattern helpers pass either the enclosing object's names or none.
    */
   static final class QualifiedName extends NamedValueName {

      public QualifiedName(String[] parts,
                           List<String> existingNames,
                           boolean isNameOnly,
                           ASTExpression expr) {
         super(ICodeCompletionProposal.Kind.QUALIFIED_NAME, null, parts, existingNames,
               isNameOnly, expr);
      }

      public String toString() {
         return String.format("%s[astElem=%s,isNameOnly=%b,parts=%s]",
                              this.kind, toString(this.elem),
                              this.isNameOnly, Arrays.toString(this.parts));
      }
   }

   static final class NamedValueString extends NamedValueName {

      private final String urlString;

      public NamedValueString(String objName, String urlString, ASTElement elem) {
         // The decoded URL string travels as the named-value name. The inherited parts stay null,
         // so toString prints null for them.
         super(ICodeCompletionProposal.Kind.QML_PROPERTY_VLAUE_URL, objName, null, null,
               true, elem);
         this.urlString = urlString;
      }

      public String getNamedValueName() {
         return this.urlString;
      }

      public String toString() {
         return String.format("%s[objName=%s,astElem=%s,propName=%s,parts=%s]",
                              this.kind, this.objName,
                              toString(this.elem), this.urlString,
                              Arrays.toString(this.parts));
      }
   }

   /**
    * Carries the property name and whether object IDs should be proposed. The constructors'
    * isPlainName becomes the inherited isNameOnly.
    */
   static class NamedValueObjectValue extends NamedValueName {

      private final String propName;
      protected final boolean isProposeObjectIDs;

      public NamedValueObjectValue(String objName, String propName,
                                   String[] parts, boolean isPlainName,
                                   ASTElement elem,
                                   boolean isProposeObjectIDs) {
         // The public form leaves the existing-name list null. The protected form lets Javascript
         // supply one.
         this(ICodeCompletionProposal.Kind.QML_NAMED_VALUE_OBJECT_VALUE, objName,
              propName, parts, null,
              isPlainName, elem, isProposeObjectIDs);
      }

      protected NamedValueObjectValue(ICodeCompletionProposal.Kind type,
                                      String objName, String propName,
                                      String[] parts,
                                      List<String> existingNames,
                                      boolean isPlainName,
                                      ASTElement elem,
                                      boolean isProposeObjectIDs) {
         super(type, objName, parts, existingNames, isPlainName, elem);
         this.propName = propName;
         this.isProposeObjectIDs = isProposeObjectIDs;
      }

      public String getNamedValueName() {
         return this.propName;
      }

      public boolean isProposeObjectIDs() {
         return this.isProposeObjectIDs;
      }

      public String toString() {
         return String.format("%s[objName=%s,astElem=%s,propName=%s,parts=%s,names=%s,isNameOnly=%b]",
                              this.kind, this.objName,
                              toString(this.elem), this.propName,
                              Arrays.toString(this.parts),
                              toString(this.existingNames), this.isNameOnly);
      }
   }

   static final class Javascript extends NamedValueObjectValue {

      public Javascript(String objName, String propName,
                        List<String> existingNames, ASTElement elem) {
         // The Javascript proposal passes null parts, is not name-only, and always proposes object
         // IDs.
         super(ICodeCompletionProposal.Kind.JAVASCRIPT, objName, propName, null, existingNames, false,
               elem, true);
      }
   }

   static final class PropertyType extends CodeCompletionProposal {

      public PropertyType(ASTElement elem) {
         super(ICodeCompletionProposal.Kind.QML_PROPERTY_TYPE, elem);
      }
   }

   static final class Import extends CodeCompletionProposal {

      private final String[] parts;

      public Import(String[] parts, ASTElement elem) {
         super(ICodeCompletionProposal.Kind.QML_IMPORT, elem);
         this.parts = parts;
      }

      public String[] getQualifiedIDParts() {
         return this.parts;
      }
   }

   /**
    * Besides the keyword text, carries optional object and property names, which keywords with a
    * named value fills.
    */
   static final class Keyword extends CodeCompletionProposal {

      private final String keyword;
      private final String objName;
      private final String propName;

      public Keyword(String keyword, ASTElement elem, String objName,
                     String propName) {
         super(ICodeCompletionProposal.Kind.KEYWORD, elem);
         this.keyword = keyword;
         this.objName = objName;
         this.propName = propName;
      }

      public String getKeyword() {
         return this.keyword;
      }

      public String getObjectName() {
         return this.objName;
      }

      public String getNamedValueName() {
         return this.propName;
      }

      // keywords proposed without a trailing space; sorted for the binary search
      static final String[] NO_SFX_SP_KEYWS =
      { ".", "break", "continue", "null", "this"};

      public boolean isNameOnly() {
         // "null" is found and yields true. A keyword such as "import" is not found and yields
         // false, overriding the base default of true.
         if (Arrays.binarySearch(NO_SFX_SP_KEYWS, this.keyword) >= 0) {
            return true;
         }
         return false;
      }

      public String toString() {
         return String.format("%s[%s]", this.kind, this.keyword);
      }

      public boolean equals(Object obj) {
         if (obj instanceof Keyword) {
            // A null keyword never equals anything, and a null keyword in the other object
            // compares unequal too.
            if (this.keyword == null || !this.keyword.equals(((Keyword) obj).keyword)) {
               return false;
            }
            // not compared objName and propName!
            return true;
         }
         return false;
      }
   }

   static final class Root extends CodeCompletionProposal {

      private final boolean isNameOnly;

      /**
       * Records only the name-only flag alongside the element.
       */
      public Root(boolean isNameOnly, ASTElement elem) {
         super(ICodeCompletionProposal.Kind.QML_ROOT, elem);
         this.isNameOnly = isNameOnly;
      }

      public boolean isNameOnly() {
         return this.isNameOnly;
      }

      public String toString() {
         return String.format("%s[isNameOnly=%b]",
                              this.kind, this.isNameOnly);
      }
   }

   /**
    * Set once by every subclass constructor. The base getters return them unchanged.
    */
   protected final Kind kind;
   protected final ASTElement elem;

   protected CodeCompletionProposal(Kind kind, ASTElement elem) {
      this.kind = kind;
      this.elem = elem;
   }

   public Kind getKind() {
      return kind;
   }

   public String getObjectName() {
      return null;
   }

   public ASTElement getElement() {
      return this.elem;
   }

   public String getKeyword() {
      return null;
   }

   public String getNamedValueName() {
      return null;
   }

   public List<String> getExistingNamedValueNameList() {
      return null;
   }

   /**
    * Default for proposal types that do not track the flag. Keyword, Root and NamedValueName
    * override it.
    */
   public boolean isNameOnly() {
      return true;
   }

   public String[] getQualifiedIDParts() {
      return null;
   }

   public String toString() {
      return this.kind.toString();
   }

   /**
    * Null-safe helper used by the subclass toString methods for the element and name list.
    */
   static String toString(Object o) {
      return o != null ? o.toString() : "null";
   }

   /**
    * Default for every type except NamedValueObjectValue and Javascript, which return their stored
    * flag.
    */
   public boolean isProposeObjectIDs() {
      return true;
   }
}
