/*
 * Base for collecting link elements. test accepts only element nodes whose link type is simple or
 * extended. Matches are kept through addElement in insertion order and read back with
 * elementIterator.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public abstract class LinkElementCollector<T> extends NodeFunctionAdapter {
    private final List<T> elements = new ArrayList<>();

    /**
     * Any exception while reading the references yields an empty iterator, so one element that
     * fails does not stop a collection.
     */
    public IterableIterator<? extends MinetraLocationIf> getReferencedResources(ElementNode aElement) {
        try {
            return aElement.getReferencedResources();
        } catch (final Exception e) {
            return WrappedIterator.empty();
        }
    }

    public IterableIterator<T> elementIterator() {
        return WrappedIterator.of(elements.iterator());
    }

    public void addElement(T element) {
        elements.add(element);
    }

    @Override
    public boolean test(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            ElementNode element = (ElementNode) node;
            String linkType = element.getLinkType();
            return linkType.equals("simple") || linkType.equals("extended");
        }
        return false;
    }
}
