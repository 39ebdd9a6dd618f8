package com.minetra.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.federationtasks.CopyDatabase;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Runs the Minetra Ant tasks from small build files on a federation in a temporary folder. The
 * federation tasks run as the superuser; the tasks of a database user end at the license check.
 */
public class FederationTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Project project;

    /** Writes a build file with the taskdefs, the fixture and the given targets, then runs targets. */
    private Project run(String targets, String... run) throws Exception {
        String build = "<project>\n"
            + "<taskdef name='createfederation' classname='com.minetra.anttasks.CreateFederation'/>\n"
            + "<taskdef name='updatefederation' classname='com.minetra.anttasks.UpdateFederation'/>\n"
            + "<taskdef name='closedriver' classname='com.minetra.anttasks.CloseDriver'/>\n"
            + "<taskdef name='backup' classname='com.minetra.anttasks.Backup'/>\n"
            + "<taskdef name='restore' classname='com.minetra.anttasks.Restore'/>\n"
            + "<taskdef name='session' classname='com.minetra.anttasks.Session'/>\n"
            + "<taskdef name='renamedatabase' classname='com.minetra.anttasks.RenameDatabase'/>\n"
            + "<taskdef name='createdatabase' classname='com.minetra.anttasks.federationtasks.CreateDatabase'/>\n"
            + "<taskdef name='getdatabases' classname='com.minetra.anttasks.federationtasks.GetDatabases'/>\n"
            + "<taskdef name='copydatabase' classname='com.minetra.anttasks.federationtasks.CopyDatabase'/>\n"
            + "<taskdef name='createlibrary' classname='com.minetra.anttasks.librarytasks.CreateLibrary'/>\n"
            + "<typedef name='federation' classname='com.minetra.anttasks.types.Federation'/>\n"
            + "<typedef name='database' classname='com.minetra.anttasks.types.Database'/>\n"
            + "<federation id='fed' bootstrap='${dir}/fed.xml' password='secret' licensekey='none'/>\n"
            + "<database id='united' bootstrap='${dir}/fed.xml' name='united' user='Administrator' password='adminpw'/>\n"
            + "<target name='fixture'>\n"
            + "  <createfederation federationref='fed'/>\n"
            + "  <createdatabase databaseref='fed' name='united' dbapassword='adminpw'/>\n"
            + "</target>\n"
            + "<target name='close'><closedriver bootstrap='${dir}/fed.xml'/></target>\n"
            + targets + "</project>\n";
        File file = tmp.newFile("build.xml");
        Files.write(file.toPath(), build.getBytes(StandardCharsets.UTF_8));
        project = new Project();
        project.init();
        project.setUserProperty("dir", tmp.getRoot().getPath());
        ProjectHelper.configureProject(project, file);
        for (String target : run)
            project.executeTarget(target);
        return project;
    }

    private String bootstrap() {
        return new File(tmp.getRoot(), "fed.xml").getPath();
    }

    @After
    public void closeDriver() {
        if (project != null)
            project.executeTarget("close");
    }

    @Test
    public void createsFederationAndDatabaseAndListsDatabases() throws Exception {
        Project p = run("<target name='list'><getdatabases databaseref='fed' property='dbs'/></target>\n",
            "fixture", "list");
        assertTrue(new File(bootstrap()).exists());
        assertEquals("united", p.getProperty("dbs"));
    }

    @Test
    public void existingDatabaseFailsUnlessFailonerrorIsOff() throws Exception {
        run("<target name='again'><createdatabase databaseref='fed' name='united' dbapassword='x'/></target>\n"
            + "<target name='quiet'><createdatabase databaseref='fed' name='united' dbapassword='x' failonerror='false'/></target>\n",
            "fixture", "quiet");
        try {
            project.executeTarget("again");
            fail("database created twice");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("united"));
        }
    }

    @Test
    public void nestedTasksRunInTheSessionOfTheFederation() throws Exception {
        Project p = run("<target name='s'><session databaseref='fed'><getdatabases property='dbs'/></session></target>\n",
            "fixture", "s");
        assertEquals("united", p.getProperty("dbs"));
    }

    @Test
    public void updatesTheLicenseKey() throws Exception {
        run("<target name='u'><updatefederation bootstrap='${dir}/fed.xml' password='secret' licensekey='other'/></target>\n",
            "fixture", "u");
        String xml = new String(Files.readAllBytes(new File(bootstrap()).toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("license=\"other\""));
    }

    @Test
    public void closesTheDriver() throws Exception {
        run("<target name='list'><getdatabases databaseref='fed' property='dbs'/></target>\n", "fixture", "list");
        assertTrue(MinetraDriverFactory.getDriver(bootstrap()).isInitialized());
        project.executeTarget("close");
        assertFalse(MinetraDriverFactory.getDriver(bootstrap()).isInitialized());
    }

    @Test
    public void backsUpAndRestoresTheFederation() throws Exception {
        Project p = run("<federation id='restored' bootstrap='${dir}/r/fed.xml' password='secret'/>\n"
            + "<target name='b'><backup databaseref='fed' file='${dir}/full.backup'/></target>\n"
            + "<target name='r'><restore bootstrap='${dir}/r/fed.xml' file='${dir}/full.backup' relativepath='true'/>\n"
            + "  <getdatabases databaseref='restored' property='dbs'/>\n"
            + "  <closedriver bootstrap='${dir}/r/fed.xml'/></target>\n",
            "fixture", "b", "close", "r");
        assertTrue(new File(tmp.getRoot(), "r/log").isDirectory());
        assertEquals("united", p.getProperty("dbs"));
    }

    @Test
    public void backupDoesNotOverwriteAnExistingFile() throws Exception {
        File backup = tmp.newFile("full.backup");
        run("<target name='b'><backup databaseref='fed' file='${dir}/full.backup'/></target>\n", "fixture");
        try {
            project.executeTarget("b");
            fail("backup file overwritten");
        } catch (BuildException e) {
            assertEquals(0, backup.length());
        }
        // With failonerror off the refusal is only logged, and the file is still kept.
        MinetraCommonUserActions actions = new MinetraCommonUserActions(MinetraCommonUserActions.INTERFACE_ANT);
        actions.setFailOnError(false);
        MinetraSessionIf session = MinetraDriverFactory.getDriver(bootstrap()).createSession();
        session.connect("superuser", "secret", null);
        actions.backup(session, backup.getPath(), 0, bootstrap(), false);
        session.disconnect();
        assertEquals(0, backup.length());
    }

    @Test
    public void databaseUserTasksAreRefusedByTheLicenseCheck() throws Exception {
        run("<target name='lib'><createlibrary databaseref='united' name='lib'/></target>\n"
            + "<target name='rename'><renamedatabase databaseref='united' destination='other'/></target>\n"
            + "<target name='copy'><copydatabase databaseref='fed' name='united' destination='copy' supassword='secret' sourcepassword='adminpw'/></target>\n"
            + "<target name='s'><session databaseref='united'><createlibrary name='lib'/></session></target>\n",
            "fixture");
        for (String target : new String[] { "lib", "rename", "copy", "s" }) {
            try {
                project.executeTarget(target);
                fail(target + " passed the license check");
            } catch (BuildException e) {
                assertEquals(target, 301, ((MinetraException) e.getCause()).getErrorCode());
            }
        }
    }

    @Test
    public void copyFailsWhenTheConfigurationOfTheDestinationDoesNotParse() throws Exception {
        run("", "fixture");
        CopyDatabase.SerialInputUsers input = new CopyDatabase().new SerialInputUsers("copy", "adminpw",
            "superuser", "secret", new InputSource(new StringReader("<minetra-clustering>")));
        input.session = MinetraDriverFactory.getDriver(bootstrap()).createSession();
        try {
            input.connect();
            fail("connected to a database that was not created");
        } catch (BuildException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SAXException);
        }
    }
}
