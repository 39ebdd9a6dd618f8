/*
 * Manages the replicator ids of a federation and can create a full replica at a new bootstrap
 * path, working inside the superuser session that MinetraDBTool opens. performAction first settles
 * which options apply: -list clears every other request, and -replicaid replaces -add and drops
 * -remove. One pass over the federation's replicator ids then prints them when listing and records
 * whether the ids to add or remove already exist. Registering, unregistering and replica creation
 * follow in that order, so an id given with -replicaid is registered before replicateFully runs.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.PrintStream;
import java.util.Iterator;

/**
 * A utility to set configure replication on an X-Hive/DB database.
 * 
 * 
 */
public class MinetraCreateReplica extends MinetraDBTool {

    /**
     * Tool description passed to the superclass constructor.
     */
    public static final String MINETRA_INSTALL_FEDERATION_TOOL = "Create replica utility";

    /**
     * Create a new MinetraCreateReplica
     */
    public MinetraCreateReplica() {
        // true selects a superuser connection, so the parent declares a superUserPwd argument and
        // no database name.
        super(MINETRA_INSTALL_FEDERATION_TOOL, true);
    }

    /**
     * Start the utility
     * 
     * @param args
     *            the command line arguments
     */
    public static void main(String[] args) {
        new MinetraCreateReplica().run(args);
    }

    public void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        // These options are added after the parent's -federation option and superUserPwd argument.
        addValueOption("replicaid", "replica id to register on master", String.class);
        addValueOption("replicabootstrappath", "Full bootstrap path of new target replica\n(-federation should be master bootstrap URL)",
                String.class);
        addValueOption("add", "add replica id to federation", String.class);
        addValueOption("remove", "remove replica id from federation", String.class);
        addBooleanOption("list", false, "list all replica ids of federation");
    }

    /**
     * The help text states the same precedence that performAction applies to the options.
     */
    public void printHelp(PrintStream ps) {
        ps.println();
        ps.println("Help:");
        ps.println();
        ps.println("when using option '-list', all other options ignored");
        ps.println("when using option '-replicaid', options '-add' and '-remove' are ignored");
        ps.println();
    }

    public void performAction(MinetraSessionIf session) {

        MinetraFederationIf federation = session.getFederation();
        // override -add and -remove options using -replicaid
        String replicaId = getStringArgument("replicaid");
        String replicaToAdd = getStringArgument("add");
        String replicaToRemove = getStringArgument("remove");
        boolean listReplicas = getBooleanArgument("list");
        if (listReplicas) {
            if (replicaId != null || replicaToAdd != null || replicaToRemove != null) {
                verboseMessage("when using option '-list', all other options ignored");
            }
            // With all three cleared no add or remove runs, and the return after the listing loop
            // also skips -replicabootstrappath.
            replicaToAdd = replicaToRemove = replicaId = null;
        } else if (replicaId != null) {
            if (replicaToAdd != null || replicaToRemove != null) {
                verboseMessage("when using option '-replicaid', options '-add' and '-remove' are ignored");
            }
            // For example, -replicaid r1 -remove r2 registers r1 and removes nothing.
            replicaToAdd = replicaId;
            replicaToRemove = null;
        }
        // The iterator is raw, so each element is cast to String.
        Iterator existingReplicas = federation.getReplicators();
        boolean removeReplicaExists = false;
        boolean addReplicaExists = false;
        if (listReplicas && !existingReplicas.hasNext()) {
            System.out.println("no replicators to list");
        }
        while (existingReplicas.hasNext()) {
            String replicaIdentifier = (String)existingReplicas.next();
            // equals is called on the stored id, so a null target simply compares false.
            if (replicaIdentifier.equals(replicaToAdd)) {
                addReplicaExists = true;
            }
            if (replicaIdentifier.equals(replicaToRemove)) {
                removeReplicaExists = true;
            }
            if (listReplicas) {
                System.out.println("replicaId: '" + replicaIdentifier + "'");
            }
        }

        if (listReplicas) {
            return;
        }
        // An id that already exists is reported and skipped instead of raising an error, and the
        // same goes for removing an id that is absent.
        if (replicaToAdd != null) {
            if (addReplicaExists) {
                System.out.println("replicaId: '" + replicaToAdd + "' already exists, skipped");
            } else {
                federation.registerReplicator(replicaToAdd);
                System.out.println("replicaId: '" + replicaToAdd + "' added");
            }
        }
        if (replicaToRemove != null) {
            if (!removeReplicaExists) {
                System.out.println("replicaId: '" + replicaToRemove + "' not exists, skipped");
            } else {
                federation.unregisterReplicator(replicaToRemove);
                System.out.println("replicaId: '" + replicaToRemove + "' removed");
            }
        }
        // This runs after the add step, and it runs even when no id was added or removed.
        String siteBootstrapLocation = getStringArgument("replicabootstrappath");
        if (siteBootstrapLocation != null) {
            System.out.println("Creating replica at: " + siteBootstrapLocation);

            federation.replicateFully(siteBootstrapLocation, null);
            System.out.println("Replica successfully created");
        }
    }
}
