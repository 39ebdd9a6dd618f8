package com.minetra.adminclient.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import minetra.engine.DatabaseConfig;
import minetra.engine.DatabaseUserSession;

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

    /** Opens the dialog, types the name and presses OK. */
    private static JDialog okWithName(CreateGroupDialog dialog, String name) throws Exception {
        // Queued rather than run here, so the test thread is free to find the dialog while execute
        // runs on the event thread.
        SwingUtilities.invokeLater(dialog::execute);
        JDialog shown = DialogRobot.waitForDialog("Add a group");
        // The text is set on the event thread, where Swing components are meant to be changed.
        SwingUtilities.invokeAndWait(() -> DialogRobot.find(shown, JTextField.class).get(0).setText(name));
        DialogRobot.press(shown, "OK");
        return shown;
    }

    /**
     * With a session begun behind the check and joined to the event thread, as the client uses
     * it: an empty name is refused before the group list is asked, a new name creates the group,
     * a used one is refused, and a check that fails (no open transaction) is shown rather than
     * thrown on the event thread.
     */
    @Test
    public void groupsAreCreatedWithASessionBegunBehindTheCheck() throws Exception {
        MinetraDriverIf driver = DialogRobot.createFederation(folder.getRoot().getPath());
        MinetraSessionIf session = DatabaseUserSession.join(driver, "united");
        try {
            // The transaction is begun on the test thread. leave then detaches the session, and
            // join runs on the event thread, where the dialog uses it.
            session.begin();
            session.leave();
            SwingUtilities.invokeAndWait(session::join);
            JDialog dialog = okWithName(new CreateGroupDialog(session), "");
            assertEquals("The name is required", DialogRobot.closeMessage());
            DialogRobot.press(dialog, "Cancel");
            // Wait for Cancel to be handled, so the next waitForDialog cannot return this stale
            // dialog with the same title.
            DialogRobot.settle();
            dialog = okWithName(new CreateGroupDialog(session), "staff");
            // Wait for the OK press to be handled before checking that the dialog closed.
            DialogRobot.settle();
            assertFalse(dialog.isShowing());
            dialog = okWithName(new CreateGroupDialog(session), "staff");
            assertEquals("A group with name staff already exists", DialogRobot.closeMessage());
            DialogRobot.press(dialog, "Cancel");
            // The commit runs on the event thread, where the session is joined. Afterwards no
            // transaction is open, so the next check fails.
            SwingUtilities.invokeAndWait(session::commit);
            dialog = okWithName(new CreateGroupDialog(session), "other");
            assertTrue(String.valueOf(DialogRobot.closeMessage()).startsWith("NO_TRANSACTION_ACTIVE"));
            assertTrue(dialog.isShowing());
            DialogRobot.press(dialog, "Cancel");
            // Move the session back to the test thread and begin a new transaction to read what
            // was committed.
            SwingUtilities.invokeAndWait(session::leave);
            session.join();
            session.begin();
            // Only "staff" is present: the empty name, the duplicate and "other" after the commit
            // added nothing.
            assertEquals(1, session.getDatabase().getGroupList().size());
            assertEquals("staff", session.getDatabase().getGroupList().getGroup("staff").getName());
        } finally {
            // Roll back only while the session is open, so an assertion that failed mid-test
            // leaves no transaction behind.
            if (session.isOpen())
                session.rollback();
            driver.close();
        }
    }
}
