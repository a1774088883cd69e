/*
 * Holds an ordered list of child AST elements (function arguments, parameters, case statements,
 * QML members or imports) and keeps it in step with the document text. The parser type given at
 * construction selects a Kind, which supplies the separator, the opening and closing tokens, and
 * the formatter spacing before, between and after items. When the list has a parser context, add
 * and remove locate an insertion or deletion point from tokens, separators and comments, and apply
 * text edits through the context. They then shift tree positions, reformat the touched range and
 * validate that text and AST agree. Without a context only the in-memory list changes. Function
 * items are also checked for names already used in the list.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IFormatterContext.Space;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment.Position;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Represents a parsed list of items.
 *
 * @param <T> the type of items in this list
 */
public final class ASTList<T extends ASTElement> extends ASTElement implements Iterable<T> {
    /**
     * Newline used as the default prefix and postfix of inserted text, and as the end-of-line
     * marker searched by getTrailingComment.
     */
    private static final String EOL = "\n";

    private final List<T> items;
    /**
     * Names of function items recorded by checkLocalName; a later item whose name is already
     * listed goes into dupFunctions instead.
     */
    private final List<String> localNames = new ArrayList<String>();
    // null if none
    private List<IASTGenFunction> dupFunctions;

    /**
     * Per-kind table: separator is emitted between items, and opening/closing wrap the list in
     * toSource. The three Space values tell the formatter how to lay out text before the first
     * item, between items and after the last. The *Char strings are the tokens searched for in
     * existing text; separatorChar is null for the newline-separated kinds.
     */
    public enum Kind {
        // must preserve EOL as separator
        CASE_STATEMENTS(
                "\n",
                "{\n",
                "\n}\n",
                Space.NEW_LINE,
                Space.KEEP_SEMIC_NEW_LINE,
                Space.KEEP_SEMIC_NEW_LINE_WITH_UNINDENT,
                null,
                "{",
                "}"),
        FUNCTION_ARGUMENTS(
                ",",
                "(",
                ")",
                Space.NONE,  // java style
                Space.SINGLE_SPACE,  // java style
                Space.NONE,
                ",",
                "(",
                ")"),
        PARAMETERS(
                ",",
                "(",
                ")",
                Space.NONE,  // java style
                Space.SINGLE_SPACE,  // java style
                Space.NONE,
                ",",
                "(",
                ")"),
        QML_MEMBERS(
                "\n",  // must preserve separator
                "{\n",
                "\n}\n",
                Space.NEW_LINE,
                Space.OPT_SEMIC_NEW_LINE,  // allows semicolon at the end
                Space.OPT_SEMIC_NEW_LINE_WITH_UNINDENT,
                null,
                "{",
                "}"),
        /**
         * Imports have no enclosing braces, so their opening and closing strings are empty.
         */
        IMPORTS(
                "\n",  // must preserve separator
                "",
                "",
                Space.NONE,
                Space.NEW_LINE,
                Space.NEW_LINE,
                null,
                "",
                "");

        private Kind(String separator, String opening, String closing,
                Space beforeFirstItemSpace,
                Space betweenItemsSpace,
                Space afterLastItemSpace,
                String separatorChar,
                String openingChar,
                String closingChar) {
            this.separator = separator;
            this.opening = opening;
            this.closing = closing;
            this.beforeFirstItemSpace = beforeFirstItemSpace;
            this.betweenItemsSpace = betweenItemsSpace;
            this.afterLastItemSpace = afterLastItemSpace;
            this.separatorChar = separatorChar;
            this.openingChar = openingChar;
            this.closingChar = closingChar;
        }

        /**
         * Turns KEEP_SEMIC_NEW_LINE into OPT_SEMIC_NEW_LINE when the preceding item is a statement
         * that does not allow a semicolon. In this enum only CASE_STATEMENTS uses
         * KEEP_SEMIC_NEW_LINE, so other kinds always get their configured value.
         */
        public Space betweenItemsSpace(ASTElement item) {
            if ((betweenItemsSpace == Space.KEEP_SEMIC_NEW_LINE) &&
                    (item instanceof ASTStatement) &&
                    (!((ASTStatement)item).isSemicolonAllowed())) {
                return Space.OPT_SEMIC_NEW_LINE;  // no semicolon needed
            }
            return betweenItemsSpace;
        }

        /**
         * Same rule for the space after the last item, using the unindenting variants; again only
         * CASE_STATEMENTS is affected.
         */
        public Space afterLastItemSpace(ASTElement item) {
            if ((afterLastItemSpace == Space.KEEP_SEMIC_NEW_LINE_WITH_UNINDENT) &&
                    (item instanceof ASTStatement) &&
                    (!((ASTStatement)item).isSemicolonAllowed())) {
                return Space.OPT_SEMIC_NEW_LINE_WITH_UNINDENT;
            }
            return afterLastItemSpace;
        }

        final String opening;
        final String closing;
        final Space beforeFirstItemSpace;
        private final Space betweenItemsSpace;
        private final Space afterLastItemSpace;
        final String separatorChar;
        final String separator;
        final String openingChar;
        final String closingChar;
    }

    /**
     * Maps the parser token type to its Kind; any other type throws IllegalStateException, so
     * lists must only be built for these five types.
     */
    public Kind getKind() {
        switch (type) {
            case QMLParser.JS_ARGS:
                return Kind.FUNCTION_ARGUMENTS;
            case QMLParser.JS_CASE_LIST:
                return Kind.CASE_STATEMENTS;
            case QMLParser.QML_HEADER_LIST:
                return Kind.IMPORTS;
            case QMLParser.QML_MEMBER_LIST:
                return Kind.QML_MEMBERS;
            case QMLParser.QML_PARAMETER_LIST:
                return Kind.PARAMETERS;
            default:
                throw new IllegalStateException("Invalid type: " + type);
        }
    }

    public boolean isEmpty() {
        assertReadAccess();
        return items.isEmpty();
    }

    public int size() {
        assertReadAccess();
        return items.size();
    }

    public T get(int index) {
        assertReadAccess();
        return items.get(index);
    }

    public int indexOf(T elem) {
        assertReadAccess();
        return items.indexOf(elem);
    }

    /**
     * Throws IndexOutOfBoundsException from the backing list when the list is empty; getLast
     * behaves the same way.
     */
    public T getFirst() {
        assertReadAccess();
        return items.get(0);
    }

    public T getLast() {
        assertReadAccess();
        return items.get(items.size() - 1);
    }

    /**
     * The array is created with the given runtime class so the result really is a T[]; unlike the
     * other readers this does not call assertReadAccess.
     */
    public T[] toArray(Class<T> clazz) {
        @SuppressWarnings("unchecked")
        T[] array = items.toArray((T[]) Array.newInstance(clazz, items.size()));
        return array;
    }

    /**
     * Adds new items to the list.
     *
     * If this method is invoked on a detached list
     * then only the in memory elements get updated. The added elements are
     * formatted.
     *
     * @param index the index to insert items to
     * @param elems the new items to insert
     */
    @SuppressWarnings("unchecked")
    public void add(int index, T... elems) {
        int len;

        // Null or empty varargs return early, which also ensures elems[len - 1] below exists.
        if ((elems == null) || (0 >= (len = elems.length))) {
            return;
        }
        if (ctx != null) {
            ctx.assertWriteAccess();

            // startIndex and stopIndex bound the text later scanned for an existing newline or
            // separator that would make prefix or postfix redundant; -1 disables that scan.
            String prefix = EOL;
            String postfix = EOL;
            final Kind kind = getKind();
            int startIndex = -1;
            int stopIndex = -1;
            int pos;  // the position to put the code to

            // In an empty list the text goes right after the opening token, and the scan for an
            // existing newline runs up to the closing token.
            if (items.isEmpty()) {
                // put before the closing brace and after the opening brace {...}
                pos = getOpeningCharIndex();
                stopIndex = getClosingCharIndex();

            } else if (index == 0) {
                // put before the first item
                pos = getOpeningCharIndex();
                // Inserting at the front ends the new text with the kind's separator, so it stays
                // apart from the old first item.
                postfix = kind.separator;
                stopIndex = items.get(0).getStartCharIndex();

            } else if (index < items.size()) {
                // For comma lists the +1 steps past the one-character comma found between the
                // neighbouring items. Newline-separated kinds insert before the furthest comment
                // attached to the item, so that comment stays with the item it precedes.
                if (kind.separatorChar != null) {
                    // insert right after the separator preceding the item
                    pos = getTokenStartIndex(kind.separatorChar, items.get(index - 1).getStopCharIndex(),
                            items.get(index).getStartCharIndex()) + 1;
                } else {
                    // put before the comments for items.get(index) if any
                    ASTElement element = items.get(index);
                    ASTComment comment = ASTUtils.findFurthestCommentForElement(element);
                    if (comment == null) {
                        pos = items.get(index).getStartCharIndex();
                    } else {
                        pos = comment.getStartCharIndex();
                    }
                }

                // The gap from the previous item's end to pos is scanned below for a newline,
                // which would make the leading newline unnecessary.
                postfix = kind.separator;
                startIndex = items.get(index - 1).getStopCharIndex();
                stopIndex = items.get(index).getStartCharIndex();

            } else {
                // insert after the trailing comment of the last item, if any
                T last = getLast();
                // Appending goes after a comment on the same line as the last item, so that
                // comment stays with the old last item; the separator becomes the prefix.
                ASTExtra tc = getTrailingComment(last);
                pos = tc != null ? tc.getStopCharIndex() : last.getStopCharIndex();
                // add after the last item
                prefix = kind.separator;
                stopIndex = getClosingCharIndex();
            }
            String text = ctx.getText();

            // ok, add/remove EOL
            if (pos == 0) {
                // Text at the very start of the document gets no leading newline.
                prefix = "";
            } else if (startIndex != -1 && EOL.equals(prefix) &&
                       ASTUtils.indexOf(text, prefix, startIndex, pos) != -1) {
                // The leading newline is dropped when a newline already lies between the previous
                // item's end and pos.
                prefix = "";
            }

            // Only evaluated while prefix is still a newline. For example, appending to a comma
            // list sets prefix to ",", so this check is skipped and the trailing newline is kept.
            if (stopIndex != -1 && EOL.equals(prefix) &&
                ASTUtils.indexOf(text, postfix, pos, stopIndex) != -1) {
                postfix = "";
            }

            List<DocumentEdit> edits = new ArrayList<DocumentEdit>(1);
            // The builder starts at pos, so offsets recorded while rendering are document offsets.
            SourceBuilder sb = new SourceBuilder(pos);
            sb.append(prefix);

            // All but the last element are followed by the separator; the last gets the postfix.
            // Integrity is checked before each element is rendered.
            for (int i = 0; i < len - 1; ++i) {
                elems[i].checkWriteAccessIntegrity();
                elems[i].toSource(ctx, sb);
                sb.append(kind.separator);
            }
            {
                elems[len - 1].checkWriteAccessIntegrity();
                elems[len - 1].toSource(ctx, sb);
                sb.append(postfix);
            }
            // One zero-length insertion edit carries the whole rendered text.
            edits.add(new DocumentEdit(pos, 0, sb.getSource()));
            ctx.applyEdits(edits, null, ASTUtils.toPackedList(elems));
            ASTQML root = getQML();
            // Existing tree positions are adjusted for the inserted text before the new elements
            // join the list.
            ASTUtils.shiftPositions(root, this, -1, edits);
            for (T elem : elems) {
                elem.setParent(this);
                // Incrementing index keeps the elements in their given order; function names are
                // recorded for duplicate detection.
                items.add(index++, elem);
                checkLocalName(elem);
            }
            // Only the inserted range is reformatted, then the context checks that text and AST
            // still agree.
            ASTUtils.format(root, TextRange.forOffsetLength(sb.getOffset(), sb.getLength()));
            ctx.validateTextInSyncWithAST();
        } else {
            // Detached path: only parent links and list order change; names are not recorded here.
            for (T elem : elems) {
                elem.setParent(this);
                items.add(index++, elem);
            }
        }
    }

    /**
     * See {@link #add(int, ASTElement...)}.
     */
    public void add(@SuppressWarnings("unchecked") T... elem) {
        // Appending is add at the current size, which takes the after-last-item branch when the
        // list is not empty.
        add(items.size(), elem);
    }

    public T remove(int index) {
        T elem;

        if (ctx != null) {
            ctx.assertWriteAccess();

            // The edits delete the element's own character span and, in a comma list, the
            // separator before it (after it for the first item). Its identities are reported as
            // removed.
            elem = items.remove(index);
            elem.detach();
            List<DocumentEdit> edits = new ArrayList<DocumentEdit>(2);
            int from = elem.getStartCharIndex();
            int to = elem.getStopCharIndex();
            String sep = getKind().separatorChar;
            // items no longer contains the element here. For index > 0 the separator is searched
            // between the previous item and the removed one; for index 0 it is searched between
            // the removed item and the new first item. Example: removing b from "(a, b, c)"
            // deletes the comma after a and b's span, and leaves the space for the formatter.
            int sepIndex = (sep == null || items.isEmpty()) ? -1 : (index > 0)
                    ? getTokenStartIndex(sep, items.get(index - 1).getStopCharIndex(), from)
                    : getTokenStartIndex(sep, to, items.get(0).getStartCharIndex());
            // A preceding separator is added before the span edit and a following one after it, so
            // edits stay in ascending offset order.
            if (sepIndex != -1 && sepIndex < from) {
                edits.add(new DocumentEdit(sepIndex, sep.length(), ""));
            }
            edits.add(new DocumentEdit(
                    from,
                    to - from,
                    ""));
            if (sepIndex >= to) {
                edits.add(new DocumentEdit(sepIndex, sep.length(), ""));
            }
            // The removed subtree's identities are reported to the context as removed.
            ctx.applyEdits(edits, ASTUtils.collectAllIdentities(elem), null);
            ASTQML root = getQML();
            ASTUtils.shiftPositions(root, this, -1, edits);
            // The whole list is reformatted because whitespace around the deleted text may now be
            // wrong.
            ASTUtils.format(root, TextRange.forASTElement(this));
            ctx.validateTextInSyncWithAST();
        } else {
            // Detached path: the list and parent link change, with no text edit.
            elem = items.remove(index);
            elem.detach();
        }
        return elem;
    }

    /**
     * Returns false when the element is not in the list; after a removal the root's bounds are
     * checked.
     */
    public boolean remove(T elem) {
        assertWriteAccess();

        int index;

        if ((index = items.indexOf(elem)) != -1) {
            remove(index);
            getQML().checkBounds();
            return true;
        }
        return false;
    }

    /*
     * Doesn't include preceeding comments.
     */
    private int getOpeningCharIndex() {
        // Returns the offset just past the opening token inside this list's span, or the list
        // start when the token is not found.
        String ch = getKind().openingChar;
        int index = getTokenStartIndex(ch, getStartCharIndex(), getStopCharIndex());
        return index != -1 ? index + ch.length(): getStartCharIndex();
    }

    /**
     * Searches for the last occurrence, so closing braces inside nested items, which come earlier,
     * are not matched.
     */
    private int getClosingCharIndex() {
        String ch = getKind().closingChar;
        int index = ASTUtils.lastIndexOf(getContext().getText(), ch,
                getStartCharIndex(), getStopCharIndex());
        return index != -1 ? index: getStopCharIndex();
    }

    @Override
    public final boolean accept(final ASTVisitor visitor) {
        // Returning true means the visit was aborted; SKIP returns false without visiting
        // children.
        assertReadAccess();

        switch (visitor.visit(this)) {
        case SKIP:
            return false;
        case ABORT:
            return true;
        }
        // Error nodes are visited interleaved with items; acceptErrors returns the next error
        // position, or a negative value when the visitor aborted.
        int errorIndex = 0;

        for (final T item : items) {
            errorIndex = acceptErrors(visitor, item, errorIndex);
            if ((errorIndex < 0) || item.accept(visitor)) {
                return true;
            }
        }
        // Visits errors left after the last item before leaving this node.
        if (acceptErrors(visitor, null, errorIndex) < 0) {
            return true;
        }
        if (visitor.leave(this) == ASTVisitor.State.ABORT) {
            return true;
        }
        return false;
    }

    @Override
    public Iterator<T> iterator() {
        // The iterator reads the live list; removal through it is not supported.
        return new Itr();
    }

    @Override
    public ASTList<T> duplicate() {
        // Deep copy: every item is duplicated and re-parented to the new list.
        return new ASTList<T>(this);
    }

    ASTList(final IQMLParserContext context, final int type) {
        super(context, type);
        items = new ArrayList<T>();
    }

    ASTList(final IQMLParserContext context, final int type, final int size) {
        super(context, type);
        items = new ArrayList<T>(size);
    }

    /**
     * Creates a duplicate.
     *
     * @param list the list to clone
     */
    private ASTList(final ASTList<T> list) {
        // Only items are copied; localNames and dupFunctions of the source are not carried over.
        super(list);
        items = new ArrayList<T>(list.items.size());
        for (T item: list.items) {
            @SuppressWarnings("unchecked")
            T dup = (T) item.duplicate();
            dup.setParent(this);
            items.add(dup);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    ASTElement appendChild(final Object obj) {
        // Used while building from the parse result; the converted child is appended and its
        // function name recorded.
        T child = (T) processChild(obj, this);
        items.add(child);
        checkLocalName(child);
        return child;
    }

    @Override
    protected void integrityCheck(final boolean isStrict) {
        super.integrityCheck(isStrict);
        // test that parsed tree matches the kind
        check(getKind());
    }

    @Override
    protected int getRelativeChildIndex() {
        // Imports report relative child index 0; other kinds use the inherited rule.
        if (getKind() == Kind.IMPORTS) {
            return 0;
        }
        return super.getRelativeChildIndex();
    }

    @Override
    protected final void implAddExtra(ASTExtra child) {
        super.implAddExtra(child);
        if (ASTElement.isComment(child)) {
            String sep = getKind().separator;
            // Every kind here has a one-character separator, either "," or "\n", so comments are
            // classified by scanning backward from just before the comment through whitespace.
            if (sep != null && sep.length() == 1) {
                char separator = sep.charAt(0);
                ASTComment comment = (ASTComment) child;
                int start;
                int i;
                if ((ctx != null) && ((start = getStartCharIndex()) > 0) &&
                        ((i = child.getStartCharIndex()) > 0)) {
                    String txt = ctx.getText();
                    char ch;
                    while (--i > start) {
                        ch = txt.charAt(i);
                        if (ch == separator) {
                            comment.setPosition(Position.AFTER_SEPARATOR);
                            return;
                        }
                        if (ch > ' ') {
                            break;
                        }
                    }
                }
                // Also reached when the list is detached or either start offset is zero.
                comment.setPosition(Position.BEFORE_SEPARATOR);
            }
        }
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        startToSource(ctx, sb);

        Kind kind = getKind();
        sb.append(kind.opening);

        String sep = "";
        for (T item : this) {
            // Comments placed before the separator are emitted ahead of it, so they stay on the
            // previous item's side; the first item gets an empty separator.
            sb.appendComments(item, Position.BEFORE_SEPARATOR);
            sb.append(sep);
            item.toSource(ctx, sb);
            sep = kind.separator;
        }
        sb.appendRemainingComments(this);
        sb.append(kind.closing);
        // The stop index is taken after trimming, so trailing whitespace is not part of the list.
        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected final boolean matches(final ASTElement element) {
        return element instanceof ASTList;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final void merge(final ASTElement element) {
        // A non-list element merges as null; mergeList then pairs this list's items with the old
        // ones.
        ASTList<T> old = matches(element) ? (ASTList<T>) element : null;

        mergeIdentity(old);
        ASTUtils.mergeList(items, (old != null) ? old.items : null);
    }

    @Override
    protected final void format(final IFormatterContext fc) {
        Kind kind = getKind();
        // List contents are formatted one indent level deeper.
        fc.incrementIndent();
        if (!isEmpty()) {
            for (int i = 0; i < size(); i++) {
                ASTElement item = get(i);
                // The space between the opening token and the first item uses
                // beforeFirstItemSpace; the list start is used when no opening token is found.
                if (i == 0) {
                    // space between the opening token and the first item
                    int leftBraceStartIndex = getTokenStartIndex(kind.openingChar,
                            getStartCharIndex(), item.getStartCharIndex());
                    int afterLeftBraceIndex = leftBraceStartIndex != -1 ?
                            leftBraceStartIndex + kind.openingChar.length() : getStartCharIndex();
                    fc.resolve(afterLeftBraceIndex, item.getStartCharIndex(),
                            kind.beforeFirstItemSpace);
                } else {
                    ASTElement previousItem = get(i - 1);
                    int spaceStartIndex = previousItem.getStopCharIndex();
                    int spaceStopIndex = item.getStartCharIndex();
                    // Comma lists get no space before the comma and the kind's between-items space
                    // after it. For example, FUNCTION_ARGUMENTS turns "a ,b" into "a, b".
                    if (kind.separatorChar != null) {
                        int separatorIndex = getTokenStartIndex(kind.separatorChar, spaceStartIndex, spaceStopIndex);
                        if (separatorIndex != -1) {
                            // no space before the separator
                            fc.resolve(spaceStartIndex, separatorIndex, Space.NONE);
                            fc.resolve(separatorIndex + kind.separatorChar.length(), spaceStopIndex,
                                    kind.betweenItemsSpace(previousItem));
                        } else {
                            fc.resolve(spaceStartIndex, spaceStopIndex, kind.betweenItemsSpace(previousItem));
                        }
                    } else {
                        fc.resolve(spaceStartIndex, spaceStopIndex, kind.betweenItemsSpace(previousItem));
                    }
                }
                fc.resolve(item);
            }
            // The space from the last item to the closing token, or to the list end, uses the
            // possibly relaxed after-last-item space.
            ASTElement last = getLast();
            int lastItemStopIndex = last.getStopCharIndex();
            int rightBraceStartIndex = getTokenStartIndex(kind.closingChar,
                    lastItemStopIndex, getStopCharIndex());
            fc.resolve(lastItemStopIndex,
                    rightBraceStartIndex != -1 ? rightBraceStartIndex : getStopCharIndex(),
                    kind.afterLastItemSpace(last));
        } else {
            // An empty list formats the gap between its opening and closing tokens with the raw
            // afterLastItemSpace, since there is no item to relax it.
            int leftBraceStartIndex = getTokenStartIndex(kind.openingChar,
                    getStartCharIndex(), getStopCharIndex());
            int afterLeftBraceIndex = leftBraceStartIndex != -1 ?
                    leftBraceStartIndex + kind.openingChar.length() : getStartCharIndex();
            int rightBraceStartIndex = getTokenStartIndex(kind.closingChar,
                    afterLeftBraceIndex, getStopCharIndex());
            fc.resolve(afterLeftBraceIndex,
                    rightBraceStartIndex != -1 ? rightBraceStartIndex : getStopCharIndex(),
                    kind.afterLastItemSpace);
        }
        fc.decrementIndent();
    }

    /**
     * The implAdd and implSet methods change the list and parent link only; they emit no text
     * edits and record no names.
     */
    void implAdd(T elem) {
        items.add(elem);
        elem.setParent(this);
    }

    void implAdd(int index, T elem) {
        items.add(index, elem);
        elem.setParent(this);
    }

    void implSet(int index, T elem) {
        items.set(index, elem);
        elem.setParent(this);
    }

    protected int getOpeningTokenIndex() {
        // The opening token is searched from the list start; getClosingTokenIndex searches from
        // the last character.
        return getSafeIndex(getStartCharIndex(), getKind().openingChar);
    }

    /**
     * Returns the index just after the opening token, or the start index
     * if no opening token is found.
     */
    public int getSafeAfterOpeningTokenIndex() {
        int startCharIndex = getStartCharIndex();
        String openingChar = getKind().openingChar;
        int safeIndex = getSafeIndex(startCharIndex, openingChar);
        // A negative safe index means the token was not found, so the start index is returned.
        return safeIndex >= 0 ? safeIndex + openingChar.length(): startCharIndex;
    }

    protected int getClosingTokenIndex() {
        return getSafeIndex(getStopCharIndex() - 1, getKind().closingChar);
    }

    // returns false if the name already exists
    private boolean addLocalName(final String name) {
        // Null or empty names are not stored and never count as duplicates.
        if ((name != null) && !name.isEmpty()) {
            if (localNames.contains(name)) {
                return false;
            }
            localNames.add(name);
        }
        return true;
    }

    private void checkLocalName(final T elem) {
        ASTSimpleName name;

        // Only later items reusing a recorded name are listed. For example, functions f, g, f put
        // only the third into dupFunctions.
        if ((elem instanceof IASTGenFunction) &&
            ((name = ((IASTGenFunction ) elem).getName()) != null) &&
            !addLocalName(name.getID())) {
            if (dupFunctions == null) {
                dupFunctions = new ArrayList<IASTGenFunction>();
            }
            dupFunctions.add((IASTGenFunction ) elem);
        }
    }

    /**
     * Matches by equals on the recorded duplicates; false when no duplicates were found.
     */
    public boolean hasDupFunction(final IASTGenFunction f) {
        if ((dupFunctions != null) && dupFunctions.contains(f)) {
            return true;
        }
        return false;
    }

    private ASTExtra getTrailingComment(T item) {
        int from;
        int eolIndex;
        // Returns null when there are no extras, no newline follows the item within the list, or
        // no comment starts between the item's end and that newline.
        ASTExtra lastExtra = null;

        // A trailing comment must start at or after the item's stop and before the first newline after
        // it. The loop stops at the first comment past that newline, so it relies on
        // extras being in text order.
        if ((extras != null) &&
            ((eolIndex = ASTUtils.indexOf(ctx.getText(), EOL, item.getStopCharIndex(),
                    getStopCharIndex())) != -1)) {
            // only comments after the item count
            from = item.getStopCharIndex();
            for (ASTExtra ex : extras) {
                if (!ASTElement.isComment(ex)) {
                    continue;
                }
                if (ex.getStartCharIndex() < eolIndex) {
                    // keep the last one on the same line
                    if (ex.getStartCharIndex() >= from) {
                        lastExtra = ex;
                    }
                    continue;
                }
                break;
            }
        }
        return lastExtra;
    }

    /**
     * The cursor indexes the backing list directly; next past the end turns
     * IndexOutOfBoundsException into NoSuchElementException.
     */
    private class Itr implements Iterator<T> {
        private int cursor = 0;

        @Override
        public boolean hasNext() {
            if (cursor != items.size()) {
                return true;
            }
            return false;
        }

        @Override
        public T next() {
            try {
                return items.get(cursor++);
            } catch(IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
