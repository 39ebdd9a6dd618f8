package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.security.MinetraNameHandler;

import minetra.engine.DatabaseUserSession;

/**
 * A server on a free local port for a federation in a temporary folder, reached through the
 * remote driver of its address. It logs in with JAAS through the entries of jaas.config.
 */
public class MinetraServerTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static String address;
    private static String fed;
    private static Thread server;
    private static Throwable serverFailure;

    @BeforeClass
    public static void startServer() throws Exception {
        fed = folder.getRoot().getPath() + "/fed.xml";
        new MinetraCreateFederation().runUnprotected(new String[] {"-federation", fed, "-passwd", "secret"});
        new MinetraCreateDatabase().runUnprotected(new String[] {"-federation", fed, "secret", "adminpw", "united"});
        int port = freePort();
        address = "minetra://localhost:" + port;
        server = serve(port, "-federation", fed, "-jaasconfig", new java.io.File(MinetraServerTest.class.getResource("/jaas.config").toURI()).getPath(),
                "-jaasmodule", "minetra", "-jaashandler", MinetraNameHandler.class.getName());
    }

    private static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** A MinetraServer with these options, listening on localhost:port, in a thread of its own. */
    private static Thread serve(int port, String... options) throws Exception {
        String[] args = new String[options.length + 6];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] {"-cache", "256", "-port", String.valueOf(port), "-address", "localhost"}, 0, args, options.length, 6);
        Thread thread = new Thread(() -> {
            try {
                new MinetraServer().runUnprotected(args);
            } catch (Throwable t) {
                serverFailure = t;
            }
        });
        thread.start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return thread;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        fail("server did not start: " + serverFailure);
        return null;
    }

    private static MinetraSessionIf remoteSession() {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(address);
        if (!driver.isInitialized()) {
            driver.init(64);
        }
        return driver.createSession();
    }

    /**
     * Shuts the server down through a remote superuser session, as MinetraServer -shutdown does;
     * the server's run then returns.
     */
    @AfterClass
    public static void stopServer() throws Exception {
        MinetraSessionIf session = remoteSession();
        session.connect("superuser", "secret", null);
        session.getFederation().shutdown(new String[0]);
        server.join(30000);
        assertFalse(server.isAlive());
        assertEquals(null, serverFailure);
        MinetraDriverFactory.getDriver(address).close();
    }

    @Test
    public void superuserListsDatabasesAndDatabaseUserEndsAtLicence() {
        MinetraSessionIf session = remoteSession();
        session.connect("superuser", "secret", null);
        assertTrue(session.isConnected());
        assertEquals("united", MinetraDriverFactory.getDriver(address).getDatabaseNames().next());
        session.disconnect();
        try {
            remoteSession().connect("Administrator", "adminpw", "united");
            fail("licence check passed");
        } catch (MinetraException e) {
            assertEquals(MinetraException.INVALID_LICENSE, e.getErrorCode());
        }
    }

    @Test
    public void wrongSuperuserPasswordIsRefused() {
        try {
            remoteSession().connect("superuser", "wrong", null);
            fail("wrong password accepted");
        } catch (MinetraException e) {
            assertEquals(MinetraException.AUTHENTICATION_ERROR, e.getErrorCode());
        }
    }

    @Test(expected = MinetraToolException.class)
    public void portIsRequiredUnlessClosing() throws Exception {
        new MinetraServer().runUnprotected(new String[] {"-cache", "16"});
    }

    @Test
    public void addressWithoutPortIsRefused() {
        try {
            MinetraDriverFactory.getDriver("minetra://localhost").init(16);
            fail("address without port accepted");
        } catch (MinetraException e) {
            assertEquals(MinetraException.INVALID_PARAMETER, e.getErrorCode());
        }
    }

    private static final CallbackHandler ADMINISTRATOR = callbacks -> {
        ((NameCallback) callbacks[0]).setName("Administrator");
        ((PasswordCallback) callbacks[1]).setPassword("adminpw".toCharArray());
    };

    /** The client's answers reach MinetraLoginModule on the server, whose login the licence refuses. */
    @Test
    public void jaasLoginEndsAtLicence() {
        try {
            remoteSession().connect("united", ADMINISTRATOR);
            fail("licence check passed");
        } catch (MinetraException e) {
            assertEquals(MinetraException.AUTHENTICATION_ERROR, e.getErrorCode());
            assertEquals(MinetraException.INVALID_LICENSE, ((MinetraException) e.getCause().getCause()).getErrorCode());
        }
    }

    /** Behind the check (joined by the "join" login module), a remote session stores, reads and queries. */
    @Test
    public void joinedRemoteSessionStoresReadsAndQueries() throws Exception {
        MinetraSessionIf session = remoteSession();
        MinetraDriverFactory.getDriver(fed).getSecurityConfig().enableJavaAuthentication("join", new MinetraNameHandler());
        try {
            session.connect("united", ADMINISTRATOR);
            fail("join module accepted");
        } catch (MinetraException refused) {
            DatabaseUserSession.joinRemote(session);
        } finally {
            MinetraDriverFactory.getDriver(fed).getSecurityConfig().enableJavaAuthentication("minetra", new MinetraNameHandler());
        }
        session.begin();
        try {
            MinetraLibraryIf root = session.getDatabase().getRoot();
            MinetraLibraryIf sales = root.createLibrary();
            sales.setName("sales");
            root.appendChild(sales);
            File people = folder.newFile("people.xml");
            Files.write(people.toPath(), "<people><person age='20'>Ann</person><person age='18'>Bob</person></people>".getBytes("UTF-8"));
            Document doc = sales.createLSParser().parseURI(people.toURI().toString());
            sales.appendChild(doc);
            ((MinetraDocumentIf) doc).setName("people.xml");
            session.commit();
            session.begin();
            root = session.getDatabase().getRoot();
            assertTrue(root.nameExists("sales"));
            MinetraDocumentIf read = (MinetraDocumentIf) root.getByPath("sales/people.xml");
            assertEquals("Bob", read.getDocumentElement().getLastChild().getTextContent());
            assertEquals("Ann", root.executeXQuery("string(//person[@age > 19])").next().toString());
            session.commit();
        } finally {
            if (session.isOpen())
                session.rollback();
        }
    }

    /**
     * A federation-set server stops once every federation of the set is shut down through its
     * address, in any order; a client that speaks to the set's address as to a federation is
     * refused, not kept.
     */
    @Test(timeout = 60000)
    public void federationSetServerStopsOnShutdown() throws Exception {
        String dir = folder.newFolder("set").getPath();
        MinetraFederationSetFactory.createFederationSet(dir + "/set.fs");
        java.util.Map<String, String> federations = MinetraFederationSetFactory.getFederationSet(dir + "/set.fs", null).getFederationMap();
        for (String name : new String[] {"a", "b"}) {
            new File(dir, name).mkdir();
            new MinetraCreateFederation().runUnprotected(new String[] {"-federation", dir + "/" + name + "/fed.xml", "-passwd", "setpw"});
            federations.put(name, dir + "/" + name + "/fed.xml");
        }
        int port = freePort();
        Thread setServer = serve(port, "-federationset", dir + "/set.fs");
        MinetraDriverIf plain = MinetraDriverFactory.getDriver("minetra://localhost:" + port);
        try {
            plain.init(16);
            plain.createSession();
            fail("set answered as a federation");
        } catch (MinetraException e) {
            assertEquals(2006, e.getErrorCode());
        }
        String[] names = federations.keySet().toArray(new String[0]);
        for (String name : new String[] {names[1], names[0]}) {
            MinetraDriverIf driver = MinetraDriverFactory.getDriver("minetra://localhost:" + port + "/" + name);
            driver.init(64);
            MinetraSessionIf session = driver.createSession();
            session.connect("superuser", "setpw", null);
            session.getFederation().shutdown(new String[0]);
            driver.close();
        }
        setServer.join(30000);
        assertFalse(setServer.isAlive());
    }
}
