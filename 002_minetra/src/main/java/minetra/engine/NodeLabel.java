/*
 * Label stored in a page slot; bindTo creates one carrying this label for another document.
 */
package minetra.engine;

public 
class NodeLabel extends NodeLabelRecord
{
    public NodeLabel(Page page, int slot) {
        super(page, slot);
    }

    public NodeLabel bindTo(LibraryChildNode doc) {
	return create(doc, getLabel());
    }
}
