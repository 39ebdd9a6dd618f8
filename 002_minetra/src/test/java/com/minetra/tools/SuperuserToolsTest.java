package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.MinetraCommonUserActions;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.federationset.interfaces.MinetraFederationSetFactory;

/**
 * The superuser jobs of the command-line tools, each on a federation with the database "united"
 * in its own temporary folder.
 */
public class SuperuserToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> opened = new ArrayList<String>();

    private String federation(String folder) {
        String fed = new File(tmp.getRoot(), folder + "/fed.xml").getPath();
        opened.add(fed);
        return fed;
    }

    /** A federation made by the tools, as from the command line; the tools close their driver. */
    private String createFederationWithDatabase() throws Exception {
        String fed = federation("fed");
        new MinetraCreateFederation().runUnprotected(new String[] {"-federation", fed, "-passwd", "secret"});
        new MinetraCreateDatabase().runUnprotected(new String[] {"-federation", fed, "secret", "adminpw", "united"});
        return fed;
    }

    /** Opens the federation again and lists its databases as the superuser. */
    private static String databaseNames(String fed, String password) {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(fed);
        driver.init(64);
        try {
            MinetraSessionIf session = driver.createSession();
            session.connect(driver.getStringProperty("com.minetra.core.superusername"), password, null);
            StringBuilder names = new StringBuilder();
            for (String name : session.getFederation().getDatabaseNames())
                names.append(names.length() == 0 ? "" : ",").append(name);
            session.disconnect();
            return names.toString();
        } finally {
            driver.close();
        }
    }

    /** What the tool prints on System.out, or on System.err when err is set. */
    private static String output(boolean err, MinetraCommandLineTool tool, String... args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream old = err ? System.err : System.out;
        PrintStream capture = new PrintStream(bytes, true, "UTF-8");
        if (err)
            System.setErr(capture);
        else
            System.setOut(capture);
        try {
            tool.runUnprotected(args);
        } finally {
            if (err)
                System.setErr(old);
            else
                System.setOut(old);
        }
        return bytes.toString("UTF-8");
    }

    @After
    public void closeDrivers() {
        for (String fed : opened) {
            MinetraDriverIf driver = MinetraDriverFactory.getDriver(fed);
            if (driver.isInitialized())
                driver.close();
        }
    }

    @Test
    public void createdDatabaseIsListedAfterTheToolsExit() throws Exception {
        String fed = createFederationWithDatabase();
        assertEquals("united", databaseNames(fed, "secret"));
        // and again, after a clean close of a session of its own
        assertEquals("united", databaseNames(fed, "secret"));
    }

    /**
     * The driver is killed after the database is created, so its pages stay out of the data file
     * and no checkpoint is written: opening the federation again replays the log from its start.
     */
    @Test
    public void createdDatabaseIsListedAfterRestartWithoutClose() throws Exception {
        String fed = createFederationWithDatabaseAndKill();
        assertEquals("united", databaseNames(fed, "secret"));
        assertEquals("united", databaseNames(fed, "secret"));
    }

    /** The database is created as the tool does, then the driver is killed instead of closed. */
    private String createFederationWithDatabaseAndKill() throws Exception {
        String fed = federation("fed");
        new MinetraCreateFederation().runUnprotected(new String[] {"-federation", fed, "-passwd", "secret"});
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(fed);
        driver.init(64);
        MinetraSessionIf session = driver.createSession();
        session.connect("superuser", "secret", null);
        session.begin();
        new MinetraCommonUserActions(MinetraCommonUserActions.INTERFACE_CMDLINE)
            .createDatabase(session, "united", "adminpw", null, false, System.out);
        session.commit();
        driver.kill();
        assertFalse(driver.isInitialized());
        return fed;
    }

    @Test
    public void deleteDatabase() throws Exception {
        String fed = createFederationWithDatabase();
        new MinetraDeleteDatabase().runUnprotected(new String[] {"-federation", fed, "secret", "united"});
        assertEquals("", databaseNames(fed, "secret"));
        assertFalse(new File(tmp.getRoot(), "fed/united-default-0.MinetraDatabase.DB").exists());
    }

    @Test
    public void backupAndRestoreIntoFreshFolder() throws Exception {
        String fed = createFederationWithDatabase();
        String backup = new File(tmp.getRoot(), "fed.backup").getPath();
        new MinetraBackup().runUnprotected(new String[] {"-federation", fed, "-file", backup, "secret"});
        assertTrue(new File(backup).length() > 0);
        String restored = federation("restored");
        new MinetraRestore().runUnprotected(new String[] {"-federation", restored, "-file", backup});
        assertEquals("united", databaseNames(restored, "secret"));
    }

    /**
     * The tool opens the federation with a cache of 8 pages, fewer than the replay of the killed
     * database creation fills, so the replay has to wait for the buffer flusher.
     */
    @Test(timeout = 30000)
    public void sessionInfoOpensAFederationThatNeedsRecovery() throws Exception {
        String fed = createFederationWithDatabaseAndKill();
        output(false, new MinetraSessionInfo(), "-federation", fed);
        assertTrue(MinetraDriverFactory.getDriver(fed).isInitialized());
        MinetraDriverFactory.getDriver(fed).close();
        assertEquals("united", databaseNames(fed, "secret"));
    }

    @Test
    public void suspendDiskWritesTakesACheckpointAndResumes() throws Exception {
        String fed = createFederationWithDatabase();
        new MinetraSuspendDiskWrites().runUnprotected(new String[] {"-federation", fed, "-flush", "-checkpoint", "-sync", "secret"});
        DataInputStream in = new DataInputStream(new FileInputStream(new File(tmp.getRoot(), "fed/minetra_checkpoint.log")));
        try {
            assertNotEquals(0L, in.readLong());
        } finally {
            in.close();
        }
        new MinetraSuspendDiskWrites().runUnprotected(new String[] {"-federation", fed, "-resume", "secret"});
        assertEquals("united", databaseNames(fed, "secret"));
    }

    @Test
    public void installFederationChangesPasswordAndKeyButTheLicenceCheckStays() throws Exception {
        String fed = createFederationWithDatabase();
        new MinetraInstallFederation().runUnprotected(new String[] {"-federation", fed, "-newsupwd", "newpw", "-licensekey", "some-key", "secret"});
        assertEquals("united", databaseNames(fed, "newpw"));
        try {
            databaseNames(fed, "secret");
            fail("old password accepted");
        } catch (MinetraException e) {
            assertEquals(MinetraException.AUTHENTICATION_ERROR, e.getErrorCode());
        }
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(fed);
        driver.init(64);
        try {
            driver.createSession().connect("Administrator", "adminpw", "united");
            fail("licence check passed");
        } catch (MinetraException e) {
            assertEquals(MinetraException.INVALID_LICENSE, e.getErrorCode());
        }
    }

    @Test
    public void upgradeDatabaseFindsTheFederationUpToDate() throws Exception {
        String fed = createFederationWithDatabase();
        String out = output(false, new MinetraUpgradeDatabase(), "-federation", fed, "-verbose", "secret");
        assertTrue(out, out.contains("Federation is up to date"));
    }

    /** The tool connects as the database administrator, so its run ends at the licence refusal. */
    @Test
    public void repairInputEncodingEndsAtTheLicenceRefusal() throws Exception {
        String fed = createFederationWithDatabase();
        String err = output(true, new MinetraRepairInputEncoding(), "-federation", fed, "adminpw", "united");
        assertTrue(err, err.contains("INVALID_LICENSE"));
    }

    @Test
    public void federationSetToolAddsAndRemovesFederations() throws Exception {
        String set = new File(tmp.getRoot(), "set.xml").getPath();
        Constructor<MinetraFederationSetTool> constructor = MinetraFederationSetTool.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        constructor.newInstance().runUnprotected(new String[] {"create", set});
        constructor.newInstance().runUnprotected(new String[] {"addfd", set, "-name", "one", "-value", "/data/one.xml"});
        constructor.newInstance().runUnprotected(new String[] {"addfd", set, "-name", "two", "-value", "/data/two.xml"});
        constructor.newInstance().runUnprotected(new String[] {"removefd", set, "-name", "one"});
        Map<String, String> map = MinetraFederationSetFactory.getFederationSet(set, null).getFederationMap();
        assertEquals(1, map.size());
        assertEquals("/data/two.xml", map.get("two"));
    }

    @Test
    public void createReplicaRegistersIdsAndCopiesTheFederation() throws Exception {
        String fed = createFederationWithDatabase();
        new MinetraCreateReplica().runUnprotected(new String[] {"-federation", fed, "-add", "r1", "secret"});
        String replica = federation("replica");
        new MinetraCreateReplica().runUnprotected(new String[] {"-federation", fed, "-replicaid", "r2", "-replicabootstrappath", replica, "secret"});
        new MinetraCreateReplica().runUnprotected(new String[] {"-federation", fed, "-remove", "r1", "secret"});
        String out = output(false, new MinetraCreateReplica(), "-federation", fed, "-list", "secret");
        assertTrue(out, out.contains("replicaId: 'r2'") && !out.contains("'r1'"));
        assertEquals("united", databaseNames(replica, "secret"));
    }

    /** Receives the temp folder from the CD runner. */
    public static final class Application {
        static String argument;

        public static void main(String[] args) {
            argument = args[0];
        }
    }

    /**
     * The installation commands are the stand-ins in stubs/bin: they make the federation and its
     * databases; then the application runs in this JVM on the temp folder.
     */
    @Test
    public void cdRunnerCopiesLocalFilesRegistersDatabasesAndRunsTheApplication() throws Exception {
        File data = tmp.newFolder("cd", "data");
        File local = tmp.newFolder("cd", "data", "local");
        File temp = tmp.newFolder("cd", "tmp");
        Files.write(new File(local, "local.db").toPath(), new byte[] {1});
        Files.write(new File(data, "readonly.db").toPath(), new byte[] {2});
        String tempPath = temp.getPath() + File.separator;
        new MinetraCDRunner().runUnprotected(new String[] {"-tmpdir", tempPath, "-datadir", data.getPath(),
            "-xhivedir", new File("../stubs").getCanonicalPath(), Application.class.getName()});
        assertEquals(tempPath, Application.argument);
        assertTrue(new File(temp, "local.db").isFile());
        String names = databaseNames(tempPath + "minetraDatabase.bootstrap", "secret");
        assertTrue(names, names.equals("readonly,local") || names.equals("local,readonly"));
    }
}
