// Stand-in for the Sedna XML database's Java driver (ru.ispras.sedna.driver), which no registry
// serves: runs one statement, either LOAD "file" "document" or an XQuery query.
package ru.ispras.sedna.driver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SednaStatement {

	private static final Pattern LOAD = Pattern.compile("\\s*LOAD\\s+\"([^\"]*)\"\\s+\"([^\"]*)\"\\s*",
			Pattern.CASE_INSENSITIVE);

	private final SednaConnection con;
	private SednaSerializedResult result;

	SednaStatement(SednaConnection con) {
		this.con = con;
	}

	/**
	 * @return -- true for a query, whose items getSerializedResult then gives; false for a load.
	 */
	public boolean execute(String statement) throws DriverException {
		result = null;
		Matcher load = LOAD.matcher(statement);
		if (load.matches()) {
			con.load(load.group(1), load.group(2));
			return false;
		}
		result = new SednaSerializedResult(con.query(statement));
		return true;
	}

	public SednaSerializedResult getSerializedResult() {
		return result;
	}
}
