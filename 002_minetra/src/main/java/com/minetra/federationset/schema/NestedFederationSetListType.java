/*
 * Declares the Java view of a schema type whose content is a repeated nested-federation-set
 * element, each item exposed as a Mapping. The nested Factory creates or parses instances. Each
 * Factory method asks the XmlBeans context type loader to build or parse an object of the schema
 * type held in the static type field, then casts the result to this interface. Each overload
 * without options passes null for them. The type field is resolved once, when the interface is
 * initialised, from the type system found through this interface's class loader, so every Factory
 * call depends on that lookup having succeeded. The accessor methods read and change the
 * nested-federation-set children by index, through a list view, or as an array.
 */
package com.minetra.federationset.schema;

/**
 * An XML document type.
 * Java type: com.minetra.federationset.schema.NestedFederationSetListType
 */
public interface NestedFederationSetListType extends org.apache.xmlbeans.XmlObject
{

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    public static final class Factory
    {

	/**
	 * Returns a new, empty instance of the type, built with default options because null is
	 * passed; nothing is parsed.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType newInstance() {
	    // getContextTypeLoader works from the calling thread's context class loader, so the result
	    // depends on which loader is set on that thread.
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.minetra.federationset.schema.NestedFederationSetListType.type, null );
	}

	/**
	 * Same as the no-argument form, but the caller's options control how the empty instance is
	 * created.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType newInstance( org.apache.xmlbeans.XmlOptions options ) {
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.minetra.federationset.schema.NestedFederationSetListType.type, options );
	}

	/** @param xmlAsString the string value to parse */
        public static com.minetra.federationset.schema.NestedFederationSetListType parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
	    // Parses the whole string as XML and returns its content typed as this schema type;
	    // malformed XML is reported as an XmlException.
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.minetra.federationset.schema.NestedFederationSetListType.type, null );
	}
	/**
	 * The options are handed to the loader unchanged, so parser settings chosen by the caller
	 * apply to this parse.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.minetra.federationset.schema.NestedFederationSetListType.type, options );
	}

	/** @param file the file from which to load an xml document */
        public static com.minetra.federationset.schema.NestedFederationSetListType parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
	    // Reads the file and parses it; read failures surface as IOException and parse failures as
	    // XmlException.
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.minetra.federationset.schema.NestedFederationSetListType.type, null );
	}
	/**
	 * File variant that lets the caller pass parse options through to the loader.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.minetra.federationset.schema.NestedFederationSetListType.type, options );
	}
	/**
	 * Reads the content behind the URL and parses it, so both read errors (IOException) and parse
	 * errors (XmlException) reach the caller.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.minetra.federationset.schema.NestedFederationSetListType.type, null );
	}
	/**
	 * URL variant with caller-supplied options.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.minetra.federationset.schema.NestedFederationSetListType.type, options );
	}
	/**
	 * Parses bytes from a stream supplied by the caller, leaving detection of the character
	 * encoding to the XML parser.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.minetra.federationset.schema.NestedFederationSetListType.type, null );
	}
	/**
	 * Byte stream variant with caller-supplied options.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.minetra.federationset.schema.NestedFederationSetListType.type, options );
	}
	/**
	 * Parses characters from the Reader, so any decoding has already been done by the caller's
	 * Reader before the parser sees the text.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.minetra.federationset.schema.NestedFederationSetListType.type, null );
	}
	/**
	 * Reader variant with caller-supplied options.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.minetra.federationset.schema.NestedFederationSetListType.type, options );
	}
	/**
	 * Builds the object from the events of a StAX reader supplied by the caller; only XmlException
	 * is declared here.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.minetra.federationset.schema.NestedFederationSetListType.type, null );
	}
	/**
	 * StAX variant with caller-supplied options.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.minetra.federationset.schema.NestedFederationSetListType.type, options );
	}
	/**
	 * Converts an existing DOM node into an instance of this type instead of reading text.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.minetra.federationset.schema.NestedFederationSetListType.type, null );
	}
	/**
	 * DOM variant with caller-supplied options.
	 */
	public static com.minetra.federationset.schema.NestedFederationSetListType parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
	    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.minetra.federationset.schema.NestedFederationSetListType.type, options );
	}
	    /**
	     * Parses from the XmlBeans XMLInputStream API; errors from that stream reach the caller as
	     * its XMLStreamException.
	     */
	    public static com.minetra.federationset.schema.NestedFederationSetListType parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.minetra.federationset.schema.NestedFederationSetListType.type, null );
  }

  /**
   * XMLInputStream variant with caller-supplied options.
   */
  public static com.minetra.federationset.schema.NestedFederationSetListType parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
    return (com.minetra.federationset.schema.NestedFederationSetListType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.minetra.federationset.schema.NestedFederationSetListType.type, options );
  }
    
      /**
       * Returns a wrapper around the given stream that the loader validates against this schema
       * type as it is read, not a parsed object.
       */
      public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
    return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.minetra.federationset.schema.NestedFederationSetListType.type, null );
  }

  /**
   * Same validating wrapper, with the caller's options passed to the loader.
   */
  public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
    return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.minetra.federationset.schema.NestedFederationSetListType.type, options );
  }
    
    private Factory() { } // no instance
    }
    
    /** @return a list with java objects representing nested-federation-set elements */
        java.util.List<com.minetra.federationset.schema.Mapping> getNestedFederationSetList();

    /** @return an array of java objects representing nested-federation-set elements */
        com.minetra.federationset.schema.Mapping[] getNestedFederationSetArray();

    /** @return the ith nested-federation-set element */
        com.minetra.federationset.schema.Mapping getNestedFederationSetArray( int i );

    /** @return the number of nested-federation-set elements */
        int sizeOfNestedFederationSetArray();

    /** sets the array of nested-federation-set elements */
        void setNestedFederationSetArray( com.minetra.federationset.schema.Mapping[] nestedFederationSetArray );

    /** sets the ith nested-federation-set element */
        void setNestedFederationSetArray( int i, com.minetra.federationset.schema.Mapping nestedFederationSet );
    
    /** inserts and returns a new empty value (as xml) as the ith nested-federation-set element */
        com.minetra.federationset.schema.Mapping insertNewNestedFederationSet( int i );
    
    /** appends and returns a new empty value (as xml) as the last nested-federation-set element */
        com.minetra.federationset.schema.Mapping addNewNestedFederationSet();
    
    /** removes the ith nested-federation-set element */
        void removeNestedFederationSet( int i );
    
    /** A static org.apache.xmlbeans.SchemaType variable representing this XmlBeans schema type */          static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
            org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(NestedFederationSetListType.class.getClassLoader(),
            "schemaorg_apache_xmlbeans.system.s60A7972FCD9F72CB1B13003C59DA8BAA").resolveHandle("nestedfederationsetlisttypeb6a7type");
    
}
