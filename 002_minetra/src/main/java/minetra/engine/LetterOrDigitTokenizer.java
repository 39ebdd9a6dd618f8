package minetra.engine;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;

/**
 * Tokenizer that keeps letters, digits and the characters U+FFFE and U+FFFF as token characters.
 */
public class LetterOrDigitTokenizer extends CharTokenizer
{
    public LetterOrDigitTokenizer(Reader in)
    {
        super(in);
    }

    /* (non-Javadoc)
     * @see org.apache.lucene.analysis.CharTokenizer#isTokenChar(char)
     */
    public boolean isTokenChar(char c)
    {
        // U+FFFE and U+FFFF are Unicode noncharacters. They are counted as token characters, so
        // they stay inside a token instead of splitting it.
        return Character.isLetterOrDigit(c) || c == '\uFFFF' || c == '\uFFFE';
    }
}
