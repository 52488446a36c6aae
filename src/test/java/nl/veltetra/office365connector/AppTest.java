/*
 * Captures System.out around App.main with no arguments and checks the printed text, trimmed of
 * its line end, is Hello World!.
 */
package nl.veltetra.office365connector;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest {
	@Test
	public void printsHelloWorld() {
		PrintStream lOut = System.out;
		ByteArrayOutputStream lBuffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(lBuffer));
		try {
			App.main(new String[0]);
		} finally {
			// Restored in finally, so a failing main does not leave later tests printing into the
			// buffer.
			System.setOut(lOut);
		}
		assertEquals("Hello World!", lBuffer.toString().trim());
	}
}
