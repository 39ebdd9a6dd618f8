// Stand-in for the Sedna XML database's Java driver (ru.ispras.sedna.driver), which no registry
// serves. It does the server's work on this machine: each database is a folder under
// -Dsedna.data (by default sedna-data in the user's home) holding the documents loaded into it,
// so separate runs see them, and queries are XQuery run by Saxon over those documents.
package ru.ispras.sedna.driver;

import java.io.File;

public class DatabaseManager {

	/**
	 * Opens a connection to the database dbName; host, user and password are not checked, there
	 * being one local server. The database's folder is made when a first document is loaded.
	 */
	public static SednaConnection getConnection(String url, String dbName, String login, String password)
			throws DriverException {
		if (dbName == null || dbName.trim().isEmpty()) {
			throw new DriverException("SEDNA Message: ERROR: no database name given");
		}
		File data = new File(System.getProperty("sedna.data", System.getProperty("user.home") + File.separator + "sedna-data"));
		return new SednaConnection(new File(data, dbName));
	}
}
