package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * MinetraSuspendDiskWrites contains a java main method that suspends/resumes disk writes.
 *
 * <p/>
 * Usage: MinetraSuspendDiskWrites [options]
 * <dl>
 * <dt>-db &lt;data source&gt;</dt>
 * <dd>The XMS database to use: the location of the boot file.</dd>
 * </dl>
 * <p/>
 * An example:
 * <pre><code>
 * java -Xss2m com.minetra.tools.MinetraSuspendDiskWrites -db /opt/XMS/data/db.boot -flush
 * </code></pre>
 */
public class MinetraSuspendDiskWrites extends MinetraDBTool {

    public static void main(String[] args) {
        new MinetraSuspendDiskWrites().run(args);
    }

    /**
     * Constructor.
     */
    public MinetraSuspendDiskWrites() {
        super("Disk suspend utility", true);
    }

    public void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addBooleanOption("flush", false, "Flush dirty cache pages");
        addBooleanOption("checkpoint", false, "Checkpoint");
        addBooleanOption("sync", false, "Sync files to disk");
        addBooleanOption("resume", false, "Resume disk writes");
    }

    public void performAction(MinetraSessionIf session) throws Exception {
        MinetraFederationIf federation = session.getFederation();
        // -resume takes precedence: -flush, -checkpoint and -sync are ignored when it is given.
        if (getBooleanArgument("resume")) {
            federation.resumeDiskWrites();
        } else {
            // option bits: 1 = flush, 2 = checkpoint, 4 = sync
            int options = 0;
            if (getBooleanArgument("flush")) {
                options |= 1;
            }
            if (getBooleanArgument("checkpoint")) {
                options |= 2;
            }
            if (getBooleanArgument("sync")) {
                options |= 4;
            }
            federation.suspendDiskWrites(options);
        }
    }

}
