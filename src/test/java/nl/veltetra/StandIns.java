package nl.veltetra;

import java.io.File;
import java.nio.file.Files;

import nl.knowledgeplaza.util.ConfigurationProperties;
import standin.DocstoreStandIn;
import standin.GraphStandIn;

/**
 * The stand-ins started once in the test JVM, and the example configuration the tests use.
 */
public class StandIns {
	public static final String DRIVE = "drive-a";

	/** The Collab dataset on an in-memory database instead of the example's file. */
	public static final String COLLAB_URL = "jdbc:h2:mem:collab;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:collab/schema.sql'";

	private static GraphStandIn iGraph;
	private static File iDocstore;

	public static synchronized GraphStandIn graph() throws Exception {
		if (iGraph == null) {
			iGraph = new GraphStandIn(DRIVE).start(443);
		}
		return iGraph;
	}

	/** Starts the document store stand-in on an empty temporary folder, and returns the folder. */
	public static synchronized File docstore() throws Exception {
		if (iDocstore == null) {
			iDocstore = Files.createTempDirectory("docstore").toFile();
			new DocstoreStandIn(iDocstore).start(8089);
		}
		return iDocstore;
	}

	/** Sets the example configuration as the global one, with the Collab dataset in memory. */
	public static ConfigurationProperties configure() {
		ConfigurationProperties lConfig = new ConfigurationProperties(new File[] { new File("stubs/collab.properties") });
		lConfig.setProperty("XAM.Collab.url", COLLAB_URL);
		ConfigurationProperties.set(lConfig);
		return lConfig;
	}
}
