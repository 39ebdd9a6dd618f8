package Interface_XWeb;

import DB_XML.DataBase;
import DWH.Fact_gen;
import DWH.dimension_gen;
import Outils.PrintWriterXWeb;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdom.input.SAXBuilder;

/**
 * Main window of the client: generates the warehouse documents from dw-model.xml and data/ into
 * warehouse/, loads them into the XML database picked and runs a workload on it.
 */
public class Xwebapp extends JFrame {

	/**
	 * Connection form, read by DataBase when a backend is built.
	 */
	public static JTextField dbAddress = new JTextField("localhost", 20);
	public static JTextField dbname = new JTextField(20);
	public static JTextField username = new JTextField(20);
	public static JPasswordField pwd = new JPasswordField(20);
	/**
	 * State of the connection to the database.
	 */
	public static JLabel connection = new JLabel(" ");
	/**
	 * Progress of the generators and report of the workload.
	 */
	public static JTextArea informations = new JTextArea(12, 50);

	/**
	 * Folder the documents are generated into and loaded from.
	 */
	public static final String WAREHOUSE = "warehouse";
	/**
	 * Fact document, under the name DBExample loads it by.
	 */
	public static final String FACT_FILE = "f_sale.xml";

	/**
	 * Backend class of each name in DataBase.getDbList(). They are built by name, so the window
	 * runs while a backend or its driver is missing from the build.
	 */
	static final HashMap<String, String> BACKENDS = new HashMap<String, String>();
	static {
		BACKENDS.put("exist", "DB_XML.eXist");
		BACKENDS.put("sedna", "DB_XML.Sedna");
		BACKENDS.put("xindice", "DB_XML.Xindice");
		BACKENDS.put("minetra", "DB_XML.minetra");
	}

	JTextField density = new JTextField("1", 20);
	JTextField workloadFile = new JTextField("workload.xml", 20);
	JComboBox<String> databases = new JComboBox<String>(DataBase.getDbList().toArray(new String[0]));

	public Xwebapp() {
		super("XWeb");
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		JPanel form = new JPanel(new GridLayout(0, 2));
		form.add(new JLabel("Fact density (0..1)"));
		form.add(density);
		form.add(new JLabel("Database"));
		form.add(databases);
		form.add(new JLabel("Address"));
		form.add(dbAddress);
		form.add(new JLabel("Database name"));
		form.add(dbname);
		form.add(new JLabel("User"));
		form.add(username);
		form.add(new JLabel("Password"));
		form.add(pwd);
		form.add(new JLabel("Workload file"));
		form.add(workloadFile);

		JButton dims = new JButton("Generate dimensions");
		dims.addActionListener(e -> generateDimensions(WAREHOUSE));
		JButton facts = new JButton("Generate facts");
		facts.addActionListener(e -> {
			try {
				generateFacts(WAREHOUSE + "/" + FACT_FILE, Double.parseDouble(density.getText()));
			} catch (NumberFormatException ex) {
				informations.setText("The density must be a number: " + density.getText());
			}
		});
		JButton run = new JButton("Load and run workload");
		run.addActionListener(e -> {
			String base = (String) databases.getSelectedItem();
			String charge = workloadFile.getText();
			new Thread(() -> runWorkload(base, charge)).start();
		});
		JPanel buttons = new JPanel();
		buttons.add(dims);
		buttons.add(facts);
		buttons.add(run);

		JPanel top = new JPanel(new BorderLayout());
		top.add(form, BorderLayout.CENTER);
		top.add(buttons, BorderLayout.SOUTH);
		informations.setEditable(false);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(informations), BorderLayout.CENTER);
		getContentPane().add(connection, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Writes one dimension document per dimension of dw-model.xml into folder.
	 */
	public static void generateDimensions(String folder) {
		new File(folder).mkdirs();
		dimension_gen.repertoire = folder;
		new dimension_gen().generate_dimension();
	}

	/**
	 * Starts writing the fact document into file, keeping each fact with probability density.
	 * @return -- the thread that writes it.
	 */
	public static Thread generateFacts(String file, double density) {
		new File(file).getAbsoluteFile().getParentFile().mkdirs();
		FileWriter fw;
		try {
			fw = new FileWriter(file);
		} catch (IOException e) {
			informations.setText("Cannot write " + file + ": " + e.getMessage());
			return null;
		}
		// One writer takes the dimension references and the measures, so both land inside <fact>.
		PrintWriterXWeb pw = new PrintWriterXWeb(fw);
		Fact_gen gen = new Fact_gen();
		gen.setDensite(density);
		gen.setPw_d(pw);
		gen.setPw_m(pw);
		gen.setFw(fw);
		Thread t = new Thread(gen);
		t.start();
		return t;
	}

	/**
	 * Connects to the database named base, loads the documents of warehouse/ into it, runs the
	 * queries of the workload file (its query elements) and shows the report, then disconnects.
	 */
	public static void runWorkload(String base, String charge) {
		DataBase db;
		try {
			db = (DataBase) Class.forName(BACKENDS.get(base)).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			// Says which class is missing: the backend itself or its driver.
			connection.setText("Cannot connect to " + base + ": " + e.getClass().getSimpleName() + " " + e.getMessage());
			return;
		}
		if (!db.connection()) {
			connection.setText("Connection to " + base + " failed");
			return;
		}
		connection.setText("Connected to " + base);
		try {
			String report = "";
			File[] files = new File(WAREHOUSE).listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (File f : files) {
					if (f.getName().endsWith(".xml")) {
						long t = db.addFile(f.getAbsolutePath(), f.getName());
						report = report + f.getName() + (t == -1 ? " not loaded\n" : " loaded in " + t + " ms\n");
					}
				}
			}
			List queries = new SAXBuilder().build(new File(charge)).getRootElement().getChildren("query");
			report = report + db.execCharge(queries).get(1);
			informations.setText(report);
		} catch (Exception e) {
			informations.setText("Cannot read the workload " + charge + ": " + e.getMessage());
		} finally {
			db.deconnection();
			connection.setText("Disconnected from " + base);
		}
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> new Xwebapp().setVisible(true));
	}
}
