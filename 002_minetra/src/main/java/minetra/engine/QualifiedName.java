/*
 * Holds a prefix and a local part and derives a qualified name from the local part alone. Once a
 * non-empty namespace URI is set, the qualified name becomes that URI, a slash and the local part.
 */
package minetra.engine;

public class QualifiedName {
    private String prefix;
    private String localPart;
    private String qualifiedName;
    private String namespaceUri;

    public QualifiedName(final String prefix, final String localPart) {
        this.prefix = prefix;
        this.localPart = localPart;
        qualifiedName = this.localPart;
        namespaceUri = null;
    }

    public String getPrefix() {
        if (prefix == null)
            return "";
        else
            return prefix;
    }

    public String getLocalPart() {
        if (localPart == null)
            return "";
        else
            return localPart;
    }

    public String getQualifiedName() {
        if (qualifiedName == null)
            return "";
        else
            return qualifiedName;
    }

    /**
     * A null URI is stored as empty. For example, URI "urn:x" with local part "a" gives "urn:x/a",
     * while an empty URI leaves just "a".
     */
    public void setNamespaceUri(final String namespaceUri) {
        if (namespaceUri == null)
            this.namespaceUri = "";
        else
            this.namespaceUri = namespaceUri;
        if (!this.namespaceUri.equals(""))
            qualifiedName = this.namespaceUri + "/" + localPart;
        else
            qualifiedName = localPart;
    }

    /**
     * Unlike the other getters, this returns null rather than an empty string until
     * setNamespaceUri is called.
     */
    public String getNamespaceUri() {
        if (namespaceUri == null)
            return null;
        else
            return namespaceUri;
    }
}
