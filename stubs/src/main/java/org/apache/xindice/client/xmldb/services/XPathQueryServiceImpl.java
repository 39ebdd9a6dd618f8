/*
 * Stand-in for Xindice's XPath query service, which no registry serves: evaluates an XPath 1.0
 * query (the JDK's javax.xml.xpath) on every document stored in the collection and gives the
 * nodes found, each as an XML resource named after its document. Members nothing calls answer
 * NOT_IMPLEMENTED.
 */
package org.apache.xindice.client.xmldb.services;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xindice.client.xmldb.CollectionImpl;
import org.apache.xindice.client.xmldb.DatabaseImpl;
import org.apache.xindice.client.xmldb.ResourceSetImpl;
import org.apache.xindice.client.xmldb.XMLResourceImpl;
import org.apache.xindice.xml.dom.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XPathQueryService;

public class XPathQueryServiceImpl implements XPathQueryService {

	private final CollectionImpl collection;
	/** "indent" = "yes" indents the nodes found. */
	private final Properties properties;

	public XPathQueryServiceImpl(CollectionImpl collection, Properties collectionProperties) {
		this.collection = collection;
		this.properties = new Properties();
		this.properties.putAll(collectionProperties);
	}

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public ResourceSet query(String query) throws XMLDBException {
		ResourceSetImpl result = new ResourceSetImpl();
		try {
			XPathExpression expr = XPathFactory.newDefaultInstance().newXPath().compile(query);
			Transformer out = TransformerFactory.newDefaultInstance().newTransformer();
			out.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			out.setOutputProperty(OutputKeys.INDENT, "yes".equals(properties.getProperty("indent")) ? "yes" : "no");
			String[] names = collection.getDir().list();
			Arrays.sort(names);
			for (String name : names) {
				File file = new File(collection.getDir(), name);
				if (!file.isFile()) {
					continue;
				}
				String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
				NodeList nodes = (NodeList) expr.evaluate(DOMParser.toDocument(text), XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					StringWriter w = new StringWriter();
					if (node instanceof Attr) {
						w.write(node.getNodeValue());
					} else {
						out.transform(new DOMSource(node), new StreamResult(w));
					}
					result.addResource(new XMLResourceImpl(name, w.toString(), collection));
				}
			}
		} catch (XPathExpressionException e) {
			String reason = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "XPath query failed: " + reason, e);
		} catch (Exception e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
		}
		return result;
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

	public void setNamespace(String prefix, String uri) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public String getNamespace(String prefix) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public void removeNamespace(String prefix) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public void clearNamespaces() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public ResourceSet queryResource(String id, String query) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}
}
