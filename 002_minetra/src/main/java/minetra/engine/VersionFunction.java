/*
 * Base for result sequences that look up a version by a key for nodes drawn from a source
 * expression. The constructor evaluates both expressions once and fixes the key from the version
 * expression's first value. findVersion then pulls source items until a versioned library child's
 * version space yields a match.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

public abstract class VersionFunction extends ResultSequence {
    private Expression expr;
    private Expression versionExpr;
    private ResultSequence sourceIter;
    private ResultSequence versionIter;
    private String versionKey;
    public final SourceInfo info;

    public VersionFunction(QueryContext ctx, Expression expr, Expression versionExpr, SourceInfo info) {
        super(info, ctx);
        this.expr = expr;
        this.versionExpr = versionExpr;
        this.info = info;
        this.sourceIter = this.expr.createResult(ctx, true);
        this.versionIter = this.versionExpr.createResult(ctx, true);
        XQueryValue xdm = this.versionIter.getValue();
        // An empty version expression raises XPTY0004 here, before any source item is read.
        if (xdm == null) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "no version id in minetra:version call");
        } else {
            this.versionKey = xdm.asString();
        }
    }

    public MinetraVersionIf findVersion() {
        while(true) {
            XQueryValue xdm = this.sourceIter.getNext();
            if (xdm == null) {
                return null;
            }

            // Non-nodes, nodes that are not library children and children without a version are
            // skipped. The loop ends only on a match or when the source is exhausted.
            if (xdm.isNode() && xdm.asPersistentNode() instanceof MinetraLibraryChildIf) {
                MinetraLibraryChildIf node = (MinetraLibraryChildIf)xdm.asPersistentNode();
                if (node.getMinetraVersion() != null) {
                    MinetraVersionSpaceIf versionSpace = node.getMinetraVersion().getVersionSpace();
                    // A label match wins, and the key is tried as a version id only when no label
                    // matches.
                    MinetraVersionIf version = versionSpace.getVersionByLabel(this.versionKey);
                    if (version == null) {
                        version = versionSpace.getVersionById(this.versionKey);
                    }

                    if (version != null) {
                        return version;
                    }
                }
            }
        }
    }

    /**
     * Returns the same iterator that findVersion consumes, so reading from it also advances the
     * search.
     */
    public ResultSequence getSource() {
        return this.sourceIter;
    }
}
