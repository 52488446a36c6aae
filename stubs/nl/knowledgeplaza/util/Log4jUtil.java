// Stand-in for nl.knowledgeplaza.util.Log4jUtil of the knowledgeplaza utility library, which no
// registry serves.
package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

public class Log4jUtil {
	/** Returns a log4j Logger named after the class that calls this method. */
	public static Logger createLogger() {
		return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}
}
