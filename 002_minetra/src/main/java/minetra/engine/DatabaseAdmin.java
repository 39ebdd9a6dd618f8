package minetra.engine;

import com.minetra.error.Assert;
import com.minetra.util.interfaces.IterableIterator;

import java.nio.channels.WritableByteChannel;

/**
 * The actual Database administration interface for the user.
 */
public final class DatabaseAdmin extends Federation {
  
  /** The current admin session. */
  private final DbSession session;

  /**
   * Create a new database administrator from a database session.
   * 
   * @param session
   *          the admin session.
   */
  public DatabaseAdmin(DbSession session) {
    this.session = session;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see minetra.engine.Federation#getSession()
   */
  @Override
  public BaseSession getSession() {
    return session;
  }

  /**
   * Return the database server of the session.
   * 
   * @return the underlying DatabaseServer
   */
  public DatabaseServer getServer() {
    return session.getKernel();
  }

  /**
   * The wrapper is built on the page returned by db.getDatabasePageId, at offset 0, and not on db itself.
   */
  private StoredDatabase wrapDatabase(ServerDatabase db) {
    long dbPage = db.getDatabasePageId();
    Page page = session.getPage(dbPage);
    return new StoredDatabase(page, 0);
  }

  /**
   * Create a new Database.
   * 
   * @param databaseName
   *          the name of the new database
   * @param dbaPassword
   *          the superuser password for this database
   * @param path
   *          path to use for the creation
   * @param maxSize
   *          maximum size
   */
  @Override
  public StoredDatabase openDatabase(String databaseName, String dbaPassword, String path, long maxSize) {
    // Creation requires a writable server that is not a replica and an open session.
    getServer().checkWritable();
    getServer().checkNotReplica();
    session.checkOpen();
    ServerDatabase db = getServer().createDatabase(session, databaseName, dbaPassword, path, maxSize, false);
    return wrapDatabase(db);
  }

  /**
   * Delete a database.
   * 
   * @param databaseName
   *          the database name
   */
  public void deleteDatabase(String databaseName) {
    // Each mutating operation runs checkOpen first. Several also reject replicas before the
    // server call.
    checkOpen();
    getServer().checkNotReplica();
    getServer().dropDatabase(databaseName, false);
  }

  /**
   * Return an iterator over the registered databases.
   */
  public IterableIterator<String> getDatabaseNames() {
    return getServer().getDatabaseNames();
  }

  /**
   * Return check if a database with the {@code databaseName} exists.
   * 
   * @param databaseName
   *          the name of the database to check existence
   */
  public boolean hasDatabase(String databaseName) {
    return getServer().hasDatabase(databaseName);
  }

  /**
   * Set a new superuser password.
   * 
   * @param newPassword
   *          the new password
   */
  public void setSuperUserPassword(String newPassword) {
    checkOpen();
    getServer().checkNotReplica();
    // The password has to pass AbstractUser.checkPassword before its hash is stored.
    AbstractUser.checkPassword(newPassword);
    getServer().setPasswordHash(PasswordCrypt.encryptPassword(newPassword), false);
  }

  /**
   * Set the licence keys in the repository.
   * 
   * @param s
   *          the licence keys
   */
  public void setLicenseKey(String s) {
    checkOpen();
    getServer().checkNotReplica();
    getServer().setLicenseKey(s, false);
  }

  /**
   * Open a single named database.
   * 
   * @param dbName
   *          the name of the database to open.
   * @return a handle to the database.
   */
  @Override
  public StoredDatabase findDatabase(String dbName) {
    // Uses the same wrapping as createDatabase, so both return handles in the same way.
    checkOpen();
    return wrapDatabase(getServer().getDatabase(dbName));
  }

  /**
   * Return the keep logfiles parameter.
   * 
   * @return true if we're keeping logfiles
   */
  public boolean getKeepLogFiles() {
    return getServer().getKeepLogFiles();
  }

  /**
   * Set the keep logfiles parameter for this repository.
   * 
   * @param on
   *          flagging the new state of the hold logfiles parameter.
   */
  public void setKeepLogFiles(boolean on) {
    checkOpen();
    getServer().setKeepLogFiles(on);
  }

  /**
   * Issue a backup on the repository.
   * 
   * @param out
   *          the channel to send output to
   * @param mode
   *          the backup options
   */
  public void backup(WritableByteChannel out, int mode) {
    checkOpen();
    getServer().backup(out, mode);
  }

  /**
   * Register an id for a replicator.
   * 
   * @param replicatorId
   *          the id
   */
  public void registerReplicator(String replicatorId) {
    // A null id is rejected before any access check.
    Assert.paramNotNull(replicatorId, "id");
    checkOpen();
    getServer().registerReplicator(replicatorId);
  }

  /**
   * Unregister a replicator.
   * 
   * @param replicatorId
   *          the id
   */
  public void unregisterReplicator(String replicatorId) {
    Assert.paramNotNull(replicatorId, "id");
    checkOpen();
    getServer().unregisterReplicator(replicatorId);
  }

  /**
   * Return an iterator over the registered replicator id's.
   * 
   * @return the iterator
   */
  public IterableIterator<String> getReplicators() {
    return getServer().getReplicators();
  }

  /**
   * Shutdown the repository.
   * 
   * @param replicatorIds
   *          the replicator ids passed to the shutdown
   */
  public void shutdown(String[] replicatorIds) {
    checkOpen();
    // Shutdown requires this admin session not to be open.
    session.checkNotOpen();
    getServer().shutdown(replicatorIds, true);
  }

  /**
   * Suspend disk writes of the repository.
   * 
   * @param mode
   *          the suspend options
   */
  public void suspendDiskWrites(int mode) {
    checkOpen();
    getServer().suspendDiskWrites(mode);
  }

  /**
   * Resume disk writes of the repository.
   */
  public void resumeDiskWrites() {
    checkOpen();
    getServer().resumeDiskWrites();
  }

  /**
   * Re-configure the replicator.
   * 
   * @param replUri
   *          the master
   * @param replicatorId
   *          the replication id
   */
  public void reconfigureReplicator(String replUri, String replicatorId) {
    checkOpen();
    getServer().reconfigureReplicator(replUri, replicatorId);
  }
}
