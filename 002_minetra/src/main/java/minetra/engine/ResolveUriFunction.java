/*
 * Resolves a URI string against a base URI, which comes from the second argument or, when there is
 * none, from the static context's base URI. An absolute first argument is returned unchanged.
 * Otherwise the base is forced to end in '/', checked, resolved with java.net.URI, and every %20
 * in the result is turned back into a space before it is wrapped as an AnyUriValue.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.net.URI;
import java.net.URISyntaxException;

public class ResolveUriFunction extends FunctionBase {

    @Override
    public boolean checkNargs(int nargs) {
        return (nargs == 1 || nargs == 2);
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info,
            QueryContext context,
            XQueryValue[] args) {
        String s1 = args[0].asString();
        URI uri1 = null;
        try {
            uri1 = new URI(s1);
        } catch (URISyntaxException e) {
            throw new MinetraXQueryTypeException(info,"FORG0002","Invalid first argument to resolve-uri: "+e.getMessage());
        }
        if (uri1.isAbsolute()) {
            // Returns the argument's own value rather than a re-parsed URI.
            return args[0].getAnyUriValue();
        }

        String s2 = null;
        URI uri2 = null;
        if (args.length == 2) {
            s2 = args[1].asString();
        }
        else {
            s2 = context.getBaseContext().getBaseURI();
            if (s2 == null) {
                throw new MinetraXQueryTypeException(info,"FONS0005","Base uri undefined in the static context");
            }
        }
        if (!s2.endsWith("/")) {
            // if not ending with a '/', the URI will resolve the base as if it is a file,
            //  not as a path
            s2 = s2+"/";
        }
        try {
            uri2 = new URI(s2);
        } catch (URISyntaxException e) {
            throw new MinetraXQueryTypeException(info,"FORG0002","Invalid second argument to resolve-uri: "+e.getMessage());
        }
        // A relative base is only accepted when it is a path starting with '/', such as '/etc/bar'
        if (!uri2.isAbsolute() && !s2.startsWith("/")) {
            // A relative base is accepted only when it starts with '/'.
            throw new MinetraXQueryTypeException(info,"FORG0002","Relative URI base argument to resolve-uri");
        }

        URI result = uri2.resolve(uri1);

        String s3 = result.toString();

        StringBuilder sb = new StringBuilder();

        int i=0;
        while (i<s3.length()) {
            // Turn escaped spaces (%20) back into ' '
            if (((i<(s3.length()-2)) && (s3.charAt(i)=='%') && (s3.charAt(i+1)=='2') && (s3.charAt(i+2)=='0'))) {
                sb.append(' ');
                i=i+3;
            }
            else {
                sb.append(s3.charAt(i++));
            }
        }

        return new AnyUriValue(sb.toString());
    }

    @Override
    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 331, (short) 3);
    }

    /**
     * One entry for each of the two arguments; getTypes returns the same array whatever the argc.
     */
    static private final SequenceType[] signature = new SequenceType[] {
        SequenceType.ofAtomicType((short) 318, (short) 3),
        SequenceType.ofAtomicType((short) 318)
    } ;

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
