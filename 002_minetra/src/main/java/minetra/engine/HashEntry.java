/*
 * Metadata entry stored in a page slot as a key, a value and a boolean that marks the entry as
 * versionable. setValue routes updates through the owning library child, which records versioned
 * changes, checks the key and logs the entry before and after the change. equals and hashCode
 * follow the Map.Entry contract.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;

import java.util.Map;

public final class HashEntry extends PageStringEntry implements MinetraMetadataEntryIf {
    public HashEntry(Page page, int slotNr) {
        super(page, slotNr);
    }

    public MinetraLibraryChildIf getOwnerLibraryChild() {
        return this.getOwnerNode();
    }

    public boolean isVersionable() {
        return this.getBoolValue();
    }

    public String getKey() {
        return this.getKeyString();
    }

    public String getValue() {
        return this.getValueString();
    }

    /**
     * Logs the entry with false before the write and with true after it, and logs a non-versioned
     * change only when the flag is off. Returns the value read before the write.
     */
    public String setValueWith(LibraryChildNode hash, String value) {
        hash.logEntryChange(this, false);
        String oldValue = this.getValue();
        this.setValueString(value);
        if (!this.getBoolValue()) {
            hash.logNonVersionedChange(this.getKey(), value, true);
        }

        hash.logEntryChange(this, true);
        return oldValue;
    }

    public String setValue(String value) {
        LibraryChildNode hash = this.getOwnerNode();
        // Versionable entries mark a versioned change on the owner before the key check and the
        // write.
        if (this.getBoolValue()) {
            hash.markVersionedChange();
        }

        hash.checkKey(this.getKey());
        return this.setValueWith(hash, value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Map.Entry)) {
            return false;
        } else {
            Map.Entry<?, ?> e = (Map.Entry)o;
            if (this.getKey().equals(e.getKey())) {
                Object value1 = this.getValue();
                Object value2 = e.getValue();
                return value1 == null ? value2 == null : value1.equals(value2);
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        Object value = this.getValue();
        return this.getKey().hashCode() ^ (value == null ? 0 : value.hashCode());
    }
}
