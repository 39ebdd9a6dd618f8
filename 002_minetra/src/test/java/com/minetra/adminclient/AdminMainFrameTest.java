package com.minetra.adminclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.error.MinetraException;

public class AdminMainFrameTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void wrongSuperuserPasswordIsRefused() {
        // The bootstrap file sits in the per-test temporary folder, so each run starts from a new
        // federation.
        String bootFile = folder.getRoot().getPath() + "/fed.xml";
        MinetraDriverFactory.getFederationFactory().createFederation(bootFile, null, 4096, "secret");
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootFile);
        driver.init(128);
        try {
            AdminMainFrame.connectAsSuperuser("wrong");
            fail("connected with a wrong password");
        } catch (MinetraException e) {
            assertEquals(304, e.getErrorCode());
        } finally {
            driver.close();
        }
    }
}
