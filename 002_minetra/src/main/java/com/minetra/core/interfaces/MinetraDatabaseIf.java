package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * MinetraFederationIf contains databases. A database contains XML user data. User Data consist of
 * Libraries, Documents and Elements. A database can have multiple segments.
 */
public interface MinetraDatabaseIf extends MinetraLockingContextIf {
    /**
     * The default name for the default segment.
     */
    public static final String DEFAULT_SEGMENT_NAME = "default";

    /**
     * Name of the temporary RAM segment.
     */
    public static final String RAM_SEGMENT_NAME = "RAM_SEGMENT_NAME";

    /**
     * Get name of this database.
     *
     * @return Database name.
     */
    public String getName();

    /**
     * Renames database.
     *
     * @param newName The new name for the database.
     */
    public void renameDatabase(String newName);

    /**
     * Delivers the root library of the database.
     *
     * @return Root library.
     */
    public MinetraLibraryIf getRoot();

    /**
     * Gets the userlist
     *
     * @return MinetraUserListIf.
     */
    public MinetraUserListIf getUserList();

    /**
     * Gets the grouplist
     *
     * @return MinetraGroupListIf.
     */
    public MinetraGroupListIf getGroupList();

    /**
     * Creates a new segment on the defined location.
     *
     * @param newSegmentId       New segment ID.
     * @param dir                Segment directory location
     * @param initialSegmentSize initial size of the segment
     * @return New segment.
     */
    public MinetraSegmentIf createSegment(String newSegmentId, String dir, long initialSegmentSize);

    /**
     * Creates a new temporary data segment on the defined location.
     *
     * @param newSegmentId       New segment ID.
     * @param dir                Segment directory location.
     * @param initialSegmentSize Initial size of the segment.
     * @return New segment.
     */
    public MinetraSegmentIf createTemporaryDataSegment(String newSegmentId, String dir, long initialSegmentSize);

    /**
     * The default segment.
     *
     * @return MinetraSegmentIf The default segment
     */
    public MinetraSegmentIf getDefaultSegment();

    /**
     * Returns a single segment with the denoted ID.
     *
     * @param segmentId Segment id.
     * @return Segment identified by segmentID.
     */
    public MinetraSegmentIf getSegment(String segmentId);

    /**
     * A general iterator over all segments of this database.
     *
     * @return All segments.
     */

    public IterableIterator<? extends MinetraSegmentIf> getSegments();

    /**
     * Sets the segment to be used for temporary data.
     *
     * @param segmentName Segment name.
     */
    public void setTemporaryDataSegment(String segmentName);

    /**
     * Returns the name of the segment to be used for temporary data.
     *
     * @return Segment name.
     */
    public String getTemporaryDataSegment();

    /**
     * Creates a new deserialize options object that can be used to set parameters for deserialization. A populated
     * MinetraDeserializeOptionsIf object can be given to either deserializeRootLibrary or deserializeUsers.
     *
     * @return New deserialization options.
     */
    MinetraDeserializeOptionsIf createDeserializerOptions();

    /**
     * Deserializes the root library of the database from the input stream.
     *
     * @param input Input stream.
     * @param options Deserialization options.
     * @throws IOException Thrown when reading fails.
     */
    public void deserializeRootLibrary(InputStream input, MinetraDeserializeOptionsIf options) throws IOException;

    /**
     * Deserializes the root library of the database from the input stream.
     *
     * @param input Input stream.
     * @throws IOException Thrown when reading fails.
     */
    public void deserializeRootLibrary(InputStream input) throws IOException;


    /**
     * Serializes all users and groups of this database to an OutputStream.
     *
     * @param output The destination stream.
     * @throws IOException Thrown when serialization fails.
     */
    public void serializeUsers(OutputStream output) throws IOException;

    /**
     * Deserializes users and groups from the input stream to this database's userlist.
     *
     * @param input The input stream.
     * @throws IOException Thrown when deserialization fails.
     */
    public void deserializeUsers(InputStream input) throws IOException;

    /**
     * Deserializes users and groups from the input stream to this database's userlist.
     *
     * @param input  The input stream.
     * @param option Deserialization options.
     * @throws IOException Thrown when deserialization fails.
     */
    public void deserializeUsers(InputStream input, MinetraDeserializeOptionsIf option) throws IOException;

    /**
     * Returns the configuration document of this database.
     * @return The configuration document.
     */
    public Document getConfigurationFile();

}
