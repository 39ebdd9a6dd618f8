/*
 * Exposes server-wide administration through a remote session. It covers creating, finding and
 * deleting databases, passwords and license key, log-file retention, backup, replicator
 * registration, shutdown and disk-write suspension. Each method forwards its arguments unchanged
 * to the matching RemoteSession call. The mutating calls and the two database lookups first run
 * the inherited checkOpen(). The read-only queries getDatabaseNames, hasDatabase, getKeepLogFiles
 * and getReplicators skip that check.
 */
package minetra.engine;

import com.minetra.util.interfaces.IterableIterator;

import java.nio.channels.WritableByteChannel;

public final class RemoteDatabaseAdmin extends Federation {

	/**
	 * This is the only state. Every operation goes through it, and getSession returns it as the
	 * BaseSession.
	 */
	private final RemoteSession session;
	public RemoteDatabaseAdmin(RemoteSession session) {
		this.session = session; 
	}
	@Override public BaseSession getSession() { 
		return session; 
	}

	/**
	 * Forwards to the session's createDatabase with the same four arguments. findDatabase below
	 * forwards to the session's openDatabase.
	 */
	@Override public StoredDatabase openDatabase(String databaseName, String dbaPassword, String path, long maxSize) {
		checkOpen();		
		return session.createDatabase(databaseName, dbaPassword, path, maxSize); 
	}
	@Override public StoredDatabase findDatabase(String name) {
		checkOpen(); 
		return session.openDatabase(name); 
	}
	public void deleteDatabase(String databaseName) {
		checkOpen(); 
		session.deleteDatabase(databaseName); 
	}
	/**
	 * Forwards without calling checkOpen, as do hasDatabase, getKeepLogFiles and getReplicators.
	 */
	public IterableIterator<String> getDatabaseNames() {
		return session.getDatabaseNames(); 
	}
	public boolean hasDatabase(String name) { 
		return session.hasDatabase(name); 
	}

	public void setSuperUserPassword(String newPassword) {
		checkOpen(); 
		session.setSuperUserPassword(newPassword); 
	}
	public void setLicenseKey(String key) {
		checkOpen(); 
		session.setLicenseKey(key); 
	}
	public boolean getKeepLogFiles() {
		return session.getKeepLogFiles(); 
	}
	public void setKeepLogFiles(boolean keepLogFiles) {
		checkOpen(); 
		session.setKeepLogFiles(keepLogFiles); 
	}
	public void backup(WritableByteChannel out, int options) {
		checkOpen(); 
		session.backup(out, options); 
	}
	public void registerReplicator(String id) {
		checkOpen(); 
		session.registerReplicator(id); 
	}
	public void unregisterReplicator(String id) {
		checkOpen(); 
		session.unregisterReplicator(id); 
	}
	public IterableIterator<String> getReplicators() {
		return session.getReplicators(); 
	}
	public void shutdown(String[] replicatorIds) {
		checkOpen(); 
		session.shutdown(replicatorIds); 
	}
	public void suspendDiskWrites(int options) {
		checkOpen(); 
		session.suspendDiskWrites(options); 
	}
	public void resumeDiskWrites() {
		checkOpen(); 
		session.resumeDiskWrites(); 
	}
	public void reconfigureReplicator(String master, String replicatorId) {
		checkOpen(); 
		session.reconfigureReplicator(master, replicatorId); 
	}
}
