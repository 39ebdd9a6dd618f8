package com.minetra.adminclient.panes;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMStringList;

/**
 * Panels that edit a DOM configuration in place.
 */
public final class MinetraDOMConfigurationPanel {

    private MinetraDOMConfigurationPanel() {
    }

    /**
     * Returns a panel with a check box for each switch of the parser configuration: each
     * parameter that holds a Boolean and accepts both values. Ticking a box sets the parameter
     * at once.
     */
    public static JPanel getBuilderPanel(final DOMConfiguration config) {
        // Zero rows and one column: one box per line, with as many lines as there are boxes.
        JPanel panel = new JPanel(new GridLayout(0, 1));
        DOMStringList names = config.getParameterNames();
        for (int i = 0; i < names.getLength(); i++) {
            final String name = names.item(i);
            Object value = config.getParameter(name);
            // Parameters that hold no Boolean, or that accept only one of the two values, get no
            // box, so every box can be switched both ways.
            if (value instanceof Boolean && config.canSetParameter(name, Boolean.TRUE)
                    && config.canSetParameter(name, Boolean.FALSE)) {
                final JCheckBox box = new JCheckBox(name, ((Boolean) value).booleanValue());
                // The change goes straight into config; closing the panel undoes nothing.
                box.addActionListener(e -> config.setParameter(name, Boolean.valueOf(box.isSelected())));
                panel.add(box);
            }
        }
        return panel;
    }
}
