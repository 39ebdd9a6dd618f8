package com.minetra.adminclient.panes;

import static org.junit.Assert.assertEquals;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.junit.Test;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.ls.DOMImplementationLS;

public class MinetraDOMConfigurationPanelTest {

    /**
     * The DOM builder dialog shows this panel for a parser's configuration: unticking a box
     * switches the parameter off in that configuration.
     */
    @Test
    public void checkBoxSetsTheParserParameter() {
        DOMConfiguration config = ((DOMImplementationLS) DOMImplementationImpl.getDOMImplementation())
                .createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null).getDomConfig();
        JPanel panel = MinetraDOMConfigurationPanel.getBuilderPanel(config);
        for (Component component : panel.getComponents()) {
            // The cast assumes the builder panel holds only check boxes; any other component fails
            // the test here.
            JCheckBox box = (JCheckBox) component;
            if (box.getText().equals("namespaces")) {
                box.doClick();
            }
        }
        // The DOM LS standard defaults "namespaces" to true, so one click on its box should leave
        // it false.
        assertEquals(Boolean.FALSE, config.getParameter("namespaces"));
    }
}
