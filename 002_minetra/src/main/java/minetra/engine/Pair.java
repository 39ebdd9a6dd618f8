/*
 * Pair of two final fields compared by value, with null allowed on either side.
 */
package minetra.engine;

/**
 * A pair of two values, compared by value in equals().
 */

public final class Pair<U, V>
{

    public final U first;
    public final V second;

    public Pair(U first, V second)
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof Pair)
        {
            @SuppressWarnings("unchecked")
            Pair<?, ?> o = (Pair) other;
            // Each side matches when equals holds or both are null; hashCode sums the parts, so
            // (a, b) and (b, a) hash alike.
            return (first != null && first.equals(o.first) || first == o.first)
                    && (second != null && second.equals(o.second) || second == o.second);
        }
        else
        {
            // A non-Pair argument falls to Object.equals, which is false here.
            return super.equals(other);
        }
    }

    @Override
    public int hashCode()
    {
        return (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

}
