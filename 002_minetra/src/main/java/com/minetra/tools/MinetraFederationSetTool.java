/*
 * Edits a named federation set from the command line. 'create' makes a new set, while 'addfd' and
 * 'removefd' add or remove one name-to-value entry in the set's federation map. Commands are
 * matched without regard to case.
 */
package com.minetra.tools;

import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.util.Map;

public final class MinetraFederationSetTool extends MinetraCommandLineTool {

    public static void main(String[] args) {
        new MinetraFederationSetTool().run(args);
    }

    private MinetraFederationSetTool() {
        super("Federation set tool");
    }

    @Override
    public void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addArgument("command", "Tool command (create, addfd, removefd)", String.class);
        addArgument("federationset", "Federation set", String.class);
        addValueOption("name", "Name in map", String.class);
        addValueOption("value", "Value in map", String.class);
    }

    @Override
    public void performAction() throws Exception {
        String command = getStringArgument("command");
        String fsName = getStringArgument("federationset");
        // create ignores -name and -value.
        if ("create".equalsIgnoreCase(command)) {
            MinetraFederationSetFactory.createFederationSet(fsName);
        } else {
            // -name is required for every command other than create, so a missing name is reported
            // before an unknown command is.
            checkOptionPresent("name");
            String name = getStringArgument("name");
            MinetraFederationSetIf fs = MinetraFederationSetFactory.getFederationSet(fsName, null);
            Map<String, String> federationMap = fs.getFederationMap();
            if ("addfd".equalsIgnoreCase(command)) {
                checkOptionPresent("value");
                String value = getStringArgument("value");
                // An existing entry with the same name has its value replaced.
                federationMap.put(name, value);
            } else if ("removefd".equalsIgnoreCase(command)) {
                // remove returns null when the name has no entry, and that case is raised as a
                // tool error.
                if (federationMap.remove(name) == null) {
                    throw new MinetraToolException("Name " + name + " was not present in federation set");
                }
            } else {
                throw new MinetraToolException("Unknown command " + command);
            }
        }
    }
}
