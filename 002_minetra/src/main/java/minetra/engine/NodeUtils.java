/*
 * Holds static helpers for ancestry checks and for stripping quotes from literals.
 */
package minetra.engine;

public final class NodeUtils {

    private NodeUtils() {
    }

    /**
     * Walks upward from referenceNode, passing documents to their library and attribute and
     * namespace nodes to their element; a node counts as within itself.
     */
    public static boolean isWithin(PersistentNode absoluteRoot, PersistentNode referenceNode) {
        while (referenceNode != null) {
            if (referenceNode.equals(absoluteRoot))
                return true;
            short type = referenceNode.getNodeType();
            if (type == 9) { // document
                referenceNode = ((DocumentNode)referenceNode).getOwnerLibrary();
            } else if (type == 2) { // attribute
                referenceNode = ((AttributeNode) referenceNode).getOwnerElement();
            } else if (type == 202) { // namespace
                referenceNode = ((NamespaceNode) referenceNode).getParentElement();
            } else {
                referenceNode = referenceNode.getParentNode();
            }
        }
        return false;
    }

    /**
     * Drops the first and last characters whatever they are, so "'ab'" gives "ab" and a literal of
     * two or fewer characters gives an empty string.
     */
    public static String stripQuotes(String literal) {
        if (literal.length() <= 2)
            return "";
        return literal.substring(1, literal.length() - 1);
    }
}
