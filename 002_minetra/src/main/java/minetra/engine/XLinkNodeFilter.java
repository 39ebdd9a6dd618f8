package minetra.engine;

import org.w3c.dom.Node;

/**
 * Collects XLink elements, optionally restricted to those whose xlink-namespace attribute key
 * equals value.
 */
public class XLinkNodeFilter extends LinkElementCollector<ElementNode> {

    private final String key;
    private final String value;

    /**
     * Without a key, every element the parent filter accepts is collected.
     */
    public XLinkNodeFilter() {
        this(null, null);
    }

    /**
     * Creates a filter that selects XLink elements whose xlink attribute has a given value
     *
     * @param key the xlink attribute to filter on
     *
     * @param value the aproppriate value for the key
     *
     */
    public XLinkNodeFilter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean test(Node node) {
        // Non-elements are rejected before the cast below.
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }

        ElementNode element = (ElementNode) node;

        // value is compared as given: a null value never equals the attribute string, so it
        // matches nothing.
        if (key != null && !element.getAttributeNS("http://www.w3.org/1999/xlink",key).equals(value)) {
            return false;
        }
        return super.test(node);
    }

    @Override
    public void process(Node node) {
        // Called only for nodes that passed test(), so the cast holds.
        addElement((ElementNode) node);
    }
}
