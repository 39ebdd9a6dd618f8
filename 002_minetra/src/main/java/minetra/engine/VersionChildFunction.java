/*
 * Defines a two-argument query function whose result yields the library child node of each version
 * that VersionFunction finds from its two arguments.
 */
package minetra.engine;

import com.minetra.versioning.interfaces.MinetraVersionIf;

public class VersionChildFunction implements FunctionDefinition {

    public ResultSequence createResult(SourceInfo info, QueryContext context, boolean ordered, Expression[] args) {
        ResultSequence res = new MinetraVersionResult(info, context, args);
        return res;
    }

    /**
     * The query must pass exactly two arguments, which become args[0] and args[1] in the result.
     */
    public boolean checkNargs(int argc) { return argc == 2; }

    private static class MinetraVersionResult extends VersionFunction {

        public MinetraVersionResult(SourceInfo info, QueryContext context, Expression[] args) {
            super(context, args[0], args[1], info);
        }

        @Override
        public XQueryValue getNext() {
            MinetraVersionIf version = findVersion();
            if (null == version) return null;
            // A null from findVersion ends the sequence; otherwise the version is returned as a
            // LibraryChildNode.
            return (LibraryChildNode) version.getAsLibraryChild();
        }

        @Override
        public int getProperties() {
            // property flags: ordered input keeps its order
            if ((getSource().getProperties() & 8) == 8)
                return 15;
            else
                return 4;
        }
    }    
   
    public SequenceType getType() { return SequenceType.ofNodeType((short) 9, (short) 1); }
    public boolean isUpdating() { return false; }
    }
