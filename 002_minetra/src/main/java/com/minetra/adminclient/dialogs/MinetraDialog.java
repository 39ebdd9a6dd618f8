package com.minetra.adminclient.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

/**
 * Base of the admin client dialogs: a modal dialog with the fields panel a subclass builds and
 * OK / Cancel buttons. OK checks fieldsAreValid and then runs performAction; the dialog closes
 * when the action returns true. An exception of the checks or the action is shown and the dialog
 * stays open.
 */
public class MinetraDialog extends JDialog {

    private JPanel fieldsPanel;
    private int row;

    public MinetraDialog(String title) {
        // A null owner frame; the true flag makes the dialog modal, so setVisible in execute
        // blocks until the dialog is disposed.
        super((Frame) null, title, true);
        // The window's close button acts like Cancel: no checks and no action run.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Builds the dialog, fills the fields and shows it; returns when the dialog is closed.
     */
    public void execute() {
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> confirm());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        // The fields panel is built before setFields runs, so the fields that setFields fills
        // already exist.
        getContentPane().add(buildFieldsPanel(), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setFields();
        // Enter in any field presses OK.
        getRootPane().setDefaultButton(okButton);
        // pack lays out by preferred sizes, so the widths from setPreferredWidthOf take effect; a
        // null location centres the dialog on the screen.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void confirm() {
        try {
            // performAction runs only after fieldsAreValid returns true; a false from either
            // leaves the dialog open.
            if (fieldsAreValid() && performAction()) {
                dispose();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns the panel of the fields: an empty grid that addToGrid fills. Subclasses add their
     * fields to the panel of super.buildFieldsPanel().
     */
    public JPanel buildFieldsPanel() {
        fieldsPanel = new JPanel(new GridBagLayout());
        fieldsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The first label moves the row to 0. Calling buildFieldsPanel again starts a new grid at
        // row 0.
        row = -1;
        return fieldsPanel;
    }

    /**
     * Adds a component to the fields panel: a label starts a new row in the first column, any
     * other component goes in the second column of the current row.
     */
    public void addToGrid(boolean label, JComponent component) {
        // Only a label advances the row, so each label must be added before its field.
        if (label) {
            row++;
        }
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = label ? 0 : 1;
        constraints.gridy = row;
        constraints.anchor = GridBagConstraints.WEST;
        // Fields stretch across the second column and take all extra width; labels keep their own
        // size.
        constraints.fill = label ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
        constraints.weightx = label ? 0 : 1;
        constraints.insets = new Insets(3, 3, 3, 3);
        fieldsPanel.add(component, constraints);
    }

    public void setPreferredWidthOf(JComponent component, int width) {
        // Only the width changes; the height stays the component's current preferred height.
        component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
    }

    /**
     * Fills the fields before the dialog is shown; there is nothing to fill by default.
     */
    public void setFields() {
    }

    /**
     * Checks the fields when OK is pressed; a failed check has shown its message.
     */
    public boolean fieldsAreValid() {
        return true;
    }

    /**
     * Does the work of the dialog when OK is pressed with valid fields.
     *
     * @return true to close the dialog. By default there is no work beyond what the fields
     *         have done, and the dialog closes.
     */
    public boolean performAction() throws Exception {
        return true;
    }

    /**
     * Returns true when the text of the field is value; otherwise shows the message.
     */
    public boolean checkFieldEquals(JTextComponent field, String value, String message) {
        // Exact comparison with no trimming, so "a " does not equal "a".
        if (textOf(field).equals(value)) {
            return true;
        }
        showError(message, field);
        return false;
    }

    /**
     * Returns true when the field holds text; otherwise shows the message.
     */
    public boolean checkFieldNotEmpty(JTextComponent field, String message) {
        // A field holding only spaces counts as filled.
        if (textOf(field).length() > 0) {
            return true;
        }
        showError(message, field);
        return false;
    }

    /**
     * Shows the message and puts the focus on the field it is about.
     */
    public void showError(String message, JComponent field) {
        JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
        // The message dialog is modal, so the focus moves only after it is closed.
        field.requestFocusInWindow();
    }

    private static String textOf(JTextComponent field) {
        // A password field is read through getPassword, since getText is deprecated on
        // JPasswordField.
        if (field instanceof JPasswordField) {
            return new String(((JPasswordField) field).getPassword());
        }
        return field.getText();
    }
}
