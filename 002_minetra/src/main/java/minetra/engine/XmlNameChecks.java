package minetra.engine;

import org.apache.xerces.util.XML11Char;
import org.apache.xerces.util.XMLChar;

/**
 * Helper functions for checking xml names.
 */
public final class XmlNameChecks {

  private XmlNameChecks() {
    // Utility class can not be instantiated
  }


  /**
   * xml10 selects the XML 1.0 rules; otherwise the XML 1.1 rules apply.
   */
  public static boolean isValidName(String name, boolean xml10) {
    if (xml10) {
      return XMLChar.isValidName(name);
    }
    return XML11Char.isXML11ValidName(name);
  }


  public static boolean isValidQName(String name, boolean xml10) {
    int colon = name.indexOf(':');
    // For example ":a", "a:" and "a:b:c" are rejected here. In "a:b" prefix and local part are
    // checked as NCNames; names without a colon go on to the plain name check.
    if (colon != -1 &&
        (colon == 0 || colon == name.length() - 1
         || (name.length() > colon + 1 && name.indexOf(':', colon + 1) != -1))) {
      //may not have colon at beginning, at end or twice in the qname
      return false;
    }
    if (colon != -1) {
      return isValidNCName(name.substring(0, colon), xml10)
          && isValidNCName(name.substring(colon + 1), xml10);
    }
    return isValidName(name, xml10);
  }


  public static boolean isValidNmtoken(String name, boolean xml10) {
    if (xml10) {
      return XMLChar.isValidNmtoken(name);
    }
    return XML11Char.isXML11ValidNmtoken(name);
  }


  public static boolean isValidNCName(String name, boolean xml10) {
    if (xml10) {
      return XMLChar.isValidNCName(name);
    }
    return XML11Char.isXML11ValidNCName(name);
  }

}
