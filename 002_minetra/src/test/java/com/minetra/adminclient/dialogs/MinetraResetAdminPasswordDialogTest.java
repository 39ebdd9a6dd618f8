package com.minetra.adminclient.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import minetra.engine.StoredDatabase;
import minetra.engine.DatabaseConfig;
import minetra.engine.DatabaseUserSession;
import minetra.engine.AbstractUser;

public class MinetraResetAdminPasswordDialogTest {

    /**
     * One federation serves the whole class. A password committed by one test is seen by the
     * others.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static MinetraDriverIf driver;

    @BeforeClass
    public static void createFederation() {
        driver = DialogRobot.createFederation(folder.getRoot().getPath());
    }

    @AfterClass
    public static void closeDriver() {
        driver.close();
    }

    private static JDialog open(String superuserPassword, String password, String retyped) throws Exception {
        // Queued so the test thread can wait for the dialog while it is shown on the event thread.
        SwingUtilities.invokeLater(MinetraResetAdminPasswordDialog::showResetAdminPasswordDialog);
        JDialog dialog = DialogRobot.waitForDialog("Reset administrator password");
        // "united" is the only database the helper creates, so it is the one preselected.
        assertEquals("united", DialogRobot.find(dialog, JComboBox.class).get(0).getSelectedItem());
        List<JPasswordField> fields = DialogRobot.find(dialog, JPasswordField.class);
        // The fields in depth-first order: superuser password, new password, retyped password.
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText(superuserPassword);
            fields.get(1).setText(password);
            fields.get(2).setText(retyped);
        });
        DialogRobot.press(dialog, "OK");
        return dialog;
    }

    /**
     * The database list comes from the federation; OK connects as the superuser, and the
     * federation then logs in as the database's administrator, which the licence check refuses.
     * The refusal is shown and the dialog stays open.
     */
    @Test
    public void okAsSuperuserEndsAtTheLicenceRefusal() throws Exception {
        JDialog dialog = open("secret", "newpw", "newpw");
        assertTrue(String.valueOf(DialogRobot.closeMessage()).startsWith("INVALID_LICENSE"));
        assertTrue(dialog.isShowing());
        DialogRobot.press(dialog, "Cancel");
        // Wait for Cancel, so the next test's waitForDialog with the same title cannot find this
        // dialog.
        DialogRobot.settle();
    }

    @Test
    public void differentRetypedPasswordIsRefusedBeforeConnecting() throws Exception {
        // The superuser password is wrong as well, so this passing shows that the mismatch check
        // runs before any connect.
        JDialog dialog = open("wrong", "newpw", "other");
        assertEquals("Password and retyped password should be identical", DialogRobot.closeMessage());
        assertTrue(dialog.isShowing());
        DialogRobot.press(dialog, "Cancel");
        DialogRobot.settle();
    }

    /**
     * What Federation.setAdministratorPassword does after its administrator login, begun behind
     * the check: the administrator found by name takes the new password.
     */
    @Test
    public void theWorkAfterTheLoginSetsThePasswordBehindTheCheck() {
        MinetraSessionIf session = DatabaseUserSession.join(driver, "united");
        String adminName = DatabaseConfig.getString("com.minetra.core.administrator");
        // Begun through the joined session instead of the dialog, to reach the work that the
        // administrator login is refused before.
        session.begin();
        ((StoredDatabase) session.getDatabase()).createUserList().getUserByName(adminName).storeHashedPassword("newpw");
        session.commit();
        // A new transaction reads back the committed password. It changes nothing, so it is rolled
        // back.
        session.begin();
        AbstractUser admin = ((StoredDatabase) session.getDatabase()).createUserList().getUserByName(adminName);
        assertTrue(admin.matchesPassword("newpw"));
        assertFalse(admin.matchesPassword("adminpw"));
        session.rollback();
    }
}
