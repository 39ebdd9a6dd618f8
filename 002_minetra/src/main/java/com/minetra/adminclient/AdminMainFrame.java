package com.minetra.adminclient;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraSessionIf;

import minetra.engine.DatabaseConfig;

/**
 * The connection helpers of the admin client's main window that its dialogs use. The client works
 * on the default driver of MinetraDriverFactory, the one it opened last.
 */
public final class AdminMainFrame {

    private AdminMainFrame() {
    }

    /**
     * Opens a session on the federation connected as the superuser; no transaction is begun.
     * A wrong password throws, and the session is then terminated.
     */
    public static MinetraSessionIf connectAsSuperuser(String superuserPassword) {
        // The session exists before the connect, so a failed connect still leaves a session to
        // terminate.
        MinetraSessionIf session = MinetraDriverFactory.getDriver().createSession();
        try {
            session.connect(DatabaseConfig.getString("com.minetra.core.superusername"), superuserPassword, null);
        } catch (RuntimeException e) {
            // Terminated before rethrowing, so the caller only ever gets back a session that
            // connected.
            session.terminate();
            throw e;
        }
        return session;
    }

    /**
     * Rolls back a transaction that is still open, then disconnects and terminates the session.
     */
    public static void disconnectFromSuperUser(MinetraSessionIf session) {
        // The rollback comes before the disconnect, while the session is still connected;
        // terminate runs in every case.
        if (session.isOpen()) {
            session.rollback();
        }
        if (session.isConnected()) {
            session.disconnect();
        }
        session.terminate();
    }
}
