package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * MinetraUpgradeDatabase contains a Java main method that checks whether the database is upgraded
 * to the current release.
 * <p/>
 * Usage: MinetraUpgradeDatabase [&lt;option&gt;]:<br/>
 * &nbsp;&nbsp;<code><b>-db</b> &lt;data source&gt;</code> &nbsp;&nbsp;the XMS database to upgrade
 * <p/>
 * An example:
 * <pre>
 * java -Xss10m com.minetra.tools.MinetraUpgradeDatabase -db /opt/XMS/data/db.boot
 * </pre>
 */
public class MinetraUpgradeDatabase extends MinetraDBTool {

    public static void main(String[] args) {
        new MinetraUpgradeDatabase().run(args);
    }

    /**
     * Constructor.
     */
    public MinetraUpgradeDatabase() {
        super("Federation upgrade utility", true);
    }

    public void initArgumentDeclarations() {
        super.initArgumentDeclarations();
    }

    /**
     * "verbose" is not declared in this class, so it must come from the base tool's declarations.
     */
    public void verboseMessage(String message) {
        if (getBooleanArgument("verbose")) {
            System.out.println(message);
        }
    }

    public void performAction(MinetraSessionIf session) throws Exception {
        // The returned federation is discarded. The message below is printed only if this call
        // returns without throwing.
        session.getFederation();
        verboseMessage("Federation is up to date");
    }

}
