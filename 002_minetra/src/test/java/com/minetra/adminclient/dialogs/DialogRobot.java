package com.minetra.adminclient.dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.adminclient.AdminMainFrame;

/**
 * Test helper: a federation with the database "united" in a folder, and finding and pressing the
 * parts of the dialogs shown on the event thread.
 */
final class DialogRobot {

    private DialogRobot() {
    }

    /**
     * Creates a federation (superuser password "secret") with the database "united"
     * (administrator password "adminpw") and returns its initialized driver, the client's default.
     */
    static MinetraDriverIf createFederation(String dir) {
        MinetraDriverFactory.getFederationFactory().createFederation(dir + "/fed.xml", null, 4096, "secret");
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(dir + "/fed.xml");
        driver.init(128);
        // This superuser session exists only to create the database. It is disconnected in
        // finally, even when creation fails.
        MinetraSessionIf session = AdminMainFrame.connectAsSuperuser("secret");
        try {
            session.begin();
            session.getFederation().createDatabase("united", "adminpw", null, System.out);
            session.commit();
        } catch (Exception e) {
            // Checked failures are wrapped, so callers such as a @BeforeClass method need no
            // throws clause.
            throw new RuntimeException(e);
        } finally {
            AdminMainFrame.disconnectFromSuperUser(session);
        }
        return driver;
    }

    /**
     * Waits for a showing dialog with this title that holds no option pane.
     */
    static JDialog waitForDialog(String title) throws InterruptedException {
        // Polls up to 200 times at 50 ms each, about 10 seconds, before failing.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())
                        && find(window, JOptionPane.class).isEmpty()) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Waits for a message box, closes it and returns its message.
     */
    static Object closeMessage() throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                List<JOptionPane> panes = find(window, JOptionPane.class);
                // The first showing window with a pane is taken. With two message boxes open,
                // either one may be returned.
                if (window.isShowing() && !panes.isEmpty()) {
                    JOptionPane pane = panes.get(0);
                    // Setting the value on the event thread closes the pane as pressing OK would.
                    // The message is still readable afterwards.
                    SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
                    return pane.getMessage();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message");
    }

    /**
     * Depth-first over the whole tree, each component before its children. The list is empty when
     * nothing matches.
     */
    static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Presses the button with this text later on the event thread, as a user would.
     */
    static void press(Container container, String text) {
        for (AbstractButton button : find(container, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                // Queued, not run here, so a press that opens a modal box cannot block the test
                // thread. Only the first button with this text is pressed. Use settle to wait for
                // it.
                SwingUtilities.invokeLater(button::doClick);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Waits until the event thread has handled what was queued before, such as a press.
     */
    static void settle() throws Exception {
        // The queue is handled in order, so everything queued earlier runs first. Tasks those
        // events queue themselves may still be pending.
        SwingUtilities.invokeAndWait(() -> { });
    }
}
