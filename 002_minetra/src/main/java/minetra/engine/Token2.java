package minetra.engine;

public class Token2 {
    public int kind;
    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;
    public String image;
    public Token2 next;

    @Override
    public String toString()
    {
        return image;
    }

    /**
     * Every kind yields a plain Token2; the switch has only a default branch, so ofKind never
     * changes the result.
     */
    public static final Token2 newToken(int ofKind)
    {
        switch(ofKind)
        {
        default : return new Token2();
        }
    }

}
