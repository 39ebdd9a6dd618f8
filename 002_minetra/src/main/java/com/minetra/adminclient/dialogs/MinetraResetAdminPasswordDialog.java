package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.AdminMainFrame;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public final class MinetraResetAdminPasswordDialog extends SuperuserDatabaseDialog {

    private JComboBox databaseField;
    private JPasswordField administratorPasswordField;
    private JPasswordField retypedPasswordField;

    /**
     * The constructor is private, so this is the only way to open the dialog.
     */
    public static void showResetAdminPasswordDialog() {
        new MinetraResetAdminPasswordDialog().execute();
    }

    private MinetraResetAdminPasswordDialog() {
        super("Reset administrator password");
    }

    public JPanel buildFieldsPanel() {
        JPanel panel = super.buildFieldsPanel();

        administratorPasswordField = new JPasswordField();
        setPreferredWidthOf(administratorPasswordField, 200);

        retypedPasswordField = new JPasswordField();
        setPreferredWidthOf(retypedPasswordField, 200);

        addToGrid(true, new JLabel("Administrator password:"));
        addToGrid(false, administratorPasswordField);

        addToGrid(true, new JLabel("Retype password:"));
        addToGrid(false, retypedPasswordField);

        return panel;
    }

    public JComponent getDatabaseField() {
        // The combo box is made on the first call, and later calls return that same instance.
        if (databaseField == null) {
            databaseField = new JComboBox();
        }
        return databaseField;
    }

    public String getDatabaseFieldValue() {
        // Throws NullPointerException if getDatabaseField was never called or no database is
        // selected.
        return databaseField.getSelectedItem().toString();
    }

    public void setFields() {
        fillinDatabaseNames(databaseField, null);
    }

    public boolean performAction() throws Exception {
        String databaseName = getDatabaseFieldValue();
        String superuserPassword = new String(superuserPasswordField.getPassword());
        String newPassword = new String(administratorPasswordField.getPassword());

        // The superuser session is always released in the finally block, including when setting
        // the password or committing fails.
        MinetraSessionIf session = AdminMainFrame.connectAsSuperuser(superuserPassword);
        session.begin();
        try {
            MinetraFederationIf federation = session.getFederation();
            federation.setAdministratorPassword(databaseName, newPassword);
            session.commit();
        } finally {
            AdminMainFrame.disconnectFromSuperUser(session);
        }
        return true;
    }

    public boolean fieldsAreValid() {
        if (super.fieldsAreValid()) {
            // Passwords are compared only after the inherited checks pass, so at most one failure
            // is reported per attempt.
            return checkFieldEquals(retypedPasswordField, new String(administratorPasswordField.getPassword()), "Password and retyped password should be identical");
        }
        return false;
    }
}
