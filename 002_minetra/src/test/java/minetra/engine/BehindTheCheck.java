package minetra.engine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
 * A test of a database user's jobs: each test starts with a session of the database's
 * Administrator joined behind the licence check (DatabaseUserSession), in a transaction.
 */
public abstract class BehindTheCheck {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected MinetraDriverIf driver;
    protected MinetraSessionIf session;

    @Before
    public void start() throws Exception {
        driver = DatabaseUserSession.federation(tmp.getRoot());
        session = DatabaseUserSession.join(driver, "united");
        session.begin();
    }

    @After
    public void close() {
        if (session.isOpen())
            session.rollback();
        driver.close();
    }

    /** Commits, closes the driver, opens the federation again and returns the root library. */
    protected MinetraLibraryIf reopen() {
        session.commit();
        String boot = driver.getFederationBootFileName();
        driver.close();
        driver = DatabaseUserSession.open(boot);
        session = DatabaseUserSession.join(driver, "united");
        session.begin();
        return session.getDatabase().getRoot();
    }

    /** The text written to a file of that name (folders made as needed); its URI. */
    protected String file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.toURI().toString();
    }

    /** A new library of that name in parent. */
    protected MinetraLibraryIf library(MinetraLibraryIf parent, String name) {
        MinetraLibraryIf lib = parent.createLibrary();
        parent.appendChild(lib);
        lib.setName(name);
        return lib;
    }

    /** Parses the text into the library as a document of that name. */
    protected MinetraDocumentIf store(MinetraLibraryIf lib, String name, String xml) throws Exception {
        Document doc = lib.createLSParser().parseURI(file(name, xml));
        lib.appendChild(doc);
        ((MinetraDocumentIf) doc).setName(name);
        return (MinetraDocumentIf) doc;
    }
}
