package com.minetra.core.interfaces;

/**
 * Wrapper for a filesystem file.
 */
public interface MinetraFileIf extends MinetraObjectIf {

    /**
     * @return The name of the file
     */
    public String getFileName();

    /**
     * @return The file path
     */
    public String getPathName();

    /**
     * @return This files' segment.
     */
    public MinetraSegmentIf getSegment();

    /**
     * @return The maximum size of the file.
     */
    public long getMaxFileSize();
    
    /**
     * Set the maximum size of the file.
     * @param size the new maximum file size in bytes.
     */
    public void setMaxFileSize(long size);

    /**
     * @return The current size of the file.
     */
    public long getCurrentFileSize();
}
