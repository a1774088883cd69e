package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.IIndentCallBack;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.ParserTextUtils;
import com.brarovia.tad.tools.qml.parser.QMLParserUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of utilities for {@link ASTElement} and related classes.
 */
public final class ASTUtils
{
    public static final Pattern Block_Comment_Head_Patternp = Pattern.compile("\\/\\*+(.*)");
    public static final Pattern Block_Comment_End_Patternp = Pattern.compile("(.*?)?(\\*+\\/)$");
    public static final Pattern Block_Comment_Body_Patternp = Pattern.compile("\\**(.*)");
    public static final String PROPERTY_ID = "id";
    static final String[] CLOSE_TOKEN = {"}", ")", "]"};
    private static final String LF = "\n";
    
    private ASTUtils()
    {
    }

    /**
     * The <code>ASTElementDecorator</code> interface represents objects that add additional text to the XML dump.
     */
    public interface ASTElementDecorator
    {
        /**
         * @param elem
         *            the current element being processed in dump, never <code>null</code>
         * @return an additional text that should be added to XML attributes, or <code>null</code>
         */
        String getAdditionalText(ASTElement elem);
    }

    /**
     * Returns depth of <code>elem</code> in the AST tree, not counting import lists.
     */
    public static int getDepth(ASTElement elem)
    {
        int depth = 0;
        ASTElement e = elem;
        ASTElement next;
        while ((next = e.getParent()) != null) {
            e = next;
            if (e.getType() != QMLParser.QML_HEADER_LIST) {
                depth++;
            }
        }
        return depth;
    }

    public static String toXML(final ASTElement elem)
    {
        return toXML(elem, false, null);
    }

    /**
     * Generates pseudo-XML dump of the parse tree represented by <code>elem</code>
     * 
     * @param elem
     *            a node of parse tree
     * @param showImports
     *            dump import list only if <code>true</code>
     * @param decorator
     *            an additional decorator that help post-process XML element, or <code>null</code>
     * @return an XML string representing the parse tree, never <code>null</code>
     */
    public static String toXML(final ASTElement elem, final boolean showImports, final ASTElementDecorator decorator)
    {
        final StringBuilder sb = new StringBuilder();
        final int[] lastDepth = new int[1];
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<ASTRoot>\n");
        elem.accept(new ASTVisitor.Adapter()
        {
            @Override
            public State visit(ASTElement child)
            {
                if (!showImports && child.getType() == QMLParser.QML_HEADER_LIST) {
                    // skipping imports
                    return State.CONTINUE;
                }
                // appending child representation
                int depth = ASTUtils.getDepth(child) + 1;
                while (depth <= lastDepth[0]) {
                    ASTUtils.indent(sb, lastDepth[0]--);
                    sb.append("</AST>\n");
                }
                lastDepth[0] = depth;
                ASTUtils.indent(sb, depth);
                sb.append("<AST class=\"");
                sb.append(child.getClass().getSimpleName());
                String value = child.getValueAsString();
                if (value != null && !ASTElement.isComment(child)) {
                    sb.append("\" value=\"");
                    sb.append(escapeQuotes(value));
                }
                sb.append("\" start=\"");
                sb.append(child.getStartCharIndex());
                sb.append("\" stop=\"");
                sb.append(child.getStopCharIndex());
                sb.append("\"");
                String type = null;
                switch (child.getType()) {
                case QMLParser.SingleLineComment:
                    type = "single";
                    break;

                case QMLParser.MultiLineComment:
                    type = "multi";
                }
                if (type != null) {
                    sb.append(" type=\"");
                    sb.append(type);
                    sb.append("\"");
                }
                String err = null;
                if (child.hasError()) {
                    err = "elem";
                }
                if (child.hasSubtreeError()) {
                    err = err == null ? "tree" : err + ",tree";
                }
                if (err != null) {
                    sb.append(" err=\"");
                    sb.append(err);
                    sb.append("\"");
                }
                if (decorator != null) {
                    String txt = decorator.getAdditionalText(child);
                    if (txt != null) {
                        sb.append(txt);
                    }
                }
                sb.append(">\n");
                return State.CONTINUE;
            }
        });
        // closing remaining tags
        while (1 <= lastDepth[0]) {
            indent(sb, lastDepth[0]--);
            sb.append("</AST>\n");
        }
        sb.append("</ASTRoot>\n");
        return sb.toString();
    }

    public static ASTQML dummyQMLParse(String text)
    {
        try {
            return QMLParserUtil.parse(new ArrayList<ASTParserError>(), createStringParserContext(text));
        }
        catch (Exception e) {
            return null;
        }
    }

    public static void integrityCheck(final ASTElement qml, final boolean isStrict)
    {
        qml.accept(new ASTVisitor.Adapter()
        {
            @Override
            public final State visit(ASTElement child)
            {
                child.integrityCheck(isStrict);
                return State.CONTINUE;
            }
        });
    }

    private static String escapeQuotes(String value)
    {
        int i = value.indexOf('"');
        if (i == -1) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < value.length(); j++) {
            char ch = value.charAt(j);
            if (ch == '"') {
                sb.append("&quot;");
            }
            else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static void indent(StringBuilder sb, int count)
    {
        for (int i = 0; i < count; i++) {
            sb.append("    ");
        }
    }
	/**
	 * Collects all appropriate dump tokens
	 */
	public static List<String> collectDumpTokens(ASTElement root)
	{
		final List<String> tokens = new ArrayList<String>();
		root.accept(new ASTVisitor.Adapter() {
			public State visit(ASTElement elem)
			{
				boolean hasDumpTokens = elem.appendDumpTokens(this, tokens);
				return hasDumpTokens ? State.SKIP : State.CONTINUE;
			}
		});
		return tokens;
	}

    public static <T> boolean equals(T t1, T t2)
    {
    	return (t1 != null) ? t1.equals(t2) : t2 == null;
    }

    static boolean matches(ASTElement newElement, ASTElement oldElement)
    {
    	return (newElement != null) ? newElement.matches(oldElement) : oldElement == null;
    }

    @SuppressWarnings("unchecked")
	static <T extends ASTElement> void mergeElement(T newElement, T oldElement)
    {
        if (newElement != null)
            newElement.merge(oldElement);
    }

    @SuppressWarnings("unchecked")
	static <T extends ASTElement> void mergeList(List<T> newList, List<T> originalOldList)
    {
        List<T> oldList = originalOldList != null ? new ArrayList<T>(originalOldList) : null;
        if (newList != null) {
            for (T element : newList) {
                T found = null;
                if (oldList != null) {
                    for (T old : oldList) {
                        if (element.matches(old)) {
                            oldList.remove(old);
                            found = old;
                            break;
                        }
                    }
                }
                element.merge(found);
            }
        }
    }
	/**
	 * Performs code formatting on <code>qml</code>
	 * @param qml an ASTQML
	 * @param textRange a TextRange representing the region to format;
	 *        if null, formatting performed on entire document
	 */
	public static void format(ASTQML qml, TextRange textRange)
	{
		if (qml == null)
			return;
		IQMLParserContext context = qml.getContext();
		context.assertWriteAccess();
		String text = context.getText();
		if (text == null)
			return;
		try {
			FormatterContext fc = new FormatterContext(context, qml);
			qml.format(fc);
			fc.filter(textRange);
			context.applyEdits(fc.getEdits(), null, null);
			shiftPositions(qml, fc.getEdits());
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns list of edits by performing code formatting on <code>qml</code>
	 * @param qml an ASTQML
	 * @param textRange a TextRange representing the region to format;
	 *        if null, formatting performed on entire document
	 * @return array of edits represents the code formatting changes
	 */
	public static List<DocumentEdit> getFormatEdits(ASTQML qml, TextRange textRange)
	{
		if (qml == null)
			return null;
		IQMLParserContext context = qml.getContext();
		context.assertWriteAccess();
		String text = context.getText();
		if (text == null)
			return null;
		try {
			FormatterContext fc = new FormatterContext(context, qml);
			qml.format(fc);
			fc.filter(textRange);
			return fc.getEdits();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	/**
	 * Returns list of edits by performing indentation formatting on <code>text</code>
	 * @param context IQMLParserContext context
	 * @param qml an ASTQML
	 * @param callbck IIndentCallBack callback methods
	 * @param textRange a TextRange representing the region to format;
	 *        if null, formatting performed on line where caret or at line of indentation
	 * @return array of edits represents the indentation formatting changes
	 */
	public static List<DocumentEdit> getIndentEdits(IQMLParserContext context, ASTQML qml, IIndentCallBack callbck, TextRange textRange)
	{
		if (qml == null)
			return null;
		String text = context.getText();
		if (text == null)
			return null;
		try {
			FormatterContext fc = new FormatterContext(context, qml);
			int tabLength = fc.getTabLength();
			if (callbck.isDocumentExists()) {
				String docText = callbck.getDocumentText();
				List<DocumentEdit> iEdits = new ArrayList<DocumentEdit>();
				DocumentEdit docEdit = null;
				int curPos, cLineStart = 0, cLineEnd = 0, cWSlen = 0, cTextStart = 0,
					pLineStart = 0, pWSlen = 0, pTextStart = 0, pLineEnd = 0, pWSnoTabLen = 0, 
					countTabs = 0;
				ASTElement element = null;
				int currElmtStart = 0, elmtLineStart = 0, elmtWSlen = 0, elmtWSnoTabLen = 0;
				Map<Integer, Integer> lineWSnoTabLenMap = new HashMap<Integer, Integer>();
				if (textRange == null || textRange.getLength() == 0) {
					curPos = callbck.getCurrentCursorPos();
					cLineStart = callbck.findLineStartOffset(curPos);
					cTextStart = findFirstNonWSExcludeDelimeters(docText, cLineStart, docText.length());
					cWSlen = callbck.findWhiteSpaceLength(cLineStart, cTextStart);
					if (cLineStart > 0)
						pLineEnd = cLineStart - 1;
					pLineStart = callbck.findLineStartOffset(pLineEnd);
					pWSlen = callbck.findWhiteSpaceLength(pLineStart, pLineEnd);
					countTabs = callbck.countTabsInDocument(pLineStart, pLineStart + pWSlen);
					pWSnoTabLen = pWSlen + (tabLength * countTabs) - countTabs;
					if (qml != null) {
						element = getElementAtIndex(qml, cTextStart);
						if (element == null)
							return null;
						currElmtStart = element.getStartCharIndex();
						elmtLineStart = callbck.findLineStartOffset(currElmtStart);
						elmtWSlen = callbck.findWhiteSpaceLength(elmtLineStart, currElmtStart);
						//we've to include tab spaces
						countTabs = callbck.countTabsInDocument(elmtLineStart, elmtLineStart + elmtWSlen);
						elmtWSnoTabLen = elmtWSlen + (tabLength * countTabs) - countTabs;
					}
					pTextStart = findFirstNonWSExcludeDelimeters(docText, pLineStart, docText.length());
					docEdit = indentHelper(lineWSnoTabLenMap, curPos, cLineStart, cWSlen, cTextStart, 
											pLineStart, pTextStart, docText, pWSlen, pWSnoTabLen, 
											countTabs, element, elmtWSnoTabLen, callbck, qml, fc);
					if (docEdit != null && !iEdits.contains(docEdit) && isEditChangeTxt(docEdit, docText)) {
						iEdits.add(docEdit);
					}
					return iEdits;
				}
				else {
					curPos = textRange.getOffset();
					int end = Math.min(docText.length(), curPos + textRange.getLength());
					if (end == callbck.findLineStartOffset(end))
						end--;
					int[] currDelimIndex = callbck.getCurrentDelimiterIndex(docText, end);
					end = calcLineEnd(currDelimIndex, end);
					cLineStart = callbck.findLineStartOffset(curPos);
					cTextStart = findFirstNonWSExcludeDelimeters(docText, cLineStart, end);
					currDelimIndex = callbck.getCurrentDelimiterIndex(docText, cTextStart);
					if (currDelimIndex[0] < 0)
						return null;
					//that's a empty new line. So activate indentHelper() from here and not from the prev line
					int[] checkEmptyNLindex = callbck.getCurrentDelimiterIndex(docText, cLineStart);
					if (checkEmptyNLindex[0] >= 0 && checkEmptyNLindex[0] < currDelimIndex[0]) {
						cLineEnd = calcLineEnd(checkEmptyNLindex, end);
						cWSlen = callbck.findWhiteSpaceLength(cLineStart, cLineEnd);
					}
					else {
						cLineEnd = calcLineEnd(currDelimIndex, end);
						cWSlen = callbck.findWhiteSpaceLength(cLineStart, cTextStart);
					}
					if (cLineStart > 0)
						pLineEnd = cLineStart - 1;
					pLineStart = callbck.findLineStartOffset(pLineEnd);
					pWSlen = callbck.findWhiteSpaceLength(pLineStart, pLineEnd);
					//we've to include tab spaces
					countTabs = callbck.countTabsInDocument(pLineStart, pLineStart + pWSlen);
					pWSnoTabLen = pWSlen + (tabLength * countTabs) - countTabs;
					if (qml != null) {
						element = getElementAtIndex(qml, cTextStart);
						if (element == null)
							return null;
						currElmtStart = element.getStartCharIndex();
						elmtLineStart = callbck.findLineStartOffset(currElmtStart);
						elmtWSlen = callbck.findWhiteSpaceLength(elmtLineStart, currElmtStart);
						countTabs = callbck.countTabsInDocument(elmtLineStart, elmtLineStart + elmtWSlen);
						elmtWSnoTabLen = elmtWSlen + (tabLength * countTabs) - countTabs;
					}
					while (cLineStart < end && cLineEnd <= end + 1) {
						pTextStart = findFirstNonWSExcludeDelimeters(docText, pLineStart, docText.length());
						docEdit = indentHelper(lineWSnoTabLenMap, curPos, cLineStart, cWSlen, cTextStart, 
												pLineStart, pTextStart, docText, pWSlen, pWSnoTabLen, 
												countTabs, element, elmtWSnoTabLen, callbck, qml, fc);
						if (docEdit != null && !iEdits.contains(docEdit) && isEditChangeTxt(docEdit, docText))
							iEdits.add(docEdit);
						if (currDelimIndex[0] < 0) // the last line has no delimiter
							break;
						cLineStart = Math.min(end, callbck.findLineStartOffset(cLineEnd));
						cTextStart = findFirstNonWSExcludeDelimeters(docText, cLineStart, end);
						currDelimIndex = callbck.getCurrentDelimiterIndex(docText, cLineEnd);
						if (cLineStart > 0)
							pLineEnd = cLineStart - 1;
						
						if (docEdit != null) {
							int editNewLineCount = countNewLineChars(docEdit.getText(), 0, docEdit.getText().length());
							if(editNewLineCount>0) {
								pWSnoTabLen = fc.countSpacesAndTabs(docEdit.getText()) - 1;
							}
							else {
								pWSnoTabLen = fc.countSpacesAndTabs(docEdit.getText());
							}
						}
						pLineStart = callbck.findLineStartOffset(pLineEnd);
						lineWSnoTabLenMap.put(pLineStart, pWSnoTabLen); //setting the previous line spaces count
						
						pWSlen = callbck.findWhiteSpaceLength(pLineStart, pLineEnd);
						
						checkEmptyNLindex = callbck.getCurrentDelimiterIndex(docText, cLineStart);
						if (checkEmptyNLindex[0] >= 0 && checkEmptyNLindex[0] < currDelimIndex[0]) {
							cLineEnd = calcLineEnd(checkEmptyNLindex, end);
							cWSlen = callbck.findWhiteSpaceLength(cLineStart, cLineEnd);
						}
						else {
							if (currDelimIndex[0] < 0) {
								cLineEnd = cLineStart + docText.substring(cLineStart).length();
								cWSlen = callbck.findWhiteSpaceLength(cLineStart, cLineEnd);
							}
							element = getElementAtIndex(qml, cTextStart);
							if (element == null) {
								cLineEnd = calcLineEnd(currDelimIndex, end);
								cWSlen = callbck.findWhiteSpaceLength(cLineStart, cTextStart);
								continue;
							}
							currElmtStart = element.getStartCharIndex();
							elmtLineStart = callbck.findLineStartOffset(currElmtStart);
							//we have to check in the indented map whether the given element's
							//line exists in that
							DocumentEdit d = null;
							for (DocumentEdit dEdit : iEdits) {
								if (dEdit.getOffset() == elmtLineStart) {
									d = dEdit;
									break;
								}
							}
							if (d != null) {
								elmtWSlen = d.getText().length();
								elmtWSnoTabLen = fc.countSpacesAndTabs(d.getText());
							}
							else {
								elmtWSlen = callbck.findWhiteSpaceLength(elmtLineStart, currElmtStart);
								countTabs = callbck.countTabsInDocument(elmtLineStart, elmtLineStart + elmtWSlen);
								elmtWSnoTabLen = elmtWSlen + (tabLength * countTabs) - countTabs;
							}
							cLineEnd = calcLineEnd(currDelimIndex, end);
							cWSlen = callbck.findWhiteSpaceLength(cLineStart, cTextStart);
						}
						
					} // while end
					return iEdits;
				} // else end
			} // isDocumentExists
		} // try end
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return null;
	}
	
	/**
	 * Formats indent on <code>qml</code>
	 * @param qml an ASTQML
	 * @param callbck callback API to get data from the parser client
	 * @param textRange a TextRange representing the region to format;
	 *        if null, formatting performed on line where caret
	 */
	public static void indent(ASTQML qml, IIndentCallBack callbck, TextRange textRange)
	{
		IQMLParserContext context = qml.getContext();
		context.assertWriteAccess();
		List<DocumentEdit> iEdits = getIndentEdits(context, qml, callbck, textRange);
		if (iEdits != null) {
			context.applyEdits(iEdits, null, null);
			shiftPositions(qml, iEdits);
		}
	}

	private static int calcLineEnd(int[] currDelimIndex, int end)
	{
		return (currDelimIndex[1] >= 0) ? currDelimIndex[0] + ParserTextUtils.DELIMITERS[currDelimIndex[1]].length() : end + 1;
	}

	/**
	 * Returns a document edit that sets the indentation of the current line, or <code>null</code>
	 */
	private static DocumentEdit indentHelper(Map<Integer, Integer> lineWSnoTabLenMap, 
			int curPos, int cLineStart, 
			int cWSlen, int cTextStart, int pLineStart, 
			int pTextStart, String docText, int pWSlen, int pWSnoTabLen,
			int countTabs, ASTElement element, int elmtWSnoTabLen, 
			IIndentCallBack callbck, ASTQML qml, FormatterContext fc)
	{
		DocumentEdit de = null;
		int currIndentLevel = 0, cIndentOffset = 0, pIndentLevel = 0, pIndentOffset = 0;
		int indentLength = fc.getIndentCharLength();
		int tabLength = fc.getTabLength();
		fc.setPurpose("INDENT");
		
		qml.format(fc);
		pIndentOffset = pLineStart;
		//backtrack to find the non-empty, non-comment line
		pLineStart = getPreviousNoneCommentOrEmptyLine(qml, element, pIndentOffset, pWSlen, callbck);
		if (pLineStart != pIndentOffset) {
			pWSlen = callbck.findWhiteSpaceLength(pLineStart, cLineStart - 1);
			pTextStart = pLineStart + pWSlen;
			if (lineWSnoTabLenMap.containsKey(pLineStart)) {
				pWSnoTabLen = lineWSnoTabLenMap.get(pLineStart);
			}
			else {
				// we've to include tab spaces
				int pCountTabs = callbck.countTabsInDocument(pLineStart, pLineStart + pWSlen);
				pWSnoTabLen = pWSlen + (tabLength * pCountTabs) - pCountTabs;
			}
		}
		DocumentEdit pEdit = getPreviousEdit(fc, pLineStart, pWSlen, docText, callbck);
		if (pEdit != null) {
			pIndentLevel = fc.countLastSpacesAndTabs(pEdit.getText()) / indentLength;
			// when the previous line's break is removed, the level and so the space count are of an earlier line
			int pEditLineStart = callbck.findLineStartOffset(pEdit.getOffset() + pEdit.getLength());
			if (pEditLineStart != pLineStart) {
				if (lineWSnoTabLenMap.containsKey(pEditLineStart)) {
					pWSnoTabLen = lineWSnoTabLenMap.get(pEditLineStart);
				}
				else {
					int pEditWSlen = callbck.findWhiteSpaceLength(pEditLineStart, pEdit.getOffset() + pEdit.getLength());
					int pEditCountTabs = callbck.countTabsInDocument(pEditLineStart, pEditLineStart + pEditWSlen);
					pWSnoTabLen = pEditWSlen + (tabLength * pEditCountTabs) - pEditCountTabs;
				}
			}
		}
		if (pIndentLevel < 0) {
			pIndentLevel = 0;
		}
		if (cLineStart > 0) {
			cIndentOffset = cLineStart;
		}
		fc.filter(cIndentOffset, cWSlen);
		int actualSpaceCount = 0;
		if (!fc.getEdits().isEmpty()) { // indent edit to make
			DocumentEdit edit = fc.getEdits().get(0);
			String editText = edit.getText();
			int cEditNewLineCount = countNewLineChars(editText, 0, editText.length());
			if (cEditNewLineCount == 0 && edit.getOffset() < cLineStart) // a typing which is not introducing new line
				currIndentLevel = pIndentLevel;
			else {
				int len = fc.countLastSpacesAndTabs(editText);
				currIndentLevel = len / indentLength;
				// an empty line inside the gap before a closing token: the gap's unindent is the token's
				int gapEnd = edit.getOffset() + edit.getLength();
				if (gapEnd > cTextStart && ParserTextUtils.indexOf(CLOSE_TOKEN, docText, gapEnd)[0] == gapEnd)
					currIndentLevel++;
			}
			if (currIndentLevel < 0)
				currIndentLevel = 0;
			// check if the element is a block comment that starts before the current line
			if (element != null && element instanceof ASTComment && !(((ASTComment) element).isLineComment())
					&& (element.startIndex < cLineStart)) {
				ASTComment comment = (ASTComment) element;
				// get the comment line start
				int commentOffset = comment.startIndex;
				int commentLineStart = callbck.findLineStartOffset(commentOffset);
				// the comment starts on the previous line
				if (commentLineStart == pLineStart) {
					int commentLineCountTabs = callbck.countTabsInDocument(pTextStart, commentOffset);
					int commentLinenoTabLen = commentOffset - pTextStart + (tabLength * commentLineCountTabs)
							- commentLineCountTabs;
					if (lineWSnoTabLenMap.containsKey(pLineStart)) {
						pWSnoTabLen = lineWSnoTabLenMap.get(pLineStart);
					}
					actualSpaceCount = Math.max(0, commentLinenoTabLen + pWSnoTabLen + 1);
				}
				else {
					actualSpaceCount = Math.max(0, pWSnoTabLen + indentLength * (currIndentLevel - pIndentLevel));
				}
			}
			else {
				actualSpaceCount = Math.max(0, pWSnoTabLen + indentLength * (currIndentLevel - pIndentLevel));
			}

			// a line starting with a closing token is aligned with its block, list or object
			boolean isCCloseToken = (ParserTextUtils.indexOf(CLOSE_TOKEN, 
					Character.toString(docText.charAt(cTextStart)), 0))[0] > -1 ? true
					: false;
			if (element != null
					&& (isCCloseToken && (element instanceof ASTBlock || element instanceof ASTList || 
																element instanceof ASTObject))) {
				actualSpaceCount = elmtWSnoTabLen;
			}

			fc.getEdits().clear();
			de = new DocumentEdit(cLineStart, cWSlen, getIndentFromSpaceCount(actualSpaceCount, fc));
		}
		else if (element != null) { // there is no formatter edit, indent based on the element
			if (element instanceof ASTBlock || element instanceof ASTList || element instanceof ASTObject) {
				actualSpaceCount = elmtWSnoTabLen;
			}
			else {
				actualSpaceCount = pWSnoTabLen;
			}
			if (element != null && element instanceof ASTComment && !(((ASTComment) element).isLineComment())
					&& (element.startIndex < cLineStart)) {
				ASTComment comment = (ASTComment) element;
				// get the corresponding element line start
				int commentOffset = comment.startIndex;
				int commentLineStart = callbck.findLineStartOffset(commentOffset);
				// the comment starts on the previous line
				if (commentLineStart == pLineStart) {
					int commentLineCountTabs = callbck.countTabsInDocument(pTextStart, commentOffset);
					int commentLinenoTabLen = commentOffset - pTextStart + (tabLength * commentLineCountTabs)
							- commentLineCountTabs;
					if (lineWSnoTabLenMap.containsKey(pLineStart)) {
						pWSnoTabLen = lineWSnoTabLenMap.get(pLineStart);
					}
					actualSpaceCount = Math.max(0, commentLinenoTabLen + pWSnoTabLen + 1);
				}
				else {
					actualSpaceCount = Math.max(0, pWSnoTabLen + indentLength * (currIndentLevel - pIndentLevel));
				}
			}
			de = new DocumentEdit(cLineStart, cWSlen, getIndentFromSpaceCount(actualSpaceCount, fc));
		}
		return de;
	}// end indentHelper

	private static String getIndentFromSpaceCount(int spaceCount, FormatterContext fc)
	{
		int indentLength = fc.getIndentCharLength();
		String indentString = fc.getIndentString();
		String ret = "";
		int indentCount = spaceCount / indentLength;
		for (int i = 0; i < indentCount; ++i)
			ret += indentString;
		int spaceFillCount = spaceCount % indentLength;
		for (int i = 0; i < spaceFillCount; ++i)
			ret += " ";
		return ret;
	}

	/**
	 * Takes the previous line start and returns the formatter edit that covers the previous line's indent
	 * @param fc
	 * @param pIndentOffset
	 * @param pWSlen
	 * @param docText
	 * @param callbck 
	 * @return the matching edit, or <code>null</code>
	 */
	private static DocumentEdit getPreviousEdit(FormatterContext fc, int pIndentOffset, int pWSlen,
			String docText, IIndentCallBack callbck)
	{
		DocumentEdit pEdit = null;
		for (DocumentEdit edit : fc.getEdits()) {
			if ((pIndentOffset + pWSlen >= edit.getOffset())
					&& (pIndentOffset <= edit.getOffset() + edit.getLength())) {
				String editText = edit.getText();
				int editNewLineCount = countNewLineChars(editText, 0, editText.length());
				String editDocText = docText.substring(edit.getOffset(), edit.getOffset() + edit.getLength());
				int docNewLineCount = countNewLineChars(editDocText, 0, editDocText.length());
				boolean isFormatterDeletePDelimiter = (docNewLineCount > 0 && editNewLineCount == 0)? true : false;
				if (isFormatterDeletePDelimiter) {
					// the edit removes the line break, so look further back
					int ppLineStart = callbck.findLineStartOffset(edit.getOffset());
					int ppWSlen = callbck.findWhiteSpaceLength(ppLineStart, pIndentOffset - 1);
					pEdit = getPreviousEdit(fc, ppLineStart, ppWSlen, docText, callbck);
				}
				else {
					// recursion break point
					pEdit = edit;
					break;
				}
			}
		}
		return pEdit;
	}

	/**
	 * Updates the pIndentOffset(starts with the previous line start offset), if the previous line is a
	 * empty-line or line(with previous element as) comment
	 * @param qml
	 * @param element
	 * @param pIndentOffset
	 * @param pWSlen
	 * @param callbck
	 * @return the start offset of the previous non-empty, non-comment line
	 */
	private static int getPreviousNoneCommentOrEmptyLine(ASTQML qml, ASTElement element, int pIndentOffset,
			int pWSlen, IIndentCallBack callbck)
	{
		ASTElement pElement = getElementAtIndex(qml, pIndentOffset + pWSlen);
		if (pIndentOffset > 0) {
			if (pElement != null && (pElement instanceof ASTComment) && pElement == element) {
				// reached mid-way to the starting point
				return Math.max(0, pIndentOffset);
			}
			else if (callbck.isEmptyLine(pIndentOffset) || pElement instanceof ASTComment) {
				int ppLineStart = callbck.findLineStartOffset(pIndentOffset - 1);
				int ppWSlen = callbck.findWhiteSpaceLength(ppLineStart, pIndentOffset - 1);
				pIndentOffset = getPreviousNoneCommentOrEmptyLine(qml, element, ppLineStart, ppWSlen, callbck);
			}
			else {
				return Math.max(0, pIndentOffset);
			}
		}
		return Math.max(0, pIndentOffset);
		// to make 0 if it is with a -ve value
	}

	public static int countNewLineChars(String text, int start, int end)
	{
		int numLines = 0;
		String segment = text.substring(start, end);
		int offset = 0;
		while (offset < end) {
			String delimiter = "";
			int[] nextDelimiters = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, segment, offset);
			if (nextDelimiters[1] <= -1)
				break;
			else
				delimiter = ParserTextUtils.DELIMITERS[nextDelimiters[1]];
			offset = nextDelimiters[0] + delimiter.length();
			++numLines;
		}
		return numLines;
	}

	public static int countNewLineCharsWS(String text, int start, int end)
	{
		int numLines = 0;
		String segment = text.substring(start, end);
		boolean hasDelimiter = false;
		int offset = 0;
		while (offset < end) {
			String delimiter = "";
			int[] nextDelimiters = ParserTextUtils.indexOf(ParserTextUtils.DELIMITERS, segment, offset);
			if (nextDelimiters[1] <= -1)
				break;
			else {
				int nextPos = nextDelimiters[0];
				if (!hasDelimiter) {
					++numLines;
					hasDelimiter = true;
				}
				else {
					if (findFirstNonWS(segment, offset, nextPos) == nextPos)
						++numLines;
				}
				delimiter = ParserTextUtils.DELIMITERS[nextDelimiters[1]];
				offset = nextPos + delimiter.length();
			}
		}
		return numLines;
	}

	public static int countTabs(String text, int start, int end)
	{
		int numTabs = 0;
		int offset = start;
		while (offset < end) {
			char c = text.charAt(offset);
			if (c == '\t')
				++numTabs;
			++offset;
		}
		return numTabs;
	}

	/**
	 * Shifts in the entire qml start/stop offset based on the (sorted)set of the changes done in it
	 * documents level
	 * 
	 * @param qml
	 *            the tree whose positions are shifted
	 * @param edits
	 *            the applied edits
	 */
	static void shiftPositions(ASTQML qml, List<DocumentEdit> edits)
	{
		shiftPositions(qml, null, -1, edits);
	}

	/**
	 * Shift start/stop of children starting at given <code>parent</code> and given <code>childIndex</code>
	 * 
	 * @param parent
	 * @param childIndex
	 */
	static void shiftPositions(ASTQML qml, ASTElement parent, int childIndex, List<DocumentEdit> edits)
	{
		final ShiftContext sc = new ShiftContext(edits, parent, childIndex);
		qml.accept(new ASTVisitor.Adapter()
		{
			@Override
			public State visit(ASTElement element)
			{
				element.shiftPositions(sc);
				return State.CONTINUE;
			}
		});
	}

	public static IQMLParserContext createStringBuilderParserContext(final StringBuilder stringBuilder)
	{
		return new StringBuilderParserContext(stringBuilder);
	}

	public static IQMLParserContext createStringParserContext(final String content)
	{
		return new AbstractParserContext()
		{
			@Override
			public String getText()
			{
				return content;
			}
		};
	}

	public static void validateTextInSyncWithAST(String text, ASTQML qml)
	{
		// validate integrity of original QML to make sure it's not its's fault
		if (qml != null)
			integrityCheck(qml, false);
		// parse text
		ASTQML textQML = QMLParserUtil.parse(new ArrayList<ASTParserError>(), createStringParserContext(text));
		if (textQML != null)
			integrityCheck(textQML, false);
		// patch original QML's stop char index if it's out of sync
		if (qml != null && textQML != null) {
			int qmlStop = qml.getStopCharIndex();
			int textStop = textQML.getStopCharIndex();
			if (qmlStop != textStop)
				textQML.setStopCharIndex(qmlStop);
		}
		// produce XML dump off both trees
		String astDump = qml != null ? toXML(qml) : null;
		String textDump = textQML != null ? toXML(textQML) : null;
		boolean equals;
		if (astDump != null) {
			equals = astDump.equals(textDump);
		}
		else {
			equals = textDump == null;
		}
		if (!equals) {
			StringBuilder report = new StringBuilder();
			report.append("Text is not in-sync with AST where:\n");
			report.append("==== Text ==== \n");
			report.append("Length: ").append(text.length()).append("\n");
			report.append("[");
			for (int i = 0; i < text.length(); i++) {
				report.append((int) text.charAt(i));
				report.append(",");
			}
			report.append("]\n");
			report.append(text);
			report.append("==== AST Dump ====\n");
			report.append(astDump);
			report.append("==== Text Dump ====\n");
			report.append(textDump);
			report.append("==== End ====");
			throw new IllegalStateException(report.toString());
		}
	}

	public static ASTElement findChild(ASTElement elem, final int childFrom, final int childTo)
	{
		final ASTElement[] found = new ASTElement[1];
		elem.accept(new ASTVisitor.Adapter()
		{
			@Override
			public State visit(ASTElement elem)
			{
				int elemStart = elem.getStartCharIndex();
				int elemStop = elem.getStopCharIndex();
				if (elemStart <= childFrom && elemStart <= childTo && childFrom < elemStop && childTo <= elemStop) {
					found[0] = elem;
					return State.CONTINUE;
				}
				return State.SKIP;
			}
		});
		return found[0];
	}

	/**
	 * Creates identity objects for this subtree if it does not exist yet. This implementation traverses the AST
	 * subtree in depth and uses {@link ASTElement#merge(ASTElement)} to create identity objects.
	 */
	public static void createIdentityInDeep(ASTElement element)
	{
		// traversal is performed by merge()
		element.merge(null);
	}

	/**
	 * Finds the given <code>subStr</code>
	 * 
	 * @param text
	 *            The text to be searched
	 * @param subStr
	 *            The string to be found
	 * @param from
	 *            where to start the find operation
	 * @param to
	 *            where to end the find operation
	 * @return returns the index of subStr <code>i</code> if found otherwise returns <code>-1</code>
	 */
	public static int indexOf(String text, String subStr, int from, int to)
	{
		to -= subStr.length() - 1;
		for (int i = from; i < to; i++) {
			if (text.startsWith(subStr, i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Finds the given <code>subStr</code>
	 * 
	 * @param text
	 *            The text to be searched
	 * @param subStr
	 *            The string to be found
	 * @param from
	 *            where to start the find operation
	 * @param to
	 *            where to end the find operation
	 * @return returns the index of subStr <code>i</code> if found otherwise returns <code>-1</code>
	 */
	public static int lastIndexOf(String text, String subStr, int from, int to)
	{
		to -= subStr.length() - 1;
		for (int i = to; i >= from; i--) {
			if (text.startsWith(subStr, i)) {
				return i;
			}
		}
		return -1;
	}
	static final class WSSearchResult
	{
		private final int nonWSIndex;
		private final int specialCharCount;

		WSSearchResult(int nonWSIndex, int specialCharCount)
		{
			this.nonWSIndex = nonWSIndex;
			this.specialCharCount = specialCharCount;
		}

		int getNonWSIndex()
		{
			return nonWSIndex;
		}

		int getSpecialCharCount()
		{
			return specialCharCount;
		}
	}

	static int findPreviousNWS(String segment, int start)
	{
		while (start >= 0) {
			char c = segment.charAt(start);
			if (isWhitespace(c) == false)
				return start;
			start--;
		}
		return -1;
	}

	public static WSSearchResult findFirstNonWS(String segment, int start, int end, char specialChar)
	{
		int specialCharCount = 0;
		while (start < end) {
			char c = segment.charAt(start);
			if (isWhitespace(c) == false) {
				if (c == specialChar)
					specialCharCount++;
				else
					break;
			}
			start++;
		}
		return new WSSearchResult(start, specialCharCount);
	}

	public static int findFirstNonWS(String segment, int start, int end)
	{
		while (start < end) {
			char c = segment.charAt(start);
			if (isWhitespace(c) == false)
				return start;
			start++;
		}
		return start;
	}

	// Returns end if find a non whitespace
	public static int findLastNonWS(String segment, int start, int end)
	{
		while (start != end) {
			char c = segment.charAt(end - 1);
			if (isWhitespace(c) == false)
				return end;
			end--;
		}
		return end;
	}

	public static int findFirstNonWSExcludeDelimeters(String segment, int start, int end)
	{
		while (start < end) {
			char c = segment.charAt(start);
			if (isWhitespaceExcludeDelimeters(c) == false)
				return start;
			start++;
		}
		return start;
	}

	private static boolean isWhitespace(char c)
	{
		switch (c) {
		case '\n':
		case '\r':
		case '\u000B':
		case '\f':
		case ' ':
		case '\t':
		case (char)0xA0: // No-break space
		case (char)0x1680: // Ogham space mark
		case (char)0x180E: // Mongolian vowel seperator
		case (char)0x2000: // EN quad
		case (char)0x2001: // EM quad
		case (char)0x2002: // EN space
		case (char)0x2003: // EM space
		case (char)0x2004: // Three per EM space
		case (char)0x2005: // Four per EM space
		case (char)0x2006: // Six per EM space
		case (char)0x2007: // Figure space
		case (char)0x2008: // Punctuation space
		case (char)0x2009: // Thin space
		case (char)0x200A: // Hair space
		case (char)0x202F: // Narrow no-break space
		case (char)0x205F: // medium mathematical space
		case (char)0x3000: // Ideographic space
			return true;
		default:
			return false;
		}
	}

	private static boolean isWhitespaceExcludeDelimeters(char c)
	{
		switch (c) {
		case ' ':
		case '\t':
		case (char)0xA0: // No-break space
		case (char)0x1680: // Ogham space mark
		case (char)0x180E: // Mongolian vowel seperator
		case (char)0x2000: // EN quad
		case (char)0x2001: // EM quad
		case (char)0x2002: // EN space
		case (char)0x2003: // EM space
		case (char)0x2004: // Three per EM space
		case (char)0x2005: // Four per EM space
		case (char)0x2006: // Six per EM space
		case (char)0x2007: // Figure space
		case (char)0x2008: // Punctuation space
		case (char)0x2009: // Thin space
		case (char)0x200A: // Hair space
		case (char)0x202F: // Narrow no-break space
		case (char)0x205F: // medium mathematical space
		case (char)0x3000: // Ideographic space
		case '\u000B':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns true if <code>parent</code> is an ancestor of <code>child</code> in the parse tree of
	 * {@link ASTElement}s.
	 */
	public static boolean isParentChild(ASTElement parent, ASTElement child)
	{
		if (parent == null) {
			return false;
		}
		while (child != null) {
			if (parent == child)
				return true;
			child = child.getParent();
		}
		return false;
	}
	/**
	 * Returns the deepest ASTElement whose range includes <code>index</code>, stop inclusive
	 */
	public static ASTElement getElementBeforeIndex(ASTElement element, final int index)
	{
		if (element != null && index >= 0) {
			final ASTElement[] best = new ASTElement[] {
				null
			};
			element.accept(new ASTVisitor.Adapter()
			{
				@Override
				public State visit(ASTElement element)
				{
					int start = element.getStartCharIndex();
					int stop = element.getStopCharIndex();
					if (stop < index) {
						return State.SKIP;
					}
					else if (start > index) {
						return State.ABORT;
					}
					if (best[0] == null || isParentChild(best[0], element)) {
						best[0] = element;
					}
					return State.CONTINUE;
				}
			});
			return best[0];
		}
		else {
			return null;
		}
	}
	/**
	 * Collects deepest among ASTElements found at <code>index</code>
	 */
	public static ASTElement getElementAtIndex(ASTElement element, final int index)
	{
		if (element != null && index >= 0) {
			final ASTElement[] best = new ASTElement[] {
				null
			};
			element.accept(new ASTVisitor.Adapter()
			{
				@Override
				public State visit(ASTElement element)
				{
					int start = element.getStartCharIndex();
					int stop = element.getStopCharIndex();
					if (stop < index) {
						return State.SKIP;
					}
					else if (start > index) {
						return State.ABORT;
					}
					if ((index + 1) <= stop) {
						if (best[0] == null || isParentChild(best[0], element)) {
							best[0] = element;
						}
					}
					return State.CONTINUE;
				}
			});
			return best[0];
		}
		else {
			return null;
		}
	}
	
	/**
	 * Try to get element at index, if it fails, try to get
	 * element before index. If still fails, then try to get
	 * element before index ignoring any white space characters
	 * @param element focus of the element search
	 * @param index cursor index
	 */
	public static ASTElement getElementAtIndex2(ASTElement element, int index)
	{
		ASTElement curel = getElementAtIndex(element, index);
		if (curel == null || curel == element) {
			curel = getElementBeforeIndex(element, index);
			if (curel == null || curel == element) {
				curel = getElementBeforeIndexIgnoreSpace(element, index);
			}
		}
		
		return curel;
		
	}
	
	/**
	 * Collects the deepest ASTElement starting before
	 * <code>index</code>
	 * @param element - ASTElement
	 * @param index of caret
	 * @return ASTElement at index
	 */
	public static ASTElement getElementBeforeIndex2(ASTElement element, final int index)
	{
		if (element != null && index >= 0) {
			final ASTElement [] best = new ASTElement[] {element};
			element.accept(new ASTVisitor.Adapter() 
			{

				@Override
				public State visit(ASTElement element)
				{
					int start = element.getStartCharIndex();
					int stop  = element.getStopCharIndex();
					
					if (stop <= index) {
						return State.SKIP;
					}
					else if (start >= index) {
						return State.ABORT;
					}
					if (isParentChild(best[0], element)) {
						best[0] = element;
					}
					return State.CONTINUE;
				}
				
			});
			return best[0];
		}
		else {
			return null;
		}
	}
	
	/**
	 * Called when try to get element position before caret position ignoring space characters
	 * @param element - ASTElement
	 * @param index of caret
	 * @return the element at the last non-whitespace character before <code>index</code>
	 */
	public static ASTElement getElementBeforeIndexIgnoreSpace(ASTElement element, final int index)
	{
		if (element != null && index >= 0) {
			int idx = Math.min(index - 1, element.stopIndex - 1);
			String txt = ASTElement.getText(element);
			while(idx > 0 && isWhitespace(txt.charAt(idx))) {
				idx--;
			}
			return getElementAtIndex(element, idx);	
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns true if <code>element</code> contains direct <code>int</code> range.
	 * <p>
	 * The border cases are included which means that <code>element</code> returns
	 * true if element's start is equal to <code>end</code>, or either element's end
	 * is equal to <code>start</code>.
	 * 
	 * @param element
	 * @param start
	 * @param end
	 * @return
	 */
	public static boolean containsInclusive(ASTElement element, int start, int end) {
		int startCharIndex = element.getStartCharIndex();
		int stopCharIndex = element.getStopCharIndex();
		//@formatter:off
		if (end < startCharIndex
				|| start > stopCharIndex) {
			return false;
		}
		return true;
		//@formatter:on
	}

	
	/**
	 * Collects the unique IDs of all ASTElements of given <code>element</code> and sub-tree
	 */
	public static List<Object> collectAllIdentities(ASTElement element)
	{
		final List<Object> identities = new ArrayList<Object>();
		if (element != null) {
			element.accept(new ASTVisitor.Adapter()
			{
				@Override
				public State visit(ASTElement element)
				{
					Object uniqueID = element.getUniqueID();
					if (uniqueID != null)
						identities.add(uniqueID);
					return super.visit(element);
				}
			});
		}
		return identities;
	}
    public static List<ASTElement> toPackedList(ASTElement... elements)
    {
        List<ASTElement> packedList = new ArrayList<ASTElement>();
        for (ASTElement element : elements) {
            if (element != null)
                packedList.add(element);
        }
        return packedList;
    }
	public static final IQMLParserContext NULL_CONTEXT = new NullParserContext();
    private static final class NullParserContext implements IQMLParserContext {
        private QMLParser parser;

        @Override
        public void reset() {
        	
        }

        @Override
        public QMLParser getParser() {
            return parser;
        }

        @Override
        public void setParser(final QMLParser parser) {
            this.parser = parser;
        }

        @Override
        public void assertReadAccess() {
            // empty
        }

        @Override
        public void assertUpdateAccess() {
            // empty
        }

        @Override
        public void assertWriteAccess() {
            // empty
        }

        @Override
        public IIdentity createIdentity() {
            return null;
        }

        @Override
        public String getDefaultLineDelimiter() {
        	return LF;
        }

        @Override
        public String getText() {
            return null;
        }

        @Override
        public void applyEdits(final List<DocumentEdit> edits, final List<Object> allOldElements,
                final List<ASTElement> newRootElements) {
            // empty
        }

        @Override
        public void validateTextInSyncWithAST() {
        	// empty
        }

    }
    
    public static final String ID_ASTQMLNAMEDVALUE_NAME = "id";
    
	/**
	 * Searches the simple name of the named element if it is an simple ID name
	 * 
	 * @param astNamedValue
	 * @return the simple value of this named value or null if not a simple name
	 */
    public static String resolveSimpleIDFromNamedValueValue(ASTQMLNamedValue astNamedValue) 
    {
    	ASTExpression value = astNamedValue.getValue();
    	if (value instanceof ASTSimpleName) {
    		ASTSimpleName simple = (ASTSimpleName)value;
    		return simple.getID();
    	} else
    	if (value instanceof ASTString) {
    		ASTString astString = (ASTString) value;
    		String string = astString.getValue();
    		return ASTString.decode(string);
    	} 
    	return null;
    }
    
	/**
	 * Searches the named element if it matches the name id name and is not the default one
	 * 
	 * @param astMember
	 * @param namedValueName
	 * @return the named element or null if it isn't matching the requested name id
	 */
    public static ASTQMLNamedValue isNamedValueMatchingName(ASTQMLMember astMember, String namedValueName)
    {
    	if ( astMember instanceof ASTQMLNamedValue) {
    		ASTQMLNamedValue astNamedValue = (ASTQMLNamedValue)astMember;
    		
    		if (astNamedValue.isDefault())
    			return null;
    		
    		ASTName name = astNamedValue.getName();
            String simpleID = name != null ? name.getID() : null;
            
            if (ASTUtils.equals(namedValueName, simpleID))
            	return astNamedValue;
    	}
    	
    	return null;
    }
    
	/**
	 * Searches the named element if it is default and the value is an {@link ASTQMLObject}
	 * 
	 * @param astMember
	 * @return the ASTQMObject value or null if it isn't matching
	 */
    public static ASTQMLObject isASTQMLObjectValueInDefaultNamedValue(ASTQMLMember astMember)
    {
    	if ( astMember instanceof ASTQMLNamedValue) {
    		ASTQMLNamedValue astNamedValue = (ASTQMLNamedValue)astMember;
    		
    		if (!astNamedValue.isDefault())
    			return null;
    		
    		ASTExpression astValue = astNamedValue.getValue();
    		if (astValue instanceof ASTQMLObject)
    			return (ASTQMLObject)astValue;
    	}
    	
    	return null;
    }

    public static String getInstanceID(ASTQMLMember astMember)
    {
		// searching the "id" property
		ASTQMLNamedValue astNamedValue = isNamedValueMatchingName(astMember, ASTUtils.PROPERTY_ID);
		// checking the simple name name binding
		return (astNamedValue != null) ? ASTUtils.resolveSimpleIDFromNamedValueValue(astNamedValue) : null;
    }
    
	/**
	 * Checks whether the given index is in between start index and stop index
	 * @param el - ASTElement to check whether index is in its range
	 * @param idx - to check if it lies within the element range
	 * @return true if the given index is within element's range, otherwise false
	 */
	public static boolean isInElemRange(ASTElement el, int idx) {
		if (el == null || idx <= el.getStartCharIndex() || idx >= el.getStopCharIndex()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks if given child element range lies within parent element range
	 * @param parent - ASTElement
	 * @param child - ASTElement
	 * @return true if child is within parent range, otherwise false.
	 */
	public static boolean isElemIncluded(ASTElement parent, ASTElement child){
		if (parent == null || child == null ||  
			child.getStartCharIndex() <= parent.getStartCharIndex() || 
				child.getStopCharIndex() >= parent.getStopCharIndex()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks if edit changes document text
	 * @param edit - DocumentEdit
	 * @param text - for which the edit is made
	 * @return true if edit changes document text, otherwise returns false
	 */
	public static boolean isEditChangeTxt(DocumentEdit edit, String text) {
		boolean isChange = true;
		int offset = edit.getOffset();
		int length = edit.getLength();
		String editString = edit.getText();
		int end = offset+length;
		if (end <= text.length() && (text.substring(offset, end)).equals(editString)) {
			isChange = false;
		}
		return isChange;
	}
	

    public static  String getResolvedBlockCommentForElement( ASTElement element )
    {
        ASTComment comment= findFirstCommentForElement(element, true);
        if ( comment == null )
            return "";

        return resolveBlockComment( comment);
    }
    
    
    public static ASTComment findFurthestCommentForElement( ASTElement element )
    {
    	ASTComment comment = findFirstCommentForElement(element, false);
    	if ( comment == null ) {
    		if ( element instanceof ASTComment) {
    			return (ASTComment) element;
    		}    		
    		return null;
    	}
    	return findFurthestCommentForElement( comment );
    }
    
    
    
    public static ASTComment findFirstCommentForElement( ASTElement element , boolean blockCommentOnly)
    {
        if (   !( element instanceof ASTQMLNamedValue ) && !( element instanceof ASTQMLObject ) 
        		&& !( element instanceof ASTQMLProperty ) && !( element instanceof ASTQMLFunction )
        		&& !( element instanceof ASTQMLSignal )
        		)
            return null;

        ASTElement targetElement;
        ASTList<ASTQMLMember> siblings = null;
        ReadIterable<ASTExtra> extras = null;
        
        if ( ASTElement.isRootObject( element ) ) {
            ASTElement parentObject = element.getQML();
            extras = parentObject.getExtras();
            if ( extras == null || extras.isEmpty() )
                return null;
            ASTExtra extra = null;

            for ( int i = extras.size() - 1; i >= 0; --i ) {
                extra = extras.get( i );                
                if ( extra instanceof ASTComment ) {
                    ASTComment comment = (ASTComment) extra;
                    if ( comment.getStartCharIndex() < element.getStartCharIndex() && ( !blockCommentOnly || isBlockComment( comment ) ) )
                        return comment;
                }
            }
        }
        else {
            if ( ASTElement.isQMLObject( element ) )
                targetElement = ASTElement.getNamedValue( element );
            else
                targetElement = element;

            ASTElement parentObject = ASTElement.getParentQMLObject( element );
            siblings = ( (ASTQMLObject) parentObject ).getMembers();

            extras = siblings.getExtras();
            if ( extras == null || extras.isEmpty() )
                return null;         

            return findCommentForElement( targetElement, blockCommentOnly, siblings, extras );
        }
        return null;
    }

    private static ASTComment findCommentForElement( ASTElement element, boolean blockCommentOnly, ASTList< ASTQMLMember > siblings, ReadIterable< ASTExtra > extras )
    {
        for ( ASTExtra extra : extras ) {
            if ( !( extra instanceof ASTComment ) )
                continue;

            ASTComment comment = (ASTComment) extra;
            if ( blockCommentOnly ) {
                if ( !isBlockComment( comment ) )
                    continue;
            }

            ASTElement relatedElement = findRelatedElementForComment( comment, siblings );
            if ( relatedElement != null )
                if ( relatedElement.equals( element ) )
                    return comment;
        }
        return null;
    }

    private static ASTElement findRelatedElementForComment( ASTComment comment, ASTList< ASTQMLMember > siblings )
    {
        for ( ASTQMLMember member : siblings ) {
            if ( member.getStartCharIndex() > comment.stopIndex ) {
                return member;
            }
        }
        return null;
    }

    private static boolean isBlockComment( ASTComment comment )
    {
        String commentString = comment.getComment();
        if ( commentString.startsWith( "/*" ) )//$NON-NLS-1$
            return true;

        return false;
    }

    public static  String resolveBlockComment( ASTComment comment )
    {
        StringReader sr = new StringReader( comment.getComment() );
        BufferedReader br = new BufferedReader( sr );
        StringBuffer sb = new StringBuffer();
        try {
            String line;
            while ( ( line = br.readLine() ) != null ) {
                line = line.trim();
                Matcher m = Block_Comment_Head_Patternp.matcher( line );
                if ( m.matches() )
                    line = m.group( 1 ).trim();
                m = Block_Comment_End_Patternp.matcher( line );
                if ( m.matches() )
                    line = m.group( 1 ).trim();
                m = Block_Comment_Body_Patternp.matcher( line );
                if ( m.matches() )
                    line = m.group( 1 ).trim();
                if ( sb.length() > 0 && !line.isEmpty() )
                    sb.append( ' ' );
                sb.append( line );
            }
        }
        catch ( IOException e ) {
            e.printStackTrace();
            return "";
        }
        return sb.toString();
    }
    
    /*
     * return true if string only contains spaces and tabs
     */
    public static boolean onlyWhiteSpaces(String s){
    	if ( s == null) return false;
    	
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt( i );
    		if ( c != ' '  && c != '\t')
    			return false;
    	}
    	return true;
    }
        
    public static boolean isInstanceofCtx( ASTElement el )
    {
        if ( !isInstanceofCond( el ) && !isInstanceofCond( el.getParent() ) ) {
            return false;
        }
        return true;
    }
    private static boolean isInstanceofCond( ASTElement el )
    {
        if ( el instanceof ASTBinaryExpression  &&  "instanceof".equals(((ASTBinaryExpression)el).getOperator()) ) {
            return true;
        } 
        return false;
    }
    /* 
     * check that the leaf is an ASTError holding a QMLParser.ErrorRecoveryException.
     */
    public static boolean isErrRecoveryException(ASTElement leaf) {
    	if (leaf instanceof ASTError && ((ASTError)leaf).getError() instanceof QMLParser.ErrorRecoveryException ) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Check we are in Instance creation context of AST
     */
    public static boolean isNewCtx( ASTElement el )
    {
        if ( ( ( el instanceof ASTNewExpression ) 
        		|| el.getParent() instanceof ASTNewExpression ) ) 
        {
            return true;
        }
        return false;
    }
    
    public static boolean firstExtraHasVar(ASTElement el)
    {
    	ReadIterable<ASTExtra> extras = el.getExtras();
    	if (extras == null || extras.isEmpty())
    		return false;
    	
    	String txt = ASTElement.getText(extras.getFirst()).trim();
    	if (!txt.isEmpty() && txt.startsWith("var ") ) {
    		int lsp = txt.lastIndexOf(' ');
    		char c;
    		if ((c=txt.charAt(lsp+1)) >= 'a' && c <= 'z' && !txt.matches("^.*[^a-zA-Z0-9_ ].*$"))
    			return true;
        }
        return false;
    }
}
