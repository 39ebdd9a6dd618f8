/*
 * Stores one deserialization setting, the byte limit for the index adder, in a plain long that
 * starts at 0 and returns whatever was last set.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;

/**
 * Keeps track of deserialize options. See com.minetra.core.interfaces.MinetraDeserializeOptionsIf
 *
 */
public class DeserializeOptions implements MinetraDeserializeOptionsIf {

    private long indexAdderMaxBytesUsed;

    /**
     * {@inheritDoc}
     */
    @Override
    public long getIndexAdderMaxBytesUsed() {
        return indexAdderMaxBytesUsed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIndexAdderMaxBytesUsed(long aMaxBytes) {
        // Stored as given, with no range check on zero or negative values.
        indexAdderMaxBytesUsed = aMaxBytes;
    }

}
