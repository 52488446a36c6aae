/*
 * Exercises Login, Folder and Document against the Graph server started by StandIns.graph() on
 * drive StandIns.DRIVE: token renewal, paged listing of children, renaming on a taken name, a
 * content round trip, and the results of delete. One Login and root Folder are made once and
 * shared by the tests.
 */
package nl.veltetra.office365connector.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import nl.veltetra.StandIns;
import nl.veltetra.office365connector.Login;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectorTest {
	private static Login iLogin;
	private static Folder iRoot;

	@BeforeClass
	public static void signIn() throws Exception {
		StandIns.graph();
		StandIns.configure();
		iLogin = new Login("S1");
		assertNotNull(iLogin.graphClient);
		iRoot = new Folder(iLogin, StandIns.DRIVE, null, true);
		assertTrue(iRoot.isFolder);
	}

	private static Document upload(Folder pFolder, String pName, String pContent) throws ConnectorException {
		return pFolder.createDocument(pName, new ByteArrayInputStream(pContent.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void renewsAnExpiredToken() throws Exception {
		// A token issued for 1 second has expired after the 1.5 s sleep, so opening the folder
		// needs a renewed token; finally sets 3599 seconds back for the other tests.
		StandIns.graph().setTokenSeconds(1);
		try {
			Login lLogin = new Login("S1");
			Thread.sleep(1500);
			assertTrue(new Folder(lLogin, StandIns.DRIVE, null, true).isFolder);
		} finally {
			StandIns.graph().setTokenSeconds(3599);
		}
	}

	@Test
	public void listsChildrenAcrossPages() throws Exception {
		Folder lFolder = iRoot.createFolder("paging");
		// 200 subfolders plus one file give 201 children. Index 199 is the last folder and index
		// 200 the file, so the listing keeps creation order across pages.
		for (int i = 0; i < 200; i++) {
			lFolder.createFolder("sub" + i);
		}
		upload(lFolder, "last.txt", "x");
		List<SharepointDiskItem> lChilds = lFolder.getChilds();
		assertEquals(201, lChilds.size());
		assertTrue(lChilds.get(199).isFolder);
		assertTrue(lChilds.get(200) instanceof Document);
		lFolder.delete();
	}

	@Test
	public void createFolderRenamesATakenName() throws Exception {
		Folder lFirst = iRoot.createFolder("Same");
		Folder lSecond = iRoot.createFolder("Same");
		// A second "Same" in the same folder gets " 1" appended rather than failing.
		assertEquals("Same 1", lSecond.getName());
		lFirst.delete();
		lSecond.delete();
	}

	@Test
	public void uploadedDocumentGivesItsContentBack() throws Exception {
		Folder lFolder = iRoot.createFolder("content");
		Document lDoc = upload(lFolder, "a.txt", "testing 1,2,3");
		// Fetched again by id, so the download URL and content come from the Graph server, not
		// from the uploaded object.
		Document lFetched = new Document(iLogin, StandIns.DRIVE, lDoc.getData().id);
		// the stand-in names the download URL with the second annotation name
		assertTrue(lFetched.getDownloadURL().startsWith("https://graph.microsoft.com/"));
		assertEquals("testing 1,2,3", lFetched.getContent().toString());
		lFolder.delete();
	}

	@Test
	public void deleteSaysLockedAndNotFound() throws Exception {
		Document lDoc = upload(iRoot, "locked.txt", "x");
		StandIns.graph().checkout(lDoc.getData().id);
		// A checked-out document's delete returns 423 rather than throwing; a plain delete returns
		// 0, and deleting it again throws with result code 404.
		assertEquals(423, lDoc.delete());
		Document lGone = upload(iRoot, "gone.txt", "x");
		assertEquals(0, lGone.delete());
		try {
			lGone.delete();
			fail("deleted twice");
		} catch (ConnectorException e) {
			assertEquals(404, e.getResultCode());
		}
	}
}
