/*
 * Abstract XPathNodeIterator that carries a public schema type code set at construction.
 */
package minetra.engine;

public abstract class TypedItem extends XPathNodeIterator {

    public short schemaType;

    public TypedItem(short schemaType) throws XPathException {
        super();
        this.schemaType = schemaType;
    }
}
