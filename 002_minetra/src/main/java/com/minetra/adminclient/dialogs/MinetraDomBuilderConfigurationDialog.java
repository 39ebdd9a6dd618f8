package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.panes.MinetraDOMConfigurationPanel;

import javax.swing.JPanel;

import org.w3c.dom.ls.LSParser;

/**
 * This Dialog takes a LSParser instance and provides the capability to configure the DOM Builder
 * instance using the panel provided
 * 
 */
public class MinetraDomBuilderConfigurationDialog extends MinetraDialog {

    private LSParser parser;

    /**
     * Creates a new instance of MinetraDomBuilderConfigurationDialog
     * 
     * @param builder the parser to configure
     */
    public MinetraDomBuilderConfigurationDialog(LSParser builder) {
        super("Configure DOM Builder");
        this.parser = builder;
    }

    public JPanel buildFieldsPanel() {
        // The panel works on the parser's own DOM configuration, so any settings chosen there
        // apply directly to the parser passed in.
        JPanel tempPanel = MinetraDOMConfigurationPanel.getBuilderPanel(parser.getDomConfig());
        return tempPanel;
    }
}
