package com.minetra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import minetra.engine.BehindTheCheck;

/** The user list, a document and a library serialized and read back, behind the licence check. */
public class SerializeTest extends BehindTheCheck {

    @Test
    public void userListSerializedAndReadBack() throws Exception {
        MinetraDatabaseIf db = session.getDatabase();
        MinetraUserIf ann = db.getUserList().addUser("ann", "pw");
        db.getUserList().addUser("bob", "pw");
        ann.addGroup(db.getGroupList().addGroup("staff"));
        // Committed so the serialization below starts from the stored list.
        session.commit();

        session.begin();
        db = session.getDatabase();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The snapshot includes bob. Removing him afterwards shows that deserializing brings him
        // back.
        db.serializeUsers(out);
        db.getUserList().removeUser(db.getUserList().getUser("bob"));
        db.deserializeUsers(new ByteArrayInputStream(out.toByteArray()));
        session.commit();

        session.begin();
        MinetraUserListIf users = session.getDatabase().getUserList();
        MinetraGroupListIf groups = session.getDatabase().getGroupList();
        // Three users: Administrator, ann and bob.
        assertEquals(3, users.size());
        assertTrue(users.hasUser("bob"));
        assertTrue(groups.getGroup("staff").isMember(users.getUser("ann")));
        // Bob never joined staff, so reading the list back must not add him to it.
        assertFalse(groups.getGroup("staff").isMember(users.getUser("bob")));
        assertEquals("Administrator", users.getUser("Administrator").getName());
    }

    /**
     * Also the records whose text went out without its length: comment, entity reference, CDATA,
     * and the library's indexes (their names, an element-name entry).
     */
    @Test
    public void documentAndLibrarySerializedAndReadBack() throws Exception {
        // Besides elements and attributes, this holds a DOCTYPE with an internal entity, comments,
        // a default and a prefixed namespace, a processing instruction, an entity reference and a
        // CDATA section.
        String xml = "<!DOCTYPE o:orders [<!ENTITY e 'ee'>]>\n<!-- orders -->\n<o:orders xmlns:o=\"urn:o\" xmlns=\"urn:d\" day=\"mon\">"
                + "<?sort by-date?><o:order id=\"1\" o:qty=\"3\">pen<!-- blue -->&e;</o:order><item><![CDATA[<i>]]></item>ink</o:orders>";
        MinetraLibraryIf root = session.getDatabase().getRoot();
        MinetraLibraryIf sales = library(root, "sales");
        sales.getIndexList().addElementNameIndex("names", new String[] {"urn:d item"});
        // The expected text is taken from the stored document before anything is serialized.
        String expected = store(sales, "orders.xml", xml).toXml();
        session.commit();

        session.begin();
        root = session.getDatabase().getRoot();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        root.getByPath("sales/orders.xml").serialize(out);
        sales = (MinetraLibraryIf) root.getByPath("sales");
        assertEquals(expected, sales.deserialize(new ByteArrayInputStream(out.toByteArray())).toXml());
        out = new ByteArrayOutputStream();
        root.serialize(out);
        // The whole root library is replaced from its own serialization; the index is checked
        // after the next commit.
        session.getDatabase().deserializeRootLibrary(new ByteArrayInputStream(out.toByteArray()));
        session.commit();

        session.begin();
        root = session.getDatabase().getRoot();
        assertEquals(expected, root.getByPath("sales/orders.xml").toXml());
        sales = (MinetraLibraryIf) root.getByPath("sales");
        // The index key is the namespace URI and the local name separated by a space; item sits in
        // the default namespace "urn:d".
        assertEquals("item", sales.getIndexList().getIndex("names").getNodeByKey("urn:d item").getNodeName());
    }
}
