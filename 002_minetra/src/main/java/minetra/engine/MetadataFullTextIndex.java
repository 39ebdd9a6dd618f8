package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * A full-text index whose settings live in a metadata record. Each entry's string value is split
 * into tokens by the configured analyzer, and every resulting term is stored with the entry's
 * object id and its token position.
 */
public class MetadataFullTextIndex extends MetadataFullTextIndexRecord implements IndexType {

    private Analyzer analyzer;

    public MetadataFullTextIndex(final Page page, final int slot) {
        super(page, slot);
    }

    /**
     * Creates a full-text index
     *
     * @param context the node the index is created on
     * @param indexName name of the index
     * @param options index options
     * @param keyName name of the key
     * @param analyzerClassName the Lucene analyzer to use (or
     *            <code>null</code>)
     */
    public static MetadataFullTextIndex create(final ContainerNode context, final String indexName, final int options, final String keyName,
            final String analyzerClassName) {
        // Type code 10 picks the full-text kind of index. The index is attached to the node before
        // it is returned.
        final MetadataFullTextIndex index = create(context, 10, indexName, options, keyName, analyzerClassName);
        index.attachTo(context);
        return index;
    }

    @Override
    public int getAttributeType() {
        return 0;
    }

    public boolean isCaseSensitive() {
        // Case sensitivity is bit 0x400000 of the stored options value. The same options value is
        // passed whole to the default analyzer.
        return ((getOptions() & 0x400000) != 0);
    }

    /**
     * With no analyzer class name, the built-in stop-word analyzer is used and driven by the index
     * option bits.
     */
    private Analyzer createAnalyzer() {
        final String analyzerClassName = getAnalyzerClassName();
        if (analyzerClassName == null) {
            return new StopWordAnalyzer(getOptions());
        }
        // A named analyzer is loaded through NodeFullTextIndex in this index's session.
        // getAnalyzer keeps the result, so this runs once per instance.
        return NodeFullTextIndex.loadAnalyzer(getBaseSession(), analyzerClassName);
    }

    /**
     * @return the Lucene analyzer that is used by this index
     */
    public Analyzer getAnalyzer() {
        // Made lazily and kept, so each index instance builds only one analyzer.
        if (analyzer == null) {
            analyzer = createAnalyzer();
        }
        return analyzer;
    }

    /**
     * Tokenizes a string using the analyzer configured on this index
     *
     * @param content Lucene indexed string
     * @return a stream of tokens in the string
     */
    public TokenStream tokenStream(String content) {
        final Reader reader = new StringReader(content);
        final Analyzer analyzer = getAnalyzer();
        // No field name is passed, so the analyzer cannot behave differently per field.
        return analyzer.tokenStream(null, reader);
    }

    /**
     * Adds terms to or removes terms from the index.
     *
     * @param entry the entry whose terms are indexed
     * @param string lucene indexed string
     * @param creator
     *            helper class that receives the terms, or <code>null</code>
     * @param insert
     *            whether the terms are inserted or removed
     */
    private void indexTerms(HashEntry entry, String string, CacheClient creator, boolean insert) {
        // All tokens are collected first, so an IOException part way through leaves the index
        // unchanged.
        final List/* <PositionedTerm> */terms = new ArrayList();

        int position = 0;
        try {
            final TokenStream ts = tokenStream(string);
            // With this TokenStream interface, next() returns null at the end of the stream. An
            // empty string gives no tokens, so nothing is stored or removed.
            for (Token t = ts.next(); t != null; t = ts.next()) {
                // Positions count tokens in order, starting at 0. Expansions of one token share
                // its position.
                terms.add(new PositionedTerm(t.termText(), position++));
            }
        } catch (IOException ioe) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
        }
        final boolean allowLeadingWildcard = getAllowLeadingWildcard();
        // Every term of one entry is keyed by this one id. A removal has to tokenize the same
        // value string to reach the same terms and positions.
        long value = entry.getObjectId();
        for (final Iterator it = terms.iterator(); it.hasNext();) {
            final PositionedTerm tp = (PositionedTerm) it.next();
            // One token may expand to several strings, and each of them is stored at the token's
            // position.
            final List/* <String> */termList = NodeFullTextIndex.expandTerm(tp.getTerm(), allowLeadingWildcard);
            int pos = tp.getPosition();
            for (final Iterator it2 = termList.iterator(); it2.hasNext();) {
                final String term = (String) it2.next();
                // With no creator the change goes straight into the index; otherwise the terms go
                // to the creator, and insert is not passed on.
                if (creator == null) {
                    storeEntryAt(term, value, pos, insert);
                } else {
                    creator.store(term, value, pos);
                }
            }
        }
    }

    /**
     * Index insert hook.
     *
     * @param creator
     * @param value lucene indexed string
     * @param entry the entry that is added to the index
     */
    @Override
    public void insertEntry(CacheClient creator, final String value, final HashEntry entry) {
        // Always an insert. When a creator is given, it receives the terms instead of the index.
        indexTerms(entry, value, creator, true);
    }

    /**
     * Index update hook.
     *
     * @param entry the entry that is added to or removed from the index
     * @param insert whether the entry is added
     */
    @Override
    public void applyEntry(final HashEntry entry, boolean insert) {
        final String value = entry.getValue();
        // The text comes from the entry itself, and changes always go straight into the index.
        indexTerms(entry, value, null, insert);
    }

    /**
     * @return the token identifying this type of index
     */
    @Override
    public int getType() {
        return 9;
    }

    @Override
    public String toString() {
        return "Metadata full text index [" + getKeyName() + ']';
    }

    /**
     * This function does nothing
     *
     * @param result result from query evaluation
     * @return result unchanged
     */
    public NodeIterator rewriteQuery(final NodeIterator result, final ExecutionPlan query) {
        return result;
    }

    /**
     * @return whether wildcard terms are allowed at the start of a word
     */
    public boolean getAllowLeadingWildcard() {
        // Bit 0x1000000 of the options value; it is passed to expandTerm for every token.
        return (getOptions() & 0x1000000) != 0;
    }
}
