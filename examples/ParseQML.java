import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.QMLParserUtil;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Example: parses the .qml file given on the command line, prints each syntax error as
 * line:column with its message, the tree as XML, and then the formatted text.
 */
public class ParseQML {
	public static void main(String[] args) throws Exception {
		StringBuilder text = QMLParserUtil.loadAsString(new FileInputStream(args[0]));
		IQMLParserContext context = ASTUtils.createStringBuilderParserContext(text);
		List<ASTParserError> errors = new ArrayList<ASTParserError>();
		ASTQML qml = QMLParserUtil.parse(errors, context);

		for (ASTParserError error : errors) {
			int[] coords = qml.getCoordinates(error.getStart(), null);
			System.out.println(coords[0] + ":" + coords[1] + ": " + error.getMessage());
		}
		System.out.println(ASTUtils.toXML(qml, true, null));

		ASTUtils.format(qml, null);
		System.out.println(text);
	}
}
