package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * ANTLR tree node for a parsed query. Copies get their own token and child list but share the
 * child nodes themselves.
 */
public class QueryTreeNode extends CommonTree
    implements Cloneable, Iterable<QueryTreeNode> {

    /**
     * Used for namespace info.
     */
    public XQueryNamespaceContext.Scope scope;
    /**
     * Resulting type of the node.
     */
    public VariableBinding xqType;

    /**
     * Declared type of a variable in a for or let clause.
     */
    public VariableBinding declaredType;

    /**
     * Resulting type of an expression.
     */
    public VariableBinding resultType;

    /**
     * Expected type of functions, constructors and parameters.
     */
    public VariableBinding targetType;

    public ExpandedQName qName;

    public short nodeKind;

    /**
     * Source name of a variable.
     */
    public ExpandedQName sourceName;

    /**
     * Used to store the arity of functions.
     */
    public short arity;

    public boolean optimized;


    /**
     * Marks whether an expression is enabled or not.
     */
    public boolean enabled = true;

    public boolean marked;

    public short flags;

    /**
     * Id of this node for debugging output.
     */
    public int index = -1;

    /**
     * Variables bound by a node-creating expression.
     */
    private List<VariableBinding> binderVars;

    /**
     * Debug settings of the query this node belongs to.
     */
    private QueryDebugSettings.Setting settings;

    /**
     * Creates a node for the given token and debug settings.
     * @param payload   the token of this node.
     * @param settings  the debug settings.
     */
    public QueryTreeNode(Token payload, QueryDebugSettings.Setting settings) {
        // The token is stored as given, not copied, so this node and the caller share it.
        super(payload);
        this.settings = settings;
    }

    /**
     * Constructs a new QueryTreeNode with the same token and settings property
     * as the source
     * node, but with an altered type and text.
     * @param source    the source node to copy the token and settings from.
     * @param newType   the new node type.
     * @param newText   the new token text.
     */
    public QueryTreeNode(QueryTreeNode source, int newType, String newText) {
        // The token is duplicated so that changing type and text here leaves the source node's
        // token unchanged.
        this(new CommonToken(source.token), source.settings);
        // super.token is the copy made just above, so these setters leave source's token as it
        // was.
        super.token.setType(newType);
        super.token.setText(newText);
    }

    /**
     * Returns a copy of this node.
     *
     * @return A copy of this node.
     */
    public QueryTreeNode copyNode() {
        return cloneNode();
    }

    public CommonToken getCommonToken() {
        // The cast fails for a node built from a Token that is not a CommonToken. The copy paths
        // always create CommonToken instances.
        return (CommonToken) super.getToken();
    }

    /**
     * May be null when the node has no children.
     */
    private List<QueryTreeNode> getChildren() {
        return children;
    }

    /**
     * Changes the type of this token.
     *
     * @param newType The new type.
     */
    public void setType(int newType) {
        // Each copy made by copyFrom or cloneNode owns its token, so changing the type here leaves
        // copies unchanged.
        super.token.setType(newType);
    }

    /**
     * Changes the text of this token.
     *
     * @param newText The new text.
     */
    public void setText(String newText) {
        super.token.setText(newText);
    }

    /**
     * Sets only kind and arity. The token type is unchanged, so isConstructor still answers from
     * the type.
     */
    public void markConstructor() {
        nodeKind = 507;
        arity = 1;
    }

    /**
     * Copies the contents from the given node to this node.
     * This is a shallow copy: the token and the child list are copied,
     * the children themselves are shared.
     *
     * @param source The node to copy the data from.
     */
    public void copyFrom(QueryTreeNode source) {
        // optimized, enabled, marked, index and binderVars are not copied. The shared children
        // keep their parent link to the source node.
        this.token = new CommonToken(source.token);
        final List<QueryTreeNode> children = source.getChildren();
        // A fresh list lets children be added or removed here without changing the source's list.
        this.children = children == null ? null : new ArrayList<QueryTreeNode>(children);
        this.xqType = source.xqType;
        this.declaredType = source.declaredType;
        this.scope = source.scope;
        this.resultType = source.resultType;
        this.targetType = source.targetType;
        this.flags = source.flags;
        // A field added to this class needs a line here or in copyExtraFrom, or copies lose it.
        copyExtraFrom(source);
        this.settings = source.settings;
    }

    /**
     * Copy the name, kind and arity fields from the given node to this node.
     * @param source The source node.
     */
    public void copyExtraFrom(QueryTreeNode source) {
        this.qName = source.qName;
        this.nodeKind = source.nodeKind;
        this.sourceName = source.sourceName;
        this.arity = source.arity;
    }

    /**
     * Copies the node. The token and the child list are copied, the
     * children themselves are shared.
     *
     * @return The copied node.
     */
    public QueryTreeNode cloneNode() {
        // super.clone copies every field, including binderVars and the parent link. Only the token
        // and child list are replaced, so editing either on the copy leaves this node as it was.
        QueryTreeNode node;
        try {
            // Object.clone works because this class implements Cloneable. Without that it throws
            // CloneNotSupportedException.
            node = (QueryTreeNode) super.clone();
            node.token = new CommonToken(this.token);
            final List<QueryTreeNode> c = getChildren();
            if (c != null) {
                // When this node has no list, the copy keeps null too.
                node.children = new ArrayList<QueryTreeNode>(c);
            }

        } catch (CloneNotSupportedException e) {
            // This branch is reached only if the class stops implementing Cloneable.
            throw new MinetraXQueryInternalException("Failed to clone an XQueryAST node.");
        }

        return node;
    }

    /**
     * Similar to {@link #getChild(int)}, but instead of a Tree that has to be
     * cast to an XQueryAST, it returns the XQueryAST directly.
     *
     * @param i The 0-based index of the child.
     * @return The n-th child.
     */
    public QueryTreeNode getChildAt(int i) {
        return (QueryTreeNode) super.getChild(i);
    }

    /**
     * Adds a new child as the first child of this node.
     *
     * @param child The new child.
     */
    public void addFirstChild(QueryTreeNode child) {
        // When there is no list yet, addChild creates one. Otherwise the child goes in at index 0
        // and every existing child moves back one position.
        final List<QueryTreeNode> c = getChildren();
        if (c == null) {
            // addChild goes through the ANTLR base class, which also records the child's parent.
            // The insert below changes only the list.
            addChild(child);
        } else {
            c.add(0, child);
        }
    }

    public QueryDebugSettings.Setting getSettings() {
        return settings;
    }

    public List<VariableBinding> getBinderVars() {
        return binderVars;
    }

    public void setBinderVars(List<VariableBinding> binderVars) {
        this.binderVars = binderVars;
    }

    /**
     * Checks whether the node is a constructor node.
     *
     * @return True if the node is a constructor, false in all other cases.
     */
    public boolean isConstructor() {
        // Decides by token type only; nodeKind is not consulted.
        switch(getType()) {

        case 180:
        case 183:
        case 186:
        case 189:
        case 190:
        case 191:
        case 192:
        case 193:
        case 194:
        case 195:
        case 196:
        case 197:
            return true;
        }
        return false;
    }

    /**
     * This iterator can be used to iterate over the children of this
     * node, as opposed to using {@link #getChild(int)}. This iterator
     * iterates over the children and does not return the child's
     * children.
     *
     * @return Iterator over the children of this node.
     */
    public Iterator<QueryTreeNode> iterator() { return new ASTIterator(this); }

    /**
     * Returns true if this token represents a literal.
     *
     * @return true if the token represents a literal.
     */
    public boolean isLiteral() {

        // Type 201 counts only when qName is true or false in the functions namespace, and qName
        // must be set for that type. Every other 201 falls through to false.
        switch(getType()) {
        case 37:
        case 168:
        case 172:
        case 178:
        case 198:
        case 199:
        case 200:
            return true;
        case 201:
            if(qName.equals("http://www.w3.org/2005/xpath-functions","true") || qName.equals("http://www.w3.org/2005/xpath-functions","false")) {
                return true;
            }
        default:
            return false;
        }
    }

    /**
     * Remove all children of this node.
     */
    public void clearChildren() {
        // Once the list is null, getChildCount returns 0 and the iterator yields nothing.
        this.children = null;
    }

    /**
     * This iterator can be used to iterate over the children of an XQueryAST node.
     */
    private static final class ASTIterator extends ReadOnlyIterator<QueryTreeNode> {

        /**
         * node stays the same for the iterator's whole life, and index is the position of the next
         * child to return.
         */
        private QueryTreeNode node;
        private int index;

        private ASTIterator(QueryTreeNode source) { this.node = source; }

        /**
         * The child count is read on every call, so children added or removed during iteration are
         * seen.
         */
        public boolean hasNext() { return index < node.getChildCount();}

        public QueryTreeNode next() {
            if(!hasNext()) {
                throw new NoSuchElementException();
            }
            // After next returns child 0, an addFirstChild call makes it child 1, so the following
            // next returns it again.
            return node.getChildAt(index++);
        }
    }




























    /**
     * Returns a copy of this node.
     *
     * @return A copy of this node.
     */
    @Override
    public Tree dupNode() {
        // The result has its own token and child list, and it shares the child nodes.
        return copyNode();
    }

    /**
     * Returns the token from this node.
     */
    @Override
    public Token getToken() { return getCommonToken(); }

    /**
     * Returns the specified child as an {@link QueryTreeNode}.
     */
    @Override
    public QueryTreeNode getChild(int i) { return getChildAt(i); }
}
