package com.minetra;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import minetra.engine.DatabaseConfig;
import minetra.engine.Driver;
import minetra.engine.FederationFactory;

/**
 * Entry point of the API: hands out the driver of a federation and the federation factory.
 */
public final class MinetraDriverFactory {

    /**
     * No instances: the driver and the factory are only handed out through the static methods.
     */
    private MinetraDriverFactory() {
    }

    /**
     * Returns the driver for a federation. The same name always gives the same driver.
     *
     * @param bootstrap the federation boot file path, a ".properties" file naming the database
     *            path, or the address "minetra://host:port" of a server
     * @return the driver, which becomes the default driver returned by {@link #getDriver()}
     */
    public static MinetraDriverIf getDriver(String bootstrap) {
        // A null name is refused with NO_BOOTSTRAP_DEFINED before Driver.getInstance is called.
        if (bootstrap == null) {
            throw new MinetraException(MinetraException.NO_BOOTSTRAP_DEFINED);
        }
        return Driver.getInstance(bootstrap);
    }

    /**
     * Returns the driver last handed out, or else the driver of the default boot file:
     * com.minetra.core.defaultdatabase in the directory com.minetra.core.databasepath.
     */
    public static MinetraDriverIf getDriver() {
        Driver driver = Driver.current();
        // The configured database path is used only when Driver.current() gives no driver yet.
        if (driver == null) {
            driver = Driver.getInstance(DatabaseConfig.getDatabasePath());
        }
        return driver;
    }

    /**
     * @return the factory that creates, deletes and restores federations and makes page caches
     */
    public static MinetraFederationFactoryIf getFederationFactory() {
        return FederationFactory.getInstance();
    }
}
