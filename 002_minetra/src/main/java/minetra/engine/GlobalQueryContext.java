/*
 * Holds per-query state shared by all evaluation: the context node, external parameters and
 * arguments, modules, extension functions, base URI and default collation, a lazily made temporary
 * document and calendar, a document cache, namespace scope, timers and the list of pending
 * updates. Sub-contexts are registered by namespace string, and their modifications are merged in
 * getUpdates. Updates must pass the security policy before they are recorded. An optional document
 * filter thins item sequences and may replace itself or its size hint while filtering.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf.XMLVersion;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf.FilterModifier;
import com.minetra.query.interfaces.MinetraXQueryFilterIf.Item;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;

import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

import minetra.engine.TimedExpr.Timer;
import minetra.engine.XQueryNamespaceContext.Scope;

/**
 * A QueryContext stores global information associated with the current query.
 */
public class GlobalQueryContext
{
    private String baseURI;
    private Collator collator;
    private String defaultCollationUri;
    private PersistentNode context;
    private final Map<ExpandedQName, List<?>> parameters;
    private DocumentNode temporaryDocument;
    private LazyVariable[] arguments;
    private List<CompiledFunction> queryModules;
    /**
     * Holds the updates of this context only. getUpdates returns them together with the
     * modifications of every sub-context.
     */
    private List<Updatable> updates = new ArrayList<Updatable>();
    private Scope scope;
    private Map<String, QueryContext> subContexts;
    private Map<URL, DocumentNode> documentCache = new HashMap<URL, DocumentNode>();
    private GregorianCalendar calendar;
    private final boolean preserveTypes, preserveNamespaces;
    private final MinetraXQueryPolicyIf securityPolicy;

    private final Map<ExpandedQName, MinetraXQueryExtensionFunctionIf> externalFunctions;
    private final XMLVersion xmlVersion;
    private MinetraXQueryFilterIf documentFilter;
    private int documentFilterSizeHint;

    /**
     * Keyed by label; enterTimers and exitTimers act on every timer in it.
     */
    public HashMap<String, Timer> timers = new HashMap<String, Timer>();

    public GlobalQueryContext(PersistentNode context, DocumentNode temporaryDocument, Map<ExpandedQName, List<?>> params,
            LazyVariable[] arguments, List<CompiledFunction> queryModules,
            Map<ExpandedQName, MinetraXQueryExtensionFunctionIf> externalFunctions, String baseURI, String defaultCollatorUri,
            boolean preserveTypes, boolean preserveNamespaces, MinetraXQueryPolicyIf securityPolicy, XMLVersion xmlVersion,
            MinetraXQueryFilterIf documentFilter, int documentFilterSizeHint)
    {
        this.context = context;
        this.parameters = params;
        this.temporaryDocument = temporaryDocument;
        this.arguments = arguments;
        this.queryModules = queryModules;
        this.externalFunctions = externalFunctions;
        this.preserveTypes = preserveTypes;
        this.preserveNamespaces = preserveNamespaces;
        this.securityPolicy = securityPolicy;
        // Both setters ignore null and reject a second non-null value, so a URI or collation given
        // here cannot be declared again later without an XQST error.
        setBaseURI(baseURI);
        setDefaultCollation(defaultCollatorUri);
        this.xmlVersion = xmlVersion;
        this.documentFilter = documentFilter;
        this.documentFilterSizeHint = documentFilterSizeHint;
    }

    public StoredLibrary getContextLibrary()
    {
        ContainerNode context = getContextNode();
        // 201: library node
        if (context.getNodeType() == MinetraNodeIf.LIBRARY_NODE)
            return (StoredLibrary) context;
        else
        {
            StoredLibrary parentLibrary = context.getOwnerLibrary();
            // A context with no owner library falls back to the database root library.
            return parentLibrary == null ? getSession().getDatabase().getRoot() : parentLibrary;
        }
    }

    public BaseSession getSession()
    {
        return context.getSession();
    }

    public Iterator<?> parameterIterator(ExpandedQName name)
    {
        List<?> list = parameters.get(name);
        // Unknown names give null rather than an empty iterator.
        return list == null ? null : list.iterator();
    }

    public ContainerNode getContextNode()
    {
        // 201: library node
        if (context.getNodeType() == MinetraNodeIf.LIBRARY_NODE)
            return (StoredLibrary) context;
        else
            return context.getDocument();
    }

    public PersistentNode getContext()
    {
        return context;
    }

    public DocumentNode getTemporaryDocument()
    {
        // Made once on first use and kept, so every caller in the query shares the same document.
        if (temporaryDocument == null)
        {
            temporaryDocument = getSession().createTemporaryDocument();
            // Only XML 1.1 sets the version explicitly; the document URI is the base URI, which
            // may be null.
            if (xmlVersion == XMLVersion.XML11)
                temporaryDocument.setXmlVersion("1.1");
            temporaryDocument.setDocumentURI(getBaseURI());
        }

        return temporaryDocument;
    }

    public LazyVariable getArgument(int n)
    {
        return arguments[n];
    }

    public MinetraXQueryExtensionFunctionIf getExternalFunction(ExpandedQName name)
    {
        return externalFunctions.get(name);
    }

    public void setScope(Scope scope)
    {
        this.scope = scope;
    }

    public Scope getScope()
    {
        return scope;
    }

    public GregorianCalendar getCalendar(String timeZone)
    {
        // Created once; the timeZone argument is read only on this first call, and later calls
        // return the same calendar whatever zone they pass.
        if (calendar == null)
        {
            calendar = new GregorianCalendar();
            calendar.setTimeZone(new SimpleTimeZone(0, "UTC"));
            if (timeZone != null)
            {
                DayTimeDuration timeZoneValue = new DayTimeDuration(timeZone);
                // The offset in milliseconds is 60000 × (hours × 60 + minutes); for a duration of
                // 2 hours 30 minutes that is 60000 × 150 = 9000000.
                calendar.setTimeZone(new SimpleTimeZone(60000 * (timeZoneValue.getHour() * 60 + timeZoneValue.getMinute()),
                        "UTC"));
            }
        }

        return calendar;
    }

    public Map<URL, DocumentNode> getDocumentCache()
    {
        return documentCache;
    }

    public void putSubContext(String ns, QueryContext context)
    {
        // The map is created on first registration; a second context for the same namespace
        // replaces the first.
        if (subContexts == null)
            subContexts = new HashMap<String, QueryContext>();

        subContexts.put(ns, context);
    }

    public QueryContext getSubContext(String ns)
    {
        if (subContexts != null)
            return subContexts.get(ns);

        return null;
    }

    public void addUpdate(Updatable modification, SourceInfo info)
    {
        // Rejected updates throw a security exception carrying the source info and are not
        // recorded.
        if(securityPolicy.allowUpdates())
        {
            updates.add(modification);
        }
        else
        {
            throw new MinetraXQuerySecurityException(info, "Query not allowed to perform updates");
        }
    }

    public List<Updatable> getUpdates()
    {
        // A new list of this context's updates followed by the modifications of every sub-context,
        // so asking again lists each update once.
        List<Updatable> all = new ArrayList<Updatable>(updates);
        if (subContexts != null)
            for (QueryContext subContext : subContexts.values())
                all.addAll(subContext.getModifications());

        return all;
    }

    public void setBaseURI(String uri)
    {
        if (uri == null)
            return;

        // Reaching here with a value already set is a second declaration, which is rejected with
        // XQST0032.
        if (baseURI != null)
            throw new MinetraXQueryErrorException(null, "XQST0032", "multiple baseURI declarations");

        baseURI = uri;
    }

    public String getBaseURI()
    {
        return baseURI;
    }

    public void setDefaultCollation(String collation)
    {
        if (collation == null)
            return;

        // Same single-declaration rule as the base URI, with XQST0038; the collator is looked up
        // from the URI only once it is accepted.
        if (defaultCollationUri != null)
            throw new MinetraXQueryErrorException(null, "XQST0038", "multiple defaultCollation declarations");

        defaultCollationUri = collation;
        collator = CollationFactory.getCollatorByName(null, collation, null);
    }

    public Collator getCollator()
    {
        return collator;
    }

    public String getDefaultCollationUri()
    {
        // Without a declared collation the standard codepoint collation URI is reported, while
        // getCollator still returns null.
        return defaultCollationUri == null ? "http://www.w3.org/2005/xpath-functions/collation/codepoint" : defaultCollationUri;
    }

    public void enterTimers(int varnum)
    {
        if (timers.isEmpty())
            return;

        // Entering a variable stops each timer for it, and exitTimers restarts them.
        for (Timer timer : timers.values())
            timer.stopOnVar(varnum);
    }

    public void exitTimers(int varnum)
    {
        if (timers.isEmpty())
            return;

        for (Timer timer : timers.values())
            timer.startOnVar(varnum);
    }

    public HashMap<String, Timer> getTimers()
    {
        return timers;
    }

    public void addTimer(String label, Timer timer)
    {
        timers.put(label, timer);
    }

    public boolean isPreserveTypes()
    {
        return preserveTypes;
    }

    /**
     * swaps the list of updates with a new one and returns the old one
     */
    public List<Updatable> swapUpdates(List<Updatable> newList)
    {
        // Updates recorded after the swap go to newList; passing the returned list back restores
        // the earlier one.
        List<Updatable> tmp = updates;
        updates = newList;
        return tmp;
    }

    public MinetraXQueryPolicyIf getSecurityPolicy()
    {
        return securityPolicy;
    }

    public boolean hasDocumentFilter()
    {
        return documentFilter != null;
    }

    public int getDocumentFilterSizeHint()
    {
        return documentFilterSizeHint;
    }

    public <T extends Item> List<T> filterSequence(List<T> sequence)
    {
        // An empty sequence, or no filter, returns the input list itself.
        if (sequence.isEmpty() || documentFilter == null)
            return sequence;

        // The filter may call back through the modifier to replace this context's filter or size
        // hint, which affects later calls.
        return documentFilter.filter(sequence, new FilterModifier()
        {
            public void setFilter(MinetraXQueryFilterIf filter)
            {
                documentFilter = filter;
            }

            public void setSizeHint(int sizeHint)
            {
                documentFilterSizeHint = sizeHint;
            }
        });
    }
}
