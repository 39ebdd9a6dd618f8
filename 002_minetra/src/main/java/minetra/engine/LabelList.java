/*
 * Keeps NodeLabel entries as a singly linked list whose head lives in the LibraryContainer;
 * addLabel prepends a new ChainedNode, and releaseElement unlinks a label and then deletes it.
 */
package minetra.engine;

public final class LabelList extends LinkedNodeList<NodeLabel> {
  private final LibraryContainer labelContainer;

  public LabelList(LibraryContainer container) {
    labelContainer = container;
  }

  public void addLabel(NodeLabel label) {
    ChainedNode vlnode = ChainedNode.create(labelContainer.getHeadLibraryChild(), label);
    prepend(vlnode);
  }

  public PageEntry<NodeLabel> getHead() {
    return labelContainer.getLibrary();
  }

  public void setHead(PageEntry node) {
    labelContainer.setLibrary((ChainedNode)node);
  }

  public void releaseElement(NodeLabel o) {
    if (unlinkElement(o)) {
      o.deleteObject();
    }
  }
}
