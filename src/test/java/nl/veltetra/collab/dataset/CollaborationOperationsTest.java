/*
 * The Graph server, docstore folder and configuration are set up once for the class, and rows are
 * MERGEd into the in-memory Collab database, which stays for the whole JVM. Each operation is
 * built fresh from CollaborationDataset, given name/value parameters and read as a value map.
 * Database effects are checked with single-value queries.
 */
package nl.veltetra.collab.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nl.veltetra.StandIns;
import nl.veltetra.office365connector.Login;
import nl.veltetra.office365connector.model.Document;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, End and EndAll as the XAM host runs them, against the stand-ins and the Collab dataset
 * in memory. Each test takes documents of its own: organisation 1 (sector S1), project 10, and
 * documents 200 to 209 with the docstore file doc<n>.txt (document 203's locations hold a space).
 */
public class CollaborationOperationsTest {
	/**
	 * The folder that StandIns.docstore() serves; setUp writes doc<n>.txt here, and End writes the
	 * document back under its new location here.
	 */
	private static File iDocstore;

	@BeforeClass
	public static void setUp() throws Exception {
		StandIns.graph();
		iDocstore = StandIns.docstore();
		StandIns.configure();
		sql("MERGE INTO vp_sector VALUES (1, 'Acme', 'Sector one', 'S1')",
				"MERGE INTO vp_project VALUES (10, 'Plan')", "MERGE INTO vp_user VALUES (7, 'jansen')");
		// For 203 lSpace is " ", giving location "doc 203.txt", new location "new 203.txt" and
		// docstore file "doc 203.txt". Document 201 has a NULL project, and the others have
		// project 10.
		for (int i = 200; i < 210; i++) {
			String lSpace = i == 203 ? " " : "";
			sql("MERGE INTO vp_document VALUES (" + i + ", 1, " + (i == 201 ? "NULL" : "10") + ", NULL, 'doc" + i
					+ ".txt', 'doc" + lSpace + i + ".txt', 'new" + lSpace + i + ".txt')");
			Files.writeString(new File(iDocstore, "doc" + lSpace + i + ".txt").toPath(), "content " + i);
		}
	}

	private static void sql(String... pStatements) throws Exception {
		try (Connection lConn = DriverManager.getConnection(StandIns.COLLAB_URL, "sa", ""); Statement lStmt = lConn.createStatement()) {
			for (String lSql : pStatements) {
				lStmt.execute(lSql);
			}
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when there is no row; each
	 * call opens its own connection.
	 */
	private static String value(String pSql) throws Exception {
		try (Connection lConn = DriverManager.getConnection(StandIns.COLLAB_URL, "sa", "");
				ResultSet lRs = lConn.createStatement().executeQuery(pSql)) {
			return lRs.next() ? lRs.getString(1) : null;
		}
	}

	/**
	 * pParams alternates names and values, so "doc_id", 200, "medewerker_id", 7 sets two
	 * parameters; it must hold an even count.
	 */
	private static Map<String, List<Object>> run(String pOperation, Object... pParams) throws Exception {
		Operation lOper = new CollaborationDataset().getOperation(pOperation);
		for (int i = 0; i < pParams.length; i += 2) {
			lOper.setParameter((String) pParams[i], pParams[i + 1]);
		}
		// A parameter set that Start, End or EndAll refuses fails here as an assertion, before
		// execution.
		assertTrue(lOper.canExecute());
		return lOper.executeAsValueMap();
	}

	@Test
	public void startUploadsLocksAndReusesTheFolders() throws Exception {
		Map<String, List<Object>> lResult = run("Start", "doc_id", 200, "medewerker_id", 7);
		// The returned url ends with the project's name and then the document name: document 200
		// of project 10 ends in /Plan/doc200.txt.
		assertTrue(lResult.toString(), ((String) lResult.get("url").get(0)).endsWith("/Plan/doc200.txt"));
		assertEquals("7", value("SELECT medewerker_id FROM vp_document_lock WHERE doc_id = 200"));
		// Starting 201 and 202 of the same organisation must reuse this organisation folder and
		// leave one project folder row.
		String lOrgFolder = value("SELECT driveitem_id FROM sp_driveitem WHERE item_type = 'vp_organisation'");
		run("Start", "doc_id", 201, "medewerker_id", 7);
		run("Start", "doc_id", 202, "medewerker_id", 7);
		assertEquals(lOrgFolder, value("SELECT driveitem_id FROM sp_driveitem WHERE item_type = 'vp_organisation'"));
		assertEquals("1", value("SELECT COUNT(*) FROM sp_driveitem WHERE item_type = 'vp_project'"));
		// The stored davurl is opened as a plain URL and must serve the uploaded docstore content,
		// "content 202" as written in setUp.
		String lDavUrl = value("SELECT davurl FROM sp_driveitem WHERE item_id = 202 AND item_type = 'vp_document'");
		try (InputStream lIn = new URL(lDavUrl).openStream()) {
			assertEquals("content 202", new String(lIn.readAllBytes(), StandardCharsets.UTF_8));
		}
		try {
			// Start passes canExecute with doc_id alone; the unknown id 999 fails only when it
			// executes.
			run("Start", "doc_id", 999);
			fail("started an unknown document");
		} catch (OperationException e) {
			assertEquals("Doc not found", e.getMessage());
		}
	}

	/** The temporary copies that Start and End make in the temp directory. */
	private static int tempCopies() {
		// Counts every .doctmp file in java.io.tmpdir, so the tests compare only counts before and
		// after, not absolute numbers.
		return new File(System.getProperty("java.io.tmpdir")).list((pDir, pName) -> pName.endsWith(".doctmp")).length;
	}

	@Test
	public void endStoresTheDriveCopyAndUnlocks() throws Exception {
		int lTemp = tempCopies();
		run("Start", "doc_id", 203, "medewerker_id", 7);
		assertEquals(lTemp, tempCopies());
		// End takes ug_name as well and reports "OK" in result. It writes the drive copy to the
		// new location, keeping the space, and drops the lock and the drive item row.
		assertEquals(Arrays.asList("OK"), run("End", "doc_id", 203, "ug_name", "jansen").get("result"));
		assertEquals(lTemp, tempCopies());
		assertEquals("content 203", Files.readString(new File(iDocstore, "new 203.txt").toPath()));
		assertEquals("0", value("SELECT COUNT(*) FROM vp_document_lock WHERE doc_id = 203"));
		assertEquals("0", value("SELECT COUNT(*) FROM sp_driveitem WHERE item_id = 203 AND item_type = 'vp_document'"));
	}

	@Test
	public void endAllEndsEachCollaboration() throws Exception {
		run("Start", "doc_id", 204, "medewerker_id", 7);
		// EndAll takes no parameters and returns parallel lists: the position of 204 in doc_id
		// finds its user in ug_name.
		Map<String, List<Object>> lResult = run("EndAll");
		assertTrue(lResult.toString(), lResult.get("doc_id").contains(204));
		assertEquals("jansen", lResult.get("ug_name").get(lResult.get("doc_id").indexOf(204)));
		assertEquals("content 204", Files.readString(new File(iDocstore, "new204.txt").toPath()));
		// Document 206 is left out because the test of NOT_FOUND and LOCKED leaves it checked out
		// and still in collaboration, whatever order JUnit runs the tests in.
		assertEquals("0", value("SELECT COUNT(*) FROM sp_driveitem WHERE item_type = 'vp_document' AND item_id <> 206"));
	}

	@Test
	public void endSaysNotFoundLockedOrNoCollab() throws Exception {
		run("Start", "doc_id", 205, "medewerker_id", 7);
		run("Start", "doc_id", 206, "medewerker_id", 7);
		String lGone = value("SELECT driveitem_id FROM sp_driveitem WHERE item_id = 205 AND item_type = 'vp_document'");
		// The drive copy of 205 is deleted directly through Document, so End reports NOT_FOUND. It
		// still removes the lock and the drive item row.
		new Document(new Login("S1"), StandIns.DRIVE, lGone).delete();
		assertEquals(Arrays.asList("NOT_FOUND"), run("End", "doc_id", 205).get("fail_reason"));
		assertEquals("0", value("SELECT COUNT(*) FROM vp_document_lock WHERE doc_id = 205"));
		assertEquals("0", value("SELECT COUNT(*) FROM sp_driveitem WHERE item_id = 205 AND item_type = 'vp_document'"));

		// Checking out 206 on the Graph server makes End report LOCKED: the lock row stays and
		// nothing is written to new206.txt.
		StandIns.graph().checkout(value("SELECT driveitem_id FROM sp_driveitem WHERE item_id = 206 AND item_type = 'vp_document'"));
		assertEquals(Arrays.asList("LOCKED"), run("End", "doc_id", 206).get("fail_reason"));
		assertEquals("1", value("SELECT COUNT(*) FROM vp_document_lock WHERE doc_id = 206"));
		assertFalse(new File(iDocstore, "new206.txt").exists());

		// 207 was never started, so End throws "No collabs found" instead of returning a
		// fail_reason.
		try {
			run("End", "doc_id", 207);
			fail("ended a document not in collaboration");
		} catch (OperationException e) {
			assertEquals("No collabs found", e.getMessage());
		}
	}
}
