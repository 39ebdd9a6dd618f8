package minetra.engine;

import java.io.Reader;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * Analyzer whose lower-casing and stop word filtering are switched on
 * by option bits.
 */
public class StopWordAnalyzer extends Analyzer {

    private final int options;
    
    /**
     * Stop words, created on first use.
     */
    private Set<String> stopTable;


    /**
     * The default turns on both lower-casing and stop-word filtering.
     */
    public StopWordAnalyzer() {
        this(0x60000000);
    }
    
    public StopWordAnalyzer(int options) {
        this.options = options;
    }
    
    /**
     * The shared stop set is built once per analyzer, on first use.
     */
    private Set<String> getStopTable() {
        if (stopTable == null) {
            stopTable = StopFilter.makeStopSet(StandardAnalyzer.STOP_WORDS);
        }
        return stopTable;        
    }

    /**
     * Constructs a tokenizer, filtered by a {@link LowerCaseFilter} and a
     * {@link StopFilter} when the options ask for them.
     */
    @Override
    public final TokenStream tokenStream(String fieldName, Reader reader) {
        TokenStream result = new LetterOrDigitTokenizer(reader);
        // Lower-casing runs before the stop filter, so capitalised stop words are removed as well.
        if ((options & 0x20000000) != 0) {
            result = new LowerCaseFilter(result);
        }
        if ((options & 0x40000000) != 0) {
            result = new StopFilter(result, getStopTable());
        }
        return result;
    }

}
