package com.minetra.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import minetra.engine.BehindTheCheck;

/** Versioning documents, as the database's Administrator behind the licence check. */
public class VersioningTest extends BehindTheCheck {

    MinetraVersionIf change(MinetraVersionIf head, String text) {
        Document copy = head.checkOut();
        assertNotNull(head.getCheckoutDate());
        assertEquals("Administrator", head.getCheckedOutBy().getName());
        copy.getDocumentElement().setTextContent(text);
        return head.checkIn(copy);
    }

    String text(Document doc) {
        return doc.getDocumentElement().getTextContent();
    }

    @Test
    public void checkOutChangeCheckInListReadBranchAndLabel() throws Exception {
        store(session.getDatabase().getRoot(), "note.xml", "<note>one</note>");
        session.commit();

        session.begin();
        MinetraDocumentIf note = (MinetraDocumentIf) session.getDatabase().getRoot().get("note.xml");
        change(change(note.makeVersionable(), "two"), "three");
        session.commit();

        session.begin();
        note = (MinetraDocumentIf) session.getDatabase().getRoot().get("note.xml");
        MinetraVersionSpaceIf space = note.getMinetraVersion().getVersionSpace();
        List<String> listed = new ArrayList<String>();
        for (MinetraVersionIf v : space.getVersions())
            listed.add(v.getId() + (v.getDate() == null ? "" : " dated") + " by " + v.getCreator().getName());
        assertEquals("[1.3 dated by Administrator, 1.2 dated by Administrator, 1.1 dated by Administrator]", listed.toString());
        assertEquals("three", text(note));
        MinetraVersionIf old = space.getVersionById("1.1");
        assertEquals("one", text(old.getAsDocument()));
        assertEquals("two", text(space.getVersionById("1.2").getAsDocument()));
        old.createBranch().addLabel("fix");
        old.addLabel("start");
        session.commit();

        session.begin();
        space = ((MinetraDocumentIf) session.getDatabase().getRoot().get("note.xml")).getMinetraVersion().getVersionSpace();
        MinetraBranchIf fix = space.getBranchByLabel("fix");
        assertEquals("1.1.2", fix.getId());
        assertEquals("one", text(fix.getHeadDocument()));
        assertEquals("1.1", space.getVersionByLabel("start").getId());
        assertEquals("three", text(note(space)));
    }

    MinetraDocumentIf note(MinetraVersionSpaceIf space) {
        return space.getBranchById("1").getHeadDocument();
    }

    @Test
    public void libraryVersionSpacesAndADocumentVersionedInItsOwnTransaction() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        MinetraLibraryIf lib = library(root, "notes");
        store(lib, "a.xml", "<a>1</a>").makeVersionable();
        change(store(lib, "b.xml", "<b>1</b>").makeVersionable(), "2");
        File f = tmp.newFile("c.xml");
        Files.write(f.toPath(), "<c>1</c>".getBytes(StandardCharsets.UTF_8));
        MinetraDocumentIf c = (MinetraDocumentIf) root.createLSParser().parseURI(f.toURI().toString());
        c.makeVersionable();
        root.appendChild(c);
        c.setName("c.xml");
        session.commit();

        session.begin();
        lib = (MinetraLibraryIf) session.getDatabase().getRoot().get("notes");
        List<String> found = new ArrayList<String>();
        for (MinetraVersionSpaceIf space : lib.getVersionSpaces())
            for (MinetraVersionIf v : space.getVersions())
                found.add(space.getName() + " " + v.getId());
        assertEquals("[b.xml 1.2, b.xml 1.1, a.xml 1.1]", found.toString());
        MinetraVersionIf c1 = ((MinetraDocumentIf) session.getDatabase().getRoot().get("c.xml")).getMinetraVersion();
        assertEquals("1.1", c1.getId());
    }

    @Test
    public void aBranchIsDeletedWithItsVersions() throws Exception {
        MinetraVersionIf one = store(session.getDatabase().getRoot(), "note.xml", "<note>one</note>").makeVersionable();
        change(one, "two");
        change(one.createBranch().getVersions().next(), "fix");
        session.commit();

        session.begin();
        MinetraVersionSpaceIf space = ((MinetraDocumentIf) session.getDatabase().getRoot().get("note.xml")).getMinetraVersion().getVersionSpace();
        space.getBranchById("1.1.2").delete();
        space = ((MinetraDocumentIf) reopen().get("note.xml")).getMinetraVersion().getVersionSpace();
        List<String> ids = new ArrayList<String>();
        for (MinetraVersionIf v : space.getVersions())
            ids.add(v.getId());
        assertEquals("[1.2, 1.1]", ids.toString());
        assertEquals("two", text(note(space)));
    }
}
