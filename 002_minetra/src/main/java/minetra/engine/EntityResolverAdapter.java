package minetra.engine;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Resolves schema and external DTD references for Xerces, looking first in the catalog, then at
 * the user's resource resolver, and optionally parsing and storing what it finds.
 */
public class EntityResolverAdapter implements XMLEntityResolver {
	private final Catalog catalog;
	private final DomConfig config;
	private final DOMErrorHandler errorHandler;

	public EntityResolverAdapter(DOMErrorHandler errorHandler, DomConfig config) {
		// The catalog comes from the configuration, so this constructor needs a non-null config.
		this(errorHandler, config, config.getCatalog());
	}

	public EntityResolverAdapter(DOMErrorHandler errorHandler, DomConfig config, Catalog catalog) {
		this.catalog = catalog;
		this.config = config;
		this.errorHandler = errorHandler;
	}

	/**
	 * When we encounter a reference to a schema or DTD, first try to resolve it from within the catalog. If that
	 * fails, try the user supplied resource resolver, and where allowed parse the result and store it in the catalog.
	 */
	public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier) throws IOException {
		// Find out the context first: are we resolving a schema or external DTD?
		boolean isXMLSchema = resourceIdentifier instanceof XSDDescription;

		// For an XML schema, derive the id from the schema description
		String schemaId = isXMLSchema ? SchemaLocations.schemaIdOf((XSDDescription) resourceIdentifier)
				: resourceIdentifier.getPublicId();
		// The literal system id, as written in the document, is what the user resolver receives.
		String systemId = resourceIdentifier.getLiteralSystemId();

		// Try resolving using either local (catalog) sources or by calling the user resolver
		SchemaDocument schemaDoc = null;

		XMLInputSource xmlInputSource = null;
		try {
			// Try finding this schema in our catalog, by id or else by namespace
			if (config == null || !config.getBoolean("minetra-ignore-catalog")) {
				if (schemaId != null) {
					schemaDoc = catalog.findByName(schemaId, true);
				} else {
					String namespace = resourceIdentifier.getNamespace();
					if (namespace != null) {
						schemaDoc = catalog.findByNamespace(namespace, true);
					}
				}
			}

			// didn't find a local one yet, try to resolve using the user supplied LSResourceResolver
			if (schemaDoc == null) {
				// The user resolver is consulted only on a catalog miss. The parameter must hold
				// an LSResourceResolver or null.
				LSResourceResolver userEntityHandler = config != null ? (LSResourceResolver) config
						.getParameter("resource-resolver") : null;
				if (userEntityHandler != null) {
					xmlInputSource = DOMInputSource.toXMLInputSource(userEntityHandler.resolveResource(null,
							resourceIdentifier.getNamespace(), resourceIdentifier.getPublicId(), systemId,
							resourceIdentifier.getBaseSystemId()));
				}
			}

			// Storing needs something to parse: the user resolver's source if there is one,
			// otherwise the expanded system id.
			if (schemaDoc == null && shouldStoreSchema()) {
				String uri = null;
				if (xmlInputSource == null) {
					// Without a source from the user resolver, use the expanded system id
					if (resourceIdentifier.getExpandedSystemId() == null) {
						// With neither a user source nor an expanded system id there is nothing to
						// parse, so this resolver supplies nothing.
						return null;
					}
					// A malformed expanded system id throws MalformedURLException here, which goes
					// through reportError like any other failure.
					uri = new URL(resourceIdentifier.getExpandedSystemId()).toString();
				}
				// Parse the schema and store it in the catalog
				schemaDoc = catalog.parseSchema(uri, xmlInputSource, schemaId, true);
				if (schemaDoc != null) {
					catalog.appendNode((Node) schemaDoc);
				}
			}
		} catch (Exception e) {
			// Every failure, including one thrown by parsing or storing, goes to the error
			// handler. If the handler allows continuing, resolution falls through with whatever
			// was found before the failure.
			reportError(e, buildErrorMessage(resourceIdentifier, e));
		}
		// A catalog hit or a stored schema replaces any source from the user resolver with the
		// document's own serialized text: XML for a schema, DTD text otherwise.
		if (schemaDoc != null) {
			if (isXMLSchema) {
				xmlInputSource = new XMLInputSource(null, resourceIdentifier.getLiteralSystemId(), null,
						new StringReader(schemaDoc.toXml()), null);
				xmlInputSource.setPublicId(resourceIdentifier.getPublicId());
				xmlInputSource.setBaseSystemId(resourceIdentifier.getBaseSystemId());
				xmlInputSource.setEncoding(schemaDoc.getEncoding());
			} else {
				xmlInputSource = new XMLInputSource(resourceIdentifier.getPublicId(),
						resourceIdentifier.getLiteralSystemId(), resourceIdentifier.getBaseSystemId(), new StringReader(
								schemaDoc.toDtdString()), schemaDoc.getEncoding());
			}
		}

		return xmlInputSource;
	}

	/**
	 * Find out whether we should store schemas that are new.
	 */
	private boolean shouldStoreSchema() {
		// without a configuration, always store
		if (config == null) {
			return true;
		}

		// only write schemas when the user wants
		if (!config.getBoolean("minetra-store-schema")) {
			return false;
		}

		// do not add new schemas when the catalog is ignored
		if (config.getBoolean("minetra-ignore-catalog")) {
			return false;
		}

		// do not add new schemas when only the internal subset is to be stored
		if (config.getParameterNames().contains("minetra-store-schema-only-internal-subset")
				&& config.getBoolean("minetra-store-schema-only-internal-subset")) {
			return false;
		}

		return true;
	}

	/**
	 * Report the error to the DOM error handler. Unless the handler asks to continue, the exception is rethrown, wrapped
	 * when it is neither an IOException nor a RuntimeException.
	 */
	private void reportError(Exception e, String message) throws IOException {
		// A handler passed to the constructor takes precedence over the configuration's
		// error-handler.
		DOMErrorHandler handler = null;
		if (errorHandler != null) {
			handler = errorHandler;
		} else if (config != null) {
			handler = (DOMErrorHandler) config.getParameter("error-handler");
		}

		// The handler will return true if processing should continue
		boolean shouldContinue = false;
		if (handler != null) {
			shouldContinue = handler.handleError(new DomError(DOMError.SEVERITY_ERROR, message, null, e, null,
					new DomLocator(catalog)));
		}

		// With no handler, shouldContinue stays false, so the exception is always rethrown.
		if (!shouldContinue && e != null) {
			if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}

			throw new XniWrapperException(message, e);
		}
	}

	private String buildErrorMessage(XMLResourceIdentifier resourceIdentifier, Exception e) {
		StringBuilder sb = new StringBuilder();
		sb.append("Entity resolver error: ");
		sb.append("\n BaseSystemId      = " + resourceIdentifier.getBaseSystemId());
		sb.append("\n PublicId          = " + resourceIdentifier.getPublicId());
		sb.append("\n LiteralSystemId   = " + resourceIdentifier.getLiteralSystemId());
		sb.append("\n ExpandedSystemId  = " + resourceIdentifier.getExpandedSystemId());
		if (resourceIdentifier instanceof XSDDescription) {
			sb.append("\n TargetNamespace   = " + ((XSDDescription) resourceIdentifier).getTargetNamespace());
		}
		if (e != null) {
			sb.append("\n Exception message = " + e.getMessage());
		}
		return new String(sb);
	}
}
