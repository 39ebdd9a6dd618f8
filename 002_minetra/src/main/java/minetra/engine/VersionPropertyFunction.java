/*
 * Defines a three-argument query function that returns a version property as a string: the
 * creator's name, the date, or the name of the user who has the version checked out. The property
 * name is evaluated and validated once, when the result is built. Each getNext call then reads
 * that property from the version found by VersionFunction.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.text.SimpleDateFormat;

public class VersionPropertyFunction implements FunctionDefinition {

    public ResultSequence createResult(SourceInfo info, QueryContext context, boolean ordered, Expression[] args) {
        ResultSequence res = new MinetraVersionAttributeResult(info, context, args);
        return res;
    }

    /**
     * Exactly three arguments are accepted.
     */
    public boolean checkNargs(int argc) { return argc == 3; }

    private static class MinetraVersionAttributeResult extends VersionFunction {

        private Expression attributeExpr;
        private ResultSequence attributeSeq; 
        private String propertyName;

        public MinetraVersionAttributeResult(SourceInfo info, QueryContext context, Expression[] args) 
        {
            super(context, args[0], args[1], info);
            this.attributeExpr = args[2];
            // The third argument is evaluated once here, so its first value fixes the property for
            // the whole result; a missing value raises XPTY0004.
            this.attributeSeq = attributeExpr.createResult(context, true);
            XQueryValue value = attributeSeq.getValue();
            if (value == null) throw new MinetraXQueryErrorException(info, "XPTY0004","no version attribute in minetra:version-property call"); 
            // asString may give null, which the next check rejects with the same error code as an
            // unknown name.
            this.propertyName = value.asString();

            if (propertyName == null || ((!propertyName.equals("creator")) 
                    && (!propertyName.equals("date")) && (!propertyName.equals("checked-out-by")))) {
                    throw new MinetraXQueryErrorException(info, "XPTY0004","version property should be creator or date or checked-out-by"); 
            }
        }
       
        @Override
        public XQueryValue getNext() {

            MinetraVersionIf version = findVersion();
            if (null == version) return null;

            if (propertyName.equals("creator")) {
                return new StringValue(version.getCreator().getName());
            } 
            else if (propertyName.equals("date")) {
                // Formats to minute precision in the JVM's default time zone, creating a new
                // formatter on each call.
                return new StringValue(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(version.getDate()));
            } 
            else if (propertyName.equals("checked-out-by")) {

                // Keeps calling findVersion until a version reports a checked-out-by user and
                // returns that user's name, or returns null once versions run out, so skipped
                // versions produce no output.
                for (; version != null; version = findVersion())
                {
                    if (version.getCheckedOutBy() != null) {
                        return new StringValue(version.getCheckedOutBy().getName());
                    }
                }
                return null;
            } 
            else {
                throw new MinetraXQueryErrorException(info, "XPTY0004","version property should be creator or date or checked-out-by");
            }
        }

        @Override
        public int getProperties() { return 0; }        
    }    
   
    public SequenceType getType() { return SequenceType.ofAtomicType((short) 318, (short) 1); }
    public boolean isUpdating() { return false; }
    }
