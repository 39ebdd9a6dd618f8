package minetra.engine;

import java.io.File;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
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
        Database3 db = s.getKernel().getDatabase(database);
        s.setConnectionInfo(db.nextPageId(), uid, groupIds);
        s.setDatabase(db);
        return s;
    }
}
