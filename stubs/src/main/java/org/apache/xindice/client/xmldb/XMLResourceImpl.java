/*
 * Stand-in for a Xindice XML resource, which no registry serves: a document or a query result
 * held as XML text. Members nothing calls answer NOT_IMPLEMENTED.
 */
package org.apache.xindice.client.xmldb;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXNotSupportedException;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class XMLResourceImpl implements XMLResource {

	private final String id;
	private String content;
	private final Collection parent;

	public XMLResourceImpl(String id, String content, Collection parent) {
		this.id = id;
		this.content = content;
		this.parent = parent;
	}

	public String getId() {
		return id;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object value) throws XMLDBException {
		if (!(value instanceof String)) {
			throw new XMLDBException(ErrorCodes.WRONG_CONTENT_TYPE, "XML text expected");
		}
		content = (String) value;
	}

	public Collection getParentCollection() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public String getResourceType() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public String getDocumentId() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public Node getContentAsDOM() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public void setContentAsDOM(Node content) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public void getContentAsSAX(ContentHandler handler) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public ContentHandler setContentAsSAX() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public void setSAXFeature(String feature, boolean value) throws SAXNotSupportedException {
		throw new SAXNotSupportedException("not implemented by the Xindice stand-in");
	}

	public boolean getSAXFeature(String feature) throws SAXNotSupportedException {
		throw new SAXNotSupportedException("not implemented by the Xindice stand-in");
	}
}
