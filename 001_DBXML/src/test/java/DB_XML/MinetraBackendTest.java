package DB_XML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Interface_XWeb.Xwebapp;

import com.minetra.MinetraDriverFactory;
import com.minetra.tools.MinetraCreateDatabase;
import com.minetra.tools.MinetraCreateFederation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The minetra backend, run from 001_DBXML on a federation made in a temporary folder. Only the
 * superuser logs in without a licence, so every database login ends at the licence refusal.
 */
public class MinetraBackendTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static String boot;

	@BeforeClass
	public static void federation() throws Exception {
		boot = tmp.getRoot().getPath() + "/fed.xml";
		new MinetraCreateFederation().runUnprotected(new String[] {"-federation", boot, "-passwd", "secret"});
		new MinetraCreateDatabase().runUnprotected(new String[] {"-federation", boot, "secret", "adminpw", "united"});
	}

	@AfterClass
	public static void close() {
		System.clearProperty("minetra.url");
		MinetraDriverFactory.getDriver(boot).close();
	}

	static String output(Runnable run) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream both = new PrintStream(bytes, true);
		System.setOut(both);
		System.setErr(both);
		try {
			run.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}

	@Test
	public void windowPicksMinetraByNameAndStopsAtTheLicence() {
		Xwebapp.dbAddress.setText(boot);
		Xwebapp.dbname.setText("united");
		Xwebapp.username.setText("Administrator");
		Xwebapp.pwd.setText("adminpw");
		String out = output(() -> Xwebapp.runWorkload("minetra", "workload.xml"));
		assertTrue(out, out.contains("INVALID_LICENSE"));
		assertEquals("Connection to minetra failed", Xwebapp.connection.getText());
	}

	@Test
	public void loadAndQueryFailAtTheLicence() {
		minetra db = new minetra();
		db.setHost(boot);
		db.setDbName("united");
		db.setUser("Administrator");
		db.setPass("adminpw");
		assertFalse(db.connection());
		// A second attempt reaches the login again on the driver left open.
		String out = output(() -> assertFalse(db.connection()));
		assertTrue(out, out.contains("INVALID_LICENSE"));
		assertEquals(-1, db.addFile("warehouse/d_part.xml", "d_part.xml"));
		assertEquals(-1, db.executeReq("count(//part)"));
	}

	@Test
	public void sampleReadsItsAddressFromTheSetting() {
		System.setProperty("minetra.url", boot);
		String out = output(() -> test.main(new String[0]));
		assertTrue(out, out.contains("XQuery sample failed"));
		assertTrue(out, out.contains("INVALID_LICENSE"));
	}
}
