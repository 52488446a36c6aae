// Stand-in for the document store web app that VpDocument, CheyenneLogin and DocStore talk to; it
// is not served by any registry. It serves HTTP on localhost from a docstore folder given at its
// start: sessions (login, logout), jsp/callDocstore.jsp, and the docstore files (GET, and a
// multipart POST that stores a new version).
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import okhttp3.MultipartReader;
import okio.Okio;

public class DocstoreStandIn {
	public static final String LOCAL_PATH = "/cheyenne/";
	public static final String DOCSTORE_PATH = "/docstore/";

	private final Path iFolder;
	private final Set<String> iSessions = new HashSet<String>();
	private HttpServer iServer;

	public DocstoreStandIn(File pFolder) {
		iFolder = pFolder.toPath().toAbsolutePath().normalize();
	}

	public DocstoreStandIn start(int pPort) throws IOException {
		iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 50);
		iServer.createContext("/", this::handle);
		iServer.start();
		return this;
	}

	private synchronized void handle(HttpExchange pEx) throws IOException {
		String lPath = pEx.getRequestURI().getPath();
		String lSession = lPath.contains(";jsessionid=") ? lPath.substring(lPath.indexOf(";jsessionid=") + 12) : null;
		lPath = lSession == null ? lPath : lPath.substring(0, lPath.indexOf(';'));
		if (lPath.equals(LOCAL_PATH + "login")) {
			String lId = UUID.randomUUID().toString();
			iSessions.add(lId);
			pEx.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + lId + "; Path=/");
			GraphStandIn.send(pEx, 200, null, null);
		} else if (lPath.equals(LOCAL_PATH + "logout")) {
			iSessions.remove(lSession);
			GraphStandIn.send(pEx, 200, null, null);
		} else if (lPath.equals(LOCAL_PATH + "jsp/callDocstore.jsp")) {
			Map<String, String> lQuery = GraphStandIn.form(pEx.getRequestURI().getRawQuery());
			if (!iSessions.contains(lSession)) {
				GraphStandIn.send(pEx, 403, null, null);
			} else {
				file(pEx, new URL(lQuery.get("url")).getPath().substring(DOCSTORE_PATH.length()), lQuery.get("mimeType"));
			}
		} else if (lPath.startsWith(DOCSTORE_PATH) && pEx.getRequestMethod().equals("POST")) {
			store(pEx, lPath.substring(DOCSTORE_PATH.length()));
		} else if (lPath.startsWith(DOCSTORE_PATH)) {
			file(pEx, lPath.substring(DOCSTORE_PATH.length()), "application/octet-stream");
		} else {
			GraphStandIn.send(pEx, 404, null, null);
		}
	}

	private void file(HttpExchange pEx, String pLocation, String pType) throws IOException {
		Path lFile = iFolder.resolve(pLocation).normalize();
		if (!lFile.startsWith(iFolder) || !Files.isRegularFile(lFile)) {
			GraphStandIn.send(pEx, 404, null, null);
		} else {
			GraphStandIn.send(pEx, 200, Files.readAllBytes(lFile), pType);
		}
	}

	/** Stores the file part of a multipart POST whose sid part is a session this stand-in issued. */
	private void store(HttpExchange pEx, String pLocation) throws IOException {
		Path lFile = iFolder.resolve(pLocation).normalize();
		String lType = pEx.getRequestHeaders().getFirst("Content-Type");
		if (!lFile.startsWith(iFolder) || lType == null || !lType.contains("boundary=")) {
			GraphStandIn.send(pEx, 400, null, null);
			return;
		}
		String lSid = null;
		byte[] lContent = null;
		try (MultipartReader lReader = new MultipartReader(Okio.buffer(Okio.source(pEx.getRequestBody())),
				lType.substring(lType.indexOf("boundary=") + 9).replace("\"", ""))) {
			for (MultipartReader.Part lPart = lReader.nextPart(); lPart != null; lPart = lReader.nextPart()) {
				String lDisposition = lPart.headers().get("Content-Disposition");
				if (lDisposition != null && lDisposition.contains("filename=")) {
					lContent = lPart.body().readByteArray();
				} else if (lDisposition != null && lDisposition.contains("name=\"sid\"")) {
					lSid = lPart.body().readUtf8();
				}
			}
		}
		if (!iSessions.contains(lSid)) {
			GraphStandIn.send(pEx, 403, null, null);
		} else if (lContent == null) {
			GraphStandIn.send(pEx, 400, null, null);
		} else {
			Files.createDirectories(lFile.getParent());
			Files.write(lFile, lContent);
			GraphStandIn.send(pEx, 200, null, null);
		}
	}
}
