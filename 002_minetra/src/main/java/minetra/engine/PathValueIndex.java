/*
 * Implements a path-based value index stored as a record whose value is a chain of stored path
 * steps. Full-text state is derived from that chain once it exists, both after creation and when a
 * record is loaded from a page. Writes go through one of two PathIndexer subclasses, one storing
 * entries directly and one streaming them through a cache cursor. Query results can be
 * post-filtered by FTPathFilter.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public class PathValueIndex extends PathValueIndexRecord implements IndexType {
    private boolean fullText;
    /**
     * Position of the single full-text leaf among the leaf steps. It is -1 when the key is not
     * composite or no leaf has full text.
     */
    private int fullTextSpecIndex;

    public PathValueIndex(Page page, int recnum) {
        super(page, recnum);
        // A record read from a page may not yet hold a step chain, so full-text state is derived
        // only once the value exists.
        if (page != null && (getValue() != null)) {
            initFullTextState();
        }
    }

    public static PathValueIndex create(ContainerNode context, String name, int options, String path) {
        final PathStep spec = PathStep.parse(path);
        // Key type 12 is the same value that getKeyType returns for branching paths.
        PathValueIndex index = create(context, 12, name, options);
        StoredPathStep head = StoredPathStep.build(context, spec);
        index.setValue(head);
        // Runs after setValue, matching the constructor's rule of deriving full-text state only
        // once a value exists.
        index.initFullTextState();
        index.attachTo(context);
        return index;
    }

    private void initFullTextState() {
        this.fullTextSpecIndex = -1;
        if (pathIndexSpec().containsFullText()) {
            // For a composite key, every leaf is scanned and at most one may carry full-text info;
            // a second one throws. Example: leaves (title, body) where only body has full text
            // give index 1.
            if (getKeyType() == 12) {
                AbstractPathStep[] keySpecs = pathIndexSpec().getLeafSteps();
                for (int i = 0; i < keySpecs.length; i++) {
                    if (keySpecs[i].hasFullTextInfo()) {
                        if (this.fullTextSpecIndex != -1) {
                            throw new UnsupportedOperationException(
                                    "Full-text search in path indexes with multiple full-text fields not supported: "
                                            + pathIndexSpec());
                        }
                        this.fullTextSpecIndex = i;
                        this.fullText = keySpecs[i].getFullTextInfo().hasOptionBit20();
                    }
                }
            } else {
                // Otherwise the first leaf step is taken as the holder of the full-text info, and
                // fullTextSpecIndex stays -1.
                AbstractPathStep[] keySpecs = pathIndexSpec().getLeafSteps();
                this.fullText = keySpecs[0].getFullTextInfo().hasOptionBit20();
            }
        }
    }

    @Override
    public final <T extends AbstractPathStep<T>> T createFromFactory(NodeFactory<T> factory) {
        StoredPathStep head = getValue();
        return StoredPathStep.copyChain(head, factory);
    }

    public int getFullTextSpecIndex() {
        return this.fullTextSpecIndex;
    }

    public NodeIterator rewriteQuery(NodeIterator result, ExecutionPlan query) {
        // The filter is added only when the spec has an indexed child and the query is
        // deterministic; otherwise the index result passes through unchanged.
        if (pathIndexSpec().hasIndexedChild() && query.isDeterministic()) {
            return new FTPathFilter(result, pathIndexSpec().toRelativePath(), query, getFullTextSpec());
        }
        return result;
    }

    /**
     * Lazily filters a node iterator. It keeps one look-ahead node in nextNode, so repeated
     * hasNext calls never consume extra input.
     */
    private static class FTPathFilter implements NodeIterator {
        private final NodeIterator wrapped;
        private final String fullTextCheckPath;
        private final ExecutionPlan fullTextQuery;
        private final FtSpecBase fullTextSpec;
        private PersistentNode nextNode;

        public FTPathFilter(NodeIterator wrappee, String fullTextCheckPath, ExecutionPlan fullTextQuery,
                FtSpecBase ftSpec) {
            this.wrapped = wrappee;
            this.fullTextCheckPath = fullTextCheckPath;
            this.fullTextQuery = fullTextQuery;
            this.fullTextSpec = ftSpec;
            this.nextNode = null;
        }

        private void advance() {
            if (nextNode != null) {
                return;
            }
            while (wrapped.hasNext()) {
                PersistentNode node = wrapped.next();
                final Iterator<? extends MinetraXQueryValueIf> filterResult = node.executeXQuery(fullTextCheckPath);
                if (filterResult.hasNext()) {
                    MinetraNodeIf text = filterResult.next().asNode();
                    // A candidate with no match on the check path is dropped. With exactly one
                    // match, the node is accepted without any full-text test.
                    if (!filterResult.hasNext()) {
                        nextNode = node;
                        return;
                    }
                    // With several matches, each one is tokenized into an in-memory inverted
                    // index, and the node is accepted on the first match against the query. The
                    // match already read is tested first.
                    do {
                        final List<PositionedTerm> list = fullTextSpec.tokenizeNode((ElementNode) text, null).nodeTokens;
                        InvertedIndex index = InvertedIndex.fromTerms(list);
                        if (index.matches(fullTextQuery)) {
                            nextNode = node;
                            return;
                        }
                        text = filterResult.hasNext() ? filterResult.next().asNode() : null;
                    } while (text != null);
                }
            }
        }

        public boolean hasNext() {
            advance();
            return nextNode != null;
        }

        public PersistentNode next() {
            advance();
            PersistentNode node = nextNode;
            // Clearing the buffer makes the next call pull a new node. Once the input is used up,
            // next returns null.
            nextNode = null;
            return node;
        }
    }

    /**
     * Searches depth-first in pre-order, trying a step's first child before its next sibling, so
     * the first full-text step found in that order wins.
     */
    private FtSpecBase findFullTextSpec(PathStep spec) {
        if (spec == null) {
            return null;
        }
        if (spec.hasFullTextInfo()) {
            return spec.getFullTextInfo();
        }
        FtSpecBase fts = findFullTextSpec(spec.getFirstChildValue());
        if (fts == null) {
            fts = findFullTextSpec(spec.getNextSiblingValue());
        }
        return fts;
    }

    public Analyzer getAnalyzer() {
        FtSpecBase spec = getFullTextSpec();
        return spec.getAnalyzer(getBaseSession());
    }

    public boolean getAllowLeadingWildcard() {
        // Tests bit 0x1000000 of the spec's options. With no spec the flags are 0, so this returns
        // false.
        return (getFullTextFlags() & 0x1000000) != 0;
    }

    private int getFullTextFlags() {
        FtSpecBase spec = getFullTextSpec();
        return spec == null ? 0 : spec.getFullTextOptions();
    }

    private FtSpecBase getFullTextSpec() {
        return findFullTextSpec(pathIndexSpec());
    }

    @Override
    public int getOptions() {
        if (pathIndexSpec().containsFullText()) {
            return super.getOptions() | getFullTextFlags();
        }
        return super.getOptions();
    }

    @Override
    public int getKeyType() {
        PathStep spec = pathIndexSpec();
        // single leaf steps are returned using their native key type,
        // and multiple leaf steps are returned using composite key
        // type.
        while (spec.getFirstChildValue() != null) {
            spec = spec.getFirstChildValue();
            if (spec.getNextSiblingValue() != null) {
                // encountered branch so return composite keytype now
                return 12;
            }
        }
        // single leaf step so return its type
        int type = spec.getType();
        final int keytype = NodeValueIndex.toKeyType(type);
        return keytype;
    }

    public boolean isFullText() {
        return this.fullText;
    }

    @Override
    public int getType() {
        return 10;
    }

    @Override
    public String getPathIndexPath() {
        return pathIndexSpec().toString();
    }

    @Override
    public String toString() {
        return "Path value index [" + getPathIndexPath() + "]";
    }

    @Override
    public void flushIndex() {
        StoredPathStep node = getValue();
        // The do-while releases the head before any test, so the chain must hold at least one
        // step. Each step's storage successor is read before that step is released.
        do {
            StoredPathStep next = node.getNextInStorage();
            node.release();
            node = next;
        } while (node != null);
        super.flushIndex();
    }

    @Override
    public PathIndexer lookupNode(PersistentNode top, boolean add) {
        return createEntry(top, add, null);
    }

    @Override
    public PathIndexer createEntry(PersistentNode top, boolean add, HashEntry metadataEntry) {
        return new UpdateModifier(top, add, this, metadataEntry);
    }

    /**
     * Writes each entry straight into this index at the page number of the value element.
     */
    private static final class UpdateModifier extends PathIndexer {
        private final PathValueIndex index;

        public UpdateModifier(PersistentNode top, boolean add, PathValueIndex index, HashEntry metadataEntry) {
            super(top, add, index, metadataEntry);
            this.index = index;
        }

        @Override
        public BaseSession getSession() {
            return this.index.getBaseSession();
        }

        @Override
        public void addEntry(Object key, ElementNode value, int position, boolean addNow) {
            this.index.storeEntryAt(key, NodeIndexPage.getPageNumber(value), position, addNow);
        }
    }

    @Override
    public PathIndexer lookupEntry(ByteBudgetFlusher cache) {
        return new CreationModifier(this, cache);
    }

    /**
     * Sends entries through a cursor opened on the given cache. It has no top node and always
     * adds, so addEntry expects addNow to be true.
     */
    private static final class CreationModifier extends PathIndexer {
        private final CacheClient client;

        private CreationModifier(PathValueIndex index, ByteBudgetFlusher cache) {
            super(null, true, index, null);
            this.client = index.openCursor(cache);
        }

        @Override
        public BaseSession getSession() {
            return this.client.getStore();
        }

        @Override
        public void addEntry(Object key, ElementNode value, int position, boolean addNow) {
            assert addNow;
            this.client.store(key, NodeIndexPage.getPageNumber(value), position);
        }
    }
}
