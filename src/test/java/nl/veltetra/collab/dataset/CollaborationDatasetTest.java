/*
 * Checks what CollaborationDataset offers its host: the description, the three operation names in
 * order, a new operation of the matching class for each name, null for an unknown name, and
 * documentation that mentions EndAll.
 */
package nl.veltetra.collab.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;

import org.junit.Test;

public class CollaborationDatasetTest {
	@Test
	public void offersItsOperationsAsTheHostAsksForThem() throws Exception {
		Dataset lDataset = new CollaborationDataset();
		assertEquals("Collaboration data for sharepoint", lDataset.getDescription());
		assertEquals(Arrays.asList("Start", "End", "EndAll"), lDataset.listOperations());
		assertTrue(lDataset.getOperation("Start") instanceof CollaborationStart);
		assertTrue(lDataset.getOperation("EndAll") instanceof CollaborationEndAll);
		Operation lEnd = lDataset.getOperation("End");
		assertTrue(lEnd instanceof CollaborationEnd);
		// End cannot execute without doc_id; setting it to 1 is enough for canExecute, and no
		// database row is needed.
		assertFalse(lEnd.canExecute());
		lEnd.setParameter("doc_id", 1);
		assertTrue(lEnd.canExecute());
		assertNull(lDataset.getOperation("Unknown"));
		assertTrue(lDataset.getDocumentation().contains("EndAll"));
	}
}
