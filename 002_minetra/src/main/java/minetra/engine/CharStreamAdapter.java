package minetra.engine;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.queryParser.FastCharStream;

/**
 *
 * Reads characters from a Reader through a Lucene FastCharStream.
 */
public final class CharStreamAdapter implements QueryStringCharStream
{
    /**
     * Every call below delegates to this Lucene stream, so token positions, backup and images
     * follow its buffering rules.
     */
    private final FastCharStream reader;


    /**
     * Creates a CharStreamAdapter wrapping around a Reader.
     * @param reader The reader that wil be wrapped around.
     */
    public CharStreamAdapter(Reader reader)
    {
        this.reader = new FastCharStream(reader);
    }


    /**
     * Marks the start of a new token; GetImage then returns the text read since this point.
     */
    public char BeginToken() throws IOException
    {
        return reader.BeginToken();
    }


    public String GetImage()
    {
        return reader.GetImage();
    }


    /**
     * Pushes back the given number of already read characters so the next readChar returns them
     * again.
     */
    public void backup(int amount)
    {
        reader.backup(amount);
    }


    public int getBeginColumn()
    {
        return reader.getBeginColumn();
    }


    public int getBeginLine()
    {
        return reader.getBeginLine();
    }


    public int getEndColumn()
    {
        return reader.getEndColumn();
    }


    public int getEndLine()
    {
        return reader.getEndLine();
    }


    public char readChar() throws IOException
    {
        return reader.readChar();
    }
}
