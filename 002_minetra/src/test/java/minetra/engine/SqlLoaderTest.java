package minetra.engine;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;

/** The driver's JDBC loaders read the rows of an embedded H2 database into DOM documents. */
public class SqlLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the connection in fillTable
     * closes, so the tests still find the table and its rows.
     */
    private static final String URL = "jdbc:h2:mem:sales;DB_CLOSE_DELAY=-1";
    private static final MinetraDriverIf DRIVER = MinetraDriverFactory.getDriver("sql-loader-unused.xml");

    @BeforeClass
    public static void fillTable() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
            c.createStatement().execute("CREATE TABLE sale (id INT, item VARCHAR(20), note VARCHAR(20))");
            try (PreparedStatement insert = c.prepareStatement("INSERT INTO sale VALUES (?, ?, ?)")) {
                // The second row's note is SQL NULL, which the first test expects to give no NOTE
                // element.
                Object[][] rows = {{1, "pen", "blue"}, {2, "ink", null}};
                for (Object[] row : rows) {
                    for (int i = 0; i < row.length; i++)
                        insert.setObject(i + 1, row[i]);
                    insert.executeUpdate();
                }
            }
        }
    }

    @Test
    public void sqlDataLoaderAppendsRowsUnderTheTargetElement() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element sales = (Element) doc.appendChild(doc.createElement("sales"));
        MinetraSQLDataLoaderIf loader = DRIVER.getSQLDataLoader("sa", "", URL);
        loader.setDriver("org.h2.Driver");
        loader.setTargetDocument(doc, sales);
        // Only the first column, id, becomes an attribute; the rest become child elements named as
        // H2 reports unquoted identifiers, in upper case.
        loader.setColumn2Attribute(new boolean[] {true});
        loader.loadSQLData("SELECT id, item, note FROM sale ORDER BY id");
        assertEquals(2, sales.getElementsByTagName("row").getLength());
        // Rows are appended in query order, so the last child is the row with id 2.
        Element second = (Element) sales.getLastChild();
        assertEquals("2", second.getAttribute("ID"));
        assertEquals("ink", second.getElementsByTagName("ITEM").item(0).getTextContent());
        // A NULL column gives no element at all.
        assertEquals(0, second.getElementsByTagName("NOTE").getLength());
    }

    /** Into a document of a library, as the Administrator behind the licence check. */
    @Test
    public void sqlDocumentLoaderNamesRowsAndColumns() throws Exception {
        // The federation lives in the rule's temporary folder, which JUnit deletes after the test.
        MinetraDriverIf driver = DatabaseUserSession.federation(tmp.getRoot());
        MinetraSessionIf session = DatabaseUserSession.join(driver, "united");
        session.begin();
        MinetraLibraryIf root = session.getDatabase().getRoot();
        Document doc = driver.getSqlLoader().loadSqlData(root, "org.h2.Driver",
                "sa", "", URL, "SELECT item, note FROM sale WHERE id = 1", "sales", 1, "sale",
                new String[] {"item", "note"}, new boolean[] {false, true});
        assertEquals("sales", doc.getDocumentElement().getNodeName());
        Element sale = (Element) doc.getDocumentElement().getFirstChild();
        assertEquals("sale", sale.getNodeName());
        assertEquals(1, sale.getChildNodes().getLength());
        assertEquals("item", sale.getFirstChild().getNodeName());
        assertEquals("pen", sale.getTextContent());
        // After the commit a new transaction reads the stored document back; the XML declaration
        // is stripped before comparing.
        root.appendChild(doc);
        session.commit();
        session.begin();
        assertEquals("<sales><sale><item>pen</item></sale></sales>",
                ((MinetraNodeIf) session.getDatabase().getRoot().getFirstChild()).toXml().replaceAll("<\\?xml[^>]*>\\s*", ""));
        session.rollback();
        driver.close();
    }

    @Test
    public void columnsPastTheGivenNamesTakeTheResultSetNames() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element sales = (Element) doc.appendChild(doc.createElement("sales"));
        MinetraSQLDataLoaderIf loader = DRIVER.getSQLDataLoader("sa", "", URL);
        loader.setDriver("org.h2.Driver");
        loader.setTargetDocument(doc, sales);
        // Only the first column is renamed; item keeps the name H2 reports, ITEM.
        loader.setColumnNames(new String[] {"num"});
        loader.loadSQLData("SELECT id, item FROM sale WHERE id = 1");
        Element row = (Element) sales.getFirstChild();
        assertEquals("1", row.getElementsByTagName("num").item(0).getTextContent());
        assertEquals("pen", row.getElementsByTagName("ITEM").item(0).getTextContent());
    }
}
