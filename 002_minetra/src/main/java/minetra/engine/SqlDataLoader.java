/*
 * Loads rows from a SQL query over JDBC into an XML tree. Each result row becomes an element under
 * rootElement, named by getRowName. Each non-null column that is not ignored becomes an attribute
 * or a child element with text, depending on isAttributeColumn. The target document and root
 * element must be set before loadSQLData is called. The driver class is read only when a
 * connection opens, so setDriver takes effect on later loads.
 */
package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class SqlDataLoader extends XmlDataLoader implements
        MinetraSQLDataLoaderIf {
    private String driverClassName = "sun.jdbc.odbc.JdbcOdbcDriver";
    private String user;
    private String password;
    private String url;

    public SqlDataLoader(String user, String password, String url) {
        super();
        this.user = user;
        this.password = password;
        this.url = url;
    }

    public void setDriver(String driver) {
        driverClassName = driver;
    }

    public void loadSQLData(String select) {
        // Both the document and rootElement must be non-null, because writeRow appends to
        // rootElement.
        if (document == null || rootElement == null) {
            throw new IllegalArgumentException(
                    "Target document or element is null");
        }
        loadRows(user, password, url, select);
    }

    private Connection openConnection(String user, String password,
            String url, String select) {
        Connection connection = null;

        try {
            // The driver class is loaded by name and instantiated so that it can register with
            // DriverManager before getConnection is called.
            Class<?> clazz = Class.forName(driverClassName);
            clazz.newInstance(); // register driver
            connection = DriverManager.getConnection(url, user, password);
        } catch (ClassNotFoundException e) {
            // A missing class, a SQL failure and any other instantiation failure are all reported
            // as JDBC_CONNECT_ERROR.
            throw new MinetraException(MinetraException.JDBC_CONNECT_ERROR, e);
        } catch (SQLException e) {
            throw new MinetraException(MinetraException.JDBC_CONNECT_ERROR, e);
        } catch (Exception excp) {
            throw new MinetraException(MinetraException.JDBC_CONNECT_ERROR, excp);
        }
        // return a connection
        return connection;

    }

    private void writeRow(ResultSet resultSet, ResultSetMetaData metaData)
            throws SQLException {
        // create a new row element
        Element row = appendElement(rootElement, getRowName());
        int numColumns = metaData.getColumnCount();
        // JDBC columns are numbered from 1, which is why the loop runs from 1 to the column count
        // inclusive.
        for (int t = 1; t <= numColumns; t++) {
            // getString must be called before wasNull, because wasNull reports on the column read
            // last. For this reason the value is read even for an ignored column.
            String value = resultSet.getString(t);
            if (isIgnoredColumn(t) || resultSet.wasNull())
                continue;
            // Column names come from lookupColumnName, so the attribute or element name may differ
            // from the database label.
            if (isAttributeColumn(t))
                row.setAttribute(lookupColumnName(t, metaData), value);
            else
                appendText(appendElement(row, lookupColumnName(t, metaData)),
                        value);
        }
    }

    private void loadRows(String user, String password, String url,
            String select) {
        Connection connection = openConnection(user, password, url, select);

        try {
            Statement statement = connection.createStatement();
            // The nested finally blocks close the result set, then the statement, then the
            // connection, even when reading a row fails.
            try {
                ResultSet rs = statement.executeQuery(select);
                try {
                    ResultSetMetaData metaData = rs.getMetaData();

                    while (rs.next()) {
                        writeRow(rs, metaData);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                statement.close();
            }
        } catch (SQLException sqlex) {
            // Query and read failures become LOAD_ERROR. A failure while closing the connection is
            // reported the same way.
            throw new MinetraException(MinetraException.LOAD_ERROR, sqlex);
        } finally {
            try {
                connection.close();
            } catch (SQLException sqlex) {
                throw new MinetraException(MinetraException.LOAD_ERROR, sqlex);
            }
        }

    }
}
