package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Base of the dialogs on a group of the database of a session, named in the name field.
 */
public abstract class MinetraGroupDialog extends MinetraDialog {

    protected JTextField nameField;
    /**
     * Fixed at construction; getGroupList reads the list again from this session's database on
     * each call.
     */
    private final MinetraSessionIf session;

    public MinetraGroupDialog(String title, MinetraSessionIf session) {
        super(title);
        this.session = session;
    }

    public JPanel buildFieldsPanel() {
        JPanel panel = super.buildFieldsPanel();
        nameField = new JTextField();
        // The width is set before pack runs in execute, so the field starts 200 pixels wide.
        setPreferredWidthOf(nameField, 200);
        addToGrid(true, new JLabel("Name:"));
        addToGrid(false, nameField);
        return panel;
    }

    /**
     * @return the group list of the session's database
     */
    public MinetraGroupListIf getGroupList() {
        return session.getDatabase().getGroupList();
    }

    /**
     * Returns true, after showing a message, when the group list has a group of this name.
     */
    public boolean checkNameExists(String name) {
        // Inverted sense: true means the name is taken and the error is shown, so a caller stops
        // on true.
        if (getGroupList().hasGroup(name)) {
            showError("A group with name " + name + " already exists", nameField);
            return true;
        }
        return false;
    }

    public boolean fieldsAreValid() {
        // Only checks that a name is given; whether it is taken is left to checkNameExists.
        return checkFieldNotEmpty(nameField, "The name is required");
    }
}
