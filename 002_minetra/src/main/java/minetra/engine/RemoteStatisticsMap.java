/*
 * Map view over a server's named long properties. The key set is taken once at construction, while
 * each value is read from or written to the server when accessed. Keys are never added or removed,
 * and put and remove change values only for existing keys. The entry set and its iterator reach
 * the same key set and server through keysOf and serverOf.
 */
package minetra.engine;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public final class RemoteStatisticsMap extends AbstractMap<String, Number> {
    private final Set<String> keys;
    private final ServerEndpoint server;
    private final RemoteStatisticsEntrySet entrySetView = new RemoteStatisticsEntrySet();

    public RemoteStatisticsMap(ServerEndpoint server) {
        this.server = server;
        this.keys = server.getPropertyNames();
    }

    @Override
    public boolean containsKey(Object key) {
        return this.keys.contains(key);
    }

    @Override
    public Number get(Object key) {
        if (this.keys.contains(key)) {
            // Calls the server on each lookup instead of keeping values in the map.
            return this.server.getLongProperty((String)key);
        } else {
            return null;
        }
    }

    @Override
    public Number put(String key, Number newValue) {
        // Unknown keys are ignored and return null. A null value is written as 0, and whatever
        // replaceLongProperty returns is passed back.
        if (this.keys.contains(key)) {
            long newLongValue = newValue != null ? newValue.longValue() : 0L;
            return this.server.replaceLongProperty(key, newLongValue);
        } else {
            return null;
        }
    }

    @Override
    public Number remove(Object key) {
        // Keeps the key and writes 0 through put, since the key set is fixed.
        return this.put((String)key, null);
    }

    @Override
    public Set<Entry<String, Number>> entrySet() {
        return this.entrySetView;
    }

    public static Set keysOf(RemoteStatisticsMap map) {
        return map.keys;
    }

    public static ServerEndpoint serverOf(RemoteStatisticsMap map) {
        return map.server;
    }

    private final class RemoteStatisticsEntrySetIterator implements Iterator<Entry<String, Number>> {
        private final Iterator<String> keyIterator;
        private String lastKey;

        private RemoteStatisticsEntrySetIterator() {
            this.keyIterator = RemoteStatisticsMap.keysOf(RemoteStatisticsMap.this).iterator();
        }

        public boolean hasNext() {
            return this.keyIterator.hasNext();
        }

        /**
         * Each entry keeps only its key and asks the server for the value on every getValue call;
         * setValue goes through put.
         */
        public Entry<String, Number> next() {
            String key = this.keyIterator.next();
            this.lastKey = key;
            return new Entry<String, Number>() {
                public String getKey() {
                    return key;
                }

                public Number getValue() {
                    return RemoteStatisticsMap.serverOf(RemoteStatisticsMap.this).getLongProperty(key);
                }

                public Number setValue(Number newValue) {
                    return RemoteStatisticsMap.this.put(key, newValue);
                }
            };
        }

        public void remove() {
            // Throws until next() has been called; after that it resets the last returned key's
            // value to 0 through remove.
            if (this.lastKey == null) {
                throw new IllegalStateException();
            } else {
                RemoteStatisticsMap.this.remove(this.lastKey);
            }
        }
    }

    private final class RemoteStatisticsEntrySet extends AbstractSet<Entry<String, Number>> {
        private RemoteStatisticsEntrySet() {
        }

        @Override
        public Iterator<Entry<String, Number>> iterator() {
            return RemoteStatisticsMap.this.new RemoteStatisticsEntrySetIterator();
        }

        @Override
        public int size() {
            return RemoteStatisticsMap.keysOf(RemoteStatisticsMap.this).size();
        }

        @Override
        public boolean add(Entry<String, Number> e) {
            // Writes through put and reports true only when put returned a non-null old value, so
            // an unknown key gives false.
            Number oldValue = RemoteStatisticsMap.this.put(e.getKey(), e.getValue());
            return oldValue != null;
        }
    }
}
