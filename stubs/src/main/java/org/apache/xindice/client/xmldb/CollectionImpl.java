/*
 * Stand-in for a Xindice collection, which no registry serves: a folder of this machine holding
 * one file per document (see DatabaseImpl). Members nothing calls answer NOT_IMPLEMENTED.
 */
package org.apache.xindice.client.xmldb;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.xindice.client.xmldb.services.CollectionManager;
import org.apache.xindice.client.xmldb.services.XPathQueryServiceImpl;
import org.apache.xindice.xml.dom.DOMParser;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;

public class CollectionImpl implements Collection {

	private final File dir;
	private final String path;
	/** Properties set here are the starting properties of the services taken from it. */
	private final Properties properties = new Properties();
	private boolean open = true;

	public CollectionImpl(File dir, String path) {
		this.dir = dir;
		this.path = path;
	}

	public File getDir() {
		return dir;
	}

	public String getPath() {
		return path;
	}

	private void checkOpen() throws XMLDBException {
		if (!open) {
			throw new XMLDBException(ErrorCodes.COLLECTION_CLOSED, "/" + path);
		}
	}

	public void setProperty(String name, String value) throws XMLDBException {
		properties.setProperty(name, value);
	}

	public Service getService(String name, String version) throws XMLDBException {
		checkOpen();
		if (name.equals("XPathQueryService")) {
			return new XPathQueryServiceImpl(this, properties);
		}
		if (name.equals("CollectionManager")) {
			return new CollectionManager(this);
		}
		return null;
	}

	public Resource createResource(String id, String type) throws XMLDBException {
		checkOpen();
		if (!type.equals("XMLResource")) {
			throw new XMLDBException(ErrorCodes.UNKNOWN_RESOURCE_TYPE, type);
		}
		return new XMLResourceImpl(id, null, this);
	}

	/** Stores a well-formed document under its id, replacing one of the same id. */
	public void storeResource(Resource res) throws XMLDBException {
		checkOpen();
		Object content = res.getContent();
		if (res.getId() == null || !(content instanceof String)) {
			throw new XMLDBException(ErrorCodes.INVALID_RESOURCE, "a document needs an id and XML content");
		}
		try {
			DOMParser.toDocument((String) content);
		} catch (Exception e) {
			throw new XMLDBException(ErrorCodes.INVALID_RESOURCE, "not well-formed: " + e.getMessage(), e);
		}
		try {
			Files.writeString(new File(dir, res.getId()).toPath(), (String) content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
		}
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		open = false;
	}

	public String getProperty(String name) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public String getName() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public Service[] getServices() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public Collection getParentCollection() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public int getChildCollectionCount() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public String[] listChildCollections() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public Collection getChildCollection(String name) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public int getResourceCount() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public String[] listResources() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public void removeResource(Resource res) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public Resource getResource(String id) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public String createId() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}
}
