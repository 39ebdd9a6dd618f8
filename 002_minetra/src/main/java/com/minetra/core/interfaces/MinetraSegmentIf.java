package com.minetra.core.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * A segment of a database, consisting of one or more files.
 */

public interface MinetraSegmentIf extends MinetraObjectIf {
    /**
     * Returns the segment ID.
     * @return Segment ID.
     */
    public String getId();

    /**
     * Adds a file to this segment.
     * @param dir Directory.
     * @param maxSize Maximum size.
     * @return New file.
     */
    public MinetraFileIf addFile(String dir, long maxSize);

    /**
     * Obtain Database to which this segment belongs.
     * @return Database to which this segment belongs.
     */
    public MinetraDatabaseIf getDatabase();

    /**
     * Obtain the default file of this segment.
     * @return Default file.
     */
    public MinetraFileIf getDefaultFile();


    /**
     * Obtain all files of this segment.
     *
     * @return All files.
     */
    public IterableIterator<? extends MinetraFileIf> getFiles();

    /**
     * Obtain the amount of bytes available on this segment.
     * @return Segment free space.
     */
    public long getFreeSpace();


    /**
     * Drops this segment from a database.
     */
    public void delete();

    /**
     * Returns whether this segment is temporary.
     *
     * @return True if segment is temporary; False otherwise.
     */
    public boolean isTemporary();
}
