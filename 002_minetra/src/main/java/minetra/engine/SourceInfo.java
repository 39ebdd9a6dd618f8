package minetra.engine;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.XQueryStackTraceVariable;

import javax.xml.namespace.QName;

import org.antlr.runtime.CommonToken;

/**
 * Source information about the current position in a compiled XQuery. This includes line and column information (where
 * possible), query settings and the name of the enclosing function.
 */
public class SourceInfo implements XQueryStackTraceElement {

	private final QueryDebugSettings.Setting settings;
	private final int line;
	private final int column;
	private final int offset;
	private final int length;
	private final String fileName;
	private final ExpandedQName functionName;
	private XQueryStackTraceVariable[] variables;

	public SourceInfo(String fileName) {
		this(fileName, (CommonToken) null);
	}

	public SourceInfo(String fileName, QueryTreeNode ast) {
		this(fileName, ast, null);
	}

	/**
	 * Creates source information for the given syntax tree node and enclosing function.
	 * 
	 * @param fnQname
	 *            the QName of the function we are in.
	 */
	public SourceInfo(String fileName, QueryTreeNode ast, ExpandedQName fnQname) {
		// A null syntax node gives a zero position and no settings.
		this(fileName, ast == null ? null : (CommonToken) ast.token, fnQname, ast == null ? null : ast.getSettings());
	}

	public SourceInfo(String fileName, CommonToken token) {
		this(fileName, token, null, null);
	}

	private SourceInfo(String fileName, CommonToken token, ExpandedQName fnQname, QueryDebugSettings.Setting settings) {
		this.fileName = fileName;

		if (token != null) {
			line = token.getLine();
			column = token.getCharPositionInLine();
			offset = token.getStartIndex();
			// ANTLR's stop index is inclusive, so a 3-character token is stored with length 2.
			length = (token.getStopIndex() - token.getStartIndex());
		} else {
			// Without a token everything is 0. ANTLR lines start at 1, so line 0 marks an unknown
			// position.
			line = 0;
			column = 0;
			offset = 0;
			length = 0;
		}
		this.settings = settings;
		functionName = fnQname;
	}

	private SourceInfo(QueryDebugSettings.Setting exprSettings, int line, int column, int offset, int length,
			String fileName, ExpandedQName fnQName, XQueryStackTraceVariable[] variables) {
		this.settings = exprSettings;
		this.line = line;
		this.column = column;
		this.offset = offset;
		this.length = length;
		this.fileName = fileName;
		this.functionName = fnQName;
		this.variables = variables;
	}

	public int getLineNumber() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public int getPosition() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public QueryDebugSettings.Setting getSettings() {
		return settings;
	}

	public String getModuleURI() {
		return fileName;
	}

	public QName getFunctionQName() {
		// Instances built without a function name return null here.
		return functionName == null ? null : functionName.toQName();
	}

	@Override
	public String toString() {
		// Formats as "module:line:column:", for example "m.xq:3:7:".
		return getModuleURI() + ":" + getLineNumber() + ":" + getColumn() + ":";
	}

	@Override
	public XQueryStackTraceVariable[] getVariables() {
		return variables;
	}

	public SourceInfo withVariables(XQueryStackTraceVariable[] newVariables) {
		// Returns a new instance and leaves this one unchanged. The array is stored as given.
		return new SourceInfo(settings, line, column, offset, length, fileName, functionName, newVariables);
	}

}
