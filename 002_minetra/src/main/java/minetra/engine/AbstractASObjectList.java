/*
 * Adapts a subclass-supplied list of AbstractASObject items to ASObjectList: item returns null
 * when the list is null or the index is outside 0..size-1, and getLength returns -1 when the list
 * is null.
 */
package minetra.engine;

import java.util.List;

import org.w3c.dom.as.ASObject;
import org.w3c.dom.as.ASObjectList;

/**
 * Implementation of {@link ASObjectList} interface.
 */
public abstract class AbstractASObjectList implements ASObjectList {

    public ASObject item(int index) {
        List<? extends AbstractASObject> items = getItems();
        if (items != null &&
                index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    public int getLength() {
        List<? extends AbstractASObject> items = getItems();
        if (items != null) {
            return items.size();
        }
        return -1;
    }

    public abstract List<? extends AbstractASObject> getItems();
}
