/*
 * Base class for stored nodes that own a namebase and an index store, and the place where DOM name
 * and namespace rules are checked. Option bits in getOptions drive the namebase: a node locked to
 * its parent (bit 0x01) shares its owner library's namebase, and any other node creates its own.
 * Set-up, unlocking and dispose all depend on this: initialize picks the namebase,
 * unlockFromParent swaps a shared one for a private one, and dispose resets the namebase only when
 * the node owns it. Changes to the tree reach TreeModifier through insertNode, but only for nodes
 * inside this container.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class ContainerNode extends LibraryChildNode {
  public ContainerNode(Page page, int slot) {
    super(page, slot);
  }

  public static ContainerNode loadNode(Page page, int slot) {
    // The cast throws ClassCastException when the slot holds a node that is not a container.
    return (ContainerNode) forSlot(page, slot);
  }

  public AbstractSegment getLockedRoot() {
    return getSegmentOfPage();
  }

  public final DocumentTypeImpl createDocType(String qualifiedName) {
    return createDocumentType(qualifiedName, null, null);
  }

  public DocumentTypeImpl createDocumentType(String qualifiedName,
                                             String publicId, String systemId) {
    // The name is checked before anything is created, so an invalid name throws and no document
    // type is made.
    checkQualifiedName(qualifiedName, true);
    DocumentTypeImpl docType = DocumentTypeImpl.create(this, qualifiedName, publicId, systemId);
    return docType;
  }

  public static final void checkTagName(String name, boolean version10) {
    if (!XmlNameChecks.isValidName(name, version10)) {
      throw new DomErrorException(DOMException.INVALID_CHARACTER_ERR,
                                  "invalid character in tagname: " + name);
    }
  }

  public static final void checkNamespace(String namespaceURI,
                                          String qualifiedName,
                                          boolean attribute) {
    final String prefix = MinetraSchemaNode.extractPrefix(qualifiedName);
    boolean mustBeXmlnsNamespace;
    // Without a prefix, only an attribute named exactly "xmlns" must be in the xmlns namespace.
    // With a prefix, a namespace URI is required, and the prefix "xml" may only map to the XML
    // namespace.
    if (prefix == null) {
      mustBeXmlnsNamespace = attribute && "xmlns".equals(qualifiedName);
    }
    else {
      if (namespaceURI == null) {
        throw new DomErrorException(DOMException.NAMESPACE_ERR,
                                    "Missing namespaceURI for prefix: " + prefix);
      }
      if (prefix.equals("xml") && !"http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
        throw new DomErrorException(DOMException.NAMESPACE_ERR,
                                    "namespace error for prefix xml");
      }
      mustBeXmlnsNamespace = "xmlns".equals(prefix);
    }
    boolean isXmlnsNamespace = "http://www.w3.org/2000/xmlns/".equals(namespaceURI);
    // The check fails in both directions. An element "a" in the xmlns namespace throws, and so
    // does an attribute "xmlns" with a null namespace.
    if (mustBeXmlnsNamespace != isXmlnsNamespace) {
      throw new DomErrorException(DOMException.NAMESPACE_ERR,
                                  "namespace error for prefix xmlns");
    }
  }

  public static final void checkQualifiedName(String qualifiedName,
                                              boolean version10) {
    if (!XmlNameChecks.isValidQName(qualifiedName, version10)) {
      // A name with only legal characters that still fails as a QName is reported as a namespace
      // error. Anything else is reported as a character error.
      if (!XmlNameChecks.isValidName(qualifiedName, version10)) {
        throw new DomErrorException(DOMException.INVALID_CHARACTER_ERR,
                                    "invalid character in qualified name: " + qualifiedName);
      }
      else {
        throw new DomErrorException(DOMException.NAMESPACE_ERR,
                                    "Malformed qualified name: " + qualifiedName);
      }
    }
  }

  public abstract void setNamebase(NameBase val);

  public void initNamebase(StoredLibrary ownerLibrary, boolean temporary) {
    // An external-subset schema document with no owner library gets no namebase at all.
    if (this instanceof SchemaDocument &&
        ( (SchemaDocument) this).isExternalSubset() && ownerLibrary == null) {
      return;
    }
    NameBase namebase;
    if (ownerLibrary == null || !locksWithParent()) {
      // option bit 0x40: concurrent namebase
      boolean concurrent = !temporary && ownerLibrary != null &&
          (getOptions() & 0x40) != 0;
      namebase = NameBase.create(this, concurrent, temporary);
    }
    else {
      // A node locked to its parent uses the library's namebase, so codes are shared between them.
      namebase = ownerLibrary.namebase();
    }
    setNamebase(namebase);
  }

  /** Gives a new document or library its namebase; option bit 8 marks a temporary one. */
  public void initialize() {
    initNamebase(getOwnerLibrary(), (getOptions() & 8) != 0);
  }

  public void releaseIndexList() {
    IndexList list = indexListIfAny();
    if (list != null) {
      // Nothing happens when no index store exists, because indexListIfAny then returns null.
      list.removeAllIndexes();
    }
  }

  @Override
  public void dispose() {
    releaseIndexList();
    // A node locked to its parent shares the library's namebase, so resetting it here would clear
    // the library's codes as well.
    if (!locksWithParent()) {
      namebase().reset();
    }
    super.dispose();
  }

  public String getDisplayName() {
    final String name = getName();
    // A null name becomes the empty string, so callers never get null.
    return name == null ? "" : name;
  }

  public IterableIterator< ? extends MinetraLocationIf> executeFullPathXPointerQuery(String query) {
    return XPointerResolver.resolveXPointer(this, query);
  }

  public abstract IndexListEntry getIndexStore();

  public abstract void setIndexStore(IndexListEntry rbTree);

  @Override
  public final IndexList getIndexList() {
    // This always returns a new wrapper, even when there is no index store. Use indexListIfAny to
    // learn whether indexes exist.
    return new IndexList(this);
  }

  public final MinetraIndexAdderIf getIndexAdder() {
    return new IndexAdder(this);
  }

  public final IndexList indexListIfAny() {
    if (getIndexStore() == null) {
      return null;
    }
    return new IndexList(this);
  }

  /**
   * No indexes are registered at this level.
   */
  public void addIndex(MinetraIndexIf index) {
  }

  public final ContainerNode getContainer() {
    return this;
  }

  public final void insertNode(PersistentNode top, boolean add) {
    boolean attribute = top.getNodeType() == Node.ATTRIBUTE_NODE;
    PersistentNode node = attribute ? ( (AttributeNode) top).getOwnerElement() : top;
    // The loop walks up from the node, or from an attribute's owner element, until it reaches this
    // container. If it reaches null first, the node is outside this container and nothing changes.
    for (/* empty */; !this.equals(node); node = node.getParent()) {
      if (node == null) {
        return;
      }
    }
    Document topdoc;
    // The owning document is marked as changed before the modification is applied.
    if ( (topdoc = top.getDocument()) != null) {
      ( (DocumentNode) topdoc).onChanged();
    }
    TreeModifier.applyToNode(this, top, add);
  }

  public abstract NameBase getNamebase();

  public final NameBase namebase() {
    return getNamebase();
  }

  public void unlockFromParent(boolean concurrentNamebase) {
    final int oldOptions = getOptions();
    // option bit 0x01: locked to parent
    if ( (oldOptions & 0x01) == 0) {
      return;
    }
    // Bits 0x01 and 0x40 are cleared, and 0x40 is set again only if a concurrent namebase is
    // wanted. For example, 0x49 with concurrentNamebase false becomes 0x08.
    final int newOptions = oldOptions & ~0x41 |
        (concurrentNamebase ? 0x40 : 0);
    // The page stays locked while the options are written and the namebase is swapped, so the two
    // changes are made together.
    lockPage();
    setOptions(newOptions);
    NameBase oldNamebase = namebase();
    NameBase newNamebase = NameBase.create(this, concurrentNamebase, false);
    setNamebase(newNamebase);
    // The new namebase is checked against the old one's codes before the page is unlocked.
    newNamebase.checkCodesMatch(oldNamebase);
    unlockPage();
  }

  public abstract void setOptions(int val);

}
