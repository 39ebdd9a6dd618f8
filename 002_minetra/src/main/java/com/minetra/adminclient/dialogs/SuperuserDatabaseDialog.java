package com.minetra.adminclient.dialogs;

import com.minetra.MinetraDriverFactory;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Base of the dialogs that act as the superuser on one database of the federation: the fields
 * panel starts with the superuser password and the database.
 */
public abstract class SuperuserDatabaseDialog extends MinetraDialog {

    protected JPasswordField superuserPasswordField;

    public SuperuserDatabaseDialog(String title) {
        super(title);
    }

    /**
     * The password row comes first, then the database row. getDatabaseField is called here, while
     * execute builds the panel, after the subclass constructor has run.
     */
    public JPanel buildFieldsPanel() {
        JPanel panel = super.buildFieldsPanel();

        superuserPasswordField = new JPasswordField();
        setPreferredWidthOf(superuserPasswordField, 200);

        addToGrid(true, new JLabel("Superuser password:"));
        addToGrid(false, superuserPasswordField);

        addToGrid(true, new JLabel("Database:"));
        addToGrid(false, getDatabaseField());

        return panel;
    }

    /**
     * @return the component in which the database is chosen
     */
    public abstract JComponent getDatabaseField();

    /**
     * Fills the box with the names of the databases of the federation and selects selectedName;
     * with null the first name stays selected.
     */
    public void fillinDatabaseNames(JComboBox box, String selectedName) {
        // Cleared first, so filling the box again does not repeat names.
        box.removeAllItems();
        for (String name : MinetraDriverFactory.getDriver().getDatabaseNames()) {
            box.addItem(name);
        }
        // With no databases the box stays empty and nothing is selected.
        if (selectedName != null) {
            box.setSelectedItem(selectedName);
        }
    }

    public boolean fieldsAreValid() {
        // Only checks that a password was typed; whether it is right is not checked here.
        return checkFieldNotEmpty(superuserPasswordField, "The superuser password is required");
    }
}
