package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.as.ASModel;

public class SchemaResolver {
    /**
     * Maps each imported namespace URI to its location hints, which are tried in list order.
     */
    private final HashMap<String, List<String>> importedSchemata;
    
    private final Catalog catalog;

    /**
     * Only successful loads are cached, so a namespace that yields null is looked up again on the
     * next call.
     */
    private final HashMap<String, XSModel> modelCache = new HashMap<String, XSModel>();

    public SchemaResolver(HashMap<String, List<String>> importedSchemata, StoredLibrary lib) {
        this.importedSchemata = importedSchemata;
        if (lib == null) {
            catalog = null;
            return;
        }
        catalog = lib.getCatalog();
        
        SchemaGrammarPool grammarPool = catalog.getInternalGrammarPool();
        ArrayList<Grammar> grammars = new ArrayList<Grammar>();
        for ( Map.Entry<String, List<String>> schemaImport : importedSchemata.entrySet() )
        {
            String uri = schemaImport.getKey();
            XSDDescription desc = new XSDDescription();
            desc.setNamespace(uri);
            // Namespaces already in the pool or present as a catalog schema model need no parsing.
            if (grammarPool.containsGrammar(desc) || findAsModel(schemaImport.getValue(), uri, catalog) != null) {
                continue;
            }
            boolean found = false;
            for (final String locationHint : schemaImport.getValue() ) {
                final XMLInputSource inputSource = new XMLInputSource(uri, locationHint, null);
                try
                {
                   // The first hint that parses wins; a null result or any throwable moves on to
                   // the next hint.
                   final Grammar loaded = grammarPool.preparseGrammar(uri, inputSource, null, catalog);
                   if (loaded == null)
                   {
                       continue;
                   }
                   grammars.add(loaded);
                   found = true;
                   break;
                }
                catch (Throwable e) {
                    // Ignore and try next location
                }
            }
            if (!found)
            {
                throw new MinetraXQueryErrorException(null, "XQST0059", "Could not find schema " + uri + " at locations " + schemaImport.getValue());
            }
        }
        // Newly parsed grammars are registered in the pool together, under the XML Schema grammar
        // type, only after the loop. An XQST0059 throw therefore leaves the grammars loaded before
        // it uncached.
        grammarPool.cacheGrammars("http://www.w3.org/2001/XMLSchema", grammars.toArray(new Grammar[grammars.size()]));
    }

    public XSModel getModel(String uri) {
        XSModel model = modelCache.get(uri);
        if (model == null) {
            model = loadModel(uri);
            if (model != null) {
                modelCache.put(uri, model);
            }
        }
        return model;
    }

    /**
     * Resolves a type by local name within the model of the name's namespace, or returns null when
     * no model is found.
     */
    public XSTypeDefinition getTypeDefinition(ExpandedQName typeName) {
        XSModel model = getModel(typeName.getURI());
        if (model == null) {
            return null;
        }
        return model.getTypeDefinition(typeName.getLocalPart(), typeName.getURI());
    }

    private XSModel loadModel(String uri) {
        if (catalog == null) {
            return null;
        }
        // A null namespace is looked up as the empty string.
        if ( null == uri )
        {
            uri = "";
        }
        Grammar grammar = catalog.getInternalGrammarPool().getGrammarByNamespace(uri);
        // The pool is checked first, and only XSGrammar entries can be turned into a model here.
        if (grammar != null && grammar instanceof XSGrammar) {
            return ((XSGrammar) grammar).toXSModel();
        }
        
        List<String> locationHints = importedSchemata.get(uri);
        
        ASModelImpl model = findAsModel(locationHints, uri, catalog);
        if (model != null) {
            return model.getXSModel();
        }
        if (locationHints != null && locationHints.size() > 0)
        {
            SchemaGrammarPool grammarPool = catalog.getInternalGrammarPool();
            XMLSchemaLoader loader = new XMLSchemaLoader();
            loader.setProperty("http://apache.org/xml/properties/internal/grammar-pool", grammarPool);
            // Hints are tried in order and failures are ignored; the first grammar loaded is
            // converted to a model.
            for(String locationHint : locationHints) {
                XMLInputSource source = new XMLInputSource(uri, locationHint, null);
                try {
                    Grammar loaded = loader.loadGrammar(source);
                    if (loaded != null)
                    {
                        return ((SchemaGrammar) loaded).toXSModel();
                    }
                }
                catch(Exception e)
                {
                }
            }
        }

        return null;
    }
    
    /**
     * Prefers a catalog model whose id is one of the location hints, then scans all catalog
     * models. In both passes the model must represent an XML Schema for exactly this namespace.
     */
    private static ASModelImpl findAsModel(List<String> locationHints, String uri, Catalog catalog)
    {
        if ( locationHints != null )
        {
            for ( String locationHint : locationHints )
            {
                ASModelImpl model = (ASModelImpl) catalog.getASModelById(locationHint, true);
                if (model != null && model.representsXMLSchema() && uri.equals(model.getNamespaceURI())) {
                    return model;
                }
            }
        }
        for (Iterator<ASModel> models = catalog.getASModels(); models.hasNext(); ) {
            ASModelImpl model = (ASModelImpl) models.next();
            if (model.representsXMLSchema() && uri.equals(model.getNamespaceURI())) {
                return model;
            }
        }
        return null;
    }
}
