package nl.veltetra;

import java.io.File;

import nl.knowledgeplaza.util.ConfigurationProperties;
import standin.GraphStandIn;

/**
 * The stand-ins started once in the test JVM, and the example configuration the tests use.
 */
public class StandIns {
	public static final String DRIVE = "drive-a";

	private static GraphStandIn iGraph;

	public static synchronized GraphStandIn graph() throws Exception {
		if (iGraph == null) {
			iGraph = new GraphStandIn(DRIVE).start(443);
		}
		return iGraph;
	}

	/** Sets the example configuration as the global one. */
	public static ConfigurationProperties configure() {
		ConfigurationProperties lConfig = new ConfigurationProperties(new File[] { new File("stubs/collab.properties") });
		ConfigurationProperties.set(lConfig);
		return lConfig;
	}
}
