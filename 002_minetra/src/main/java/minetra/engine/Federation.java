/*
 * Base for a federation whose subclasses supply the session and the lookup and opening of stored
 * databases. Most public operations first check through the session that no database is set. They
 * then delegate to the session's kernel server, the config loader or the replicator. Database
 * creation validates the name and administrator password, then either opens the database directly
 * or hands a configuration file or input source to DatabaseConfigLoader. setAdministratorPassword
 * instead opens its own session and runs one transaction.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.error.Assert;

import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class Federation implements MinetraFederationIf {
    public abstract BaseSession getSession();

    /**
     * Server reached through the session's kernel, used for remote connection handling and for
     * creating helper sessions.
     */
    private Server connections() {
        return getSession().getKernel();
    }

    public final void checkOpen() {
        getSession().checkDatabaseNotSet();
    }

    public final MinetraDatabaseIf createDatabase(String databaseName, String dbaPassword) {
        return createDatabase(databaseName, dbaPassword, null, 0L);
    }

    public abstract StoredDatabase openDatabase(String databaseName, String dbaPassword, String path, long maxSize);

    public final StoredDatabase openDatabaseChecked(String databaseName, String dbaPassword, String path, long maxSize) {
        this.validateCredentials(databaseName, dbaPassword);
        return this.openDatabase(databaseName, dbaPassword, path, maxSize);
    }

    /**
     * Rejects a null or empty database name and a null password, and lets
     * AbstractUser.checkPassword apply its own password rules. The federation must also pass
     * checkOpen first.
     */
    private void validateCredentials(String databaseName, String dbaPassword) {
        this.checkOpen();
        Assert.paramNotNull(databaseName, "databaseName");
        Assert.paramNotEmpty(databaseName, "databaseName");
        Assert.paramNotNull(dbaPassword, "dbaPassword");
        AbstractUser.checkPassword(dbaPassword);
    }

    public final MinetraDatabaseIf createDatabaseWithInputSource(String databaseName, String dbaPassword, InputSource configDocument, PrintStream out) throws SAXException, IOException {
        this.validateCredentials(databaseName, dbaPassword);
        DatabaseConfigLoader parser = new DatabaseConfigLoader(out);
        return parser.createDatabaseFromSource(this, databaseName, dbaPassword, configDocument);
    }

    public final MinetraDatabaseIf createDatabase(String databaseName, String dbaPassword, String path, long maxSize) {
        this.validateCredentials(databaseName, dbaPassword);
        // openDatabaseChecked runs validateCredentials again before calling the subclass's
        // openDatabase.
        return this.openDatabaseChecked(databaseName, dbaPassword, path, maxSize);
    }

    public final MinetraDatabaseIf createDatabase(String databaseName, String dbaPassword, String configFile, PrintStream out) throws SAXException, IOException {
        this.validateCredentials(databaseName, dbaPassword);
        DatabaseConfigLoader parser = new DatabaseConfigLoader(out);
        return parser.createDatabaseFromFile(this, databaseName, dbaPassword, configFile);
    }

    public abstract StoredDatabase findDatabase(String name);

    public final MinetraDatabaseIf getDatabase(String name) {
        this.checkOpen();
        return this.findDatabase(name);
    }

    public final String getSchemaVersion() {
        return "X-Hive/DB 5.0";
    }

    public final void replicateFully(String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) {
        this.checkOpen();
        ReplicatorChannel.start(this.getSession(), bootstrapFilename, mapper);
    }

    public final List<SocketAddress> getRemoteConnections() {
        this.checkOpen();
        return this.connections().getRemoteConnections();
    }

    public final boolean closeRemoteConnection(SocketAddress address) {
        // The address is checked before checkOpen, so a null address fails even on a federation
        // that would not pass checkOpen.
        Assert.paramNotNull(address, "address");
        this.checkOpen();
        return this.connections().closeRemoteConnection(address);
    }

    public void setAdministratorPassword(String databaseName, String newPassword) {
        // Uses a separate session rather than getSession(), so the password update runs in its own
        // transaction.
        BaseSession session = this.connections().createSession();

        try {
            session.setSessionName("set admin password");
            String adminName = DatabaseConfig.getString("com.minetra.core.administrator");
            // Connects as the configured administrator account to the named database before the
            // transaction begins, so getDatabase() below refers to that database.
            session.doConnect(adminName, "", databaseName, true);
            session.begin();
            AbstractUser user = session.getDatabase().createUserList().getUserByName(adminName);
            // Looks the administrator up again by the same configured name and stores the new
            // password through storeHashedPassword before commit.
            user.storeHashedPassword(newPassword);
            session.commit();
        } finally {
            // Runs on both success and failure: it rolls back whenever isOpen() still reports
            // true, then always terminates the helper session.
            if (session.isOpen()) {
                session.rollback();
            }

            session.terminate();
        }

    }

    public final void turnReplicatorIntoMaster() {
        this.reconfigureReplicator(null, null);
    }
}
