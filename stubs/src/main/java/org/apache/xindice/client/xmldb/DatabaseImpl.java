/*
 * Stand-in for the Xindice XML:DB driver, which no registry serves. It answers xmldb:xindice://
 * URIs (any host part; xindice:///db/ is the root) with collections kept as folders of this
 * machine: the folder given by the system property xindice.home (default: xindice under the
 * user's home) holds db/ and one sub-folder per collection, one file per stored document.
 * No account is checked. Members nothing calls answer the API's NOT_IMPLEMENTED error.
 */
package org.apache.xindice.client.xmldb;

import java.io.File;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

public class DatabaseImpl implements Database {

	public static XMLDBException notImplemented() {
		return new XMLDBException(ErrorCodes.NOT_IMPLEMENTED, "not implemented by the Xindice stand-in");
	}

	public String[] getNames() {
		return new String[] {"xindice"};
	}

	/** Opens the collection at the path of the URI, or gives null if it doesn't exist. */
	public Collection getCollection(String uri, String user, String password) throws XMLDBException {
		if (!uri.startsWith("xindice://")) {
			throw new XMLDBException(ErrorCodes.INVALID_URI, uri);
		}
		String rest = uri.substring("xindice://".length());
		String path = rest.indexOf('/') < 0 ? "" : rest.substring(rest.indexOf('/') + 1);
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		if (!path.equals("db") && !path.startsWith("db/")) {
			return null;
		}
		File home = new File(System.getProperty("xindice.home", System.getProperty("user.home") + "/xindice"));
		File dir = new File(home, path);
		if (path.equals("db")) {
			dir.mkdirs();
		}
		return dir.isDirectory() ? new CollectionImpl(dir, path) : null;
	}

	public String getName() throws XMLDBException {
		throw notImplemented();
	}

	public boolean acceptsURI(String uri) throws XMLDBException {
		throw notImplemented();
	}

	public String getConformanceLevel() throws XMLDBException {
		throw notImplemented();
	}

	public String getProperty(String name) throws XMLDBException {
		throw notImplemented();
	}

	public void setProperty(String name, String value) throws XMLDBException {
		throw notImplemented();
	}
}
