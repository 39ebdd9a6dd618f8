package com.minetra.core.interfaces;

import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.nio.channels.WritableByteChannel;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A federation, containing databases.
 */
public interface MinetraFederationIf {

    /**
     * Backup Incremental Flag used in {@link #backup(WritableByteChannel, int)}
     * @see #backup(WritableByteChannel, int) backup 
     */
    public static final int BACKUP_INCREMENTAL = 1;

    /**
     * Backup Keep Log Files Flag used in {@link #backup(WritableByteChannel, int)}
     * @see #backup(WritableByteChannel, int) backup 
     */
    public static final int BACKUP_KEEP_LOG_FILES = 2;
    /**
     * Backup Standalone Flag used in {@link #backup(WritableByteChannel, int)}
     * @see #backup(WritableByteChannel, int) backup 
     */
    public static final int BACKUP_STANDALONE = 4;

    
    /**
     * Suspend Flush Cache Flag used in {@link #suspendDiskWrites(int)}
     * @see #suspendDiskWrites(int) suspendDiskWrites 
     */
    public static final int SUSPEND_FLUSH_CACHE = 1;

    /**
     * Suspend Checkpoint Flag used in {@link #suspendDiskWrites(int)}
     * @see #suspendDiskWrites(int) suspendDiskWrites 
     */
    public static final int SUSPEND_CHECKPOINT = 2;
    
    /**
     * Suspend Sync Flag used in {@link #suspendDiskWrites(int)}
     * @see #suspendDiskWrites(int) suspendDiskWrites 
     */
    public static final int SUSPEND_SYNC = 4;


    /**
     * Creates a database within the current federation.
     * @param name Database name.
     * @param description The description of the database.
     * @return Database.
     */
    public MinetraDatabaseIf createDatabase(String name, String description);

    /**
     * Creates a new database with a segment located in dir.
     * @param name Database name.
     * @param description The description of the database.
     * @param dir Directory.
     * @param segmentSize Segment size.
     * @return Database.
     */
    public MinetraDatabaseIf createDatabase(String name, String description, String dir, long segmentSize);

    /**
     * Creates a new database using the given input source as configuration.
     * @param databaseId Database name.
     * @param databaseDescription The description of the database.
     * @param xmlInputSource Input source.
     * @param infoStream Place to write information about the database creation.
     * @return Database.
     * @throws SAXException Thrown when parsing fails.
     * @throws IOException Thrown when reading fails.
     * @see MinetraFederationIf#createDatabase(String, String, String, long)
     */
    public MinetraDatabaseIf createDatabaseWithInputSource(String databaseId, String databaseDescription, InputSource xmlInputSource, PrintStream infoStream) throws SAXException, IOException;

    /**
     * Creates a new database using the given file as configuration.
     * @param databaseId Database name.
     * @param databaseDescription The description of the database.
     * @param xmlFileWithOnSegmentAnnotation Configuration file.
     * @param infoStream Place to write information about the database creation.
     * @return Database.
     * @throws SAXException Thrown when parsing fails.
     * @throws IOException Thrown when reading fails.
     * @see MinetraFederationIf#createDatabase(String, String, String, long)
     */
    public MinetraDatabaseIf createDatabase(String databaseId, String databaseDescription, String xmlFileWithOnSegmentAnnotation, PrintStream infoStream) throws SAXException, IOException;

    /**
     * Deletes the database identified by name.
     * @param databaseName Name of the database.
     */
    abstract public void deleteDatabase(String databaseName);

    /**
     * Gets the names of all databases.
     * @return All database names.
     */
    abstract public IterableIterator<String> getDatabaseNames();

    /**
     * Tests whether a database with the given name exists.
     * @param databaseName Name of the database.
     * @return True if the database exists; False otherwise.
     */
    abstract public boolean hasDatabase(String databaseName);

    /**
     * Assigns the password for the superuser.
     * @param newPassword The new password
     */
    abstract public void setSuperUserPassword(String newPassword);
    
    /**
     * Assigns the password for the specified administrator user.
     * @param username
     * @param newPassword
     */
    public void setAdministratorPassword(String username, String newPassword);

    /**
     * Sets the license key.
     * @param licenseKey the license key
     */
    public void setLicenseKey(String licenseKey);

    /**
     * Returns the database denoted by the name.
     * @param databaseName Name of the database.
     * @return MinetraDatabaseIf instance.
     */
    abstract public MinetraDatabaseIf getDatabase(String databaseName);

    /**
     * Returns the schemaversion identification string
     * @return version identification string
     */
    public String getSchemaVersion();

    /**
     * Retrieves whether log files are kept after a checkpoint.
     * @return setting for keeping log files after checkpoints.
     */
    abstract public boolean getKeepLogFiles();

    /**
     * Sets whether log files should be kept after a checkpoint.
     * @param keepLogFiles If True log files are kept after a checkpoint; False otherwise.
     */
    abstract public void setKeepLogFiles(boolean keepLogFiles);

    /**
	 * @param out The channel where output bytes will be written to.
	 * @param flags bitwise-or of flags specifying how the backup should be made.
	 * @see #BACKUP_INCREMENTAL BACKUP_INCREMENTAL
	 * @see #BACKUP_KEEP_LOG_FILES BACKUP_KEEP_LOG_FILES
	 * @see #BACKUP_STANDALONE BACKUP_STANDALONE
     */
    abstract public void backup(WritableByteChannel out, int flags);
    
    /**
     * Register the given replicator.
     * @param driverURL the driver URL to register.
     */
    abstract public void registerReplicator(String driverURL);
    
    /**
     * Unregister the given replicator. 
     * @param driverURL the driver URL to unregister.
     * @see #registerReplicator(String)
     */
    abstract public void unregisterReplicator(String driverURL);
    
    /**
     * Get an iterator over all the replicators registered with this master.
     * @return an iterator over all the replicators registered with this master
     */
    abstract public IterableIterator<String> getReplicators();

    /**
     * Replicates the complete federation to the given replicator.
     * @param driverURL the driver URL of the replicator.
     * @param pm {@link com.minetra.core.interfaces.MinetraFederationFactoryIf.PathMapper} to use.
     * @see #registerReplicator
     */
    abstract public void replicateFully(String driverURL, MinetraFederationFactoryIf.PathMapper pm);

    /**
     * Shuts down the federation.
     * @param options shutdown options, contained in an array.
     */
    abstract public void shutdown(String[] options);

    /**
     * Gets the remote connections to this server.
     * @return The addresses of the remote connections
     */
    public List<SocketAddress> getRemoteConnections();

    /**
     * Closes a remote connection to this server.
     * @param socketAddress The socketAddress of a connection to this server.
     * @return True if the connection was closed; False otherwise.
     */
    public boolean closeRemoteConnection(SocketAddress socketAddress);
    
    /**
     * Suspend all disk writes for this federation.
     * A resumeDiskWrites() has to be done before all disk writes will resume.
     *
     * @param flags bitwise-or of the following flags: SUSPEND_FLUSH_CACHE, SUSPEND_CHECKPOINT, SUSPEND_SYNC
     */
    public void suspendDiskWrites(int flags);

    /**
     * Resume disk writes suspended using suspendDiskWrites(int).
     */
    public void resumeDiskWrites();
    
    /**
     * Turn a replicator into a master.
     */
    public void turnReplicatorIntoMaster();
    
    /**
     * Reconfigures this replicator into one replicating from the given master.
     * @param driverURL the driver URL of the master
     * @param segmentName the id of the replicator
     * @see MinetraDriverIf#configureReplicator(String, String)
     */
    public void reconfigureReplicator(String driverURL, String segmentName);
}
