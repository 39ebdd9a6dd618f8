package minetra.engine;

import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;

import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * A read-only named node map over a list of nodes, as the entities and notations of a document
 * type are given.
 */
final class NodeListMap implements MinetraNamedNodeMapIf {
	private final List<? extends PersistentNode> nodes;

	NodeListMap(List<? extends PersistentNode> nodes) {
		// The list is held, not copied, so later changes to it show through the map.
		this.nodes = nodes;
	}

	public int getLength() {
		return nodes.size();
	}

	public PersistentNode item(int index) {
		// Out-of-range indexes, negative ones included, give null rather than an exception.
		return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
	}

	public PersistentNode getNamedItem(String name) {
		for (PersistentNode node : nodes) {
			// A null name throws NullPointerException. The first node with a matching name wins.
			if (name.equals(node.getNodeName())) {
				return node;
			}
		}
		return null;
	}

	public PersistentNode getNamedItemNS(String namespaceURI, String localName) {
		for (PersistentNode node : nodes) {
			// A null namespace matches only nodes without one. A null localName throws
			// NullPointerException.
			if (localName.equals(node.getLocalName())
					&& (namespaceURI == null ? node.getNamespaceURI() == null : namespaceURI.equals(node.getNamespaceURI()))) {
				return node;
			}
		}
		return null;
	}

	public PersistentNode setNamedItem(Node arg) {
		throw readOnly();
	}

	public PersistentNode setNamedItemNS(Node arg) {
		throw readOnly();
	}

	public PersistentNode removeNamedItem(String name) {
		throw readOnly();
	}

	public PersistentNode removeNamedItemNS(String namespaceURI, String localName) {
		throw readOnly();
	}

	private static DOMException readOnly() {
		return new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "the map is read-only");
	}
}
