/*
 * Base class for tools that work through a database session. It declares the -federation option
 * plus either a superuser password or an administrator password and database name. Its final
 * performAction() builds a driver, opens and connects a session, and hands that session to the
 * subclass's performAction(session). Errors raised while connecting or acting go to reportError,
 * and the driver is closed afterwards.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

public abstract class MinetraDBTool extends MinetraCommandLineTool {

    /**
     * Set once in the constructor, this flag decides both which arguments are declared and which
     * are read back, so the two must stay in step.
     */
    private boolean connectAsSuperUser;

    public MinetraDBTool(String description, boolean connectAsSuperUser) {
        super(description);
        this.connectAsSuperUser = connectAsSuperUser;
    }

    /**
     * Declare the command line arguments
     */
    public void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addValueOption("federation", "Federation bootfile path", String.class);

        if (connectAsSuperUser) {
            addArgument("superUserPwd", "Super user password", String.class);
        } else {
            addArgument("adminPwd", "Administrator password", String.class);
            addArgument("dbName", "Database name", String.class);
        }
    }

    private String getConnectUserName(MinetraDriverIf driver) {
        return connectAsSuperUser ? driver.getStringProperty("com.minetra.core.superusername") : driver
                .getStringProperty("com.minetra.core.administrator");
    }

    private String getPassword() {
        return connectAsSuperUser ? getStringArgument("superUserPwd") : getStringArgument("adminPwd");
    }

    private String getDatabaseName() {
        // A superuser connection passes null as the database name.
        return connectAsSuperUser ? null : getStringArgument("dbName");
    }

    public abstract void performAction(MinetraSessionIf session) throws Exception;

    public final void performAction() throws Exception {
        MinetraDriverIf driver;
        String bootFilePath = getStringArgument("federation");
        // Without -federation the factory's default driver is used.
        if (bootFilePath == null) {
            driver = MinetraDriverFactory.getDriver();
        } else {
            driver = MinetraDriverFactory.getDriver(bootFilePath);
        }
        System.out.println("Operating on federation: " + driver.getFederationBootFileName() + "\n");
        driver.init(128);
        MinetraSessionIf session = driver.createSession();
        try {
            session.connect(getConnectUserName(driver), getPassword(), getDatabaseName());
            performAction(session);
        } catch (Throwable t) {
            reportError(t);
        } finally {
            driver.close();
        }
    }
}
