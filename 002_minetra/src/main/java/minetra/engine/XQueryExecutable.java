package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Evaluates an XQuery
 */
public class XQueryExecutable extends PreparedQuery implements
        MinetraXQueryQueryIf {


    private final HashMap<ExpandedQName, List<?>> variables = new HashMap<ExpandedQName, List<?>>();
    private final HashMap<ExpandedQName, MinetraXQueryExtensionFunctionIf> functions = new HashMap<ExpandedQName, MinetraXQueryExtensionFunctionIf>();
    private final PersistentNode contextNode;
    private MinetraXQueryFilterIf documentFilter;
    private int filterSizeHint;
    private DocumentNode creationDocument;

    /**
     * Construct a new {@link XQueryExecutable} with the given parameters
     * @param expr the expression to be evaluated
     * @param contextNode the context node
     * @param params the external parameters
     * @param doc the document to use to create new nodes, or <code>null</code> if a temporary
     * 		document is to be used
     * @deprecated superseded by {@link #setVariable(String, String, Object)}
     */
    @Deprecated
    public XQueryExecutable(String expr, PersistentNode contextNode, MinetraXQueryParam[] params, DocumentNode doc) {
        // Delegates with a null policy; params are applied in array order, so a later param with
        // the same name replaces an earlier one.
        this(expr, contextNode, doc, null);
        if (params != null) {
            for (MinetraXQueryParam param : params) {
                this.setVariable(param.getUri(), param.getLocalName(), param.getSequence());
            }
        }
    }

    /**
     * Construct a new {@link XQueryExecutable} for the given expression
     *
     * @param expr
     *            the expression
     * @param contextNode
     *            the context node
     * @param doc
     *            the creation document where new nodes can be be created (if supplied)
     * @param policy
     *            the policy to use
     */
    public XQueryExecutable(String expr, PersistentNode contextNode, DocumentNode doc, MinetraXQueryPolicyIf policy) {
        // Queries built from an expression string are always compiled as XML 1.0.
        super(expr, contextNode, policy, MinetraXQueryCompilerIf.XMLVersion.XML10, true);
        this.contextNode = contextNode;
        this.creationDocument = doc;
    }


    /**
     * Construct a new {@link XQueryExecutable} from a pre-compiled query,
     * using the root of the session's database as context node
     *
     * @param session
     *            the session on which the query will be executed
     * @param query
     *            the pre-compiled query
     * @param policy
     *            the policy used for the query
     */
    public XQueryExecutable(MinetraSessionIf session, QueryModule query, MinetraXQueryPolicyIf policy) {
    	super(query, policy);
        // creationDocument stays null here until setCreationDocument is called.
        contextNode = (PersistentNode) session.getDatabase().getRoot();
    }

    /**
     * Construct a new {@link XQueryExecutable} from a pre-compiled query
     *
     * @param context
     *            the context node for the query
     * @param query
     *            the pre-compiled query
     * @param policy
     *            the policy used for the query
     */
    public XQueryExecutable(MinetraNodeIf context, QueryModule query, MinetraXQueryPolicyIf policy) {
    	super(query, policy);
        contextNode = (PersistentNode) context;
    }

    // javadoc from MinetraXQueryQueryIf
    public IterableIterator<? extends MinetraXQueryValueIf> execute() {
        // executeOn can still be called with an explicit node when no context node was given.
        if (contextNode == null) {
            throw new MinetraXQueryErrorException("Cannot execute without context");
        }
        return executeOn(contextNode, creationDocument);
    }

    // javadoc from MinetraXQueryQueryIf
    public IterableIterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf node, MinetraDocumentIf creationDoc) {
        // node and creationDoc must be this engine's PersistentNode and DocumentNode, or the casts
        // throw ClassCastException.
        return this.compiledQuery.evaluate((PersistentNode) node, variables, functions, (DocumentNode) creationDoc, securityPolicy,
                documentFilter, filterSizeHint);
    }

    // javadoc from MinetraXQueryQueryIf
    public void setCreationDocument(MinetraDocumentIf doc) {
        this.creationDocument = (DocumentNode) doc;
    }

    //javadoc from MinetraXQueryQueryif
    public MinetraSessionIf getSession() {
        return contextNode.getSession();
    }


    // javadoc from MinetraXQueryQueryIf
    public void setFunction(String localname, MinetraXQueryExtensionFunctionIf function) {
        // Registered under the standard local-functions namespace with prefix "local";
        // isFunctionSet(String) builds the same key.
        functions.put(new ExpandedQName("local", "http://www.w3.org/2005/xquery-local-functions", localname), function);
    }

    // javadoc from MinetraXQueryQueryIf
    public void setFunction(String uri, String localname, MinetraXQueryExtensionFunctionIf function) {
        // Keyed with an empty prefix, matching the lookup in isFunctionSet(String, String).
        functions.put(new ExpandedQName("", uri, localname), function);
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String localname, boolean value) {
        // The single-name overloads pass a null URI; isVariableSet(String) looks up with null as
        // well.
        setVariable(null, localname, value);
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String localname, double value) {
        setVariable(null, localname, value);
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String localname, float value) {
        setVariable(null, localname, value);
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String localname, int value) {
        setVariable(null, localname, value);
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String localname, Iterator<?> sequence) {
        setVariable(null, localname, sequence);
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String localname, long value) {
        setVariable(null, localname, value);
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String localname, Object value) {
        setVariable(null, localname, value);
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String localname, Object[] sequence) {
        setVariable(null, localname, sequence);
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String uri, String localname, boolean value) {
        // Primitives are boxed and stored as one-item sequences.
        setVariable(uri, localname, Boolean.valueOf(value));
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String uri, String localname, double value) {
        setVariable(uri, localname, Double.valueOf(value));
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String uri, String localname, float value) {
        setVariable(uri, localname, Float.valueOf(value));
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String uri, String localname, int value) {
        setVariable(uri, localname, Integer.valueOf(value));
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String uri, String localname, Iterator<?> sequence) {
        // The iterator is drained at once: an empty one gives an empty sequence, later changes to
        // its source are not seen, and an endless iterator never returns.
        List<Object> list = new ArrayList<Object>();
        while (sequence.hasNext()) {
            list.add(sequence.next());
        }
        this.variables.put(new ExpandedQName("", uri, localname), Collections
                .unmodifiableList(list));
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String uri, String localname, long value) {
        setVariable(uri, localname, Long.valueOf(value));
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String uri, String localname, Object value) {
        // Stored as one item, even a null or a List, since a List argument resolves to this
        // overload and not to a sequence; setting a name again replaces the old value.
        this.variables.put(new ExpandedQName("", uri, localname), Collections
                .singletonList(value));
    }

    // javadoc from MinetraXQueryQueryIf
    public void setVariable(String uri, String localname, Object[] sequence) {
        // Arrays.asList is a view, so later writes to the caller's array show through the
        // read-only wrapper; a null array throws NullPointerException.
        this.variables.put(new ExpandedQName("", uri, localname), Collections
                .unmodifiableList(Arrays.asList(sequence)));
    }

    // javadoc from MinetraXQueryQueryIf
    public void setDocumentFilter(MinetraXQueryFilterIf filter, int sizeHint) {
        // The filter and size hint apply to every later execute until replaced.
        this.documentFilter = filter;
        this.filterSizeHint = sizeHint;
    }

    // documentation from MinetraXQueryQueryIf
    public Map<String, Long> getTimings() {
        return compiledQuery.getTimes();
    }

    // documentation from MinetraXQueryQueryIf
    public boolean isVariableSet(String localname) {
        return this.variables.containsKey(new ExpandedQName("", null, localname));
    }

    // documentation from MinetraXQueryQueryIf
    public boolean isVariableSet(String uri, String localname) {
        return this.variables.containsKey(new ExpandedQName("", uri, localname));
    }

    // documentation from MinetraXQueryQueryIf
    public boolean isFunctionSet(String localname) {
        return this.functions.containsKey(new ExpandedQName("local", "http://www.w3.org/2005/xquery-local-functions", localname));
    }

    // documentation from MinetraXQueryQueryIf
    public boolean isFunctionSet(String uri, String localname) {
        return this.functions.containsKey(new ExpandedQName("", uri, localname));
    }
}
