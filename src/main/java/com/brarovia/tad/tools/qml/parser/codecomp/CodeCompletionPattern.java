/*
 * Defines the base for code-completion patterns. Each pattern looks at an element of an ASTQML
 * tree and a cursor index, reports through isMatching whether it fits, and through add appends the
 * proposals it expects. collect keeps the caller's list and then calls add, unless the cursor lies
 * inside a comment. The protected helpers come in two kinds. Some inspect elem, its ancestors and
 * the last element ending before the cursor. Others append typed proposals from
 * CodeCompletionProposal. The adding helpers write into the list collect stored, so they only work
 * once collect has run, which in practice means from add.
 */
package com.brarovia.tad.tools.qml.parser.codecomp;

import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTExtra;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatementExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.ast.ReadIterable;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.io.IOException;
import java.util.List;

abstract class CodeCompletionPattern {

   /**
    * Label returned by getDescription and embedded in toString.
    */
   protected final String descr;
   protected final ASTQML qml;

   /**
    * Element the pattern examines. The search helpers walk upward from it and getLastLeaf walks
    * its subtree.
    */
   protected ASTElement elem;
   /**
    * Cursor offset in the QML text. It is compared against element start and stop character
    * indices.
    */
   protected int index;
   protected CodeCompletion.CompletionClue clue;

   /**
    * Caller-owned result list, assigned only by collect. It is null until then, so any adding
    * helper called earlier throws a NullPointerException.
    */
   private List<ICodeCompletionProposal> proposals;


   protected CodeCompletionPattern(String descr, ASTQML qml, ASTElement elem, int index,
                                   CodeCompletion.CompletionClue clue) {
      this.descr = descr;
      this.qml = qml;
      this.elem = elem;
      this.index = index;
      this.clue = clue;
   }

   /**
    * The proposals are not cleared or copied. add appends to whatever the caller passed in.
    */
   final void collect(List<ICodeCompletionProposal> proposals) {
      this.proposals = proposals;
      if (this.elem instanceof ASTComment) {
         boolean isLineCom = ((ASTComment) this.elem).isLineComment();
         // Cursor positions strictly after the comment's start count as inside. A block comment
         // spanning 10 to 20 suppresses indices 11 to 19, while 10 still gets proposals. A line
         // comment ending at 34 suppresses up to 34, and also any later index such as 40 when no
         // newline lies between 34 and 40.
         if (this.index > this.elem.getStartCharIndex()
             && (this.index <= this.elem.getStopCharIndex() - (isLineCom ? 0 : 1)
                || (isLineCom
                    && ASTUtils.countNewLineChars(this.qml.getContext().getText(),
                                                  this.elem.getStopCharIndex(),
                                                  this.index) == 0))) {
            return;//inside comments no proposals
         }
      }
      // Reached only when the cursor is outside any comment or elem is not a comment.
      add();
   }

   final String getDescription() {
      return descr;
   }

   public final String toString() {
      return new StringBuilder("CodeCompletionPattern [ ").append(descr).append( "]").toString();
   }

   // Tells, whether only whitespaces and comments follow the index up to the End of Line
   protected final boolean isEOL() {
      // Characters above the space code, including any non-blank char, must lie in a comment.
      // Control characters such as a tab or carriage return count as blank. Reaching the end of
      // the text without a newline also yields true.
      String txt = this.qml.getContext().getText();
      int len = txt.length();
      for(int i = this.index; i < len; i++) {
         int ch = txt.charAt(i);
         if (ch == '\n') {
            return true;
         }
         if (ch > ' ') {
            ASTElement astElem = ASTUtils.getElementAtIndex(this.qml, i);
            if (!ASTElement.isComment(astElem)) {
               return false;
            }
            int stop = astElem.getStopCharIndex();
            // A comment whose stop does not exceed i would move i back or leave it in place, and
            // the scan could repeat forever. Returning false avoids that.
            if (!(stop > i)) {
               return false;
            }
            // The loop increment then resumes the scan at the comment's stop index.
            i = stop - 1;
         }
      }
      return true;
   }

   /**
    * Tells, whether a <i>pattern</i> matches against the current content of the {@link #clue}.
    */
   abstract boolean isMatching();

   /**
    * Generates the expected proposals for the result list
    */
   abstract void add();

   // protected helper methods to make the pattern classes more compact
   // each adds the specific code completion proposals

   protected final void importPath() {
      String[] parts = null;
      boolean isName;
      // The assignment records which of the two matched; the cast below takes the parent when it
      // is a name too, so a part of a dotted path gives the whole path. With neither a name, parts
      // stays null and the Import proposal gets null.
      if ((isName = ASTElement.isName(elem))
          || ASTElement.isName(elem.getParent())) {
         ASTName name = (ASTName) (isName && !ASTElement.isName(elem.getParent()) ? elem : elem.getParent());
         parts = new String[name.getPartNum()];
         for(int i = 0; i < parts.length; i++) {
            parts[i] = name.getPartAsString(i);
         }
      }
      // The Import proposal is added in every case, with null parts when neither elem nor its
      // parent is a name.
      proposals.add(new CodeCompletionProposal.Import(parts, elem));
   }

   protected final void keyword(String keyword) {
      proposals.add(new CodeCompletionProposal.Keyword(keyword, elem, null, null));
   }

   /**
    * Maps a parser symbol index to its text via QMLParser.getSymbols. If loading the symbols
    * throws, the trace is printed and no proposal is added.
    */
   protected final void keyword(int index) {
      try {
         keyword(QMLParser.getSymbols()[index]);
      }
      catch (IOException e) {
         e.printStackTrace();
      }
   }

   protected final void keywords(int[] indexes) {
      keywords(indexes, null);
   }

   protected final void keywords(String[] keywords) {
      keywords(keywords, null);
   }

   /**
    * Resolves every index before adding anything. If getSymbols throws, none of the keywords is
    * proposed.
    */
   protected final void keywords(int[] indexes, ASTQMLNamedValue nv) {
      try {
         String[] symbols = QMLParser.getSymbols();
         String[] keywords = new String[indexes.length];
         for(int i = 0; i < indexes.length; i++) {
            keywords[i] = symbols[indexes[i]];
         }
         keywords(keywords, nv);
      }
      catch (IOException e) {
         e.printStackTrace();
      }
   }

   protected final void keywords(String[] keywords, ASTQMLNamedValue nv) {
      // The object and property names are filled only when a named value is given. In that case an
      // enclosing QML object is needed for its ID.
      String objName = nv == null ? null
                                  : getParentObject().getObjectID().getID();
      String propName = nv == null ? null : nv.getName().getID();
      for(String keyword : keywords) {
         // "enumeration" is proposed only when the enum-support option is on. Every other keyword
         // always passes.
         if (ICodeCompletionProposal.OPTION_CODE_COMPLETION_ENUM_SUPPORT
             || !"enumeration".equals(keyword)) {
            CodeCompletionProposal.Keyword kw =
               new CodeCompletionProposal.Keyword(keyword, elem, objName,
                                                  propName);
            // Keyword.equals compares just the keyword text. A keyword already in the list under
            // another object or property name is therefore not added again.
            if (!proposals.contains(kw)) {
               proposals.add(kw);
            }
         }
      }
   }

   protected final void valueName(String[] parts, boolean isPlainName) {
      // The proposal carries the enclosing object's ID and the named-value names that
      // getObjectNamedValues reports for elem.
      ASTQMLObject pObj = getParentObject();
      proposals.add(new CodeCompletionProposal.NamedValueName(ICodeCompletionProposal.Kind.QML_NAMED_VALUE_NAME,
                                                              pObj.getObjectID().getID(),
                                                              parts,
                                                              pObj.getObjectNamedValues(this.elem),
                                                              isPlainName, elem));
   }

   protected final void pragmaValue(final String value) {
      proposals.add(new CodeCompletionProposal.Keyword(value, elem, null, null));
   }

   protected final void valueString(ASTString str) {
      ASTQMLObject pObj = getParentObject();
      // The literal's value goes through ASTString.decode before it is stored as the proposal's
      // URL string.
      String urlString = ASTString.decode(str.getValue());
      proposals.add(new CodeCompletionProposal.NamedValueString(pObj.getObjectID().getID(), urlString, str));
   }

   // proposes an object value for a missing, default or enclosing named value,
   // otherwise a non-object value of the named value
   protected final void valueValue(ASTQMLNamedValue attProp, String[] parts,
                                   boolean isNameOnly,
                                   boolean withObjectIDs) {
      ASTQMLObject pObj = getParentObject();
      // isParentOf is true when attProp is a proper ancestor of the enclosing object. That means
      // the cursor sits inside an object that is itself the value of attProp, so object values are
      // proposed there too.
      if (attProp == null || attProp.isDefault()
          || isParentOf(attProp, pObj)) {
         proposals.add(new CodeCompletionProposal.NamedValueObjectValue(pObj.getObjectID().getID(),
                                                                        null,
                                                                        parts,
                                                                        isNameOnly,
                                                                        attProp,
                                                                        withObjectIDs));
      } else {
         proposals.add(new CodeCompletionProposal.NamedValueValue(pObj.getObjectID().getID(),
                                                                  attProp.getName().getID(),
                                                                  parts,
                                                                  attProp));
      }
   }

   // proposes both object values and non-object values for the property initialization
   protected final void propertyInitValue(ASTQMLProperty prop, String[] parts,
                                          boolean isNameOnly) {
      ASTQMLObject pObj = getParentObject();
      String objName = pObj.getObjectID().getID();
      String propName = prop.getPropertyName().getID();
      // Both proposal kinds are added for a property initialisation. The object-value one always
      // proposes object IDs.
      proposals.add(new CodeCompletionProposal.NamedValueObjectValue(objName,
                                                                     propName,
                                                                     parts,
                                                                     isNameOnly,
                                                                     prop,
                                                                     true));
      proposals.add(new CodeCompletionProposal.NamedValueValue(objName,
                                                               propName,
                                                               parts,
                                                               prop));
   }

   protected final void qualifiedName(ASTQualifiedName pe, String[] parts,
                                      boolean isNameOnly) {
      ASTQMLObject pObj = getParentObject();
      proposals.add(new CodeCompletionProposal.QualifiedName(parts,
                                                             pObj != null ? pObj.getObjectNamedValues(this.elem) : null,
                                                             isNameOnly, pe));
   }

   protected final void fieldAccess(ASTExpression expr) {
      // The parts array has a single null entry, there is no name list, and the proposal is
      // name-only.
      proposals.add(new CodeCompletionProposal.QualifiedName(new String[1],
                                                             null, true, expr));
   }

   protected final void valueObjectValue(ASTQMLNamedValue attProp, String[] parts,
                                         boolean isPlainName) {
      // The enclosing object is taken from attProp rather than elem. A named value without a name
      // passes a null property name.
      ASTQMLObject pObj = getParentObject(attProp);
      ASTName propName = attProp.getName();
      proposals.add(new CodeCompletionProposal.NamedValueObjectValue(pObj.getObjectID().getID(),
                                                                     propName == null ? null :
                                                                     propName.getID(),
                                                                     parts,
                                                                     isPlainName,
                                                                     elem, true));
   }

   protected final void propertyType() {
      proposals.add(new CodeCompletionProposal.PropertyType(elem));
   }

   protected final void root(boolean isNameOnly) {
      proposals.add(new CodeCompletionProposal.Root(isNameOnly, elem));
   }

   protected final void javascript(ASTQMLObject pObj,
                                   ASTQMLNamedValue attProp) {
      String name = null;
      // A default named value, or none at all, leaves the property name null.
      if (attProp != null && !attProp.isDefault()) {
         name = attProp.getName().getID();
      }
      proposals.add(new CodeCompletionProposal.Javascript(pObj.getObjectID().getID(),
                                                          name,
                                                          pObj.getObjectNamedValues(elem),
                                                          elem));
   }

   protected final boolean is(int type) {
      return is(elem, type);
   }

   /**
    * A null element never matches.
    */
   protected final boolean is(ASTElement e, int type) {
      if (e != null && e.getType() == type) {
         return true;
      }
      return false;
   }

   protected final boolean parentIs(int type) {
      return parentIs(this.elem, type);
   }

   protected static final boolean parentIs(ASTElement e, int type) {
      if (e != null && e.getParent() != null
      && e.getParent().getType() == type) {
         return true;
      }
      return false;
   }

   /**
    * Matches on the element found by getLastLeaf. It gives false when no element ends before the
    * cursor.
    */
   protected final boolean lastLeafIs(int type) {
      ASTElement leaf = getLastLeaf();
      if (leaf != null && leaf.getType() == type) {
         return true;
      }
      return false;
   }

   protected final boolean isName() {
      return ASTElement.isName(this.elem);
   }

   protected final boolean isStringLiteral() {
      return ASTElement.isStringLiteral(this.elem);
   }

   protected final boolean parentIsName() {
      if (this.elem != null && ASTElement.isName(this.elem.getParent())) {
         return true;
      }
      return false;
   }

   protected final ASTElement getParent(int type) {
      return ASTElement.getParent(this.elem, type);
   }

   /**
    * Returns elem when it has the type, otherwise its nearest ancestor of that type. Only when
    * both fail does it try the fallback.
    */
   protected final ASTElement getTypeOrParent(int type) {
      ASTElement tel = is(type) ? this.elem
                                : ASTElement.getParent(this.elem, type);
      if (tel == null) {
         // workaround: inside a block after a space look at the element before the index
         if (this.elem instanceof ASTBlock && this.index > 0 &&
             ASTElement.getText(this.qml).charAt(this.index - 1) == ' ') {
            ASTElement el = ASTUtils.getElementBeforeIndex(this.qml,
                                                           this.index - 1);
            // Only the element found before index - 1 and its direct parent are checked. With the
            // cursor at 15 and a space at 14, the element before 14 is used.
            if (el.getType() == type) {
               return el;
            }
            if (el.getParent().getType() == type) {
               return el.getParent();
            }
         }
      }
      return tel;
   }

   /**
    * Visits elem's subtree and returns null when nothing qualifies. Comments and elements starting
    * at or after the cursor are skipped. Among the rest that end at or before the cursor, the one
    * with the greatest stop wins, and ties go to the later visited. With the cursor at 20 and
    * elements ending at 12 and 18, the one ending at 18 is returned.
    */
   protected final ASTElement getLastLeaf() {
      final ASTElement[] last = new ASTElement[1];
      this.elem.accept(new ASTVisitor.Adapter() {

            @Override
            public State visit(ASTElement child) {
               if (ASTElement.isComment(child) || child.getStartCharIndex() >= index) {
                  return State.SKIP;
               }
               int stop = child.getStopCharIndex();
               if (stop <= index && (last[0] == null ||
                                     last[0].getStopCharIndex() <= stop)) {
                  last[0] = child;
               }
               return State.CONTINUE;
            }

         });
      return last[0];
   }

   /**
    * Strict ancestry: e is not its own parent, and a null e gives false.
    */
   protected static final boolean isParentOf(ASTElement p, ASTElement e) {
      if (e != null) {
         for (ASTElement el = e.getParent(); el != null;
              el = el.getParent()) {
            if (el == p) {
               return true;
            }
         }
      }
      return false;
   }

   protected final ASTQMLObject getParentObject() {
      return (ASTQMLObject) getParent(QMLParser.QML_OBJECT);
   }

   protected static final ASTQMLObject getParentObject(ASTElement e) {
      return (ASTQMLObject) ASTElement.getParent(e, QMLParser.QML_OBJECT);
   }

   /**
    * A property value is preferred. The default-value ancestor is only sought when there is none.
    */
   protected final ASTQMLNamedValue getParentNamedValue() {
      ASTQMLNamedValue p =
         (ASTQMLNamedValue) getParent(QMLParser.QML_MEMBER_PROPERTY_VALUE);
      if (p == null) {
         p =
(ASTQMLNamedValue) getParent(QMLParser.QML_MEMBER_DEFAULT_VALUE);
      }
      return p;
   }

   protected boolean isInMethodInvokeParamsList() {
      // True in two cases: elem is the argument list of a method invocation, or elem is a name
      // directly inside such a list.
      if ((this.elem instanceof ASTList &&
           this.elem.getParent() instanceof ASTMethodInvocation) ||
           (this.elem instanceof ASTName &&
            this.elem.getParent() instanceof ASTList &&
            this.elem.getParent().getParent() instanceof ASTMethodInvocation) ) {
         return true;
      }
      return false;
   }

   // detect common usage-pattern like
   //
   // paintedItem: function() {
   //   d.loadHelper();
   // }
   protected boolean isFunctionAfterExpr(ASTExpression exp) {
      if (is(exp, QMLParser.STATEMENT_EXPR) &&
          is(((ASTStatementExpression) exp).getStatement(), QMLParser.JS_FUNCTION) ) {
         return true;
      }
      return false;
   }

   protected boolean isErrAfterVar(ASTElement el) {
      if (is(el, QMLParser.ERROR)) {
         // A plain prefix test, so any error text beginning with those three letters matches, for
         // example "variant".
         if (ASTElement.getText(el).startsWith("var")) {
            return true;
         }
      }
      return false;
   }

   // <|> -> isInSharps = true, |<> -> isInSharps = false
   protected boolean isInSharps() {
      // Only applies to an ERROR element. The first '<' at or after its start must lie before the
      // cursor, and the first '>' from the cursor on must lie within the element's stop. For "<>"
      // at 50 with the cursor at 51 it gives true; with the cursor at 50 it gives false.
      if (is(QMLParser.ERROR)) {
         String qtxt = ASTElement.getText(this.elem.getQML());
         int ltIdx = qtxt.indexOf('<', this.elem.getStartCharIndex());
         if (ltIdx > 0 && ltIdx < this.index) {
            int gtIdx = qtxt.indexOf('>', this.index);
            if (gtIdx > 0 && gtIdx <= this.elem.getStopCharIndex()) {
               return true;
            }
         }
      }
      return false;
   }

   protected boolean isLeafErrKeyword(String kw) {
      ASTElement leaf = null;
      String txt = null;
      // The assignments inside the conditions choose the text source while testing. It is the
      // error element itself, a member list's last element when that is an ASTError, or the
      // default property that is an identifier's parent.
      if (is(QMLParser.ERROR) && (leaf = elem) != null ||
          is(QMLParser.QML_MEMBER_LIST) && (leaf = getLastLeaf()) instanceof ASTError ||
          is(QMLParser.QML_IDENTIFIER) && parentIs(QMLParser.QML_MEMBER_DEFAULT_PROPERTY) && (leaf = elem.getParent()) != null) {
         txt = ASTElement.getText(leaf);
      } else
      if (is(QMLParser.QML_MEMBER_LIST) && ((ASTList) elem).isEmpty()) {
         ReadIterable<ASTExtra> extrs = elem.getExtras();
         if (extrs != null && !extrs.isEmpty()) {
            ASTExtra extr = extrs.getFirst();
            if (extr instanceof ASTError) {
               txt = ASTElement.getText(elem);
            }
         }
      } else
      if (is(QMLParser.QML_MEMBER_PROPERTY_VALUE) && (leaf = elem.getParent()) instanceof ASTList) {
         ReadIterable<ASTExtra> extrs = leaf.getExtras();
         if (extrs != null && !extrs.isEmpty()) {
            ASTExtra extr = extrs.getFirst();
            if (extr instanceof ASTError) {
               txt = ASTElement.getText(leaf);
            }
         }
      }
      // Only the first occurrence of kw is checked, and it must stand as a whole word with
      // whitespace or a text boundary on both sides. "readonly x" with kw "readonly" gives true;
      // "xreadonly" finds index 1 after 'x' and gives false.
      int idx, lkw = kw.length();
      if (txt != null && (idx = txt.indexOf(kw)) >= 0 &&
          (idx == 0 || txt.substring(idx - 1, idx).trim().isEmpty()) &&
          (idx + lkw == txt.length() || txt.substring(idx + lkw, idx + lkw + 1).trim().isEmpty())) {
         return true;
      }
      return false;
   }

   /**
    * True when the cursor lies beyond kw and beyond the word that follows it inside the chosen
    * element's text.
    */
   protected boolean isLeafIndexPastKwSp(String kw) {
      ASTElement leaf = getLastLeaf(); //the kw can follow afterwards
      // With nothing ending before the cursor, a parent property or elem itself supplies the text.
      if (leaf == null) {
         leaf = elem.getParent() instanceof ASTQMLProperty ? elem.getParent() : elem;
      }
      if (leaf != null) {
         String txt = ASTElement.getText(leaf);
         int idx = txt.indexOf(kw);
         // kw must occur in the text, and the cursor must lie beyond kw's end. Example: "property
         // int x" at 100, kw "int": 9 + 3 = 12, so the cursor must exceed 112.
         if (idx >= 0 && this.index > leaf.getStartCharIndex() + (idx += kw.length())) {
            String rest = txt.substring(idx).trim();
            int restLen;
            if ((restLen = rest.length()) > 0) {
               // The following word is located by its first occurrence after kw and ends at its
               // first space. Continuing the example: "x" at 13 ends at 14, so the
               // cursor must exceed 114. Nothing after kw gives false.
               int wordEnd = txt.indexOf(rest, idx);
               idx = rest.indexOf(' ');
               if (idx > 0) {
                  wordEnd += idx;
               }
               else {
                  wordEnd += restLen;
               }
               if (this.index > leaf.getStartCharIndex() + wordEnd) {
                  return true;
               }
            }
         }
      }
      return false;
   }
}
