package com.minetra.dom.interfaces;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * interface for X-Hive named node maps
 */
public interface MinetraNamedNodeMapIf extends NamedNodeMap {
    
	/**
	 * get the item by name.
	 * 
	 * @param name
	 * 		the name of the item
	 * 
	 * @return the item with name or null when not found
	 */
	MinetraNodeIf getNamedItem(String name);

	/**
	 * set the item by its node name
	 * 
	 * @param arg
	 * 		the node to set
	 */
	MinetraNodeIf setNamedItem(Node arg);

	/**
	 * Remove the item with name from the map.
	 * 
	 * @param name
	 * 		the name of the item to remove
	 * 
	 * @return the item removed or null when not found
	 */
	MinetraNodeIf removeNamedItem(String name);

	/**
	 * get the item at index from the map.
	 * 
	 * @param index
	 * 		the index of the item to retrieve
	 * 
	 * @return the item with index or null when no such item exists.
	 */
	MinetraNodeIf item(int index);

	/**
	 * Get the item with name and namespace from the map.
	 * 
	 * @param namespaceURI
	 * 		the namespace of the item
	 * @param localName
	 * 		the name of the item
	 * 
	 * @return the item with the name or null when it doesn't exist
	 */
	MinetraNodeIf getNamedItemNS(String namespaceURI, String localName);

	/**
	 * set the item in the map. the item has to have an associated namespace
	 * and name with it.
	 * 
	 * @param arg
	 * 		the node to set
	 * 
	 * @return the old item with the same name
	 */
	MinetraNodeIf setNamedItemNS(Node arg);

	/**
	 * removes item with namespaceURI and localName.
	 * 
	 * @param namespaceURI
	 * 		namespace of the item to remove
	 * @param localName
	 * 		the name of the item to remove
	 * 
	 * @return the removed node or null when there was no such node.
	 */
	MinetraNodeIf removeNamedItemNS(String namespaceURI, String localName);
}
