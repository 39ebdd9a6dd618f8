package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * This class creates sets of strings that contain parts of
 * xsi:schemaLocation or xsi:noNamespaceSchemaLocation,
 * and inserts schemas into the catalog.
 *
 */
public final class SchemaLocations {
    private SchemaLocations() {}

    /**
     * Extract file name from fully specified schemaId (url).
     *
     * @param uri
     *            fully specified schemaId (url)
     * @return file name
     */
    public static String getFileName(final String uri) {
        if (uri != null) {
            // Everything after the last '/' is kept; for example "a/b/c.xsd" gives "c.xsd", and a
            // string with no slash is returned unchanged.
            final int lastIndex = uri.lastIndexOf('/');
            return (lastIndex != -1 ? uri.substring(lastIndex + 1) : uri);
        } else {
            return null;
        }
    }

    /**
     * Return the list of file names contained in a schemaLocation string
     *
     * @param schemaLocation
     *            the introduced schema URLs
     * @return an array of String schema file names
     */
    public static String[] splitFileNames(final String schemaLocation) {
        if (schemaLocation == null)
            return new String[0];
        // break apart the locationUri value tokenized by whitespace().
        final StringTokenizer tokenizer = new StringTokenizer(schemaLocation, " ");
        final int numTokens = tokenizer.countTokens();
        if (numTokens == 0)
            return new String[0];

        final String[] result = new String[numTokens];

        for (int k = 0; k < numTokens; k++) {
            result[k] = getFileName(tokenizer.nextToken());
        }

        return result;
    }

    /**
     * @param schemaIds the schema ids to join
     * @return The schema ids separated by spaces,
     * null if no schemaIds are there.
     */
    public static String joinSchemaIds(final Collection schemaIds)
    {
        final StringBuilder sb = new StringBuilder();
        final Iterator i = schemaIds.iterator();
        // This loops by the collection's size and steps a single iterator; an empty collection
        // gives null rather than "".
        for (int k = 0; k < schemaIds.size(); k++)
        {
            if (k > 0) {
                sb.append(' ');
            }
            sb.append(i.next());
        }
        return (sb.length() > 0 ? sb.toString() : null);
    }

    /**
     * @param description XSd description
     * @return The local schema id for this document
     */
    public static String schemaIdOf(final XSDDescription description)
    {
        String userSchemaId = description.getPublicId();
        // A non-empty public id is used as it is, without stripping any path.
        if (userSchemaId != null && !userSchemaId.equals(""))
        {
            return userSchemaId;
        }
        userSchemaId = description.getLiteralSystemId();
        // This falls back to the first location hint when there is no literal system id; an empty
        // hint array would throw.
        if (userSchemaId == null && description.getLocationHints() != null) {
            userSchemaId = description.getLocationHints()[0];
        }
        return getFileName(userSchemaId);
    }

    /**
     * Loads all schemas that are mentioned in @schemaLocationStr@, keyed by
     * user schemaId. Those schemas are added to the catalog if not already
     * there and storing schemas is enabled.
     *
     * @param lm The catalog for this database.
     * @param schemaLocationStr The schemaLocation string.
     * @param baseURI The baseURI for this schema.
     * @param config The configuration to read the parameters from.
     * @return Two schemaLocations.
     *         Element 0 is the set of all noNamespaceSchemaLocations.
     *         Element 1 is the set of all schemaLocations for each namespace.
     */
    public static String[] loadSchemas(final Catalog lm, final String schemaLocationStr, final String baseURI, final DomConfig config)
    {
        final String[] locations = new String[2];
        StringBuilder noNamespaceLocation = null;
        StringBuilder namespaceLocation = null;
        if (schemaLocationStr != null)
        {
            final DOMErrorHandler errorHandler = (DOMErrorHandler) config
                    .getParameter("error-handler");
            // iterate over all schemaIds...
            // break string into tokens delimited by whitespace.
            final StringTokenizer tokenizer = new StringTokenizer(schemaLocationStr, " ");
            boolean storeInCatalog;

            while (tokenizer.hasMoreTokens())
            {
                final String completeSchemaId = tokenizer.nextToken();
                final String schemaId = getFileName(completeSchemaId);
                // A schema already found in the catalog is reused, and only missing ones are
                // loaded.
                SchemaDocument schemaDoc = lm.findByName(schemaId, true);
                if (schemaDoc == null)
                {
                    // we must try to read the schemaDoc schema
                    XMLInputSource is = null;
                    String uri = null;
                    try
                    {
                         // With a resource resolver set, uri stays null and the schema is read
                         // from the resolved input source instead.
                         if(config.getParameter("resource-resolver") != null)
                        {
                            final LSResourceResolver userEntityResolver = (LSResourceResolver) config
                                    .getParameter("resource-resolver");
                            is = DOMInputSource
                                    .toXMLInputSource(userEntityResolver
                                            .resolveResource(null, null, null,
                                                    completeSchemaId, baseURI));
                        }
                        else{
                            uri = XMLEntityManager.expandSystemId(completeSchemaId, baseURI, false);
                        }
                        // A schema is stored in the catalog only when catalog use is not ignored
                        // and schema storing is enabled.
                        storeInCatalog = !config.getBoolean("minetra-ignore-catalog")
                                && config.getBoolean("minetra-store-schema");
                        schemaDoc = lm.parseSchema(uri, is, schemaId, storeInCatalog);
                        if (schemaDoc != null)
                        {
                            if(storeInCatalog) {
                                lm.appendNode((Node) schemaDoc);
                            }
                        }
                        else {
                            final String message = "fileName \"" + schemaId + "\"";
                            final MinetraException xe = new MinetraException(MinetraException.SCHEMA_NOT_FOUND,
                                    message);
                            // Without an error handler a failed load is thrown; with one it is
                            // reported and the remaining tokens are still processed.
                            if (errorHandler == null){
                                throw xe;
                            }
                            else
                            {
                                final DOMError error = new DomError(
                                        DOMError.SEVERITY_ERROR, message, null, xe, null,
                                        new DomLocator(schemaLocationStr, 0, 0));
                                errorHandler.handleError(error);
                            }
                        }
                    }
                    catch (final Exception e)
                    {
                        final String message = "Unable to load schema with URL  \"" + schemaId + "\"";
                        if (errorHandler == null){
                            throw new MinetraException(MinetraException.INVALID_PARAMETER, e, message);
                        }
                        else{
                            final DOMError error = new DomError(
                                    DOMError.SEVERITY_ERROR, message, null, e, null,
                                    new DomLocator(schemaLocationStr, 0, 0));
                            errorHandler.handleError(error);
                        }
                    }
                }
                if (schemaDoc != null)
                {
                    final String targetNamespace = schemaDoc.getTargetNamespace();
                    if (targetNamespace == null)
                    {
                        // Each no-namespace location is appended with no separator, so two of them
                        // run together in one string.
                        if (noNamespaceLocation == null) {
                            noNamespaceLocation = new StringBuilder();
                        }
                        noNamespaceLocation.append(completeSchemaId);
                    }
                    else
                    {
                        // Namespace entries are written as "ns location" pairs separated by
                        // spaces, the format xsi:schemaLocation uses.
                        if (namespaceLocation == null) {
                            namespaceLocation = new StringBuilder();
                        } else {
                            namespaceLocation.append(' ');
                        }
                        namespaceLocation.append(targetNamespace);
                        namespaceLocation.append(' ');
                        namespaceLocation.append(completeSchemaId);
                    }
                }
            }
        }

        if (noNamespaceLocation != null) {
            locations[0] = noNamespaceLocation.toString();
        }
        if (namespaceLocation != null) {
            locations[1] = namespaceLocation.toString();
        }
        return locations;
    }

    /**
     * Collect all schemaIds needed to validate this document in a way that
     * these schemaIds can be used to generate (local) schemaLocation node and
     * (local) noNamespaceSchemaLocation node later.
     *
     * @param document The document to collect the ids from.
     * @return The local file names of the schemas, one for each target
     *         namespace (URI).
     */
    public static Collection<String> collectSchemaIds(final DocumentNode document) {
        final HashMap<String, String> ids = new HashMap<String, String>();
        final ElementNode elem = document.getDocumentElement();
        StringTokenizer tokenizer = null;
        // First get all ids from current document. Either from schemaLocation
        // attribute or from local added schemas
        if (elem != null)
        {
            // add ids from current document
            final String[] values = readSchemaLocations(elem);
            if (values[0] != null){
                // add the noNamespace schema
                ids.put(null, getFileName(values[0]));
            }
            if (values[1] != null)
            {
                // add the regular schema's
                tokenizer = new StringTokenizer(values[1], " ");
                while (tokenizer.hasMoreTokens())
                {
                    final String uri = tokenizer.nextToken();
                    // A token left unpaired at the end means the schemaLocation has an odd count,
                    // which is rejected.
                    if (!tokenizer.hasMoreTokens()){
                        throw new MinetraException(MinetraException.SCHEMA_LOCATION_ERROR,
                                "use noNamespaceSchemaLocation attribute when declaring location without namespace");
                    }
                    ids.put(uri, getFileName(tokenizer.nextToken()));
                }
            }
        }
        // Second add schemaLocations requested by client of this document
        // (bulk load for example)
        final String schemaLocation = document.getSchemaLocation();
        // Requested locations are only added for documents that belong to a library. A later entry
        // for the same namespace overwrites the one read from the document.
        if (schemaLocation != null && document.getOwnerLibrary() != null)
        {
            tokenizer = new StringTokenizer(schemaLocation, " ");
            while (tokenizer.hasMoreTokens())
            {
                final String completeId = tokenizer.nextToken();
                final String schemaId = getFileName(completeId);
                final Catalog catalog = document.getCatalog();
                SchemaDocument schemaDoc = catalog.findByName(schemaId, true);
                // add schema to catalog if Id not known
                if (schemaDoc == null)
                {
                    // we must try to read the schemaDoc schema
                    try
                    {
                        // The schema is loaded without being stored in the catalog, and any
                        // failure is ignored.
                        schemaDoc = catalog.parseSchema(completeId, null, schemaId, false);
                    }
                    catch (Exception e)
                    {
                        // a schema that cannot be loaded is recorded under an unknown uri below
                    }
                }
                if (schemaDoc == null){
                    // keep schema ids whose schema could not be loaded
                    ids.put("minetra.unknown.uri" + ids.size(), schemaId);
                }
                else{
                    ids.put(schemaDoc.getTargetNamespace(), schemaId);
                }
            }
        }
        return ids.values();
    }

    /**
     * Reads the (two) xsi:schemaLocation and xsi:noNamespaceSchemaLocation attributes from @elem.
     * @param elem the element to read the attributes from
     * @return An array with the first element the content of the noNamespaceSchemaLocation
     * and the second the content of the xsi:schemaLocation attribute. These values can be null
     * if the corresponding attribute isn't present.
     */
    public static String[] readSchemaLocations(final Element elem)
    {
        String value0 = elem.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "noNamespaceSchemaLocation");
        // A missing attribute comes back as an empty string and is turned into null here.
        if (value0.length() == 0) {
            value0 = null;
        }
        String value1 = elem.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
        if (value1.length() == 0) {
            value1 = null;
        }
        return new String[]{value0, value1};
    }
}
