import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Sedna sample, run from 001_DBXML on the shipped students.xml, the Sedna stand-in keeping
 * its databases in a temporary folder.
 */
public class SednaSampleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void noData() {
		System.clearProperty("sedna.data");
	}

	@Test
	public void studentsAreListedOnceLoaded() throws Exception {
		System.setProperty("sedna.data", tmp.getRoot().getPath());
		Sedna.load("students.xml");
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			Sedna.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = bytes.toString();
		assertTrue(printed, printed.contains("1 item: <etudiant>"));
		assertTrue(printed, printed.contains("<nom>Durand</nom>"));
	}
}
