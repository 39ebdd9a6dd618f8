/*
 * A Xerces grammar pool that identifies XML Schema grammars by a schema id kept in each grammar
 * description's public id. cacheGrammars stamps that id on every schema grammar stored, and
 * getGrammar rejects a cached grammar whose id differs from the requested one when the request
 * carries location hints. resolveGrammars collects a document's schema ids, looks for matching
 * cached grammars and, if the count doesn't line up, preparses them all again from the document's
 * catalog. getXSModel resolves grammars on demand by target namespace. Each preparse uses a new
 * Xerces preparser with this pool set as its grammar pool.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xs.XSModel;
import org.w3c.dom.DOMErrorHandler;

public class SchemaGrammarPool extends XMLGrammarPoolImpl {

    @Override
    public void cacheGrammars(String grammarType, Grammar[] grammars) {
        // Grammars of other types are neither tagged nor cached.
        if (grammarType.equals(XMLGrammarDescription.XML_SCHEMA)) {
            // Tag each grammar with its schema id.
            int numGrammars = grammars.length;
            for (int index = 0; index < numGrammars; index++) {
                XSDDescription descr = (XSDDescription) grammars[index]
                        .getGrammarDescription();
                String schemaId = SchemaLocations.schemaIdOf(descr);
                // The public id is overwritten so that later lookups by schema id can compare it
                // directly.
                descr.setPublicId(schemaId);
            }
            super.cacheGrammars(grammarType, grammars);
        }
    }

    private boolean matchesDescription(Grammar grammar, XMLGrammarDescription desc) {
        XSDDescription xsdesc = (XSDDescription) desc;
        // Without location hints there is no schema id to compare, so any grammar the superclass
        // found for the description is accepted.
        if (xsdesc.getLocationHints() != null) {
            return (grammar.getGrammarDescription().getPublicId().equals(SchemaLocations
                    .schemaIdOf(xsdesc)));
        } else {
            return true;
        }
    }

    @Override
    public Grammar getGrammar(XMLGrammarDescription desc) {
        Grammar grammar = super.getGrammar(desc);
        // A superclass hit whose schema id doesn't match is reported as a miss.
        return grammar != null && !matchesDescription(grammar, desc) ? null : grammar;
    }

    @Override
    public Grammar[] retrieveInitialGrammarSet(String grammarType) {
        // Always empty, so callers asking for the initial set get no grammars; retrieveGrammarSet
        // below gives the cached set.
        return new Grammar[0];
    }

    public Grammar[] retrieveGrammarSet(String grammarType) {
        return super.retrieveInitialGrammarSet(grammarType);
    }

    public Grammar getGrammarByNamespace(String namespaceURI) {
        // The description carries only a target namespace and no location hints, so the id check
        // in matchesDescription accepts whatever grammar the pool holds for that namespace.
        XSDDescription desc = new XSDDescription();

        desc.setTargetNamespace(namespaceURI);
        return retrieveGrammar(desc);
    }

    public Grammar[] getGrammarsForSchemaIds(String grammarType, Collection<String> schemaIds,
            Catalog catalog) {

        // The array is fetched once, so grammars removed later in this method are still visited by
        // the loops below.
        Grammar[] grammars = retrieveGrammarSet(grammarType);

        int numSchemaIds = schemaIds.size();
        Grammar[] result = new Grammar[numSchemaIds];
        int resultIndex = 0;
        // Each id can match several cached grammars, so the array grows when resultIndex reaches
        // its length. It starts with one slot per id.
        for (Iterator<String> iterator = schemaIds.iterator(); iterator.hasNext();) {

            String currentSchemaId = iterator.next();

            // Null ids are skipped. Each id is compared with every cached grammar.
            for (int index = 0; index < grammars.length; index++) {
                if (currentSchemaId != null) {
                    XSDDescription descr = (XSDDescription) grammars[index]
                            .getGrammarDescription();

                    if (currentSchemaId.equals(descr.getPublicId())) {
                        if (resultIndex == result.length) {
                            // Growth example: with 2 ids, a third match finds resultIndex 2 equal
                            // to the length and resizes to 2 * 2 + 1 = 5 slots.
                            result = Arrays.copyOf(result, resultIndex * 2 + 1);
                        }
                        result[resultIndex] = grammars[index];
                        resultIndex++;
                    } else {
                        // A grammar with a different schema id but the same target namespace as
                        // the catalog's document for this id is treated as outdated. Two null
                        // namespaces also count as the same.
                        SchemaDocument schemaDoc = catalog.getDocument(currentSchemaId, true);
                        if (schemaDoc != null) {
                            String namespace = schemaDoc.getTargetNamespace();
                            if (namespace != null
                                    && namespace.equals(descr.getTargetNamespace())
                                    || namespace == null
                                    && descr.getTargetNamespace() == null) {
                                // remove an outdated Grammar.
                                removeGrammar(descr);
                            }
                        }
                    }
                }
            }
        }

        // Trims unused slots, so the length equals the number of matches; resolveGrammars compares
        // that length with the number of ids.
        if (resultIndex < result.length) {
            Grammar[] newResult = new Grammar[resultIndex];
            for (int index = 0; index < resultIndex; index++) {
                newResult[index] = result[index];
            }
            result = newResult;
        }
        return result;
    }

    public void removeGrammars(String grammarType, DocumentNode document) {
        // Removes every cached grammar whose schema id belongs to the document; the lookup itself
        // may already have removed grammars with conflicting namespaces.
        Grammar[] grammars = getGrammarsForSchemaIds(grammarType, SchemaLocations.collectSchemaIds(document),
                document.getCatalog());
        int numGrammars = grammars.length;
        for (int index = 0; index < numGrammars; index++) {
            Grammar grammar = grammars[index];
            if (grammar != null) {
                removeGrammar(grammar.getGrammarDescription());
            }
        }
    }

    public Grammar buildGrammar(SchemaDocument schemaDoc) {

        String schemaId = schemaDoc.getSchemaId();
        // The schema id serves as both public and system id, and the text comes from serializing
        // the schema document.
        XMLInputSource inputSource = new XMLInputSource(schemaId, schemaId,
                null, new StringReader(schemaDoc.toString()), schemaDoc.getEncoding());
        Grammar grammar = null;
        try {
            grammar = preparseGrammar(null, inputSource,
            schemaDoc.getDomConfig(), (Catalog) schemaDoc.getOwnerLibrary());
        } catch (Exception e) {
            // Any parse or I/O failure is wrapped in a parse-error MinetraException.
            throw new MinetraException(MinetraException.PARSE_ERROR, e);
        }

        return grammar;
    }

    /*
     * Returns the schema model of the grammar for the target namespace of the node,
     * resolving the grammars of the owner document if it is not cached yet.
     */
    public XSModel getXSModel(MinetraSchemaNode node) {
        String targetNamespace = node.findNamespaceURI();
        Grammar grammar = getGrammarByNamespace(targetNamespace);
        if (grammar == null) {
            DocumentNode ownerDoc = node.getDocument();
            try {
                // Resolving caches the document's grammars, so the namespace lookup is retried
                // once afterwards.
                resolveGrammars(ownerDoc);
                grammar = getGrammarByNamespace(targetNamespace);
            } catch (Exception e) {
                DocumentConfiguration r = ownerDoc.getDomConfig();
                DOMErrorHandler errorHandler = (DOMErrorHandler) r
                        .getParameter("error-handler");
                // Without an error handler the failure propagates. With one, it is reported at
                // severity code 2, and the method goes on with a null grammar and returns null.
                if (errorHandler == null) {
                    throw new MinetraException(MinetraException.PARSE_ERROR, e);
                }
                errorHandler.handleError(new DomError((short) 2,
                        "grammar parsing error", null, e, null, null));
            }
        }

        SchemaGrammar schemaGrammar = (SchemaGrammar) grammar;
        if (schemaGrammar != null) {
            return schemaGrammar.toXSModel();
        } else {
            return null;
        }
    }

    private Grammar[] loadGrammars(Collection<String> schemaIds, DocumentNode doc)
            throws IOException {

        int numGrammar = schemaIds.size();
        Catalog catalog = doc.getCatalog();
        Grammar[] result = new Grammar[numGrammar];
        Iterator<String> iterator = schemaIds.iterator();
        // Slots follow the iteration order of the ids; an id with no catalog document leaves its
        // slot null.
        for (int index = 0; index < numGrammar; index++) {
            String schemaId = iterator.next();
            DocumentNode schemaDoc = catalog.getDocument(schemaId, true);
            if (schemaDoc != null) {
                XMLInputSource inputSource = new XMLInputSource(schemaId, schemaId,
                        null, new StringReader(schemaDoc.toString()), null);
                // A null config makes preparseGrammar report errors through a new
                // DomErrorReporter.
                Grammar grammar = preparseGrammar(null, inputSource, null, catalog);
                // Stamped here as well, so the returned grammars carry their schema ids.
                grammar.getGrammarDescription().setPublicId(schemaId);
                result[index] = grammar;
            }
        }
        return result;
    }

    public Grammar preparseGrammar(String uri, XMLInputSource inputSource,
            DomConfig config) throws IOException {
        // The catalog is read from the config, so this overload needs a non-null config.
        return preparseGrammar(uri, inputSource, config, config.getCatalog());
    }

    public Grammar preparseGrammar(String uri, XMLInputSource inputSource,
            DomConfig config, Catalog catalog) throws IOException {

        // A new preparser and symbol table are used on each call; no parser state is shared
        // between calls.
        XMLGrammarPreparser preparser = new XMLGrammarPreparser(
        new SymbolTable());
        preparser.registerPreparser(XMLGrammarDescription.XML_SCHEMA, null);
        // Set the grammar pool.
        //
        preparser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", this);
        preparser.setFeature("http://apache.org/xml/features/validation/schema", true);
        preparser.setFeature("http://xml.org/sax/features/namespaces", true);
        if (config != null) {
            // Schema processing and namespaces are always on; DTD-style validation is added only
            // when the config's "validate" flag is true.
            if (config.getBoolean("validate")) {
                preparser.setFeature("http://xml.org/sax/features/validation", true);
            }
            config.getSchemaLocation();
        }
        // With a config, its "error-handler" parameter is used and may be null, in which case no
        // error handler is installed.
        DOMErrorHandler errorHandler = (config != null) ? (DOMErrorHandler) config
                .getParameter("error-handler") : new DomErrorReporter();
        preparser.setEntityResolver(new EntityResolverAdapter(errorHandler, config, catalog));
        if (errorHandler != null) {
            preparser.setErrorHandler(new ErrorHandlerAdapter(errorHandler));
        }
        // An explicit input source takes priority; otherwise one is built with the uri as its
        // system id.
        XMLInputSource source = (inputSource == null) ? new XMLInputSource(null, uri,
                null) : inputSource;
        return preparser.preparseGrammar(XMLGrammarDescription.XML_SCHEMA, source);
    }

    public Grammar[] resolveGrammars(DocumentNode document) throws IOException {

        Collection<String> schemaIds = SchemaLocations.collectSchemaIds(document);

        Grammar[] grammar = getGrammarsForSchemaIds(XMLGrammarDescription.XML_SCHEMA,
                schemaIds, document.getCatalog());
        // Example: 3 ids but only 2 matching cached grammars gives a length mismatch, so all 3 are
        // preparsed from the catalog. One id matching two grammars also forces a reload.
        boolean forcePreparsing = grammar == null || grammar.length == 0
                || (schemaIds.size() != grammar.length);
        if (forcePreparsing) {
            grammar = loadGrammars(schemaIds, document);
        }

        if (grammar == null) {
            return new Grammar[0];
        } else {
            return grammar;
        }
    }
}
