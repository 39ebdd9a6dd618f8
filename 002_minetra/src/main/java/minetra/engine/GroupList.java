/*
 * Lists, looks up, adds and removes database groups, which are kept as group elements under the
 * document element of the database's user document. Lookups by name and by id go through the
 * indexes named groupname and groupid, while iteration walks the group children directly. New ids
 * come from a counter stored in the document element's groupid attribute.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public final class GroupList implements MinetraGroupListIf {

	private final StoredDatabase database;

	public GroupList(StoredDatabase database) {
		this.database = database;
	}

	public MinetraSessionIf getSession() {
		return this.database.getSession();
	}

	private DocumentNode getDocument() {
		return database.getUserDocument();
	}

	public DatabaseGroup getGroupByName(String name) {
		// A null name returns null without touching the index.
		if (name == null) {
			return null;
		}
		MinetraIndexIf index = getDocument().getIndexList().getIndex("groupname");
		Node node = index.getNodeByKey(name);
		return node == null ? null : new DatabaseGroup((ElementNode) node);
	}

	public MinetraGroupIf getGroup(String name) {
		return getGroupByName(name);
	}

	public DatabaseGroup getGroupById(int id) {
		MinetraIndexIf index = getDocument().getIndexList().getIndex("groupid");
		Node node = index.getNodeByKey(id);
		return node == null ? null : new DatabaseGroup((ElementNode) node);
	}

	public boolean hasGroup(String name) {
		MinetraIndexIf index = getDocument().getIndexList().getIndex("groupname");
		Node node = index.getNodeByKey(name);
		return node != null;
	}

	private void flushPendingChanges() {
		// Runs the session's checkDatabaseWithoutUser; addGroup and removeGroup both call this
		// before changing anything.
		getDocument().getSession().checkDatabaseWithoutUser();
	}

	/**
	 * Pending session changes are prepared before removal; the argument must be a DatabaseGroup or the
	 * cast fails.
	 */
	public void removeGroup(MinetraGroupIf group) {
		flushPendingChanges();
		DatabaseGroup g = (DatabaseGroup) group;
		g.remove();
	}

	private void assertValidGroupName(String name) {
		// Rejects null, empty and already existing names, the last with GROUP_ALREADY_EXISTS.
		Assert.paramNotNull(name, "name");
		Assert.paramNotEmpty(name, "name");
		if (hasGroup(name)) {
			throw new MinetraException(MinetraException.GROUP_ALREADY_EXISTS, name);
		}
	}

	public MinetraGroupIf addGroup(String groupname) {
		flushPendingChanges();
		assertValidGroupName(groupname);
		DocumentNode document = getDocument();
		ElementNode docelem = document.getDocumentElement();
		// The document element's groupid attribute holds the last id handed out and must parse as
		// an int. For example, a value of 7 gives the new group id 8, and the attribute is
		// rewritten as 8 before the element is appended.
		Attr groupid = docelem.getAttributeNodeNS(null, "groupid");
		int id = Integer.parseInt(groupid.getValue()) + 1;
		groupid.setValue(String.valueOf(id));
		ElementNode elem = DatabaseGroup.createGroupElement(document, groupname, id);
		docelem.appendChild(elem);
		return new DatabaseGroup(elem);
	}

	public int size() {
		// Counts by stepping through every key of the groupid index, so the cost grows with the
		// number of groups.
		MinetraIndexIf index = getDocument().getIndexList().getIndex("groupid");
		MinetraIndexKeyIteratorIf keys = index.getKeys();
		int n = 0;
		while (keys.hasNext()) {
			keys.next();
			++n;
		}
		return n;
	}

	public Iterator<MinetraGroupIf> iterator() {
		return new Iterator<MinetraGroupIf>() {
			private ElementNode nextElement = ((ElementNode) GroupList.this.getDocument().getDocumentElement()
					.getFirstChildElementByNameNS("group", null));
			// Holds the group last returned by next, which remove acts on.
			private DatabaseGroup currentGroup = null;

			public boolean hasNext() {
				return nextElement != null;
			}

			public MinetraGroupIf next() {
				if (nextElement == null) {
					throw new NoSuchElementException();
				}
				currentGroup = new DatabaseGroup(nextElement);
				do {
					// Moves past non-group siblings before returning, so hasNext is exact and
					// removing the current group does not lose the position.
					nextElement = (ElementNode) nextElement.getNextSibling();
				} while (nextElement != null
						&& !nextElement.getLocalName().equals("group"));
				return currentGroup;
			}

			public void remove() {
				// With no preceding next, or after a remove, there is no current group and the
				// call fails with IllegalStateException.
				if (currentGroup == null) {
					throw new IllegalStateException();
				}
				removeGroup(currentGroup);
				currentGroup = null;
			}
		};
	}
}
