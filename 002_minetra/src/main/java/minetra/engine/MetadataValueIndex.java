/*
 * Value index over metadata entries. Each entry's string value is converted into a typed key,
 * using the type code held in bits 8 to 15 of the options, and paired with the entry's address. A
 * null value yields a null key, which applyEntry skips.
 */
package minetra.engine;

/**
 * This class implements all necessary functionality for value matching indexes.
 */
public final class MetadataValueIndex extends AbstractMetadataValueIndex {
    /**
     * Specifies page and slot which identifies given hash index page.
     *
     * @param page Page
     * @param slot int
     */
    public MetadataValueIndex(
            Page page,
            int slot) {
        super(page, slot);
    }

    public static MetadataValueIndex create(
            ContainerNode context,
            String name,
            int options,
            String keyName) {
        // Passes the fixed code 9 to the inherited create, then attaches the new index to context
        // before returning it.
        MetadataValueIndex index =
                create(context, 9,
                        name, options, keyName);
        index.attachTo(context);
        return index;
    }

    @Override
    public int getTypeCode() {
        // Keeps only bits 8 to 15 of the options, without shifting them down; for options 0x1234
        // the result is 0x1200.
        return getOptions() & 0xff00;
    }

    private Object convertKey(
            String value) {
        if (value == null) {
            return null;
        }
        int type = getTypeCode();
        return NodeValueIndex.castValue(value, type);
    }

    @Override
    public void insertEntry(
            CacheClient creator,
            String key,
            HashEntry value) {
        // Unlike applyEntry, this hands a null key to creator.put as it is.
        creator.put(convertKey(key), getEntryAddress(value));
    }

    @Override
    public void applyEntry(
            HashEntry entry,
            boolean add) {
        Object key = convertKey(entry.getValue());
        if (key != null) {
            long value = getEntryAddress(entry);
            // With add true the pair goes to addEntry; otherwise updateEntry gets the same key and
            // address.
            if (add) {
                addEntry(key, value);
            } else {
                updateEntry(key, value);
            }
        }
    }


    @Override
    public int getType() {
        return 8;
    }

    @Override
    public int getKeyType() {
        int type = getTypeCode();
        return NodeValueIndex.toKeyType(type);
    }

    @Override
    public String toString() {
        return "Metadata value index [" + getKeyName() + "]";
    }
}
