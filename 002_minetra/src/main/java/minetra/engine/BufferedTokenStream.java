/*
 * Token stream that pulls tokens from a TokenSource only when a lookahead or lookbehind reaches
 * past what is buffered, and keeps every token in a list. LT, LA and get all go through
 * fillBufferTo and clampIndex, so a read past the end returns the buffered EOF token instead of
 * failing. Position is a plain list index that consume, seek and rewind move. Only one mark is
 * kept, release does nothing, and size is unsupported.
 */
package minetra.engine;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;
import org.antlr.runtime.TokenStream;

public final class BufferedTokenStream implements TokenStream
{
    private final TokenSource tokenSource;

    private final List<Token> tokens = new ArrayList<Token>();

    private int index;
    private boolean eof;
    private int markedIndex;

    public BufferedTokenStream(TokenSource source)
    {
        this.tokenSource = source;
    }

    public void consume()
    {
        // Checking EOF first stops the index from moving past the EOF token, so repeated consume
        // calls at the end leave it there.
        if (LA(1) != Token.EOF)
        {
            index++;
        }
    }

    public int LA(int i)
    {
        Token token = LT(i);
        return token == null ? Token.EOF : token.getType();
    }

    public int mark()
    {
        // A second mark overwrites the first, so rewind() always returns to the most recent mark.
        markedIndex = index;
        return markedIndex;
    }

    public int index()
    {
        return index;
    }

    public void rewind(int marker)
    {
        index = marker;
    }

    public void rewind()
    {
        index = markedIndex;
    }

    public void release(int marker)
    {
    }

    public void seek(int i)
    {
        index = i;
    }

    public int size()
    {
        throw new UnsupportedOperationException();
    }

    public Token LT(int k)
    {
        if (k > 0)
        {
            // LT(1) is the token at the current index; at index 3, LT(2) reads buffer position 4.
            int i = index + k - 1;
            return get(i);
        }
        else if (k < 0)
        {
            // Negative k looks back, so LT(-1) at index 3 gives position 2; a look before the
            // start returns null, which LA reports as EOF.
            int i = index + k;
            if (i >= 0)
            {
                return get(i);
            }
        }
        return null;
    }

    public Token get(int i)
    {
        fillBufferTo(i);
        // Clamping after filling means any position past EOF returns the last buffered token,
        // which is the EOF token.
        i = clampIndex(i);
        return tokens.get(i);
    }

    public TokenSource getTokenSource()
    {
        return tokenSource;
    }

    public String toString(int start, int stop)
    {
        if (start >= 0 && stop >= 0)
        {
            fillBufferTo(stop);
            stop = clampIndex(stop);
            StringBuilder buf = new StringBuilder();
            for (int i = start; i <= stop; i++)
            {
                Token t = tokens.get(i);
                buf.append(t.getText());
            }
            return buf.toString();
        }
        return null;
    }

    private void fillBufferTo(int i)
    {
        // Once EOF is buffered the source is not asked for more tokens.
        if (eof)
        {
            return;
        }
        while (i >= tokens.size())
        {
            Token next = tokenSource.nextToken();
            // The token's index is set to its list position so toString(Token, Token) can map
            // tokens back to buffer positions.
            next.setTokenIndex(tokens.size());
            tokens.add(next);
            if (next.getType() == Token.EOF)
            {
                eof = true;
                return;
            }
        }
    }

    private int clampIndex(int i)
    {
        if (i < tokens.size())
        {
            return i;
        }

        return tokens.size() - 1;
    }

    public String toString(Token start, Token stop)
    {
        if (start != null && stop != null)
        {
            return toString(start.getTokenIndex(), stop.getTokenIndex());
        }
        return null;
    }
}
