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
	private final List<? extends Node2> nodes;

	NodeListMap(List<? extends Node2> nodes) {
		this.nodes = nodes;
	}

	public int getLength() {
		return nodes.size();
	}

	public Node2 item(int index) {
		return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
	}

	public Node2 getNamedItem(String name) {
		for (Node2 node : nodes) {
			if (name.equals(node.getNodeName())) {
				return node;
			}
		}
		return null;
	}

	public Node2 getNamedItemNS(String namespaceURI, String localName) {
		for (Node2 node : nodes) {
			if (localName.equals(node.getLocalName())
					&& (namespaceURI == null ? node.getNamespaceURI() == null : namespaceURI.equals(node.getNamespaceURI()))) {
				return node;
			}
		}
		return null;
	}

	public Node2 setNamedItem(Node arg) {
		throw readOnly();
	}

	public Node2 setNamedItemNS(Node arg) {
		throw readOnly();
	}

	public Node2 removeNamedItem(String name) {
		throw readOnly();
	}

	public Node2 removeNamedItemNS(String namespaceURI, String localName) {
		throw readOnly();
	}

	private static DOMException readOnly() {
		return new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "the map is read-only");
	}
}
