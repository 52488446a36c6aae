/*
 * Checks that CollabRedirFilter sends a WebDAV request for a document with a drive item row to
 * that row's davurl, and passes any other request down the chain. Requests and responses are JDK
 * dynamic proxies: the request answers only getRequestURI, and the response records the URL given
 * to sendRedirect.
 */
package nl.veltetra.collab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.veltetra.StandIns;

import org.junit.Test;

public class CollabRedirFilterTest {
	private String iRedirect;
	private String iPassedOn;

	/**
	 * Runs one request through the filter. The request proxy returns pUri for getRequestURI and
	 * null for every other method, and the chain stores the URI it is handed in iPassedOn.
	 */
	private void get(CollabRedirFilter pFilter, String pUri) throws Exception {
		HttpServletRequest lRequest = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getRequestURI") ? pUri : null);
		HttpServletResponse lResponse = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if (m.getName().equals("sendRedirect")) {
						iRedirect = (String) a[0];
					}
					return null;
				});
		FilterChain lChain = (q, r) -> iPassedOn = ((HttpServletRequest) q).getRequestURI();
		pFilter.doFilter(lRequest, lResponse, lChain);
	}

	@Test
	public void redirectsADocumentInCollaborationAndPassesOthersOn() throws Exception {
		StandIns.configure();
		try (Connection lConn = DriverManager.getConnection(StandIns.COLLAB_URL, "sa", ""); Statement lStmt = lConn.createStatement()) {
			// MERGE keeps these inserts repeatable, because DB_CLOSE_DELAY=-1 keeps the in-memory
			// database for the whole JVM. The location holds a space, and the request below asks
			// for it as %20.
			lStmt.execute("MERGE INTO vp_document VALUES (300, 1, NULL, NULL, 'a b.txt', 'org/a b.txt', NULL)");
			lStmt.execute("MERGE INTO sp_driveitem VALUES (300, 'vp_document', 'd', 'i', 'web', 'https://dav/300', 7)");
		}
		CollabRedirFilter lFilter = new CollabRedirFilter();
		lFilter.init(null);

		get(lFilter, "/app/webdav/org/a%20b.txt");
		assertEquals("https://dav/300", iRedirect);
		assertNull(iPassedOn);

		// iRedirect is cleared so the next assertNull sees only the second request; iPassedOn is
		// still null from the first request, so it needs no reset.
		iRedirect = null;
		get(lFilter, "/app/webdav/org/other.txt");
		assertNull(iRedirect);
		assertEquals("/app/webdav/org/other.txt", iPassedOn);
	}
}
