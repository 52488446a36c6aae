// Stand-in for nl.groenfonds.jobs.CheyenneLogin, the client login of the document store web app;
// not served by any registry.
package nl.groenfonds.jobs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.HttpCookie;
import java.net.URL;
import java.util.List;
import java.util.Map;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.veltetra.xam.engine.OperationException;

/**
 * Opens and ends a session on the web app at LOCAL_BASE; the session id is the JSESSIONID cookie.
 */
public class CheyenneLogin {
	private String iSession = null;

	public void httpLogin() throws OperationException {
		HttpURLConnection lConn = open("login");
		for (Map.Entry<String, List<String>> lHeader : lConn.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(lHeader.getKey())) {
				continue;
			}
			for (String lValue : lHeader.getValue()) {
				for (HttpCookie lCookie : HttpCookie.parse(lValue)) {
					if ("JSESSIONID".equals(lCookie.getName())) {
						iSession = lCookie.getValue();
					}
				}
			}
		}
		if (iSession == null) {
			throw new OperationException("Login gave no session");
		}
	}

	public String getSession() {
		return iSession;
	}

	public void httpLogout() throws OperationException {
		if (iSession != null) {
			open("logout;jsessionid=" + iSession);
			iSession = null;
		}
	}

	private HttpURLConnection open(String pPath) throws OperationException {
		try {
			HttpURLConnection lConn = (HttpURLConnection) new URL(ConfigurationProperties.get().get("LOCAL_BASE") + pPath).openConnection();
			if (lConn.getResponseCode() / 100 != 2) {
				throw new OperationException("HTTP " + lConn.getResponseCode() + " from " + pPath);
			}
			return lConn;
		} catch (IOException e) {
			throw new OperationException(e);
		}
	}
}
