/*
 * Holds a fixed snapshot of one checkout taken from a BranchData entry: id, type, checked-out
 * node, metadata key, user id, date and a node copy. The branch keeps its checkouts as a singly
 * linked BranchData list starting at getTypedRef, and abort unlinks and deletes this record's
 * entry from it. The user is resolved through the branch's session each time it is requested.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraCheckoutIf;

import java.util.Date;

import org.w3c.dom.Node;

/** Instance of a checked out node, */
public final class CheckoutRecord implements MinetraCheckoutIf {
	private final BranchImpl branch;
	private final int type;
	private final long id;
	private final PersistentNode checkedOutNode;
	private final String metadataKey;
	private final int checkedOutUserId;
	private final long checkoutDate;
	private final Node nodeCopy;

	private CheckoutRecord(
		BranchImpl branch,
		int type,
		long id,
		PersistentNode node,
		String metadataKey,
		int checkedOutUserId,
		long checkoutDate,
		Node nodeCopy)
	{
		this.branch=branch;
		this.type=type;
		this.id=id;
		this.checkedOutNode=node;
		this.metadataKey=metadataKey;
		this.checkedOutUserId=checkedOutUserId;
		this.checkoutDate=checkoutDate;
		this.nodeCopy=nodeCopy;
	}

	public CheckoutRecord(BranchImpl b, BranchData bd, Node nodeCopy)
	{
		this(b,bd.getType(),bd.getId(),bd.getNextLink(),bd.getMetadataKey(),bd.getCheckedOutByUserId(),bd.getCheckedOutDate(),nodeCopy);
	}
	
	public BaseSession getSession() {
		return branch.getBaseSession();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CheckoutRecord) {
			CheckoutRecord checkout = (CheckoutRecord) obj;
			return id == checkout.id && branch.equals(checkout.branch);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes on the id alone, which keeps equal records (same id and branch) on equal hashes;
		// the long id is truncated to int.
		int h = (int) id; return h;
	}

	public MinetraBranchIf getBranch() {
		return branch;
	}

	public int getType() {
		return type;
	}

	public PersistentNode getCheckedOutNode() {
		return checkedOutNode;
	}

	public String getCheckedOutMetadataKey() {
		return metadataKey;
	}

	public int getCheckedOutUserId() {
		return checkedOutUserId;
	}

	public MinetraUserIf getCheckedOutBy() {
		// Looks the user up in the current database's user list on every call, so the result
		// reflects that list at call time.
		final BaseSession session = getSession();
		StoredDatabase database = session.getCurrentDatabase();
		UserList userList = (UserList) database.getUserList();
		AbstractUser user = userList.getUserById(checkedOutUserId);
		return user;
	}

	public String getCheckedOutUserName() {
		final MinetraUserIf user = getCheckedOutBy();
		return user==null ? null : user.getName();
	}

	public Date getCheckoutDate() {
		// A fresh Date on each call, built from the stored long timestamp.
		return new Date(checkoutDate);
	}

	public long getId() {
		return id;
	}

	public Node getNodeCopy() {
		return nodeCopy;
	}

	public void abort() {
		int currentUserId = getSession().getUserIdNumber();
		// Only a current user id of 0 or the user who made the checkout may abort; anyone else
		// gets VERSION_CHECKED_OUT_BY_OTHER_USER.
		if (currentUserId == 0 || currentUserId == checkedOutUserId) {

			BranchData prev = null;
			BranchData current = branch.getTypedRef();
			while (current != null) {
				BranchData next = current.getNextCheckout();
				if (current.getId() == id) {
					// Unlinking the head moves the branch's reference on to the next entry;
					// otherwise the predecessor skips over this one.
					if (prev == null) {
						branch.setTypedRef(next);
					} else {
						prev.setNextCheckout(next);
					}
					current.deleteObject();
					return;
				}
				prev = current;
				current = next;
			}
			// Reached when no entry in the list has this id.
			throw new MinetraException(MinetraException.VERSION_NOT_CHECKED_OUT);
		} else {
			throw new MinetraException(MinetraException.VERSION_CHECKED_OUT_BY_OTHER_USER,getCheckedOutBy());
		}
	}
}
