package minetra.engine;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.as.ASNamedObjectMap;
import org.w3c.dom.as.ASObject;

/**
 * This abstract class implements a NamedObjectMap on top of a Map.
 * */
public abstract
class NamedItemMap implements ASNamedObjectMap {

        /**
         * Returns the named item in the map.
         * @param name the name of the item to look for
         * @return the ASObject object with the given name or null if not present
         */
        public
        ASObject getNamedItem(final String name) {
            final Map<String, ASObject> items = getItemMap();
            if (items != null) {
                return items.get(name);
            }
            return null;
        }

        /**
         * Adds the given item the this map.
         * @param arg the object to add
         * @return the item previously referenced by the given items name
         */
        public
        ASObject setNamedItem(final ASObject arg) {
            return addItem(arg);
        }

        /**
         * Removes the item with the given name from the map.
         * @param name the name of the item to remove
         * @return The removed object or <code>null</code>.
         */
        public
        ASObject removeNamedItem(final String name) {
            return removeItem(name);
        }

        /**
         * Returns the item with the given index.
         * @param index the index of the object in the map
         * @return the object at the given index or null if no such object exists
         */
        public
        ASObject item(final int index) {
            final Map<String, ASObject> items = getItemMap();
            // An index outside 0 to size-1, or a missing map, gives null instead of throwing.
            if (items != null && index >= 0 && index < items.size()) {
                // Order follows the map's value iteration, so indexes are stable only while the
                // map stays unchanged.
                final Iterator<ASObject> elementsEnum = items.values().iterator();
                ASObject result = elementsEnum.next();

                // Walking the values costs linear time, so index 5 means six calls to next.
                for (int i=0; i<index; i++) {
                    result = elementsEnum.next();
                }
                return result;
            }
            return null;
        }

        /**
         * Returns the size of the set.
         * @return the number of items in the list, or -1 if there is no item map
         */
        public
        int getLength () {
            final Map<String, ASObject> items = getItemMap();
            if (items != null) {
                return items.size();
            }
            // A missing map reports -1 rather than 0, so callers can tell "no map" apart from
            // "empty".
            return -1;
        }

        /**
         * Returns the Map containing the items for this set.
         * All methods defined in this class uses the returned map.
         * @return the item map for this object
         */
        public abstract
        Map<String, ASObject> getItemMap();

        /**
         * Returns the removed item with the given name,
         * or null if no item with that name exists.
         *
         * @param name the item to remove
         * @return The removed object or <code>null</code>.
         */
        public abstract
        ASObject removeItem(final String name);

        /**
         * Adds the given item the this map.
         * @param arg the object to add
         * @return the item previously referenced by the given items name
         */
        public abstract
        ASObject addItem (final ASObject arg);
}
