/*
 * Exposes every Metric-annotated field of LockManager, DatabaseServer and BufferPool as a map
 * entry, and reads and writes those live fields by reflection. A static block gives each metric a
 * global index, and stores its name, field and owning class position in parallel arrays. Each
 * instance binds those class positions to objects taken from a server. get, put, remove and the
 * entry set all go through getValueAt and putValueAt, so the key set is fixed. Unknown keys are
 * ignored, and remove resets a value to 0 instead of deleting the entry.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class provides a view of the fields annotated with {@link Metric} in the
 * server's statistics objects as a map of values indexed by their names as
 * encoded in the {@link Metric} annotation.
 */
public final class StatisticsMap extends AbstractMap<String, Number> {

    /**
     * The order of this array must match the objects returned by createTargets, because
     * targetIndexes stores positions in this array.
     */
    private static final Class<?>[] annotatedClasses = { LockManager.class, DatabaseServer.class, BufferPool.class};

    private static final String[] NAMES;
    private static final int[] targetIndexes;
    private static final Field[] fields;
    private static final Map<String, Integer> indexByName = new HashMap<String, Integer>();

    static {
        // count the number of statistic fields
        int n = 0;
        // This first pass only counts annotated fields, so the parallel arrays can be sized before
        // the second pass fills them in the same class order.
        for (final Class<?> clazz : annotatedClasses) {
            for (final Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(Metric.class)) {
                    n++;
                }
            }
        }

        NAMES = new String[n];
        targetIndexes = new int[n];
        fields = new Field[n];

        // populate the arrays and the map with sorted Metric annotations
        int k = 0;
        for (int i = 0; i < annotatedClasses.length; i++) {
            final List<Field> fields = new ArrayList<Field>();
            for (final Field field : annotatedClasses[i].getDeclaredFields()) {
                if (field.isAnnotationPresent(Metric.class)) {
                    fields.add(field);
                }
            }

            // Within each class the fields are ordered by Metric.index(), so the global index
            // depends on class order first and then on annotation order.
            Collections.sort(fields, new Comparator<Field>() {
                @Override
                public int compare(final Field field1, final Field field2) {
                    // Collections.sort is stable, so fields with equal index values keep their
                    // getDeclaredFields order, which the JVM does not specify.
                    return field1.getAnnotation(Metric.class).index() - field2.getAnnotation(Metric.class).index();
                }
            });

            for (final Field field : fields) {
                // Lets getValueAt and putValueAt read and write the fields later even when they
                // are private.
                field.setAccessible(true);
                final Metric statistic = field.getAnnotation(Metric.class);
                final String name = statistic.name();

                NAMES[k] = name;
                targetIndexes[k] = i;
                StatisticsMap.fields[k] = field;
                indexByName.put(name, k);
                k++;
            }
        }
    }

    private final class LocalStatisticsEntrySetIterator implements Iterator<Map.Entry<String, Number>> {
        private int index;

        private LocalStatisticsEntrySetIterator() {
            super();
        }

        @Override
        public boolean hasNext() {
            // The entry count comes from the name map, so iteration walks the global indexes
            // upward from 0 in class order, then annotation order.
            return index < indexByName.size();
        }

        @Override
        public Map.Entry<String, Number> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            final int i = index++;
            // Each entry reads or writes the live field on every call instead of holding a
            // snapshot, so repeated getValue calls can return different numbers.
            return new Entry<String, Number>() {
                @Override
                public String getKey() {
                    return NAMES[i];
                }

                @Override
                public Long getValue() {
                    return readValue(StatisticsMap.this, i);
                }

                @Override
                public Long setValue(final Number value) {
                    return writeValue(StatisticsMap.this, i, value);
                }
            };
        }

        @Override
        public void remove() {
            if (index == 0) {
                throw new IllegalStateException();
            }
            final int i = index - 1;
            // Removal writes null for the last returned index, which putValueAt turns into 0; the
            // entry itself stays in the map.
            writeValue(StatisticsMap.this, i, (Number) null);
        }
    }

    private final class LocalStatisticsEntrySet extends AbstractSet<Map.Entry<String, Number>> {
        private LocalStatisticsEntrySet() {
            super();
        }

        @Override
        public Iterator<Map.Entry<String, Number>> iterator() {
            return new LocalStatisticsEntrySetIterator();
        }

        @Override
        public int size() {
            return indexByName.size();
        }

        @Override
        public boolean add(final Map.Entry<String, Number> entry) {
            // Returns true when a previous value existed; an unknown key makes put return null, so
            // nothing is stored and the result is false.
            final Long oldValue = StatisticsMap.this.put(entry.getKey(), entry.getValue());
            return oldValue != null;
        }
    }

    private final LocalStatisticsEntrySet entries = new LocalStatisticsEntrySet();
    private final Object[] targets;

    public StatisticsMap(final DatabaseServer server) {
        // targets[i] must be an instance of annotatedClasses[i]; the assert loop checks this only
        // when assertions are enabled.
        targets = createTargets(server);
        for (int i = 0; i < targets.length; i++) {
            assert targets[i].getClass() == annotatedClasses[i];
        }
    }

    private Object[] createTargets(final DatabaseServer server) {
        return new Object[]{
                server.getStackTraceSettings(),
                server,
                server.getPageManager() };
    }

    @Override
    public boolean containsKey(final Object key) {
        return indexByName.containsKey(key);
    }

    @Override
    public Long get(final Object key) {
        final Integer index = indexByName.get(key);
        if (index == null) {
            return null;
        }
        return getValueAt(index);
    }

    private Long getValueAt(final int index) {
        try {
            // The cast expects each Metric field to hold a Long; Field.get boxes a primitive long
            // field into a Long.
            return (Long) fields[index].get(targets[targetIndexes[index]]);
        } catch (final IllegalAccessException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Cannot retrieve statistics field");
        }
    }

    @Override
    public Long put(final String key, final Number value) {
        final Integer index = indexByName.get(key);
        if (index == null) {
            return null;
        }
        return putValueAt(index, value);
    }

    private Long putValueAt(final int index, final Number value) {
        final Object object = targets[targetIndexes[index]];
        final Field field = fields[index];

        // A null value stores 0, which is how remove and the iterator's remove clear a metric; a
        // Double of 3.7 is stored as 3 because longValue truncates.
        final Long newValue = (value == null ? 0L : value.longValue());

        try {
            final Long oldValue = (Long) field.get(object);
            field.set(object, newValue);
            return oldValue;
        } catch (final IllegalAccessException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Cannot retrieve statistics field");
        }
    }

    @Override
    public Long remove(final Object key) {
        // Resets the metric to 0 and returns its previous value, and containsKey still reports the
        // key afterwards.
        return put((String) key, (Number) null);
    }

    @Override
    public Set<Map.Entry<String, Number>> entrySet() {
        return entries;
    }

    /**
     * Static bridges that let the entry and iterator classes call the instance's private
     * accessors.
     */
    public static Long readValue(final StatisticsMap map, final int index) {
        return map.getValueAt(index);
    }

    public static Long writeValue(final StatisticsMap map, final int index, final Number value) {
        return map.putValueAt(index, value);
    }
}
