/*
 * Records and replays putting a node back as the first child of its parent. create stores the
 * parent's path and the node; execute imports that node into a target document and inserts it
 * before the parent's current first child; forOwner rebuilds the same record against another
 * document.
 */
package minetra.engine;

public class InsertAppendOperation extends InsertAppendOperationRecord{

	public InsertAppendOperation(Page page, int slot) {
		super(page, slot);
	}

	public static InsertAppendOperation create(DocumentNode doc, PersistentNode node){
		// 3 is the operation kind code; the string payload is the path of the parent the node is
		// put back into as first child.
		InsertAppendOperation ia = createStringNode(doc, 3, pathOf(node.getParentNode()));
		ia.setReferenceValue(node);
		return ia;
	}
	
	@Override
	public void execute(DocumentNode document) {
		// The stored node is imported first, so the inserted node belongs to the target document,
		// and the parent is then found again by its stored path.
		PersistentNode newChild = importNode(document, getNode());
		PersistentNode selectedNode = selectPath(getStringValue(), document);
		PersistentNode firstChild = selectedNode.getFirstChild();
		selectedNode.insertNodeBefore(newChild, firstChild);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("\n******** InsertAppend EditOperation **********");
		result.append("\nNode to be appended         : "+getNode());
		result.append("\nAs first child of this node : "+getStringValue());
		result.append("\n**********************************************");
		return result.toString();
	}

	@Override
	public NodeOperation forOwner(DocumentNode document){
		// The kind code and path stay the same, while the node is imported into the given document
		// and made writable so the new record holds an editable copy.
		InsertAppendOperation op = InsertAppendOperationRecord.createStringNode(document, 3, getStringValue());
		PersistentNode copy = document.importNode(getNode());
		copy.makeWritable();
		op.setReferenceValue(copy);
		return op; 
	}

}
