/*
 * Declares the bindings an XPath context accepts: namespace prefixes, functions, and variables
 * valued as boolean, double, string, node iterator or location iterator. Each variable overload
 * names its variable through the namespaceURI parameter alone.
 */
package com.minetra.xpath.interfaces;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;

public interface MinetraXPathContextIf {

  public void addNamespaceBinding(String namespaceURI, String prefix);
  public void addFunctionBinding(String namespaceURI, String localPart);

  public void addVariableBinding(String namespaceURI, boolean value);
  public void addVariableBinding(String namespaceURI, double value);
  public void addVariableBinding(String namespaceURI, String value);
  public void addVariableBinding(String namespaceURI, MinetraNodeIteratorIf value);
  public void addVariableBinding(String namespaceURI, MinetraLocationIteratorIf value);

}
