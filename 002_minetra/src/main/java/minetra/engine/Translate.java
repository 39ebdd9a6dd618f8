/*
 * Evaluates the XPath translate function over three sub-expressions. Each one gets the same
 * context before it is evaluated, and their string values are fed to translateChars.
 */
package minetra.engine;

public class Translate extends ContextualExpression {

    public Translate(ContextualExpression Expression,
            ContextualExpression from,
            ContextualExpression to) throws XPathException {
        source = Expression;
        fromChars = from;
        toChars = to;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        // The sub-expressions carry no context of their own, so they must be given this node's
        // context before evaluateInternal.
        source.setContext(context, contextNode, position, nodeSet, rootNode);
        fromChars.setContext(context, contextNode, position, nodeSet, rootNode);
        toChars.setContext(context, contextNode, position, nodeSet, rootNode);

        AbstractValue result1 = source.evaluateInternal();
        AbstractValue result2 = fromChars.evaluateInternal();
        AbstractValue result3 = toChars.evaluateInternal();

        String string1 = result1.getStringValue();
        String string2 = result2.getStringValue();
        String string3 = result3.getStringValue();

        return new XPathString(translateChars(string1,string2,string3));
    }

    // Each char of sourceChars that occurs in fromChars is replaced by the char at the same
    // index in toChars, or dropped when toChars is shorter; other chars are copied unchanged.
    private String translateChars(String sourceChars, String fromChars, String toChars) {
        int len1 = sourceChars.length();
        int len2 = fromChars.length();
        int len3 = toChars.length();

        // The output is never longer than the source, because each char maps to at most one char,
        // so len1 is enough.
        char[] resultArray = new char[len1];
        int resultCounter = 0;

        for(int i = 0; i < len1; i++){
            char c = sourceChars.charAt(i);
            boolean found = false;

            for(int j = 0; j < len2; j++){
                char c_original = fromChars.charAt(j);

                if(c == c_original){
                    found = true;
                    if(j < len3){
                        resultArray[resultCounter] = toChars.charAt(j);
                        resultCounter++;
                    }
                    // The first match wins: with fromChars "aa" and toChars "xy", each a becomes
                    // x.
                    break;
                }
            }
            if(!found){
                resultArray[resultCounter] = c;
                resultCounter++;
            }
        }
        // Example: translate("bar","abc","ABC") gives BAr, and translate("--aaa--","abc-","ABC")
        // gives AAA because '-' has no counterpart in toChars.
        if(resultCounter > 0){
            return new String(resultArray,0, resultCounter);
        }
        else{
            return "";
        }
    }

    public ContextualExpression source;
    public ContextualExpression fromChars;
    public ContextualExpression toChars;
}
