package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSResourceResolver;

public class DtdEntityResolver implements XMLEntityResolver {

    private final DomConfig config;
    private final XmlDomBuilder docHandler;
    private final DtdHandler dtdHandler;
    /**
     * Source recorded by setSource. Its base system id takes precedence as the base URI handed to
     * the user resolver, and the source itself is returned for the special public id.
     */
    private XMLInputSource pendingSource;
    /**
     * Created on the first schema grammar request and reused for every later one.
     */
    private XMLEntityResolver catalogResolver;

    public DtdEntityResolver(DomConfig config, XmlDomBuilder docHandler, DtdHandler dtdHandler) {
        this.config = config;
        this.docHandler = docHandler;
        this.dtdHandler = dtdHandler;
    }

    public void setSource(XMLInputSource source) {
        pendingSource = source;
    }

    public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier) throws IOException {
        String publicId = resourceIdentifier.getPublicId();
        // With neither a public id nor an expanded system id there is nothing to look up, so
        // returning null leaves resolution to the parser.
        if (publicId == null && resourceIdentifier.getExpandedSystemId() == null) {
            return null;
        }
        if (isSchemaGrammar(resourceIdentifier)) {
            if (catalogResolver == null) {
                catalogResolver = new EntityResolverAdapter((DOMErrorHandler) config.getParameter("error-handler"), config);
            }
            return catalogResolver.resolveEntity(resourceIdentifier);
        }

        String systemId = resourceIdentifier.getLiteralSystemId();
        XMLInputSource resolution = null;

        // check if there is an user-defined entity resolver:
        LSResourceResolver userEntityHandler = (LSResourceResolver) config.getParameter("resource-resolver");
        // The special public id skips the user resolver so that it goes straight to
        // resolveFromCatalog.
        if (userEntityHandler != null && !"minetra:schemaparse356".equals(publicId)) {
            String sourceBaseURI = pendingSource == null ? null : pendingSource.getBaseSystemId();
            String baseURI = sourceBaseURI == null ? resourceIdentifier.getBaseSystemId() : sourceBaseURI;
            try {
                // The resource type passed is the XML 1.0 type URI, marking this as an XML entity
                // request rather than a schema one. Any exception from the resolver or from the
                // conversion is swallowed and leaves resolution null.
                resolution = DOMInputSource.toXMLInputSource(userEntityHandler.resolveResource("http://www.w3.org/TR/REC-xml", resourceIdentifier.getNamespace(), publicId, systemId, baseURI));
            } catch (Exception e) {
                // ignored; resolution falls back to the catalog
            }
        }

        if (resolution == null) {
            resolution = resolveFromCatalog(resourceIdentifier);
        }

        return resolution;
    }

    /**
     * Returns the pending source for the special id, or a reader over cached entity text when the
     * catalog holds an entry under the public id; otherwise it returns null. The catalog is
     * skipped entirely when minetra-ignore-catalog is set.
     */
    private XMLInputSource resolveFromCatalog(XMLResourceIdentifier resourceIdentifier) {
        String systemId = resourceIdentifier.getLiteralSystemId();
        if (!config.getBoolean("minetra-ignore-catalog")) {
            String publicId = resourceIdentifier.getPublicId();

            // This special public id stands for the source set through setSource
            if (publicId != null && publicId.equals("minetra:schemaparse356")) {
                return pendingSource;
            }
            XMLInputSource source = null;
            if (isEntityCacheEnabled()) {
                Node entityRepresentation = config.getCatalog().findByName(publicId, true);
                if (entityRepresentation != null) {
                    String outputText = null;
                    // Schema documents are rendered as DTD text and any other node through
                    // toString. The result is parsed from a StringReader with no system id.
                    if (entityRepresentation instanceof SchemaDocument) {
                        outputText = ((SchemaDocument)entityRepresentation).toDtdString();
                    } else {
                        outputText = entityRepresentation.toString();
                    }
                    source = new XMLInputSource(null, null, null, new StringReader(outputText), null);
                    try {
                        if (dtdHandler != null) {
                            // The DTD handler is told that a cached entity begins before the
                            // source is returned. For a SchemaDocument, its public id is also
                            // passed to the document handler.
                            dtdHandler.beginCachedEntity();
                            if (entityRepresentation instanceof SchemaDocument) {
                                docHandler.setPublicId(((SchemaDocument) entityRepresentation).getPublicId());
                            }
                        }
                    } catch (XNIException xe) {
                        // Parser-level failures from these notifications surface as an
                        // internal-error MinetraException.
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, xe);
                    }
                    return source;
                }
            }
        }
        // For file URLs this opens and immediately closes the target. The method still returns
        // null, so the parser resolves the system id itself.
        checkUrlReachable(systemId);
        return null;
    }

    private boolean isSchemaGrammar(XMLResourceIdentifier resourceIdentifier) {
        return (resourceIdentifier instanceof XSDDescription)
                && ((XSDDescription) resourceIdentifier).getGrammarType().equals("http://www.w3.org/2001/XMLSchema");
    }

    /**
     * The cache is consulted only while the document handler reports being inside a DTD.
     */
    private boolean isEntityCacheEnabled() {
        return docHandler.isInsideDtd();
    }

    private void checkUrlReachable(String systemId) {
        if (systemId == null || systemId.equals("")) {
            return;
        }
        try {
            URL url = new URL(systemId);
            if (!"file".equalsIgnoreCase(url.getProtocol())) {
                return;
            }
            InputStream stream = url.openStream();
            stream.close();
        } catch (IOException ioe) {
        }
    }
}
