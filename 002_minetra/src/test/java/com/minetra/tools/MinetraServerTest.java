package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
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
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        address = "minetra://localhost:" + port;
        String[] args = {"-federation", fed, "-cache", "256", "-port", String.valueOf(port), "-address", "localhost",
                "-jaasconfig", new java.io.File(MinetraServerTest.class.getResource("/jaas.config").toURI()).getPath(),
                "-jaasmodule", "minetra", "-jaashandler", MinetraNameHandler.class.getName()};
        server = new Thread(() -> {
            try {
                new MinetraServer().runUnprotected(args);
            } catch (Throwable t) {
                serverFailure = t;
            }
        });
        server.start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        fail("server did not start: " + serverFailure);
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
            session.commit();
            session.begin();
            root = session.getDatabase().getRoot();
            assertTrue(root.nameExists("sales"));
            assertEquals("sales", ((MinetraLibraryIf) root.getFirstChild()).getName());
            assertEquals(3, root.executeXQuery("1 + 2").next().asInt());
            session.commit();
        } finally {
            if (session.isOpen())
                session.rollback();
        }
    }
}
