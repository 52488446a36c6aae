/*
 * Runs ConfigTest.main on the example configuration with System.out captured. It checks the
 * printed login, root folder, created folder and file, and that the output ends by removing the
 * folder, so the drive's root names match those before the run.
 */
package nl.veltetra.collab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import nl.veltetra.StandIns;

import org.junit.Test;

public class ConfigTestTest {
	@Test
	public void checksTheSiteAndLeavesTheDriveAsItWas() throws Exception {
		List<String> lBefore = StandIns.graph().rootNames(StandIns.DRIVE);
		PrintStream lOut = System.out;
		ByteArrayOutputStream lBuffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(lBuffer));
		try {
			ConfigTest.main(new String[] { "stubs/collab.properties" });
		} finally {
			// Restored in finally, so a failure in main does not leave later tests printing into
			// the buffer.
			System.setOut(lOut);
		}
		String lOutput = lBuffer.toString();
		assertTrue(lOutput, lOutput.contains("Login: OK"));
		assertTrue(lOutput, lOutput.contains("Root folder: root"));
		assertTrue(lOutput, lOutput.contains("getName()=Configtest]"));
		assertTrue(lOutput, lOutput.contains("getName()=contiftest.txt]"));
		assertTrue(lOutput, lOutput.endsWith("trying to remove new folder\n"));
		assertEquals(lBefore, StandIns.graph().rootNames(StandIns.DRIVE));
	}
}
