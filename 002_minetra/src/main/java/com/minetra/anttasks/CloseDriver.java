package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

/**
 * Closes the driver of the given bootstrap file when it is initialized.
 */

public class CloseDriver extends MinetraBaseTask
{
    private String bootstrap;

    /**
     * Sets the driver bootstrap file
     *
     * @param bootstrap the database bootstrap file
     */
    public void setBootstrap(String bootstrap)
    {
        this.bootstrap = bootstrap;
    }

    public void execute()
    {
        require(bootstrap, "bootstrap");

        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        // Only an initialized driver is closed. With no open driver the task logs nothing and does
        // nothing.
        if(driver.isInitialized())
        {
            // report
            logResource(20156);
            driver.close();
        }
    }
}
