package minetra.engine;

import java.io.IOException;

/**
 * The contents of an entry in the checkedOut list of a branch. An entry describes the checkout of a library child,
 * either given by a key or by a node.
 */
public final class BranchData extends ObjectRecord {
	/**
	 * Cast a page slot to a BranchData.
	 */
	public BranchData(Page page, int slot) {
		super(page, slot);
	}
	/**
	 * Create a new branch data entry for checking out a library child given by a versionable key.
	 */
	public static BranchData createByKey(LibraryChildNode owner, long id, String key, BranchData firstCheckoutData) {
		// The record type tells key checkouts from node checkouts; copyFor carries it over through
		// getType.
		BranchData data = create(owner, 2, id, key, currentUserId(owner), timestamp());
		// The new entry points to the previous first entry, so the newest checkout comes first in
		// the chain.
		data.setNextCheckout(firstCheckoutData);
		return data;
	}
	/**
	 * Create a new branch data entry for checking out a node.
	 */
	public static BranchData createByNode(LibraryChildNode owner, long id, PersistentNode node, BranchData firstCheckoutData) {
		// There is no key; the checked-out node is held through the next link instead.
		BranchData data = create(owner, 1, id, null, currentUserId(owner), timestamp());
		data.setNextLink(node);
		data.setNextCheckout(firstCheckoutData);
		return data;
	}
	private static int currentUserId(LibraryChildNode owner) {
		return owner.getSession().getUserId();
	}
	private static long timestamp() {
		return System.currentTimeMillis();
	}
	@Override
	public void writeExtra(Serializer serializer) throws IOException {
		PersistentNode node = getNextLink();
		// The node is stored as a path and looked up again against the owner when read back.
		String position = NodeOperation.pathOf(node);
		serializer.writeString(position);
	}
	@Override
	public void readExtra(BinaryDeserializer deserializer) throws IOException {
		String position = deserializer.readString();
		// An empty position is not resolved.
		if(position.length() != 0) {
			PersistentNode owner = (PersistentNode) deserializer.peekOwner();
			PersistentNode node = NodeOperation.selectPath(position, owner);
			setNextLink(node);
		}
	}
	/**
	 * Return a copy of this but in a newly allocated ObjectRecord.
	 */
	public BranchData copyFor(LibraryChildNode newLC) {
		// The user and date are taken from this record, so the copy keeps the original checkout's
		// author and time.
		BranchData checkoutData = create(newLC, getType(), getId(), getMetadataKey(), getCheckedOutByUserId(), getCheckedOutDate());
		PersistentNode node = getNextLink();
		if(node != null) {
			String position = NodeOperation.pathOf(node);
			// The node is found again by path inside newLC, so the copy links into the new tree.
			PersistentNode newNode = NodeOperation.selectPath(position, newLC);
			checkoutData.setNextLink(newNode);
		}
		BranchData next = getNextCheckout();
		if(next != null) {
			// This recurses along the whole checkout chain, copying each entry once.
			checkoutData.setNextCheckout(next.copyFor(newLC));
		}
		return checkoutData;
	}
}
