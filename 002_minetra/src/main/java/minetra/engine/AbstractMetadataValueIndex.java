package minetra.engine;

/**
 * Base of the metadata indexes whose keys are the metadata values themselves, converted to the
 * value type the index was created with.
 */
public abstract class AbstractMetadataValueIndex extends MetadataValueIndexRecord {

    public AbstractMetadataValueIndex(Page page, int slot) {
        super(page, slot);
    }

    /**
     * The value type of the keys, one of the TYPE_ codes of MinetraIndexIf.
     */
    public abstract int getTypeCode();

    /**
     * Path specs of this index select metadata values of the key type.
     */
    @Override
    public int getAttributeType() {
        // Tying the attribute type to the key type keeps the two from ever differing.
        return getTypeCode();
    }
}
