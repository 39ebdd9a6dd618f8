package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

public class ErrorFunction extends TypedFunction {
    private static final SequenceType[] ARG1_TYPES = {
        SequenceType.ofAtomicType((short) 332), // QName
    };

    private static final SequenceType[] ARG_TYPES = {
        SequenceType.ofAtomicType((short) 332, (short) 3), // QName
        SequenceType.ATOMIC_ONE, // description
        SequenceType.ITEM_STAR, // error obj
    };

    public boolean checkNargs(int nargs) {
        return (nargs == 0) || (nargs == 1) || (nargs == 2) || (nargs == 3);
    }

    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        // One argument uses the single-QName signature; every other count, zero included, uses the
        // three-entry list.
        return argc == 1 ? ARG1_TYPES : ARG_TYPES;
    }

    @Override
    public ResultSequence callTyped(SourceInfo info, QueryContext ctx, boolean subExpr, ResultSequence[] args) {
        QNameValue qn = null;
        // Default code, used when no QName is given or the QName argument is empty.
        String errName = "FOER0000";
        String desc = null;
        StringBuilder msgBuilder = new StringBuilder();
        if (args.length > 0) {
            qn = (QNameValue) args[0].getValue();
            if (qn != null) {
                // Codes in the standard error namespace keep only the local name. Others become
                // uri#local, so urn:x with local name E1 gives urn:x#E1.
                if ("http://www.w3.org/2005/xqt-errors".equals(qn.getURI())) {
                    errName = qn.getLocalName();
                } else {
                    errName = qn.getURI() + "#" + qn.getLocalName();
                }
            }
            if (args.length > 1) {
                desc = args[1].getValue().asString();
            }
            // The message reads "QName - description - supplied values (v1,v2)". Without a
            // description, the text "no description supplied" takes its place.
            if (qn != null) {
                msgBuilder.append(qn);
                msgBuilder.append(" - ");
            }
            if (desc != null) {
                msgBuilder.append(desc);
            } else {
                msgBuilder.append("no description supplied");
            }

            if (args.length > 2) {
                msgBuilder.append(" - supplied values (");
                ResultSequence valRes = args[2];
                // Values are joined with commas and no spaces; an empty third argument gives "()".
                XQueryValue val = valRes.getNext();
                if (val != null) {
                    msgBuilder.append(val.toString());
                    for (val = valRes.getNext(); val != null; val = valRes.getNext()) {
                        msgBuilder.append(",");
                        msgBuilder.append(val.toString());
                    }
                }
                msgBuilder.append(")");
            }
        }
        // With no arguments the message is empty and the code stays FOER0000.
        throw new MinetraXQueryErrorException(info, errName, msgBuilder.toString());
    }

}
