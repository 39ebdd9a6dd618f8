package com.minetra.core.interfaces;

/**
 * The MinetraDeserializeOptionsIf class is used to set parameters that will influence how the XML file is parsed
 * during deserialization.
 *
 */
public interface MinetraDeserializeOptionsIf {

    /**
     * Returns how many bytes can be used during deserialisation to collect collection index entries in
     * order to speed up the actual adding of collection members at the end of the process.
     *
     * @return The bytes limit for this object
     */
    long getIndexAdderMaxBytesUsed();

    /**
     *  Sets how many bytes can be used during deserialisation to collect collection index entries in
     *  order to speed up the actual adding of collection members at the end of the process.
     *
     *  @param maxBytesUsed Bytes that can be used.
     */
    void setIndexAdderMaxBytesUsed(long maxBytesUsed);

}
