/*
 * Keeps the last sort key seen and raises the changed flag when a new key differs; setKey only
 * ever sets the flag to true, so callers clear it through setChanged.
 */
package minetra.engine;

import java.util.List;

/**
 * Tracks whether the key of the current tuple row has changed.
 */
public final class OrderKeyTracker {

    private int orderWidth;
    private boolean changed = true;
    public Object key;

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean newTupleRow) {
        changed = newTupleRow;
    }

    public int getOrderWidth() {
        return orderWidth;
    }

    public void setOrderWidth(int orderWidth) {
        this.orderWidth = orderWidth;
    }

    /**
     * With orderby 1 the key is a single object compared with equals. Otherwise it is a list and
     * only its first orderWidth entries are compared; e.g. with width 2, keys [a,b,c] then [a,b,d]
     * leave both key and flag unchanged.
     */
    public void setKey(Object key1, int orderby) {
        if (orderby == 1) {
            if (!key1.equals(key)) {
                key = key1;
                changed = true;
            }
        } else {
            List keyList = (List) key1;
            if (key != null) { // search for changes
                for (int i = 0; i < orderWidth; i++) {
                    if (!keyList.get(i).equals(((List) key).get(i))) {
                        key = key1;
                        changed = true;
                        return;
                    }
                }
            } else {
                key = key1;
                changed = true;
            }
        }
    }
}
