/*
 * Hashes a persistent node by feeding a digest its node type byte, then type-specific content
 * (qualified name and sorted attributes, text value, processing-instruction target and data, or
 * doctype identifiers and internal subset), and, when deep is set, the digest of each child in
 * document order. Digest objects are pooled on a stack: getMessageDigest pops or creates one, and
 * computeHash pushes it back after producing its result, so each level of recursion holds its own
 * instance while nested calls run.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Computes an MD5 hash of a PersistentNode, so that two nodes can be compared by
 * their hashes.
 */
public final 
class DigestHasher
{
    /**
     * Digests are reused rather than created per node; a recursion n levels deep needs at most n
     * instances alive at the same time.
     */
    private final Stack<MessageDigest> digestStack = new Stack<MessageDigest>();

    public boolean hashesEqual(PersistentNode o1, PersistentNode o2) {
        // Shallow hashes, so children are ignored except where a node type drills down on its own
        // (entity references, doctype internal subset).
        return Arrays.equals(computeHash(o1, false), computeHash(o2, false));
    }

    public byte[] computeHash(PersistentNode node, boolean deep) {
        MessageDigest md = getMessageDigest();
        // The type byte comes first, so a text node and a comment with the same value give
        // different hashes.
        md.update((byte)node.getNodeType());
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                md.update(getBytes(qualifiedName(node)));
                ElementNode element = (ElementNode)node;
                hashAttributes(md, element);
                break;

            case Node.CDATA_SECTION_NODE:
            case Node.TEXT_NODE:
            case Node.COMMENT_NODE:
                md.update(getBytes(node.getNodeValue()));
                break;

            case Node.ENTITY_REFERENCE_NODE:
                // Just drill down
                for (PersistentNode child = node.getFirstChild();
                     child != null;
                     child = child.getNextSibling()) {
                    // The children's digests are fed in, so an entity reference compares by its
                    // content.
                    md.update(computeHash(child, true));
                }
                break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                md.update(getBytes(node.getNodeName()));
                md.update(getBytes(node.getNodeValue()));
                break;

            case Node.DOCUMENT_TYPE_NODE:
                DocumentTypeImpl doctype = (DocumentTypeImpl)node;
                md.update(getBytes(doctype.getNodeName()));
                String publicId = doctype.getPublicId();
                if (publicId != null) {
                    md.update(getBytes(publicId));
                }
                String systemId = doctype.getSystemId();
                if (systemId != null) {
                    md.update(getBytes(systemId));
                }
                SchemaDocument dtd = doctype.getIntSubsetSchemaDoc();
                if (dtd != null) {
                    // The internal subset is hashed deep, so declarations inside it affect the
                    // doctype's hash.
                    md.update(computeHash(dtd, true));
                }
                break;
        }
        if (deep) {
            for (PersistentNode child = node.getFirstChild();
                 child != null;
                 child = child.getNextSibling()) {
                // Each child contributes its own finished digest, not its raw content, so child
                // order and every descendant affect the parent's hash.
                md.update(computeHash(child, true));
            }
        }
        // digest() also resets the instance, so it can go straight back onto the pool.
        byte[] digest = md.digest();
        digestStack.push(md);
        return digest;
    }

    private MessageDigest getMessageDigest() {
        if (digestStack.isEmpty()) {
            try {
                // Reached on the first call, or when every pooled digest is held by an outer
                // recursion frame.
                return MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException nsae) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, nsae);
            }
        } else {
            MessageDigest md = digestStack.pop();
            // Reset clears any input left over from an earlier use before the digest is handed out
            // again.
            md.reset();
            return md;
        }
    }

    private static byte[] getBytes(String s) {
        try {
            // UTF-16BE encodes every char as two bytes with no byte-order mark, so equal strings
            // always give equal bytes.
            return s.getBytes("UTF-16BE");
        } catch (UnsupportedEncodingException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
    }

    private static String qualifiedName(Node node) {
        String nodeName = node.getNodeName();
        String namespaceURI = node.getNamespaceURI();
        if (namespaceURI == null) {
            return nodeName;
        } else {
            // The prefix is left out, so x:item and y:item bound to the same namespace URI both
            // hash as "uri/item"; nodes without a namespace use their full node name.
            return namespaceURI + "/" + node.getLocalName();
        }
    }

    private static final class Attribute {
        public final String expandedName;
        public final String value;

        public Attribute(String expandedName, String value) {
            this.expandedName = expandedName;
            this.value = value;
        }
    }

    private void hashAttributes(MessageDigest md, ElementNode element) {
        ArrayList<Attribute> attributes = new ArrayList<Attribute>();
        for (AttributeNode attr = element.getFirstAttribute();
             attr != null;
             attr = attr.getNextAttribute()) {

            Attribute attribute =
                new Attribute(qualifiedName(attr),
                              attr.getValue());
            attributes.add(attribute);
        }
        // Sorting by expanded name makes the hash independent of attribute order, e.g. a="1" b="2"
        // and b="2" a="1" hash the same.
        Collections.sort(attributes, new Comparator<Attribute>() {
            public int compare(Attribute o1, Attribute o2) {
                return o1.expandedName.compareTo(o2.expandedName);
            }
        });
        for (Attribute attribute : attributes) {
            md.update(getBytes(attribute.expandedName));
            md.update(getBytes(attribute.value));
        }
    }
}
