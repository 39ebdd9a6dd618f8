package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.parsers.XML11Configuration;
import org.apache.xerces.parsers.XMLDocumentParser;
import org.apache.xerces.parsers.XMLParser;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParserConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * <p> XmlLoader loads XML or DTDs from a stream. It creates a document or a SchemaDocument of
 * the appropriate type and returns it.
 */
public class XmlLoader {
	private final CatalogDOMImplementation domImplementation;
	private XMLParser parser;
	private XMLParserConfiguration parserConfig;
	private XmlDomBuilder contentHandler;
	private DtdHandler dtdHandler;
	private final DomParserConfiguration settings;
	private DocumentNode targetDocument;
	
	public XmlLoader(final CatalogDOMImplementation domImplementation) {
		this(domImplementation,new DomParserConfiguration(domImplementation));
	}
	
	public XmlLoader(final CatalogDOMImplementation domImplementation,final DomParserConfiguration config) {
		this.domImplementation=domImplementation;
		this.settings=config;
	}
	
	public void setTargetDocument(final DocumentNode doc) {
		this.targetDocument=doc;
	}
	
	public DocumentNode parseWithOptions(final URL url,final XMLInputSource source,final int options) throws SAXException {
		// The option bits map as follows. A set 1 bit turns validation off and a set 0x20 bit
		// turns entities off. Bits 2, 4, 0x10 and 0x40 turn their setting on. For example, options
		// 3 gives no validation with namespaces on.
		settings.setParameter("validate",(options&1)==0);
		settings.setParameter("namespaces",(options&2)!=0);
		settings.setParameter("element-content-whitespace",(options&4)!=0);
		settings.setParameter("minetra-ignore-catalog",(options&0x10)!=0);
		settings.setParameter("entities",(options&0x20)==0);
		settings.setParameter("minetra-psvi", (options & 0x40) != 0);
		// These settings stay on this loader and apply to later parses as well.
		final DocumentNode document=parseDocument(url,source);
		return document;
	}
	
	/**
	 * Load a document with the given syslit.
	 * Uses {@link #runParse(URL,XMLInputSource,boolean)} to perform the actual load.
	 * Derives the syslit from {@link URL#toString()}.
	 *
	 * @param url is the url to load.
	 * @param source is the xmlinputsource to load.
	 * @return the document loaded.
	 * @throws SAXException only when errors occur during read or parsing the document.
	 */
	public DocumentNode parseDocument(final URL url,final XMLInputSource source) throws SAXException {
		// An early check to see whether the input is readable.
		if(url!=null) {
			try {
				// The stream is opened only as an early readability check. runParse reads the
				// document again through the url as system id.
				final InputStream is=url.openStream();
				is.close();
			} catch(final IOException ioe) {
				throw new MinetraException(MinetraException.FILE_NOT_FOUND, ioe,url);
			}
		}
		final boolean dtdOnly=false;
		// Schema locations resolve against the url, or against the source's system id when no url
		// is given.
		configureParser(dtdOnly, url==null ? source.getSystemId() : url.toString());
		runParse(url,source,dtdOnly);
		
		final DocumentNode document=contentHandler.getDocument();
		
		DocumentTypeImpl docType=null;
		if(settings.getBoolean("minetra-store-schema")) {
			// This runs before the public id is read below, because it may assign a public id to
			// the content handler.
			final SchemaDocument internalSubset=extractInternalSubset(document);
			docType=document.getDoctype();
			if(docType!=null) {
				docType.setPublicId(contentHandler.getEffectivePublicId());
				if(internalSubset!=null) {
					docType.setInternalSubset(internalSubset);
				}
			}
		}
		
		// Apply the settings to newly parsed document
		settings.configure(document.getDomConfig());

		// Without a configured schema type, derive it from the doctype or the schema locations of the document
		String schemaType=(String)settings.getParameter("schema-type");
		// An explicitly configured schema-type wins. Otherwise schema locations override a
		// doctype, since they are checked second. With neither, null is stored.
		if(schemaType==null) {
			if(docType!=null) {
				// a doctype has been defined in the file, so assume that should be used for validation
				schemaType="http://www.w3.org/TR/REC-xml";
			}
			final String[] schemaLocs=SchemaLocations.readSchemaLocations(document.getDocumentElement());
			if(document.getSchemaLocation()!=null || schemaLocs[0]!=null || schemaLocs[1]!=null) {
				schemaType="http://www.w3.org/2001/XMLSchema";
			}
		}
		document.getDomConfig().setParameter("schema-type",schemaType);	
		return document;
	}
	
	/**
	 * Load an external DTD with the given syslit or exsys.
	 * Uses {@link #runParse(URL,XMLInputSource,boolean)} to perform the actual load.
	 *
	 * @param url is the url to load.
	 * @param dtdSource is the XMLInputSource to load.
	 * @return the schemadocument containing the DTD info loaded.
	 * @throws SAXException only when errors occur during read or parsing the document.
	 */
	public SchemaDocument parseDtd(final String url,final XMLInputSource dtdSource) throws SAXException {
		SchemaDocument dtdDoc=null;
		final boolean dtdOnly=true;
		// These settings stay forced on the shared settings for later parses with this loader.
		settings.setParameter("minetra-store-schema",true);
		settings.setParameter("validate",true);
		configureParser(dtdOnly, null);
		if(dtdSource!=null) {
			// The entity resolver only exists after configureParser, so this must follow it.
			final DtdEntityResolver resolver=(DtdEntityResolver)parserConfig.getEntityResolver();
			resolver.setSource(dtdSource);
		}
		// Synthesize a document
		final StringBuilder fakeDoc=new StringBuilder();
		fakeDoc.append("<?xml version=\"1.0\"?>\n");
		// A DTD can only be read through a doctype, so a minimal document with an empty root
		// element carries it.
		fakeDoc.append("<!DOCTYPE FakeUniqueRoot356 ");
		if(dtdSource==null) {
			fakeDoc.append("SYSTEM \"");
			fakeDoc.append(url);
			fakeDoc.append('"');
		} else {
			// A placeholder publicId; the entity resolver supplies the given source for it.
			fakeDoc.append("PUBLIC \"");
			fakeDoc.append("minetra:schemaparse356");
			fakeDoc.append("\" \"\"");
		}
		fakeDoc.append("[\n");
		// Declare a dummy root element so the synthesized document is valid.
		fakeDoc.append("<!ELEMENT FakeUniqueRoot356 EMPTY>\n");
		fakeDoc.append("]>\n");
		fakeDoc.append("<FakeUniqueRoot356></FakeUniqueRoot356>\n");
		final XMLInputSource source=new XMLInputSource(null,null,null,new StringReader(fakeDoc.toString()),null);
		// With no url and dtdOnly set, runParse leaves the resolver source set above untouched.
		runParse(null,source,dtdOnly);
		final DocumentNode doc=contentHandler.getDocument();
		if(doc!=null) {
			// Only the external subset is returned; the synthesized content and the empty internal
			// subset are discarded.
			removeDocumentChildren();
			if(dtdHandler!=null) {
				dtdDoc=dtdHandler.getExternalSubset();
				final SchemaDocument internalSubset=dtdHandler.getInternalSubset();
				if(internalSubset!=null) {
					internalSubset.dispose();
				}
			}
		}
		return dtdDoc;
	}
	
	/**
	 * Prepare for parsing a document.
	 * Sets up the parser configuration with its features and properties, the parser,
	 * the content handler, the error handler, the dtd handler and the entity resolver.
	 */
	private void configureParser(final boolean dtdOnly,final String baseUri) throws SAXException {
		// A new configuration, parser and handlers are built for every parse.
		parserConfig=new XML11Configuration();
		// The feature is registered first, because this configuration rejects features it does not
		// recognise.
		parserConfig.addRecognizedFeatures(new String[] {"http://xml.org/sax/features/namespace-prefixes"});
		parserConfig.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		
		if(!settings.getBoolean("namespaces")) {
			parserConfig.setFeature("http://xml.org/sax/features/namespaces", false);
		}
		
		final boolean validate=settings.getBoolean("validate");
		final boolean validateIfSchema=settings.getBoolean("validate-if-schema");
		if(validate || validateIfSchema) {
			// validateIfSchema overrides validate.
			final Object schemaType=settings.getParameter("schema-type");
			// Dynamic validation validates only when a grammar is found.
			if(validateIfSchema) {
				parserConfig.setFeature("http://apache.org/xml/features/validation/dynamic", true);
			} else if(validate) {
				parserConfig.setFeature("http://xml.org/sax/features/validation",true);
			}
			
			// With no schema type, XML Schema validation is switched on as well.
			if(schemaType==null || schemaType.equals("http://www.w3.org/2001/XMLSchema")) {
				// enable XML Schema validation
				parserConfig.setFeature("http://apache.org/xml/features/validation/schema",true);
				if(!settings.getBoolean("datatype-normalization")) {
					// use non-normalised values of datatypes
					parserConfig.setFeature("http://apache.org/xml/features/validation/schema/normalized-value",false);
				}
				if(schemaType!=null) {
					parserConfig.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
							 schemaType);
				}
			}
			
			final String schemaLocation=settings.getSchemaLocation();
			if(schemaLocation!=null) {
				// Index 0 holds the no-namespace location and index 1 holds the namespaced
				// locations.
				final String[] schemaLocations=SchemaLocations.loadSchemas(getCatalog(),schemaLocation,baseUri,settings);
				if(schemaLocations[0]!=null) {
					parserConfig.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
							schemaLocations[0]);
				}
				if(schemaLocations[1]!=null) {
					parserConfig.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",schemaLocations[1]);
				}
			}
		}
		
		parser=new XMLDocumentParser(parserConfig);
		contentHandler=new XmlDomBuilder(domImplementation,settings);
		if(targetDocument!=null) {
			contentHandler.setDocument(targetDocument);
		}
		parserConfig.setDocumentHandler(contentHandler);
		
		// The parser and the content handler share one error handler, so runParse sees the errors
		// counted from both.
		final XmlNodeHandler errorHandler=new XmlNodeHandler((DOMErrorHandler)settings.getParameter("error-handler"));
		parserConfig.setErrorHandler(errorHandler);
		contentHandler.setErrorHandler(errorHandler);
		
		if(settings.getBoolean("minetra-store-schema")) {
			dtdHandler=new DtdHandler(domImplementation,contentHandler,settings);
			// Storing only the internal subset skips the shared grammar pool.
			if(settings.getBoolean("minetra-store-schema-only-internal-subset")) {
				dtdHandler.storeOnlyInternalSubset();
			} else if(!dtdOnly) {
				// Not used by dtd-only parses.
				parserConfig.setProperty("http://apache.org/xml/properties/internal/grammar-pool",getCatalog().getInternalGrammarPool());
			}
			parserConfig.setDTDHandler(dtdHandler);
			contentHandler.setDtdHandler(dtdHandler);
		}
		
		// dtdHandler is null when minetra-store-schema is off.
		final DtdEntityResolver entityResolver=new DtdEntityResolver(settings,contentHandler,dtdHandler);
		parserConfig.setEntityResolver(entityResolver);
	}
	
	private Catalog getCatalog() {
		return settings.getCatalog();
	}
	
	/**
	 * Execute the parse operation.
	 * <p> All configuration for the parse operation has been done. We call the parser to perform the
	 * actual parse.
	 *
	 * @param url the url of the document to parse, used as the system Id.
	 * @param source the source of the document to parse.
	 * @param dtdOnly is set when only a DTD is parsed.
	 */
	private void runParse(final URL url,XMLInputSource source,final boolean dtdOnly) throws SAXException {
		final XmlNodeHandler errorHandler=(XmlNodeHandler)parserConfig.getErrorHandler();
		try {
			// Without a url the source is handed to the entity resolver. With a url it is replaced
			// by a source holding only the url as system id.
			if(url==null) {
				if(!dtdOnly) {
					final DtdEntityResolver resolver=(DtdEntityResolver)parserConfig.getEntityResolver();
					resolver.setSource(source);
				}
			} else {
				final String systemId=url.toString();
				source=new XMLInputSource(null,systemId,null);
			}
			parser.parse(source);
		} catch(final IOException ioe) {
			// Partial results are removed before the exception is rethrown.
			final DocumentNode document=contentHandler.getDocument();
			if(document!=null) {
				cleanupOnError();
			}
			int errorNumber;
			if(ioe instanceof FileNotFoundException) {
				// A missing file gets its own error number.
				errorNumber=902;
			} else {
				errorNumber=900;
			}
			throw new MinetraException(errorNumber,ioe,"");
		} catch(final XNIException xe) {
			// If a 'real' exception occurs, we should get rid of the partial results produced so far
			final DocumentNode document=contentHandler.getDocument();
			if(document!=null) {
				cleanupOnError();
			}
			// Rethrow a RuntimeException that Xerces caught; wrap anything else
			final Exception caughtException=xe.getException();
			// An XNIException with no underlying cause is wrapped as a SAX exception.
			if(caughtException==null)
				throw new WrappedSaxException(xe);
			if(caughtException instanceof RuntimeException)
				throw (RuntimeException)caughtException;
			throw new MinetraException(MinetraException.PARSE_ERROR,caughtException,caughtException.getMessage());
		}
		// Fatal errors always fail the parse; ordinary errors fail it only when validating.
		if(errorHandler.getFatalErrorCount()>0 || 
		   ((settings.getBoolean("validate") || settings.getBoolean("validate-if-schema")) 
		     && errorHandler.getErrorCount()>0)) {
			// We do NOT throw an exception if an errorhandler is set; the caller then handles the errors.
			if(settings.getParameter("error-handler")!=null) {
				// A specific handler for this document is installed.
				return;
			}
			// Clean up the partially built document before throwing.
			final DocumentNode document=contentHandler.getDocument();
			if(document!=null) {
				cleanupOnError();
			}
			throw new MinetraException(MinetraException.PARSE_ERROR,errorHandler.getErrors());
		}
	}
	
	/**
	 * Splits off the internal subset and registers the external subset in the catalog
	 * when the catalog does not know its public id yet.
	 */
	private SchemaDocument extractInternalSubset(final DocumentNode resultDocument) throws SAXException {
		// dtdHandler must exist here; parseDocument calls this only when minetra-store-schema is
		// set.
		String publicId=contentHandler.getEffectivePublicId();
		final String systemId=contentHandler.getSystemId();
		SchemaDocument internalSubset=dtdHandler.getInternalSubset();
		SchemaDocument externalSubset=dtdHandler.getExternalSubset();
		// An empty subset is mapped to null, so nothing is stored for it.
		if(internalSubset!=null && internalSubset.isEmpty()) {
			internalSubset.dispose();
			internalSubset=null;
		}
		if(externalSubset!=null && externalSubset.isEmpty()) {
			externalSubset=null;
		}
		final Catalog catalog=getCatalog();
		// The external subset is registered only if it is non-empty and the catalog lacks its
		// public id. A missing public id is derived from the subset and passed back to the content
		// handler.
		if(catalog.findByName(publicId,true)==null && externalSubset!=null)
		{
			if(publicId==null) {
				publicId=externalSubset.resolvePublicId();
				contentHandler.setPublicId(publicId);
			}
			catalog.appendNode((Node)externalSubset);
			externalSubset.setPublicId(publicId);
			externalSubset.setSystemId(systemId);
		}
		return internalSubset;
	}

	/**
	 * If there has been an error in the parse, remove the (partial) result tree
	 * and the internal subset of the DTD.
	 */
	private void cleanupOnError() {
		removeDocumentChildren();
		releaseDtd();
	}

	private void releaseDtd() {
		if(dtdHandler!=null) {
			final SchemaDocument doc=dtdHandler.getInternalSubset();
			if(doc!=null) {
				doc.dispose();
			}
		}
	}

	private void removeDocumentChildren() {
		if(contentHandler!=null) {
			final DocumentNode doc=contentHandler.getDocument();
			if(doc!=null) {
				// Children are removed only when parsing into an existing target document; a newly
				// built document is left as it is.
				if(targetDocument!=null) {
					// this case is for parsing into an existing document.
					// we need to remove all its children
					while(doc.getFirstChild()!=null) {
						// The first child is removed repeatedly until the document is empty.
						doc.removeNode((Node)doc.getFirstChild());
					}
				}
			}
		}
	}
}
