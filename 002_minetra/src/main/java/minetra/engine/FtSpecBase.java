package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * Full text settings: the option bits and the analyzer used to tokenize values.
 */
public final class FtSpecBase {
    // Values for fullTextOptions bits

    // Bit 20
    private static final int STOP_WORDS = 0x100000;

    // Bit 21
    private static final int TEXT_VALUES = 0x200000;

    // Bit 22
    private static final int ATTRIBUTE_VALUES = 0x400000;

    // Bit 24: terms are expanded into rotations to allow leading wildcards
    private static final int ALLOW_LEADING_WILDCARDS = 0x1000000;

    private final int fullTextOptions;
    private final String analyzerClassName; // set by the constructor parameter

    // initialized by getAnalyzer
    private Analyzer analyzer;

    /**
     * A null analyzerClassName selects a StopWordAnalyzer built from the option bits.
     */
    public FtSpecBase(final int fullTextOptions, final String analyzerClassName) {
        this.fullTextOptions = fullTextOptions;
        this.analyzerClassName = analyzerClassName;
    }

    public boolean hasOptionBit20() {
        return (fullTextOptions & STOP_WORDS) != 0;
    }

    public boolean hasOptionBit21() {
        return (fullTextOptions & TEXT_VALUES) != 0;
    }

    public boolean hasOptionBit22() {
        return (fullTextOptions & ATTRIBUTE_VALUES) != 0;
    }

    public boolean allowsLeadingWildcards() {
        return (fullTextOptions & ALLOW_LEADING_WILDCARDS) != 0;
    }

    public int getFullTextOptions() {
        return fullTextOptions;
    }

    public String getAnalyzerClassName() {
        return analyzerClassName;
    }

    /**
     * The analyzer is created on the first call and cached. Later calls return it whatever session
     * they pass.
     */
    public Analyzer getAnalyzer(final BaseSession session) {
        if (analyzer == null) {
            analyzer = createAnalyzer(session, analyzerClassName, fullTextOptions);
        }
        return analyzer;
    }

    private static Analyzer createAnalyzer(final BaseSession session, final String analyzerClassName, final int fullTextOptions) {
        // without a class name, use the default analyzer configured by the option bits
        if (analyzerClassName == null) {
            return new StopWordAnalyzer(fullTextOptions);
        }

        // when set, try to instantiate the analyzer using the default constructor
        try {
            // The class is loaded through the session and built with its no-argument constructor.
            // A class that is not an Analyzer fails the cast with a ClassCastException, which is
            // not wrapped.
            final Class<?> clazz = session.classForName(analyzerClassName);
            final Analyzer instance = (Analyzer) clazz.newInstance();
            return instance;
        } catch (final ClassNotFoundException e) {
            // Code 1201 covers a missing class or an inaccessible constructor. Code 1202 covers an
            // abstract class, an interface or a class without a no-argument constructor.
            throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, e);
        } catch (final InstantiationException e) {
            throw new MinetraException(MinetraException.USER_CLASS_INSTANTIATION_FAILED, e);
        } catch (final IllegalAccessException e) {
            throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, e);
        }
    }

    /**
     * Tokenizes the text of a node.
     *
     * @param node
     *            the one to be tokenized
     * @param skip
     *            when set, the text of the node is tokenized again with this node skipped
     * @return expanded (maybe rotated) tokens
     */
    public Modifications tokenizeNode(final PersistentNode node, final PersistentNode skip) {
        final Modifications mods = new Modifications();
        NodeFullTextIndex.NodeRef nodeRef = new NodeFullTextIndex.NodeRef(node);
        final boolean includeAttributes = hasOptionBit21();
        final BaseSession session = node.getSession();
        String value;

        // Positions run on across successive text values. For example, values "a b" and "c" give
        // positions 0, 1 and 2.
        int position = 0;

        // Get tokens to be indexed for this node
        while ((value = NodeFullTextIndex.readTextValue(node, null, nodeRef, includeAttributes)) != null) {
            position = addTokens(mods.nodeTokens, value, session, position);
        }

        // Get tokens with the skipped node left out
        if (skip != null) {
            // The skip pass starts from a fresh NodeRef and position 0, so skipTokens are numbered
            // independently of nodeTokens.
            nodeRef = new NodeFullTextIndex.NodeRef(node);
            position = 0;
            while ((value = NodeFullTextIndex.readTextValue(node, skip, nodeRef, includeAttributes)) != null) {
                position = addTokens(mods.skipTokens, value, session, position);
            }
        }

        return mods;
    }

    public Modifications tokenize(final String value, final BaseSession session) {
        final Modifications mods = new Modifications();
        // The final position is not needed for a single value.
        addTokens(mods.nodeTokens, value, session, 0);
        return mods;
    }

    /**
     * Adds the tokens (and rotations) of the value to the list.
     *
     * @param list
     *            receives the tokens
     * @param value
     *            String where the tokens are in
     * @param session
     *            used to access the analyzer
     * @param position
     *            The position of the first token of the value
     * @return the new 'position'
     */
    private int addTokens(final List<PositionedTerm> list, final String value, final BaseSession session, int position) {
        final boolean allowLeadingWildcards = allowsLeadingWildcards();

        try {
            final TokenStream ts = openTokenStream(value, session);

            // Get the tokens and add them
            for (Token t = ts.next(); t != null; t = ts.next()) {
                final String term = t.termText();
                final List<String> termList = NodeFullTextIndex.expandTerm(term, allowLeadingWildcards);
                for (final String rotatedTerm : termList) {
                    list.add(new PositionedTerm(rotatedTerm, position));
                }
                // The position advances once per source token, not once per rotation.
                ++position;
            }
            return position;
        } catch (final IOException ioe) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
        }
    }

    private TokenStream openTokenStream(final String text, final BaseSession session) {
        final Reader reader = new StringReader(text);
        // The field name passed to the analyzer is null.
        return getAnalyzer(session).tokenStream(null, reader);
    }

    /**
     * skipTokens stays empty unless tokenizeNode was given a node to skip.
     */
    static class Modifications {
        public final List<PositionedTerm> nodeTokens;
        public final List<PositionedTerm> skipTokens;

        public Modifications() {
            nodeTokens = new ArrayList<PositionedTerm>();
            skipTokens = new ArrayList<PositionedTerm>();
        }
    }
}
