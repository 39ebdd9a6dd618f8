package minetra.engine;

import java.io.File;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.spi.LoginModule;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.security.MinetraDatabasePrincipal;
import com.minetra.tools.MinetraCreateDatabase;
import com.minetra.tools.MinetraCreateFederation;

/**
 * The test start of a database user's jobs. The licence check refuses every key, so a test joins
 * a session to a database as DatabaseServer.login does after the check, and from there uses the
 * public API.
 */
public final class DatabaseUserSession {

    private DatabaseUserSession() {
    }

    /** A federation with the database "united" (administrator password "adminpw") in folder. */
    public static MinetraDriverIf federation(File folder) throws Exception {
        String boot = new File(folder, "fed.xml").getPath();
        new MinetraCreateFederation().runUnprotected(new String[] {"-federation", boot, "-passwd", "secret"});
        new MinetraCreateDatabase().runUnprotected(new String[] {"-federation", boot, "-debug", "secret", "adminpw", "united"});
        return open(boot);
    }

    public static MinetraDriverIf open(String boot) {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(boot);
        if (!driver.isInitialized())
            driver.init(256);
        return driver;
    }

    /** A session of the database's Administrator (uid 0, no group list). */
    public static MinetraSessionIf join(MinetraDriverIf driver, String database) {
        return join(driver, database, 0, null);
    }

    /** What DatabaseServer.login does after the check, with the user's sorted group ids. */
    public static MinetraSessionIf join(MinetraDriverIf driver, String database, int uid, int[] groupIds) {
        DbSession s = (DbSession) driver.createSession();
        ServerDatabase db = s.getKernel().getDatabase(database);
        s.setConnectionInfo(db.getDatabasePageId(), uid, groupIds);
        s.setDatabase(db);
        return s;
    }

    /**
     * A JAAS login module that, on a server, joins the session of the connection (which the
     * server puts in the subject's public credentials) to the subject's database as the
     * Administrator, as login does after the check. It then refuses the login, which stops before
     * the check; {@link #joinRemote} gives the client side the same state.
     */
    public static class Join implements LoginModule {
        private static long databasePage;
        private Subject subject;

        public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> state, Map<String, ?> options) {
            this.subject = subject;
        }

        public boolean login() {
            DbSession s = subject.getPublicCredentials(DbSession.class).iterator().next();
            ServerDatabase db = s.getKernel().getDatabase(subject.getPrincipals(MinetraDatabasePrincipal.class).iterator().next().getName());
            databasePage = db.getDatabasePageId();
            s.setConnectionInfo(databasePage, 0, null);
            s.setDatabase(db);
            return false;
        }

        public boolean commit() {
            return false;
        }

        public boolean abort() {
            return true;
        }

        public boolean logout() {
            return true;
        }
    }

    /** The client's side of a session that {@link Join} joined on the server. */
    public static void joinRemote(MinetraSessionIf remote) {
        ((BaseSession) remote).setConnectionInfo(Join.databasePage, 0, null);
    }
}
