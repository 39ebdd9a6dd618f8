package com.minetra.adminclient.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSParser;

import com.minetra.adminclient.AdminMainFrame;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

public class MinetraDomBuilderConfigurationDialogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Unticking a switch and pressing OK leaves the switch off in the parser's configuration.
     */
    @Test
    public void okKeepsTheSwitchesSetOnTheParser() throws Exception {
        MinetraDriverIf driver = DialogRobot.createFederation(folder.getRoot().getPath());
        MinetraSessionIf session = AdminMainFrame.connectAsSuperuser("secret");
        try {
            // A temporary DOM parser from the superuser session. Its configuration is what the
            // dialog edits.
            LSParser parser = session.getTemporaryDOMImplementation()
                    .createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
            SwingUtilities.invokeLater(() -> new MinetraDomBuilderConfigurationDialog(parser).execute());
            JDialog dialog = DialogRobot.waitForDialog("Configure DOM Builder");
            // The DOM "comments" parameter is on by default, so this press unticks it.
            DialogRobot.press(dialog, "comments");
            DialogRobot.press(dialog, "OK");
            // Wait for OK to be handled before the asserts.
            DialogRobot.settle();
            // Not displayable means the dialog was disposed, not just hidden.
            assertFalse(dialog.isDisplayable());
            assertEquals(Boolean.FALSE, parser.getDomConfig().getParameter("comments"));
        } finally {
            AdminMainFrame.disconnectFromSuperUser(session);
            driver.close();
        }
    }
}
