package minetra.engine;

public class QueryStringToken {
    public int kind;
    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;
    public String image;
    public QueryStringToken next;

    @Override
    public String toString()
    {
        // newToken sets no field, so a token straight from it has a null image and toString
        // returns null.
        return image;
    }

    /**
     * Every kind yields a plain QueryStringToken; the switch has only a default branch, so ofKind never
     * changes the result.
     */
    public static final QueryStringToken newToken(int ofKind)
    {
        switch(ofKind)
        {
        default : return new QueryStringToken();
        }
    }

}
