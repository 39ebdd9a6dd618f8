package com.minetra.adminclient.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import minetra.engine.DatabaseConfig;

public class CreateGroupDialogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The group dialogs work on the database of a session of a database user: connecting the
     * administrator for that session ends at the licence check (error 301).
     */
    @Test
    public void theSessionForTheGroupListIsRefusedByTheLicenceCheck() {
        MinetraDriverIf driver = DialogRobot.createFederation(folder.getRoot().getPath());
        MinetraSessionIf session = driver.createSession();
        try {
            session.connect(DatabaseConfig.getString("com.minetra.core.administrator"), "adminpw", "united");
            fail("connected without a licence");
        } catch (MinetraException e) {
            assertEquals(301, e.getErrorCode());
        } finally {
            session.terminate();
            driver.close();
        }
    }
}
