/*
 * Evaluates the XPath lang() test by comparing the argument's string value with the xml:lang of
 * the nearest context node or ancestor that has one, and returns a BooleanValue.
 */
package minetra.engine;

import org.w3c.dom.NamedNodeMap;

/**
 * Implements the lang() function of XPath.
 *
 */
public class LangFunction extends ContextualExpression {

    private ContextualExpression expression;


    public LangFunction(ContextualExpression arg) throws XPathException {
        expression = arg;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        PathNode node = contextNode;
        boolean matched = false;

        // The argument is evaluated in this call's context, so a path argument resolves relative
        // to the current node.
        expression.setContext(context, contextNode, position, nodeSet, rootNode);
        AbstractValue result = expression.evaluateInternal();

        String lang = result.getStringValue();
        // An empty language string never matches.
        if (lang.length() == 0)
            return new BooleanValue(false);

        while (node != null) {
            NamedNodeMap map = node.getAttributes();
            if (map != null) {
                for (int i = 0; i < map.getLength(); i++) {
                    AttributeNode attr = (AttributeNode) map.item(i);
                    if (attr.getName().equals("xml:lang")) {
                        String value = attr.getValue();

                        // Case-insensitive match on the whole value, or, when the value is longer,
                        // on its part before the first hyphen; e.g. lang "en" and value "EN-us"
                        // finds '-' at 2 and compares "EN".
                        if (lang.compareToIgnoreCase(value) == 0)
                            return new BooleanValue(true);
                        else if (value.length() > lang.length()) {
                            int index = value.indexOf('-');
                            // index > 0 rejects a leading hyphen, which would leave an empty
                            // prefix.
                            if (index > 0) {
                                String test = value.substring(0, index);
                                if (lang.compareToIgnoreCase(test) == 0)
                                    return new BooleanValue(true);
                            }
                        }
                        return new BooleanValue(false);
                    }
                }
            }
            // The nearest xml:lang decides the result; an element without one lets the
            // walk go on up the ancestors until a null is returned.
            node = node.getAxisParent(rootNode);
        }

        return new BooleanValue(false);
    }
}
