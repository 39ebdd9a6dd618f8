package minetra.engine;

public 
class LabelCursor extends NodeLabelRecord
{
    public LabelCursor(Page page, int slot) {
        super(page, slot);
    }

    public LabelCursor bindTo(LibraryChildNode doc) {
	// Binds to the document using this cursor's own label.
	return create(doc, getLabel());
    }
}
