/*
 * Holds the first and last XPathNode of a chain in mutable fields.
 */
package minetra.engine;

public final class Plan {
    public XPathNode first;
    public XPathNode last;

    public Plan(XPathNode first, XPathNode last) {
        this.first = first;
        this.last = last;
    }
}
