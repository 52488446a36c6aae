// Stand-in for nl.knowledgeplaza.util.ConfigurationProperties of the knowledgeplaza utility
// library, which no registry serves: the global configuration, read from Java properties files.
package nl.knowledgeplaza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConfigurationProperties extends Properties {
	private static final long serialVersionUID = 1L;

	/** System property naming the configuration file that get() loads when none is set. */
	public static final String CONFIG_FILE_PROPERTY = "knowledgeplaza.config";

	private static ConfigurationProperties iGlobal = null;

	public ConfigurationProperties(File[] pFiles) {
		for (File lFile : pFiles) {
			try (InputStream lIn = new FileInputStream(lFile)) {
				load(lIn);
			} catch (IOException e) {
				throw new IllegalArgumentException("Could not read configuration " + lFile, e);
			}
		}
	}

	public static synchronized void set(ConfigurationProperties pConfig) {
		iGlobal = pConfig;
	}

	public static synchronized ConfigurationProperties get() {
		if (iGlobal == null) {
			String lFile = System.getProperty(CONFIG_FILE_PROPERTY);
			if (lFile == null) {
				throw new IllegalStateException("No configuration set and no system property " + CONFIG_FILE_PROPERTY);
			}
			iGlobal = new ConfigurationProperties(new File[] { new File(lFile) });
		}
		return iGlobal;
	}

	public String get(String pKey) {
		return getProperty(pKey);
	}

	/**
	 * Each key "group.X.key" lands in a nested Properties under X; "group.key" stays a plain value.
	 */
	public Properties getGroupedCollection(String pGroup) {
		Properties lResult = new Properties();
		String lPrefix = pGroup + ".";
		for (String lKey : stringPropertyNames()) {
			if (!lKey.startsWith(lPrefix)) {
				continue;
			}
			String lRest = lKey.substring(lPrefix.length());
			int lDot = lRest.indexOf('.');
			if (lDot < 0) {
				lResult.put(lRest, getProperty(lKey));
				continue;
			}
			Object lNested = lResult.get(lRest.substring(0, lDot));
			if (!(lNested instanceof Properties)) {
				lNested = new Properties();
				lResult.put(lRest.substring(0, lDot), lNested);
			}
			((Properties) lNested).setProperty(lRest.substring(lDot + 1), getProperty(lKey));
		}
		return lResult;
	}
}
