/*
 * Stand-in for Xindice's CollectionManager service, which no registry serves: creates a child
 * collection, a sub-folder of the collection's folder (see DatabaseImpl). The configuration
 * document's filer and compression settings have no meaning for folders. Members nothing calls
 * answer NOT_IMPLEMENTED.
 */
package org.apache.xindice.client.xmldb.services;

import java.io.File;

import org.apache.xindice.client.xmldb.CollectionImpl;
import org.apache.xindice.client.xmldb.DatabaseImpl;
import org.w3c.dom.Document;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;

public class CollectionManager implements Service {

	private final CollectionImpl parent;

	public CollectionManager(CollectionImpl parent) {
		this.parent = parent;
	}

	public Collection createCollection(String name, Document configuration) throws XMLDBException {
		File dir = new File(parent.getDir(), name);
		if (dir.exists()) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Duplicate Collection '" + name + "'");
		}
		if (!dir.mkdir()) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Cannot create collection '" + name + "'");
		}
		return new CollectionImpl(dir, parent.getPath() + "/" + name);
	}

	public String getName() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public String getVersion() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public void setCollection(Collection col) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public String getProperty(String name) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public void setProperty(String name, String value) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}
}
