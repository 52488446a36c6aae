// Stand-in for nl.knowledgeplaza.util.IOUtil of the knowledgeplaza utility library, which no
// registry serves.
package nl.knowledgeplaza.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class IOUtil {
	public static String toString(InputStream pIn) throws IOException {
		return new String(pIn.readAllBytes(), StandardCharsets.UTF_8);
	}

	public static void copy(InputStream pIn, OutputStream pOut) throws IOException {
		pIn.transferTo(pOut);
	}

	/** Closes quietly: a null argument and a failing close are passed over. */
	public static void close(Closeable pCloseable) {
		if (pCloseable == null) {
			return;
		}
		try {
			pCloseable.close();
		} catch (IOException e) {
			// passed over
		}
	}
}
