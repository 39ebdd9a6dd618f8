package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import org.w3c.dom.TypeInfo;

/**
 * XQuery xs:QName value. The class stores both the qualified name and the URI.
 */
public final class QNameValue extends AbstractAtomicValue {

  /**
   * A null uri means the name is in no namespace.
   */
  public String uri;
  /**
   * Holds the name as written, prefix included. getPrefix and getLocalName split it again on every
   * call.
   */
  public String qualifiedName;

  /**
   * No trimming here; the string must already be a valid QName. The prefix is not checked against
   * uri.
   */
  private QNameValue(final String u, final String q) {
    super();
    this.uri = u;
    this.qualifiedName = q;
    // The fields are set before the check, but the throw keeps an invalid instance from reaching
    // any caller.
    if (!XmlNameChecks.isValidQName(q, false)) {
      throw new MinetraXQueryTypeException(null, "FORG0001", "Not a legal xs:QName " + q);
    }
  }

  private QNameValue(final TypeInfo schemaTypeInfo, final String uri, final String qname) {
    super(schemaTypeInfo);
    this.uri = uri;
    qualifiedName = qname;
    if (!XmlNameChecks.isValidQName(qname, false)) {
      throw new MinetraXQueryTypeException(null, "FORG0001", "Not a legal xs:QName " + qname);
    }
  }

  /**
   * A null or empty prefix gives an unprefixed name. Prefix "p" and local part "a" give "p:a".
   */
  public static QNameValue fromJavaQName(ExpandedQName qn) {
    final String q;
    if (qn.getPrefix() == null || qn.getPrefix().length() == 0) {
      q = qn.getLocalPart();
    } else {
      q = qn.getPrefix() + ":" + qn.getLocalPart();
    }
    return new QNameValue(qn.getURI(), q);
  }

  /**
   * A prefix must be bound. An unbound one raises XQDY0074 instead of yielding a name without a
   * namespace.
   */
  private static QNameValue parseInScope(final XQueryNamespaceContext.Scope s, String q, boolean elementName) {
    q = q.trim(); // Remove spaces at the beginning and end of the name
    String u = null;
    // Only the first colon splits prefix from local part, the same split getPrefix and
    // getLocalName use.
    int prefixEnd = q.indexOf(':');
    if (prefixEnd == -1) {
      // Without a prefix only element names take the default element namespace;
      // otherwise the uri stays null.
      if (elementName) {
        // The empty prefix asks for the default element namespace. A null answer leaves the name
        // in no namespace and raises no error.
        u = s.resolvePrefix("");
      }
    } else {
      u = s.resolvePrefix(q.substring(0, prefixEnd));
      if (u == null) {
        throw new MinetraXQueryErrorException(null, "XQDY0074", "No namespace in scope for QName \"" + q + '"');
      }
    }
    return new QNameValue(u, q);
  }

  /**
   * @param localName localName
   * @return QName for that local name
   */
  public static QNameValue ofLocalName(String localName) {
    // Nothing here rejects a prefixed string. getPrefix would then report a prefix even though uri
    // is null.
    return new QNameValue(null, localName);
  }

  public static QNameValue parse(final XQueryNamespaceContext.Scope s, String q) {
    // Passing false keeps an unprefixed name in no namespace, the rule attribute names follow.
    return parseInScope(s, q, false); // Elements are allowed to have a default namespace prefix but attributes are not.
  }

  public static QNameValue parseInContext(final PersistentNode context, String q, boolean forElement) {
    return parseWithSchema(null, context, q, forElement);
  }

  /**
   * Same rules as parseInScope, but prefixes resolve against the node's in-scope namespaces. The
   * default namespace is looked up with a null prefix, and an unbound prefix raises FONS0004.
   */
  public static QNameValue parseWithSchema(final TypeInfo schemaTypeInfo, final PersistentNode context, String q, boolean forElement) {
    q = q.trim(); // Remove spaces at the beginning and end of the name
    String u = null;
    int prefixEnd = q.indexOf(':');
    if (prefixEnd == -1) {
      // Without a prefix only element names take the default namespace;
      // otherwise the uri stays null.
      if (forElement) {
        u = context.lookupNamespaceURI(null);
      }
    } else {
      u = context.lookupNamespaceURI(q.substring(0, prefixEnd));
      if (u == null) {
        throw new MinetraXQueryErrorException(null, "FONS0004", "No namespace in scope for QName \"" + q + '"');
      }
    }
    return new QNameValue(schemaTypeInfo, u, q);
  }

  /**
   * Same rules as parseInScope, with a schema type attached and XPST0081 for an unbound prefix.
   */
  public static XQueryValue parseTyped(final TypeInfo schemaTypeInfo, final XQueryNamespaceContext.Scope s, String q, boolean elementName) {
    q = q.trim(); // Remove spaces at the beginning and end of the name
    String u = null;
    int prefixEnd = q.indexOf(':');
    if (prefixEnd == -1) {
      // Without a prefix only element names take the default element namespace;
      // otherwise the uri stays null.
      if (elementName) {
        u = s.resolvePrefix("");
      }
    } else {
      u = s.resolvePrefix(q.substring(0, prefixEnd));
      if (u == null) {
        throw new MinetraXQueryErrorException(null, "XPST0081", "No namespace in scope for QName \"" + q + '"');
      }
    }
    return new QNameValue(schemaTypeInfo, u, q);
  }

  /*
   * an elementnames defaults to the default elementnamespace that may be customized through a DECLARE DEFAULT ELEMENT
   * NAMESPACE statement
   */
  public static QNameValue parseElement(XQueryNamespaceContext.Scope theScope, String q) {
    return parseInScope(theScope, q, true);
  }

  /*
   * This is a direct creator from namespace and qualified name. No consistency between prefix and namespace is checked.
   */
  public static QNameValue create(String ns, String p) {
    // Only trims and checks QName syntax.
    p = p.trim(); // Remove spaces at the beginning and end of the name
    return new QNameValue(ns, p);
  }

  public short getNodeType() {
    // compareWithCollator recognises QName values by this code, so the two values must stay the
    // same.
    return (short) 332;
  }

  public short getTypeCode() {
    return (short) 332;
  }

  /**
   * Return a string in the canonical representation as a Qname.
   */
  @Override
  public String toString() {
    // The prefix is kept here. Two names with the same uri and local name but different prefixes
    // print differently, although compareWithCollator calls them equal.
    return qualifiedName;
  }

  @Override
  public QNameValue getQNameValue(final XQueryNamespaceContext.Scope b) {
    return this;
  }

  /** returns qualifiedName as a java QualifiedName object */
  public ExpandedQName toJavaQName() {
    return new ExpandedQName(getPrefix(), getURI(), getLocalName());
  }

  @Override
  public QNameValue getElementQNameValue(final XQueryNamespaceContext.Scope minetraScope) {
    return this;
  }

  public String getURI() {
    return this.uri;
  }

  public String getQualifiedName() {
    return this.qualifiedName;
  }

  public String getLocalName() {
    // The local name is everything after the first colon; "p:a" gives "a".
    int colonIdx = this.qualifiedName.indexOf(':');
    if (colonIdx == -1) { // no prefix
      return this.qualifiedName;
    } else {
      return this.qualifiedName.substring(colonIdx + 1);
    }
  }

  public String getPrefix() {
    // No prefix gives "", which toJavaQName passes on.
    int colonIdx = this.qualifiedName.indexOf(':');
    if (colonIdx == -1) { // no prefix
      return ""; // default prefix
    } else {
      return this.qualifiedName.substring(0, colonIdx);
    }
  }

  /* sort in uri order, a missing uri first; equal uris sort in localname order */
  @Override
  public int compareWithCollator(XQueryValue other, final Collator c) {
    // Prefixes are ignored, so "x:a" and "y:a" with the same uri compare equal. A null uri sorts
    // before any uri.
    if (other.getNodeType() == (short) 332) {
      // A null scope is passed, so any value reporting code 332 must be able to give its QName
      // without one. The casts below require the result to be a QNameValue.
      other = other.getQNameValue(null);
      int ord = 0;

      String thisuri = getURI();
      String otheruri = ((QNameValue) other).getURI();
      if (thisuri == null) {
        if (otheruri != null) {
          ord = -1;
        }
      } else if (otheruri == null) {
        ord = 1;
      } else {
        // Without a collator, uris compare by String.compareTo, that is by UTF-16 code units.
        ord = c == null ? thisuri.compareTo(otheruri) : c.compare(thisuri, otheruri);
      }

      if (ord == 0) {
        // Local names decide only when the uris are equal or both absent.
        ord = c == null ? getLocalName().compareTo(((QNameValue) other).getLocalName()) : c.compare(getLocalName(), ((QNameValue) other).getLocalName());
      }

      return ord;
    } else {
      // Other value types fall back to the superclass comparison.
      return super.compareWithCollator(other, c);
    }
  }

  public String getXQueryTypeName() {
    return "xs:QName";
  }

}
